/*
 * Runs the about screen: onCreate wires an AboutUSHolder for the views and an AboutUSListener for
 * clicks, then stores the activity in a static field so other code can reach it through
 * getInstance. Menu rows open the help, FAQ and feedback screens, and hidden taps start flash
 * calibration or the timing test dialog. initApkUpgrade fills the version, local path, name and
 * upgrade object, and the download dialog later reads them back through the getters. The upgrade
 * object is static, so one instance serves every later About screen in the process.
 */
package com.allavan.sciflycam.about;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Toast;

import com.allavan.sciflycam.base.CameraPreference;
import com.allavan.sciflycam.base.crash.Device;
import com.allavan.sciflycam.calibration.CalibrationActivity;
import com.allavan.sciflycam.download.DownloadDialog;
import com.allavan.sciflycam.guide.WelcomeActivity;
import com.allavan.sciflycam.updata.BBNumRegister;
import com.allavan.sciflycam.updata.VersionCheckThread;
import com.allavan.sciflycam.utils.Constants;
import com.allavan.sciflycam.utils.Tools;
import com.allavan.sciflycam.utils.Util;
import com.ralrinia.RealFlashCamera.CameraApplication;
import com.ralrinia.RealFlashCamera.R;
import com.valdafen.utils.upgrade.impl.ApkUpgradeImpl;
import com.talvevio.FlashManager;

import java.io.File;
import java.io.IOException;

/**
 * About screen. The update check runs in a chain: background BB number registration, then
 * initApkUpgrade, then handler message MSG_CHECK_UPGRADE, then VersionCheckThread, which reports
 * back through the same handler.
 */
public class AboutUSActivity extends Activity {
	private String TAG = "AboutUSActivity";

	private AboutUSHolder mHolder;

	private AboutUSListener mListener;

	/**
	 * Set in onCreate to the most recently created screen and not cleared anywhere in this class,
	 * so getInstance can return a finished activity.
	 */
	private static AboutUSActivity mInstance;
	/**
	 * Created eagerly in onCreate; showTimingTestInputDialog recreates it only if it is somehow
	 * null.
	 */
	private TimingTestInputDialog mTimingTestInputDialog;

	/**
	 * Built on the first initApkUpgrade call and then reused, so its context, path, name and BB
	 * number stay those of that first call.
	 */
	private static ApkUpgradeImpl mApkUpdate; // 软件更新
	private String mBBNum;
	private String mSoftVersion;
	private String mLocalPath;
	private String mApkName;

