/*
 * Asks the user to type a command key and reports to a DialogCallBack whether it equals
 * Tools.getInnerCommandKey(). A match calls onResult(true) and closes the dialog; a mismatch calls
 * onResult(false) and keeps it open for another try. Cancel closes without calling back.
 */
package com.allavan.sciflycam.calibration;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Point;
import android.os.Bundle;
import android.view.Display;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;

import com.allavan.sciflycam.utils.Tools;
import com.ralrinia.RealFlashCamera.R;

public class InnerCommandDialog extends Dialog {
	/**data init control*/
	private Button mSureButton;
	private EditText mInput;
	private Button mCancelButton;
	
	private DialogCallBack mCallBack;
	
	public InnerCommandDialog(Context context,DialogCallBack callBack){
		super(context);
		mCallBack = callBack;
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.inner_command);

		final Window window = getWindow();
		final Display display = window.getWindowManager()
				.getDefaultDisplay();
		final Point size = new Point();
		display.getSize(size);
		window.setBackgroundDrawableResource(android.R.color.transparent);
		findViews();
		registerListeners();
	}
	
	private void findViews(){
		mInput = findViewById(R.id.input_content);
		mSureButton = findViewById(R.id.sure);
		mCancelButton = findViewById(R.id.cancel);
	}
	
	private void registerListeners(){
		mCancelButton.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View view) {
				dismiss();
			}
			
		});
		mSureButton.setOnClickListener(new View.OnClickListener(){
            @Override
			public void onClick(View view) {
            	// With no callback, taps do nothing and the dialog stays open.
            	if((mCallBack != null) && (mInput.getEditableText() != null) ){
            		String content= mInput.getEditableText().toString();
               	// Exact, case-sensitive comparison with no trimming, so a trailing space counts as
               	// a mismatch.
               	if((content != null) && (content.equals(Tools.getInnerCommandKey()))){
            		mCallBack.onResult(true);
            		dismiss();
            	}else{
            		mCallBack.onResult(false);
            	  }
               }
			}
			
		});
	}
	
	public static interface DialogCallBack{
		public void onResult(boolean result);
	}

}
