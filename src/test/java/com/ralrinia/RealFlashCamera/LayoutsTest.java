/*
 * Builds a bare Robolectric activity and uses it as the context for several dialogs, the widget
 * help dialog, an option item, the settings holder and a feedback list adapter, so each one
 * inflates its layout and looks up its views. Any failed cast or lookup fails the single test. A
 * few assertions then check what the code sets on those views: two buttons' visibility, a settings
 * choice row's text and a feedback row's status text.
 */
package com.ralrinia.RealFlashCamera;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.app.Dialog;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.allavan.sciflycam.about.FeedbackHistoryItem;
import com.allavan.sciflycam.calibration.CalibrationDialog;
import com.allavan.sciflycam.calibration.UserInfoInputDialog;
import com.allavan.sciflycam.dialog.FlashChargeRetryDialog;
import com.allavan.sciflycam.dialog.UniversalDialog;
import com.allavan.sciflycam.listUtil.FeedBackItemHolder;
import com.allavan.sciflycam.listUtil.ListViewAdapter;
import com.allavan.sciflycam.setting.CameraSettingHolder;
import com.allavan.sciflycam.ui.OptionItem;
import com.allavan.sciflycam.widgets.WidgetHelp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * The layouts of the code in the build, inflated the way that code inflates them: a view of the
 * wrong class or a missing id throws.
 */
@RunWith(RobolectricTestRunner.class)
public class LayoutsTest {

	@Test
	public void layoutsHoldTheViewsTheirCodeLooksUp() {
		// setup() takes the activity through create, start and resume, so the dialogs below have a
		// live window to show against.
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

		// every constructor form of the universal dialog fills its own parts
		Dialog[] dialogs = {
				new UniversalDialog(activity, R.drawable.dialog_warm, "bottom", "content", "end", 0.5),
				new UniversalDialog(activity, "top", R.drawable.dialog_falsh_ok, "content", "ok"),
				new UniversalDialog(activity, "centre", "content", "calibrate", "network"),
				new CalibrationDialog(activity, CalibrationDialog.STATE_FAIL, new Handler(Looper.getMainLooper()),
						CalibrationDialog.CHECK_FAIL_TIMEOUT),
				new UserInfoInputDialog(activity, null),
				new FlashChargeRetryDialog(activity).setWaitTime(3).setHintText(R.string.flash_charge_timeout_retry) };
		// Dialog.show() runs onCreate on its first call, so any layout a dialog sets up there is
		// inflated only in this loop.
		for (Dialog dialog : dialogs) {
			dialog.show();
		}
		// dialogs[2] is the form given the "network" text, and its link_network_button must end up
		// visible.
		assertEquals(View.VISIBLE, dialogs[2].findViewById(R.id.link_network_button).getVisibility());
		// dialogs[3] is the calibration dialog in STATE_FAIL, and its middle button must be fully
		// gone, not just invisible.
		assertEquals(View.GONE, dialogs[3].findViewById(R.id.button_mid).getVisibility());

		// The icon list and the label list run in parallel, with one entry each here.
		new WidgetHelp().viewDialog(activity, "ISO", Arrays.asList(R.drawable.widget_iso),
				Arrays.asList(activity.getString(R.string.iso)));

		OptionItem item = new OptionItem(activity);
		item.setImageResource(R.drawable.effect_none, R.drawable.effect_mono);
		item.showImagePress();

		// the settings screen: its holder, and a choice list of its UpdataSetting
		activity.setContentView(R.layout.activity_setting);
		// Built after setContentView, so the activity's content is already the settings layout
		// when the holder is created.
		CameraSettingHolder holder = new CameraSettingHolder(activity);
		holder.updatasetting.setList(new String[] { activity.getString(R.string.img_qua_1m) });
		// Asks the list's adapter for row 0 with no recycled view, so it inflates the row layout
		// and fills the text from the one-entry array set just above.
		TextView choice = (TextView) holder.updatasetting.Updatalistview.getAdapter()
				.getView(0, null, holder.updatasetting.Updatalistview)
				.findViewById(R.id.updateseting_text);
		assertEquals(activity.getString(R.string.img_qua_1m), choice.getText().toString());

		// a feedback history row
		FeedbackHistoryItem history = new FeedbackHistoryItem();
		// Status "2" is the value whose row the final assertion expects to show the resolve
		// string.
		history.status = "2";
		history.submitTime = "0";
		history.submitContent = "flash";
		ListViewAdapter rows = new ListViewAdapter(activity, new FeedBackItemHolder(R.layout.feedback_item, activity));
		rows.setListItem(new ArrayList<Object>(Arrays.asList(history)));
		View row = rows.getView(0, null, new FrameLayout(activity));
		// The expected text is the resolve string with two leading spaces, and the comparison
		// includes them.
		assertEquals("  " + activity.getString(R.string.resolve),
				((TextView) row.findViewById(R.id.feed_status)).getText().toString());
	}
}
