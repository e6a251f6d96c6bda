package com.allavan.sciflycam.updata;

import android.os.Handler;
import android.util.Log;

import com.allavan.sciflycam.utils.Constants;
import com.valdafen.utils.upgrade.impl.ApkUpgradeImpl;

/**
 * Asks the upgrade server for the newest version and tells the handler MSG_CHECK_NEW_VERSION when
 * it is above the installed one, else MSG_CHECK_VERSION_NO (also when the server can't be asked).
 */
public class VersionCheckThread extends Thread {

	private static final String TAG = "VersionCheckThread";
	private Handler mHandler;
	private ApkUpgradeImpl mApkUpgrade;

	public VersionCheckThread(Handler handler, ApkUpgradeImpl apkUpgrade) {
		mHandler = handler;
		mApkUpgrade = apkUpgrade;
	}

	@Override
	public void run() {
		String remote = mApkUpgrade.checkRemoteVersion();
		String local = mApkUpgrade.getLocalVersion();
		Log.d(TAG, "local version " + local + ", remote version " + remote);
		boolean newer = remote != null && (local == null || compare(remote, local) > 0);
		mHandler.sendEmptyMessage(newer ? Constants.MSG_CHECK_NEW_VERSION : Constants.MSG_CHECK_VERSION_NO);
	}

	/** Compares version names number by number, so "1.10" is above "1.9". */
	private static int compare(String a, String b) {
		String[] x = a.split("\\D+");
		String[] y = b.split("\\D+");
		for (int i = 0; i < Math.max(x.length, y.length); i++) {
			long p = i < x.length && x[i].length() > 0 ? Long.parseLong(x[i]) : 0;
			long q = i < y.length && y[i].length() > 0 ? Long.parseLong(y[i]) : 0;
			if (p != q) {
				return p < q ? -1 : 1;
			}
		}
		return 0;
	}
}
