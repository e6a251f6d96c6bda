/*
 * Entry point for other apps' ACTION_IMAGE_CAPTURE requests. It forwards the request's extras to
 * CameraActivity under the action "take_photo_from_third_app", then waits. The result code is kept
 * in a static field that camera code sets through setResultCode or setResultCodeIfNotSetBefore.
 * When this activity resumes with a code other than the unset value 1, it returns that code to the
 * caller and finishes; its onDestroy then ends the whole process.
 */
package com.ralrinia.RealFlashCamera;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Log;

/**
 * third party application call dispatcher
 */
public class ThirdAppCamera extends Activity {
	private static final String TAG = "ThirdAppCamera";
	private static Intent mIntent;
	// 1 means no result code has been set yet
	private static int mResultCode = 1;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The intent is kept in a static field so that onNewIntent can replace it before
		// startCamera reads it.
		mIntent = getIntent();
		startCamera();
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}
	
	@Override
	protected void onNewIntent(Intent intent) {
		Log.i(TAG, "onNewIntent : "+intent);
		mIntent = intent;
		super.onNewIntent(intent);
		startCamera();
	}

	/** start camera */
	private void startCamera() {
		// Each launch resets the code, so a code left over from an earlier request is not
		// returned.
		mResultCode = 1;
		if (mIntent != null){
			String action = mIntent.getAction();
			  // Intents with any other action start nothing.
			  if(MediaStore.ACTION_IMAGE_CAPTURE.equals(action)){
				  Bundle myExtras = mIntent.getExtras();
				  Intent intent = new Intent(ThirdAppCamera.this, CameraActivity.class);
				  if (myExtras != null) {
					  intent.putExtras(myExtras);
				  }
				  intent.setAction("take_photo_from_third_app");
				  startActivity(intent);
			  }
		}
	}
	
    public static void setResultCode(int resultCode){
        mResultCode = resultCode;
    }
    
    /**
     * Keeps the first code set for the current request; later calls are ignored until startCamera
     * resets it.
     */
    public static void setResultCodeIfNotSetBefore(int resultCode){
        if (mResultCode == 1){
            mResultCode = resultCode;
        }
    }
	
    @Override
    protected void onResume() {
    	super.onResume();
    	Log.d(TAG, "onResume");
    	// onResume also runs on the first start, while the code is still 1, so the activity
    	// finishes only after the camera has reported back.
    	if (mResultCode != 1){
    		setResult(mResultCode);
    		finish();
    	}
    }
    @Override
    protected void onDestroy() {
    	Log.d(TAG, "onDestroy");
    	super.onDestroy();
    	// force kill the process when this dispatcher is destroyed
    	System.exit(0);
    }   

}