	/**
	 * Only changed through setDownloading by outside code; while true, clickUpdate refuses to
	 * start another check.
	 */
	private boolean isDownloading = false;
	/**
	 * Message codes: MSG_CHECK_UPGRADE starts a version check, MSG_CHECK_NEW_VERSION opens the
	 * download dialog, MSG_CHECK_VERSION_NO reports that no new version exists. The handler is
	 * built on the UI thread, so worker threads can post here and the toasts and dialog run on the
	 * UI thread.
	 */
	@SuppressLint("HandlerLeak")
	public Handler upgradeHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case Constants.MSG_CHECK_UPGRADE:
				checkUpdate();
				break;
			case Constants.MSG_CHECK_NEW_VERSION:
				// The path, name and version passed here were set by initApkUpgrade before the
				// check that produced this message.
				DownloadDialog mDownloadDialog = new DownloadDialog(AboutUSActivity.this, getApkUpdate(),
						getLocalPath(), getApkName(), getSoftVersion());
				mDownloadDialog.show();
				break;
			case Constants.MSG_CHECK_VERSION_NO:
				Toast.makeText(AboutUSActivity.this, getResources().getString(R.string.no_new_version),
						Toast.LENGTH_SHORT).show();
				break;
			default:
				break;
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.about_us);
		mHolder = new AboutUSHolder(this);
		mListener = new AboutUSListener(this);
		mHolder.registListener(mListener);
		mInstance = this;
		// Created up front so the hidden company-service taps can show it at once.
		mTimingTestInputDialog = new TimingTestInputDialog(AboutUSActivity.this);
	}

	public static AboutUSActivity getInstance() {
		return mInstance;
	}

	protected void clickUpdate() {
		if (!Tools.isNetworkConnected((ConnectivityManager) mInstance.getSystemService(Context.CONNECTIVITY_SERVICE))) {
			Toast.makeText(this, getResources().getString(R.string.network_disconnect), Toast.LENGTH_SHORT).show();
			return;
		}
		if (!isDownloading()) {
			// Registration runs on a worker thread because RegisterBBNum declares IOException and
			// must not block the UI; an exception only prints a stack trace, and no toast is
			// shown.
			new Thread(new Runnable() {
				public void run() {
					try {
						BBNumRegister.RegisterBBNum(CameraApplication.getInstance(), new BBNumRegister.BBNumCallBack() {

							@Override
							public void onBBNumGet(String bbNum) {
								// The bbNum argument is ignored and Device.getBBNumber() is passed
								// instead, so the fallback in initApkUpgrade sees the same value.
								// The handler message sent at the end moves the check back to the
								// UI thread.
								initApkUpgrade(Device.getBBNumber());
							}
						});
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}).start();
		} else {
			Toast.makeText(this, getResources().getString(R.string.upgrading), Toast.LENGTH_SHORT).show();
		}

	}

	protected void help() {
		Intent intent = new Intent();
		intent.setClass(this, WelcomeActivity.class);
		startActivity(intent);
	}

	protected void share() {
		Intent intent = new Intent();
		intent.setClass(this, FAQActivity.class);
		startActivity(intent);
	}

	protected void feedback() {
		Intent intent = new Intent();
		intent.setClass(this, ProblemFeedbackActivity.class);
		startActivity(intent);
	}

	public void showTimingTestInputDialog() {
		if (mTimingTestInputDialog == null) {
			mTimingTestInputDialog = new TimingTestInputDialog(AboutUSActivity.this);
		}
		mTimingTestInputDialog.show();
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		finish();
		System.gc();
	}

	public void startCalibration() {

		// Reads the stored flash count from the advanced preferences, defaulting to 0, and shows
		// it only as a toast.
		int mode = CameraPreference.getIntValue("CAMERA_PREFRENCES_ADV",
				CameraPreference.getUseFlashTimePreferenceKey(), 0);
		Toast.makeText(getBaseContext(), getResources().getString(R.string.flash_times) + mode, Toast.LENGTH_LONG)
				.show();
		// Calibration is refused when the external flash is not open or when the launching intent
		// has Camera_id set to true.
		if (!FlashManager.getInstance(this).isOpen() || getIntent().getBooleanExtra("Camera_id", false)) {
			Toast.makeText(getBaseContext(), R.string.calibration_tip_no_external_flash, Toast.LENGTH_SHORT).show();
			return;
		}
		Intent intent = new Intent(this, CalibrationActivity.class);
		// The flash timer is closed before the calibration screen takes over the flash.
		FlashManager.getInstance(this).closeOPFlashTimer();
		intent.putExtra(CalibrationActivity.DISTANCE_PARA, 2);
		// The LED time extra is added only when config data exists; otherwise CalibrationActivity
		// gets no LED_TIME extra.
		if (FlashManager.getInstance(getBaseContext()).getConfigData() != null) {
			intent.putExtra(CalibrationActivity.LED_TIME, FlashManager.getInstance(this).getConfigData().getLED());
		}

		// LIGHT_FLASH is true only when the device type equals 2.
		intent.putExtra(CalibrationActivity.LIGHT_FLASH, FlashManager.getInstance(this).getDevType() == 2);
		// Passes on the picture size and ISO lists from the intent that launched this screen; each
		// is null if that intent lacked it.
		intent.putStringArrayListExtra("Picture_size", getIntent().getStringArrayListExtra("Picture_size"));
		intent.putStringArrayListExtra("Support_iso", getIntent().getStringArrayListExtra("Support_iso"));
		startActivity(intent);
	}

	public void initApkUpgrade(String BBNum) {

		try {
			// If the lookup fails, mSoftVersion keeps its earlier value, which is null on the
			// first call.
			mSoftVersion = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e1) {
			e1.printStackTrace();
		}
		mBBNum = BBNum;
		if (mBBNum == null || mBBNum.length() == 0) {
			mBBNum = Device.getBBNumber();
		}
		Log.e(TAG, "---update bbNumber---:" + mBBNum);
		// The parent /data folder is created first because File.mkdir makes only the last
		// directory and fails when its parent is missing.
		File sd = Environment.getExternalStorageDirectory();
		mLocalPath = sd.getPath() + "/data/com.allavan.flashcamera";
		File f = new File(sd.getPath() + "/data");
		if (!f.exists()) {
			f.mkdir();
		}

		File file = new File(mLocalPath);
		if (!file.exists()) {
			Log.e(TAG, "new project!");
			file.mkdir();
		}
		mApkName = getResources().getString(R.string.app_name);
		// Later calls never replace the instance, even with a different BB number.
		if (mApkUpdate == null) {
			mApkUpdate = new ApkUpgradeImpl(this, mLocalPath,
					mApkName, mBBNum);
			mApkUpdate.setDebug(true);
		}
		// Posting through the handler makes checkUpdate run on the UI thread, even when this
		// method was called from the registration worker.
		upgradeHandler.sendEmptyMessage(Constants.MSG_CHECK_UPGRADE);

	}

	public void checkUpdate() {
		Toast.makeText(this, getResources().getString(R.string.upgrade_checking), Toast.LENGTH_SHORT).show();
		ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		// Network state is checked again here because the handler can run this some time after
		// clickUpdate checked it.
		if (!Util.isNetworkConnected(connectivityManager)) {
			Toast.makeText(this, getResources().getString(R.string.network_disconnect), Toast.LENGTH_SHORT).show();
			return;
		}

		if (mApkUpdate != null) {
			VersionCheckThread versionCheck = new VersionCheckThread(upgradeHandler, mApkUpdate);
			versionCheck.start();
		} else {
			upgradeHandler.sendEmptyMessage(Constants.MSG_CHECK_VERSION_NO);
		}
	}

	public boolean isDownloading() {
		return isDownloading;
	}

	public void setDownloading(boolean isDownloading) {
		this.isDownloading = isDownloading;
	}

	public synchronized ApkUpgradeImpl getApkUpdate() {
		return mApkUpdate;
	}

	public String getLocalPath() {
		return mLocalPath;
	}

	public String getApkName() {
		return mApkName;
	}

	public String getSoftVersion() {
		return mSoftVersion;
	}

}
