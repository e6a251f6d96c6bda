/*
 * Non-cancelable dialog for six integer test settings stored through CameraPreference: timing and
 * preview Y under "CAMERA_PREFRENCES_ADV", brightness, sharpness, saturation and contrast under
 * "CAMERA_PREFRENCES_MAIN". onCreate inflates the layout, then findViews binds the views and fills
 * each field with its stored value, falling back to 0, 9, 0, 36, 5 and 5 respectively.
 * registerListeners wires the two buttons: the confirm button parses and writes all six values
 * before dismissing, the cancel button dismisses without writing.
 */
package com.allavan.sciflycam.about;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;

import com.allavan.sciflycam.base.CameraPreference;
import com.ralrinia.RealFlashCamera.R;

public class TimingTestInputDialog extends Dialog{
	private EditText mTimingInput;
	private EditText mPreviewYInput;
	private EditText mBrightnessInput;
	private EditText mSharpnessInput;
	private EditText mSaturationInput;
	private EditText mContrastInput;

	private Button mSureButton;
	private Button mCancelButton;

	public TimingTestInputDialog(Context context) {
		super(context);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.timing_test_input);
		// Back and outside taps do not close the dialog, so it ends only through the two buttons.
		setCancelable(false);
		// findViews must run first because registerListeners attaches to the buttons it finds.
		findViews();
		registerListeners();
	}

	private void findViews() 
	{
		mTimingInput = (EditText) findViewById(R.id.timing_input);
		mPreviewYInput = (EditText) findViewById(R.id.previewY_input);
		mSureButton = (Button) findViewById(R.id.sure);
		mCancelButton = (Button) findViewById(R.id.cancel);

		mBrightnessInput = (EditText) findViewById(R.id.brightness_input);
		mSharpnessInput = (EditText) findViewById(R.id.sharpness_input);
		mSaturationInput = (EditText) findViewById(R.id.saturation_input);
		mContrastInput = (EditText) findViewById(R.id.contrast_input);

		// Stored ints are turned into text for the fields; with nothing stored, timing shows "0"
		// and preview Y shows "9".
		String currentTiming = String.valueOf(CameraPreference.getIntValue("CAMERA_PREFRENCES_ADV", CameraPreference.getTestTimingInputPreferenceKey(), 0));
		String currentPreviewY = String.valueOf(CameraPreference.getIntValue("CAMERA_PREFRENCES_ADV", CameraPreference.getTestPreviewYInputPreferenceKey(), 9));
		// Each view is null-checked, so a layout lacking one of these ids skips that field instead
		// of failing.
		if(mTimingInput != null)
		{
			mTimingInput.setText(currentTiming);
			// Puts the cursor after the last character, e.g. index 2 for "36".
			mTimingInput.setSelection(currentTiming.length());
		}

		if(mPreviewYInput != null)
		{
			mPreviewYInput.setText(currentPreviewY);
			mPreviewYInput.setSelection(currentPreviewY.length());
		}

		// These four values use a different preference name than timing and preview Y above.
		String currentBrightness = String.valueOf(CameraPreference.getIntValue("CAMERA_PREFRENCES_MAIN", CameraPreference.getTestBrightnessInputPreferenceKey(), 0));
		String currentSharpness = String.valueOf(CameraPreference.getIntValue("CAMERA_PREFRENCES_MAIN", CameraPreference.getTestSharpnessInputPreferenceKey(), 36));
		String currentSaturation = String.valueOf(CameraPreference.getIntValue("CAMERA_PREFRENCES_MAIN", CameraPreference.getTestSaturationInputPreferenceKey(), 5));
		String currentContrast = String.valueOf(CameraPreference.getIntValue("CAMERA_PREFRENCES_MAIN", CameraPreference.getTestContrastInputPreferenceKey(), 5));

		if(mBrightnessInput != null)
		{
			mBrightnessInput.setText(currentBrightness);
			mBrightnessInput.setSelection(currentBrightness.length());
		}
		if(mSharpnessInput != null)
		{
			mSharpnessInput.setText(currentSharpness);
			mSharpnessInput.setSelection(currentSharpness.length());
		}
		if(mSaturationInput != null)
		{
			mSaturationInput.setText(currentSaturation);
			mSaturationInput.setSelection(currentSaturation.length());
		}
		if(mContrastInput != null)
		{
			mContrastInput.setText(currentContrast);
			mContrastInput.setSelection(currentContrast.length());
		}
	}



	private void registerListeners() {
		// A button missing from the layout gets no listener.
		if(mSureButton != null)
		{
			mSureButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					saveInput();
				}
			});
		}

		if(mCancelButton != null)
		{
			mCancelButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					cancelInput();
				}
			});
		}
	}

	private void saveInput() 
	{
		if (mTimingInput != null) {
			// Text that does not parse, such as an empty field, keeps this fallback, and the
			// fallback is still written below.
			int inputTiming = 0;
			try {
				inputTiming = Integer.parseInt(mTimingInput.getText().toString());               
			} catch (Exception ex) {                                    
				ex.printStackTrace();                                   
			}   
			// Written on every confirm, even when the field was not edited.
			CameraPreference.setIntValue("CAMERA_PREFRENCES_ADV", CameraPreference.getTestTimingInputPreferenceKey(), inputTiming);
		}

		if(mPreviewYInput != null)
		{
			// Falls back to 9, the same default findViews reads with, so a blank field writes 9.
			int inputPreviewY = 9;
			try {
				inputPreviewY = Integer.parseInt(mPreviewYInput.getText().toString());               
			} catch (Exception ex) {                                    
				ex.printStackTrace();                                   
			}   
			CameraPreference.setIntValue("CAMERA_PREFRENCES_ADV", CameraPreference.getTestPreviewYInputPreferenceKey(), inputPreviewY);
		}

		if(mBrightnessInput != null)
		{
			int inputBrightness = 0;
			try {
				inputBrightness = Integer.parseInt(mBrightnessInput.getText().toString());               
			} catch (Exception ex) {                                    
				ex.printStackTrace();                                   
			} 
			CameraPreference.setIntValue("CAMERA_PREFRENCES_MAIN", CameraPreference.getTestBrightnessInputPreferenceKey(), inputBrightness);
		}

		if(mSharpnessInput != null)
		{
			// A blank sharpness field writes 36, matching the read default.
			int inputSharpness = 36;
			try {
				inputSharpness = Integer.parseInt(mSharpnessInput.getText().toString());               
			} catch (Exception ex) {                                    
				ex.printStackTrace();                                   
			} 
			CameraPreference.setIntValue("CAMERA_PREFRENCES_MAIN", CameraPreference.getTestSharpnessInputPreferenceKey(), inputSharpness);
		}

		if(mSaturationInput != null)
		{
			int inputSaturation = 5;
			try {
				inputSaturation = Integer.parseInt(mSaturationInput.getText().toString());               
			} catch (Exception ex) {                                    
				ex.printStackTrace();                                   
			}
			CameraPreference.setIntValue("CAMERA_PREFRENCES_MAIN", CameraPreference.getTestSaturationInputPreferenceKey(), inputSaturation);
		}

		if(mContrastInput != null)
		{
			int inputContrast = 5;
			try {
				inputContrast = Integer.parseInt(mContrastInput.getText().toString());               
			} catch (Exception ex) {                                    
				ex.printStackTrace();                                   
			}
			CameraPreference.setIntValue("CAMERA_PREFRENCES_MAIN", CameraPreference.getTestContrastInputPreferenceKey(), inputContrast);
		}
		// Dismissed only after all six writes have been made.
		dismiss();
	}

	private void cancelInput() 
	{
		// Discards any edits; the stored preferences keep their previous values.
		dismiss();
	}
}
