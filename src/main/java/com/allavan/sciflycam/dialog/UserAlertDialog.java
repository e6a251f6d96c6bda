/*
 * A full-screen confirmation dialog without a title, built from the dialog_sure layout, whose
 * setters can be chained. They set the title, the message, the positive and negative buttons, and
 * an optional "don't show again" checkbox tied to a boolean in the CAMERA_PREFRENCES_ADV
 * preferences. Each button runs its callback and then dismisses the dialog. show(int) rotates the
 * content first. It then either shows the dialog or, when the checkbox key is stored as true, runs
 * the positive callback and cancels without displaying anything.
 */
package com.allavan.sciflycam.dialog;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.allavan.sciflycam.base.CameraPreference;
import com.ralrinia.RealFlashCamera.R;

/**
 * Dialog with positive/negative buttons. 
 */

public class UserAlertDialog extends Dialog {

	private Button mDownButton;
	private Button mCancleButton;
	private TextView mTitle;
	private TextView mDescription;
	private ImageView mCheckBoxIm;
	private TextView mCheckBoxTip;
	/**
	 * Kept from the latest positive-button setter so show(int) can run it when the dialog is
	 * skipped; the negative setters don't touch it.
	 */
	private UserAlertDialogCallBack mPositiveCallBack;

	private LinearLayout mLayoutMain;
	private LinearLayout mNotipLin;



	/**
	 * The checkbox's preference key. Null means no checkbox row, and show(int) then always
	 * displays the dialog.
	 */
	private String mCheckKey;

	public UserAlertDialog(Context mContext) {
		// android.R.style.Theme with the fullscreen flag and a transparent background makes the
		// window cover the screen while the layout draws its own panel.
		super(mContext, android.R.style.Theme);

		requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, 
        		WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.dialog_sure);
		getWindow().setBackgroundDrawableResource(android.R.color.transparent);
		findViews();
	}

	private void findViews() {
		mLayoutMain =  (LinearLayout)findViewById(R.id.layoutMain);
		mNotipLin = (LinearLayout)findViewById(R.id.no_tipslin);
		mCheckBoxIm = (ImageView)findViewById(R.id.check);
		mCheckBoxTip = (TextView)findViewById(R.id.check_tip);
		mTitle = (TextView) findViewById(R.id.setting_dialog_title);
		mDescription = (TextView) findViewById(R.id.setting_dialog_description);
		mDownButton = (Button) findViewById(R.id.sure);	
		mCancleButton =(Button) findViewById(R.id.cancel);
	}	

	public UserAlertDialog setPositiveButton(int textId,
			 final UserAlertDialogCallBack listener) {
			mDownButton.setVisibility(View.VISIBLE);
			mPositiveCallBack = listener;
	        mDownButton.setText(textId);
		    mDownButton.setOnClickListener(new View.OnClickListener() {

		    @Override
			public void onClick(View v) {
			if (listener != null) listener.onClick();
		    UserAlertDialog.this.dismiss();
             }
           });
	 return this;
	}
	
   public UserAlertDialog setNegativeButton( int textId ,final UserAlertDialogCallBack listener)
   {
	mCancleButton.setVisibility(View.VISIBLE);
  	mCancleButton.setText( textId);
 	mCancleButton.setOnClickListener(new View.OnClickListener() {

  	@Override
	public void onClick(View v) {
		if (listener != null) listener.onClick();
	   UserAlertDialog.this.dismiss();
           }
    });
	   
	 return this;  
   }

   
	
	public UserAlertDialog setCheckBoxButton( final String checkKey ,final boolean bValue)
	{
		this.mCheckKey = checkKey;
		if (this.mCheckKey != null) {
			
			mNotipLin.setVisibility(View.VISIBLE);
		// bValue is the default used when the key has never been stored, and the icon shows the
		// stored value.
		if (!CameraPreference.getBooleanValue("CAMERA_PREFRENCES_ADV", checkKey, bValue)) {
			mCheckBoxIm.setImageResource(R.drawable.checkbox_off);	
 	}else
 	{
 		mCheckBoxIm.setImageResource(R.drawable.checkbox_on);
 		}
		
 	    mCheckBoxIm.setOnClickListener(new View.OnClickListener() {
		  @Override
	      public void onClick(View v) {
	        // Reads the current stored value on each click rather than a cached flag, then writes
	        // the opposite value and swaps the icon.
	        if (!CameraPreference.getBooleanValue("CAMERA_PREFRENCES_ADV", mCheckKey, bValue)) {
				CameraPreference.setBooleanValue("CAMERA_PREFRENCES_ADV", mCheckKey, true);
				mCheckBoxIm.setImageResource(R.drawable.checkbox_on);	
	        }else
	        {
			CameraPreference.setBooleanValue("CAMERA_PREFRENCES_ADV", mCheckKey, false);
			mCheckBoxIm.setImageResource(R.drawable.checkbox_off);
		  }
		}
		  
	});
 	  }
 	return this;	
	}
	
	public UserAlertDialog setCheckBoxButtonTip( int tipStringId)
	{
		if(mCheckBoxTip !=null)
		mCheckBoxTip.setText(tipStringId);
	    return this;
	}
	
	
	/**
	 * Works like the overload that takes a label, but keeps the button's text from the layout.
	 */
	public UserAlertDialog setPositiveButton(
			 final UserAlertDialogCallBack listener) {
			mDownButton.setVisibility(View.VISIBLE);
			mPositiveCallBack = listener;
		    mDownButton.setOnClickListener(new View.OnClickListener() {

		    @Override
			public void onClick(View v) {
			if (listener != null) listener.onClick();
		    UserAlertDialog.this.dismiss();
             }
           });
	 return this;
	}
	
   public UserAlertDialog setNegativeButton(final UserAlertDialogCallBack listener)
   {
	  mCancleButton.setVisibility(View.VISIBLE);
 	mCancleButton.setOnClickListener(new View.OnClickListener() {

  	@Override
	public void onClick(View v) {
		if (listener != null) listener.onClick();
	   UserAlertDialog.this.dismiss();
           }
    });
	   
	 return this;  
   }

   public UserAlertDialog setDialogTitle( int resid ) {
	   mTitle.setText(resid);
	   return this;   
   }
   
   public UserAlertDialog setDialogMessage( int resid ) {
	   mDescription.setText(resid);
	   return this;   
   }
   
   public UserAlertDialog setDialogMessage( String resid ) {
	   mDescription.setText(resid);
	   return this;   
   }

	/**
	 * rotation is in degrees and is applied before either branch. The preference is read here with
	 * default false, independent of the bValue given to setCheckBoxButton.
	 */
	public void show(int rotation) {
       rotateDialog(rotation);
       // When "don't show again" is checked, run the positive action directly
       if (mCheckKey != null && CameraPreference.getBooleanValue("CAMERA_PREFRENCES_ADV", mCheckKey, false)) {
       	if (mPositiveCallBack != null) {
       		mPositiveCallBack.onClick();
       		
       	}
       	// Calls cancel rather than show, so the dialog never appears once the user has opted out.
       	super.cancel();
       } else {
       	super.show();
       }
   }
	
	/**
	 * Rotates only the main layout, not the window, and does nothing if the layout lacks
	 * layoutMain.
	 */
	public void rotateDialog(int rotation) {
		if (mLayoutMain != null) {
			mLayoutMain.setRotation(rotation);
		}
	}
	
	public interface UserAlertDialogCallBack {
		public void onClick();
	}
	
}
