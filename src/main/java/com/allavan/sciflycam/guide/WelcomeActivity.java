/*
 * Full-screen, untitled welcome screen whose pages and buttons are handled by a WelcomeHolder
 * built after the layout is set.
 */
package com.allavan.sciflycam.guide;

import android.app.Activity;
import android.os.Bundle;
import android.view.Window;
import android.view.WindowManager;

import com.allavan.sciflycam.utils.SciflycamUpload;
import com.ralrinia.RealFlashCamera.CameraApplication;
import com.ralrinia.RealFlashCamera.R;

public class WelcomeActivity extends Activity {
	
	private WelcomeHolder mHolder;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The no-title feature must be requested before setContentView, which is why it comes
        // first.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(
                WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.welcome);
        mHolder = new WelcomeHolder(this);
    }
    
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // When the user permission is granted, the application's app tracker is fetched on the way
        // out.
        if (SciflycamUpload.getInstance(getApplicationContext()).getUserPermission()) {
            ((CameraApplication) getApplication()).getTracker(
                    CameraApplication.TrackerName.APP_TRACKER);
        }
        System.gc();
    }
    
    protected WelcomeHolder getHolder() {
    	return mHolder;
    }
}
