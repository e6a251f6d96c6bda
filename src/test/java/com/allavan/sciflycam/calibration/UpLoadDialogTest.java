/*
 * Checks that text given to UpLoadDialog through updateTheme before its first show appears in its
 * content_text view once the dialog is shown.
 */
package com.allavan.sciflycam.calibration;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.widget.TextView;

import com.ralrinia.RealFlashCamera.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class UpLoadDialogTest {

	@Test
	public void textSetBeforeTheFirstShowIsShown() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		UpLoadDialog dialog = new UpLoadDialog(activity);
		// The text is set while the dialog has never been shown, so its views may not be built
		// yet; the assertion checks that the text still reaches content_text.
		dialog.updateTheme(R.string.calibration_access_var);
		dialog.show();
		assertEquals(activity.getString(R.string.calibration_access_var),
				((TextView) dialog.findViewById(R.id.content_text)).getText().toString());
	}
}
