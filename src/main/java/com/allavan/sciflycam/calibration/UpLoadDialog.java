package com.allavan.sciflycam.calibration;

import android.app.Dialog;
import android.content.Context;
import android.view.Window;
import android.widget.TextView;

import com.ralrinia.RealFlashCamera.R;

/**
 * A busy dialog with one line telling what is going on. The view is set up in the constructor, so
 * updateTheme works before the first show.
 */
public class UpLoadDialog extends Dialog {

	private TextView mContentText;

	public UpLoadDialog(Context context) {
		super(context, R.style.DialogStyles);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.dialog_upload);
		mContentText = (TextView) findViewById(R.id.content_text);
	}

	public void updateTheme(int stringRes) {
		mContentText.setText(stringRes);
	}
}
