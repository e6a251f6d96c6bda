package com.valdafen.utils.upgrade;

/**
 * Hears how an APK download goes. Both calls come on the download thread.
 */
public interface IDownloadListener {

	int EXCEPTION_NETWORK = 1;
	int EXCEPTION_IO = 2;
	int EXCEPTION_DOWNLOAD = 3;

	/**
	 * The download stopped: 1 network failure, 2 the file could not be written, 3 the server had
	 * no such APK or sent less than it announced.
	 */
	public void onDownloadException(int exception);

	/**
	 * Percent done; 100 comes once, after the file is complete and closed.
	 */
	public void onDownloadSizeChange(int percent);
}
