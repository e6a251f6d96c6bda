/*
 * Shows the pass or fail result of a calibration run as a dialog, filling title, description,
 * image and buttons from a state (STATE_OK or STATE_FAIL) and an error code. Button taps cancel
 * the dialog and post a message to the Handler given at construction: retry or share from the
 * upper button, exit from the lower. setTipID can change state and error later, redrawing at once
 * when the dialog is showing; otherwise onCreate applies the stored values when it builds the
 * views. Once a charge failure or USB-detached error is held, further updates are ignored.
 */
package com.allavan.sciflycam.calibration;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Point;
import android.os.Bundle;
import android.os.Handler;
import android.view.Display;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.ralrinia.RealFlashCamera.R;

public class CalibrationDialog extends Dialog {

	/**
	 * Error codes passed as failid; updateTip maps each to a description string, and any value it
	 * does not list, such as 0, 3 or 6, gets the generic failure text.
	 */
	public static final int NO_ERROR 			= 0x000;         // OK
	public static final int ERROR_FLASH_DISCONNECT = 0x001; 	 //闪光灯插座未对准摄像头
	public static final int ERROR_LED 			= 0x002;		 //闪光强度太弱
	public static final int NOT_CHECK_RESULT 	= 0x003;		 // 不检测结果
	public static final int CHECK_FAIL_TIMEOUT 		= 0x004;     //超时 
	public static final int CHECK_FAIL = 6;
	public static final int CHECK_FAIL_NO_ALL_BRIGHT = 5;   //未出现全亮状态
	public static final int CHECK_FAIL_NOT_SUPPORT_ISO = 7; //当前不支持ISO
	public static final int CHECK_FAIL_CHARGE_FAIL = 8;       //充电失败
	public static final int CHECK_FAIL_USB_DEVICE_DETACHED = 9; //USB设备断开
	public static final int CHECK_FAIL_NOT_FIND_SETTLED_TIMING = 10;//未找到稳定时机
	public static final int CHECK_FAIL_FILE_SAVE_FAIL = 11;          //保存文件失败
	
	/**
	 * Result states; any other value makes updateTip change nothing.
	 */
	public static final int STATE_OK = 1;
	public static final int STATE_FAIL = 2;
	
	private int currentState;
	private int currentError;
	
	private Handler mHandler;
	
	private TextView tip;
	private TextView description;
	private ImageView img;
	
	private Button up;
	private Button mid;
	private Button down;
	
	/**
	 * Shared by all three buttons; the middle button has no case of its own, so its taps reach
	 * default and do nothing.
	 */
	private View.OnClickListener listener = new View.OnClickListener(){

		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.button_up:
				// The upper button's action follows the state: retry on failure, share data on
				// success, and nothing for any other state.
				if(currentState == STATE_FAIL){
					cancel();
					mHandler.sendEmptyMessage(CalibrationActivity.CHECK_AGAIN);
				}else if(currentState == STATE_OK){
					cancel();
					mHandler.sendEmptyMessage(CalibrationActivity.SHARE_DATA);
				}
				break;
			case R.id.button_down:
				// With no handler the lower button leaves the dialog open.
				if(mHandler != null){
					cancel();
					mHandler.sendEmptyMessage(CalibrationActivity.EXIT_CHECK);
				}
				break;

			default:
				break;
			}
		}
	};

	/**
	 * Nothing is drawn here; state and failid are only stored and applied when onCreate builds the
	 * views.
	 */
	public CalibrationDialog(Context context, int state, Handler handler,int failid) {
		super(context, R.style.DialogStyles);
		this.currentState = state;
		this.mHandler = handler;
		this.currentError = failid;
	}
	
	public void setTipID(int state,int failtid){
		// Charge-failure and USB-detached errors are sticky: once either is held, later calls
		// change neither state nor error.
		if((currentError != CHECK_FAIL_USB_DEVICE_DETACHED) &&(currentError != CHECK_FAIL_CHARGE_FAIL) ){
			this.currentState = state;
			this.currentError = failtid;
			// When not showing, the stored values are applied by initView on first creation.
			if(isShowing()){
				updateTip();
			}
		}
	}


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		this.setContentView(R.layout.dialog_calibration);

		Window window = this.getWindow();
		Display display = window.getWindowManager().getDefaultDisplay();
		Point size = new Point();
		display.getSize(size);
		// The window is 100 pixels smaller than the display in each direction, e.g. a 1080x1920
		// display gives 980x1820.
		window.setLayout(size.x - 100, size.y - 100);

		initView();
	}

	private void initView() {
		tip = (TextView) this.findViewById(R.id.dialog_theme);
		description = (TextView) this.findViewById(R.id.dialog_description);
		img = (ImageView) this.findViewById(R.id.state_img);

		up = (Button) this.findViewById(R.id.button_up);
		mid = (Button) this.findViewById(R.id.button_mid);
		down = (Button) this.findViewById(R.id.button_down);
		updateTip();

		up.setOnClickListener(listener);
		down.setOnClickListener(listener);
		mid.setOnClickListener(listener);

	}
	
	/**
	 * Needs the view fields filled by initView. Success hides the upper and middle buttons,
	 * leaving only exit; failure shows retry unless the error is a charge failure or USB detach,
	 * and the middle button stays hidden in both cases.
	 */
	private void updateTip(){
		if(currentState == STATE_OK){
			tip.setText(R.string.check_success);
			description.setText(R.string.check_success_description);
			img.setBackgroundResource(R.drawable.dialog_falsh_ok);

			up.setText(R.string.share_data);
			down.setText(R.string.dialog_exit);
			
			up.setVisibility(View.GONE);
			mid.setVisibility(View.GONE);
		}else if(currentState == STATE_FAIL){
			tip.setText(R.string.check_fail);
			img.setBackgroundResource(R.drawable.dialog_warm);
			
			up.setText(R.string.check_again);
			// Made visible before the error checks so those checks can hide it again, and so a
			// dialog that earlier showed success gets its retry button back.
			up.setVisibility(View.VISIBLE);
			down.setText(R.string.dialog_exit);
			
			mid.setText(R.string.feedback_fail);
			mid.setVisibility(View.GONE);
			if(currentError == ERROR_FLASH_DISCONNECT){
				description.setText(R.string.check_fail_flash_disconnect);
			}else if(currentError == ERROR_LED){
				description.setText(R.string.check_fail_flash_led);
			}else if(currentError == CHECK_FAIL_TIMEOUT){
				description.setText(R.string.check_fail_timeout);
			}else if(currentError == CHECK_FAIL_NO_ALL_BRIGHT){
				description.setText(R.string.check_fail_no_all_bright);
			}else if(currentError == CHECK_FAIL_NOT_SUPPORT_ISO){
				description.setText(R.string.check_fail_not_support_iso);
			}else if(currentError == CHECK_FAIL_CHARGE_FAIL){
				description.setText(R.string.check_fail_charge_fail);
				up.setVisibility(View.GONE);
			}else if(currentError == CHECK_FAIL_USB_DEVICE_DETACHED){
				description.setText(R.string.check_fail_usb_device_detached);
				up.setVisibility(View.GONE);
			}else if(currentError == CHECK_FAIL_NOT_FIND_SETTLED_TIMING){
				description.setText(R.string.check_fail_not_find_settled_timing);
			}else if(currentError == CHECK_FAIL_FILE_SAVE_FAIL){
				description.setText(R.string.check_fail_file_save_fail);
			}else{
				description.setText(R.string.check_fail_description);
			}
		}
	}
}
