/*
 * Shows an upgrade prompt with the installed version, the offered version with its size, and the
 * change log, and on confirmation hands the download to DownloadService. The constructor copies
 * every value it displays from the upgrade object before any view exists. onCreate inflates the
 * layout, then findViews writes those values into the text views, and only then does
 * registerListeners wire the buttons, since it needs the views found. Confirming stores the remote
 * version in preferences, removes an earlier APK, marks the owning activity as downloading and
 * starts the service.
 */
package com.allavan.sciflycam.download;

import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Point;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.allavan.sciflycam.about.AboutUSActivity;
import com.ralrinia.RealFlashCamera.R;
import com.valdafen.utils.upgrade.impl.ApkUpgradeImpl;

import java.io.File;

public class DownloadDialog extends Dialog {
	
	private static final String TAG = "DownloadDialog";
	public static final String UPDATE_FILE = "update";
	private ApkUpgradeImpl mApkUpdate;
	
	private AboutUSActivity mContext;
	
	private TextView mCurrentVersion;
	private TextView mNewVersion;
	private TextView mUpdateLog;
	
	private String mFileName;
	
	private Button mDownButton;
	private Button mCancleButton;
	
	private String mVersionName;
	private String mPrefVerName;
	
	private String mCurVersion;
	private String mUpgradeVersion;
	private String mApkSize;
	private String mUpgradeLog;
	
	
    public DownloadDialog(AboutUSActivity context,ApkUpgradeImpl apkUpdate,String localPath, String apkName,String localVersion)
    {
        super(context);
        mContext = context;
        mApkUpdate = apkUpdate;
        mCurVersion = localVersion;
        mUpgradeVersion = mApkUpdate.getAPKVersion();
        
        // The size string is parsed as an integer and divided by 1000, so "2500" becomes 2.5 and
        // is shown as "2.5 MB". A non-numeric string throws NumberFormatException, and a null size
        // leaves mApkSize null.
        String temp = mApkUpdate.getAPKsize();
        if(temp != null){
            float size = Integer.parseInt(mApkUpdate.getAPKsize());
            size = (float) (size / 1000.0);
            mApkSize = String.valueOf(size);
            mApkSize = mApkSize + " MB";
        }
        
        mUpgradeLog = mApkUpdate.getUpdateLog();
        
		Log.i(TAG, "mUpgradeVersion:"+mUpgradeVersion);
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        //去掉Dialog的标题
        requestWindowFeature(Window.FEATURE_NO_TITLE);   
        setContentView(R.layout.update);
        
        Window w = getWindow();
        Display display = w.getWindowManager().getDefaultDisplay();
        Point point = new Point();
        display.getSize(point);
        
        // A transparent window background leaves only what the update layout itself draws visible
        // around its content.
        w.setBackgroundDrawableResource(android.R.color.transparent);
        
        findViews();
        registerListeners();
    }
    
    private void findViews(){
        mDownButton = (Button) findViewById(R.id.update_confirm);
        mCancleButton = (Button) findViewById(R.id.update_cancel);
        
        mCurrentVersion = (TextView) findViewById(R.id.current_version);
        mNewVersion = (TextView) findViewById(R.id.new_version);
        mUpdateLog = (TextView) findViewById(R.id.update_log);
        
        mCurrentVersion.setText(mContext.getResources().getText(R.string.cur_version)+mCurVersion);
        mNewVersion.setText(mContext.getResources().getText(R.string.upgrade_version)+mUpgradeVersion+" ("+mApkSize +")");
        mUpdateLog.setText(mUpgradeLog);
    }
    
    private void registerListeners(){
    	mCancleButton.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View arg0) {
				DownloadDialog.this.dismiss();
			}
    	});
    	
        mDownButton.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View arg0) {
				if(mContext!=null){
                    SharedPreferences preferences = mContext.getSharedPreferences(UPDATE_FILE, 0);
                    mVersionName = mApkUpdate.getVersionFormRemote();
                    Log.i(TAG, "versionName:"+mVersionName);
                    
                    // The directory and app-name file name match the ones DownloadService builds
                    // when it installs, so an APK left from an earlier download is the one removed
                    // here.
                    mFileName = Environment.getExternalStorageDirectory().getPath() + "/data/com.allavan.flashcamera" + "/"
                            + mContext.getResources().getString(R.string.app_name) + ".apk";
                    File file = new File(mFileName);
                    if (file != null) {
                        if (file.exists()) {
                            // The previously stored version is read only for the log before the
                            // old APK is deleted.
                            mPrefVerName = preferences.getString("version", "");
                            Log.i(TAG, "prefVerName:"+mPrefVerName);
                            file.delete();
                        }
                    }
                    
                    // The remote version is written on every confirmation, whether or not an old
                    // file existed, and commit() saves it synchronously before the service starts.
                    SharedPreferences.Editor editor = preferences.edit();
                    editor.putString("version", mVersionName);
                    editor.commit();
                    
                    // The downloading flag is raised before the service starts; DownloadService
                    // clears it again on failure or on reaching 100 percent.
                    mContext.setDownloading(true);

                    Intent intent = new Intent(mContext, DownloadService.class);
                    mContext.startService(intent);  
                }
				
				DownloadDialog.this.dismiss();
			}
    		
    	});
    }
}
