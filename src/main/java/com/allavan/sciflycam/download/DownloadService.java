/*
 * Runs the APK upgrade download and turns its progress into a notification. When the service is
 * started, the framework's onStartCommand calls onStart. onStart registers this instance as the
 * download listener of the upgrade object held by the AboutUSActivity singleton, then records the
 * APK directory and name. Progress callbacks rebuild one notification with id 1. At exactly 100
 * percent that notification switches to an installer intent for the downloaded file, and the
 * installer is also launched at once. A failure callback clears the activity's downloading flag
 * and shows a toast for the known error codes. The binder hands back this service instance.
 */
package com.allavan.sciflycam.download;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.net.Uri;
import android.os.Binder;
import android.os.Environment;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;
import android.widget.RemoteViews;
import android.widget.Toast;

import com.allavan.sciflycam.about.AboutUSActivity;
import com.ralrinia.RealFlashCamera.R;
import com.valdafen.utils.upgrade.IDownloadListener;

import java.io.File;

public class DownloadService extends Service implements IDownloadListener{

	private static final String TAG = "DownloadService";
	private MyBinder mBinder = new MyBinder();
	
	private String mLocalPath;
	private String mApkName;
	
    private NotificationManager mNotificationManager;
    private PendingIntent mContentIntent;
    private Notification mNotification;
    
	@Override
	public IBinder onBind(Intent intent) {
		return mBinder;
	}
	
	public class MyBinder extends Binder{
		public DownloadService getService(){
			Log.v("============", "getService()");
			return DownloadService.this;
		}
		
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		Log.i(TAG, "DownloadService onCreate()");
	}
	
	@Override
	@Deprecated
	public void onStart(Intent intent, int startId) {
		super.onStart(intent, startId);
		Log.i(TAG, "DownloadService onStart()");
		
		mNotificationManager = (NotificationManager) this
        .getSystemService(NOTIFICATION_SERVICE);
		
		AboutUSActivity.getInstance().getApkUpdate().update(DownloadService.this);
		
		File sdDir = Environment.getExternalStorageDirectory();
		mLocalPath = sdDir.getPath()+"/data/com.allavan.flashcamera";
		mApkName =  getResources().getString(R.string.app_name);
	}
	
	@Override
	public void onDestroy() {
		Log.i(TAG, "DownloadService onDestroy()");
		super.onDestroy();
	}
	
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        super.onStartCommand(intent, Service.START_STICKY, startId);
        return START_STICKY;
    }
    
    @Override
    public void onDownloadException(int exception) {
        AboutUSActivity.getInstance().setDownloading(false);
        // Toast needs a Looper on the calling thread, so one is prepared here; loop() then
        // processes that thread's messages and does not return until the looper quits.
        Looper.prepare();
        switch (exception) {
            case EXCEPTION_NETWORK:
            	Toast.makeText(this, getResources().getString(R.string.network_anomaly), Toast.LENGTH_LONG).show();
            	break;
            case EXCEPTION_IO:
            	Toast.makeText(this, getResources().getString(R.string.io_anomaly), Toast.LENGTH_LONG).show();
            	break;
            case EXCEPTION_DOWNLOAD:
            	Toast.makeText(this, getResources().getString(R.string.download_error), Toast.LENGTH_LONG).show();
            	break;
            // Unknown codes show no toast but still clear the downloading flag and enter the loop.
            default:
            	break;
        }
        Looper.loop();
    }
    
    @Override
	public void onDownloadSizeChange(int downLoadFileSize) {
    	// The reported value is used as a percentage, and the fixed id 1 makes every update
    	// replace the same notification.
    	showNotification(downLoadFileSize, 1, mLocalPath, mApkName);
	}
    
	//在通知栏显示状态
    private void showNotification(int percent, int mNId, String path, String appName) {
    	mNotification = new Notification(R.drawable.ic_launcher,getResources().getString(R.string.task_start), System.currentTimeMillis());
        Intent intent = new Intent();
        // Only exactly 100 counts as finished; any other value, including one above 100, is shown
        // as progress.
        if (percent != 100) {
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
            mContentIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
            Log.i(TAG, "download percent "+percent);
        } else {
            Log.i(TAG, "download percent "+percent+" ready to install...");
            //install apk
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // The installer is reached through a VIEW intent with the package-archive MIME type on
            // a file URI; the new-task flag is needed to start an activity from a service.
            intent.setAction(Intent.ACTION_VIEW);
            // This is the same directory and file name that DownloadDialog deletes before a new
            // download.
            File apkfile = new File(path,appName+".apk");
            Log.i(TAG, "the apk file is "+apkfile.getAbsolutePath()+" and isExists "+apkfile.exists());
            intent.setDataAndType(Uri.fromFile(apkfile), "application/vnd.android.package-archive");
            mContentIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
            AboutUSActivity.getInstance().setDownloading(false);
            startActivity(intent);
        }
        mNotification.setLatestEventInfo(this,getResources().getString(R.string.start_download), getResources().getString(R.string.downloading), mContentIntent);
        if(percent != 100){ // keep the notification from being cleared while downloading
            mNotification.flags |= Notification.FLAG_NO_CLEAR;
        }else{
            // Once finished, tapping the notification also dismisses it.
            mNotification.flags |= Notification.FLAG_AUTO_CANCEL;
        }
        RemoteViews contentView = new RemoteViews(getPackageName(),R.layout.single_task);
        contentView.setTextViewText(R.id.notificationTitle,mApkName);
        contentView.setTextViewText(R.id.notificationPercent,percent + "%");
        // The bar's maximum is 100 and it is determinate, so the percent maps directly; for
        // example, 40 fills 40 percent of it.
        contentView.setProgressBar(R.id.notificationProgress,100,percent,false);
        mNotification.contentView = contentView;
        mNotification.contentIntent = mContentIntent;
        mNotificationManager.notify(mNId, mNotification);
    }

}
