package com.allavan.sciflycam.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.util.Log;
import android.util.Xml;

import com.allavan.sciflycam.database.NewDBAdapter;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlSerializer;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class Tools {
	private static final String TAG = "Tools";

	/** Where the feedback / calibration / crash logs and their zips are written. */
	public static final String LOG_DIR = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM)
			+ "/log/";

	/** The word that, typed into InnerCommandDialog, keeps the calibration pictures. */
	private static final String INNER_COMMAND_KEY = "keeppictures";

	/** Capture-log records: one XML file per upload not yet confirmed, under the files dir. */
	private static final String CAPTURE_LOG_XML_DIR = "capture_log";
	private static final String CAPTURE_LOG_XML_PREFIX = "capture_log-";

	public static boolean isNetworkConnected(ConnectivityManager connectivityManager) {
		return Util.isNetworkConnected(connectivityManager);
	}

	public static String getInnerCommandKey() {
		return INNER_COMMAND_KEY;
	}

	/** Free space of the external storage, in MB. */
	public static long getAvaiableSpace() {
		return getAvaiableBytes() / (1024 * 1024);
	}

	private static long getAvaiableBytes() {
		StatFs stat = new StatFs(Environment.getExternalStorageDirectory().getPath());
		return stat.getAvailableBlocksLong() * stat.getBlockSizeLong();
	}

	/** Whether at least mb MB are free. */
	public static boolean isAvaiableSpace(int mb) {
		return getAvaiableSpace() >= mb;
	}

	/** How many seconds of recording at bytesPerSecond fit in the free space; 0 for no rate. */
	public static long getRecordTimeUsable(int bytesPerSecond) {
		if (bytesPerSecond <= 0) {
			return 0;
		}
		return getAvaiableBytes() / bytesPerSecond;
	}

	/** "HH:MM:SS". */
	public static String formatDurationHMS(int seconds) {
		return String.format(Locale.US, "%02d:%02d:%02d", seconds / 3600, seconds % 3600 / 60, seconds % 60);
	}

	public static String formatDateTime(long ms) {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date(ms));
	}

	/** Makes the file and its folders if missing; true when it exists afterwards. */
	public static boolean createFile(File file) {
		try {
			File parent = file.getParentFile();
			if (parent != null && !parent.exists()) {
				parent.mkdirs();
			}
			return file.exists() || file.createNewFile();
		} catch (IOException e) {
			Log.e(TAG, "createFile : " + e);
			return false;
		}
	}

	/** Appends text to the file. */
	public static void writeTxtFile(String text, File file) {
		try {
			FileWriter writer = new FileWriter(file, true);
			writer.write(text);
			writer.close();
		} catch (IOException e) {
			Log.e(TAG, "writeTxtFile : " + e);
		}
	}

	public static void deleteFile(File file) {
		if (file != null && file.exists()) {
			file.delete();
		}
	}

	/**
	 * With clean true, drops the app's own database of calibration and user-selection timing
	 * rows (it is made again, empty, on next use). With false every row is kept.
	 */
	public static void deleteDatabase(Context context, boolean clean) {
		if (!clean) {
			return;
		}
		boolean deleted = context.deleteDatabase(NewDBAdapter.MY_DATABASE_NAME);
		Log.d(TAG, "deleteDatabase : " + deleted);
	}

	/** The last run of digits in str, "" when it has none. */
	public static String getLastIntegerFromStr(String str) {
		if (str == null) {
			return "";
		}
		Matcher m = Pattern.compile("\\d+").matcher(str);
		String last = "";
		while (m.find()) {
			last = m.group();
		}
		return last;
	}

	/**
	 * Saves bitmap as a JPEG in the files dir, named after sourcePath with suffix added
	 * (".../IMG_1.jpg" + "_capturelog" gives "IMG_1_capturelog.jpg"). Returns its path, or null.
	 */
	public static String saveBitmap(Context context, Bitmap bitmap, String sourcePath, String suffix) {
		String name = new File(sourcePath).getName();
		int dot = name.lastIndexOf('.');
		if (dot > 0) {
			name = name.substring(0, dot);
		}
		File file = new File(context.getFilesDir(), name + suffix + ".jpg");
		try {
			FileOutputStream out = new FileOutputStream(file);
			bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
			out.close();
			return file.getPath();
		} catch (IOException e) {
			Log.e(TAG, "saveBitmap : " + e);
			return null;
		}
	}

	/**
	 * Zips the given files (by name, without folders) into zipPath. Null or missing entries are
	 * skipped. Returns false when none of them exists.
	 */
	public static boolean compressLog(String[] files, String zipPath) throws IOException {
		ArrayList<File> sources = new ArrayList<File>();
		if (files != null) {
			for (String path : files) {
				if (path != null && new File(path).isFile()) {
					sources.add(new File(path));
				}
			}
		}
		if (sources.isEmpty()) {
			return false;
		}
		zip(sources, new File(zipPath));
		return true;
	}

	/** Zips a folder's files, or one file, into the cache dir. Returns the zip's path. */
	public static String zipFolder(Context context, String dir) throws IOException {
		File source = new File(dir);
		File[] files = source.isDirectory() ? source.listFiles() : new File[] { source };
		ArrayList<File> sources = new ArrayList<File>();
		if (files != null) {
			for (File f : files) {
				if (f.isFile()) {
					sources.add(f);
				}
			}
		}
		File zipFile = new File(context.getCacheDir(), source.getName() + ".zip");
		zip(sources, zipFile);
		return zipFile.getPath();
	}

	private static void zip(ArrayList<File> sources, File zipFile) throws IOException {
		File parent = zipFile.getParentFile();
		if (parent != null && !parent.exists()) {
			parent.mkdirs();
		}
		ZipOutputStream zos = new ZipOutputStream(new FileOutputStream(zipFile));
		try {
			byte[] buffer = new byte[8192];
			for (File f : sources) {
				zos.putNextEntry(new ZipEntry(f.getName()));
				InputStream in = new FileInputStream(f);
				int n;
				while ((n = in.read(buffer)) > 0) {
					zos.write(buffer, 0, n);
				}
				in.close();
				zos.closeEntry();
			}
		} finally {
			zos.close();
		}
	}

	private static File getCaptureLogXMLDir(Context context) {
		File dir = new File(context.getFilesDir(), CAPTURE_LOG_XML_DIR);
		if (!dir.exists()) {
			dir.mkdirs();
		}
		return dir;
	}

	/**
	 * Records an upload of zipPath so it can be sent again later: an XML file with the record's
	 * own path, the zip, the type and the title. Returns the record's path, or null.
	 */
	public static String captureLogInfoWriteXML(Context context, String zipPath, String title, String type) {
		File file = new File(getCaptureLogXMLDir(context), CAPTURE_LOG_XML_PREFIX + System.currentTimeMillis() + ".xml");
		TreeMap<String, String> values = new TreeMap<String, String>();
		values.put("XMLFilePath", file.getPath());
		values.put("ZIPFilePath", zipPath);
		values.put("TYPE", type);
		values.put("TITLE", title);
		try {
			OutputStream out = new FileOutputStream(file);
			XmlSerializer serializer = Xml.newSerializer();
			serializer.setOutput(out, "UTF-8");
			serializer.startDocument("UTF-8", true);
			serializer.startTag(null, "CaptureLog");
			for (Map.Entry<String, String> entry : values.entrySet()) {
				serializer.startTag(null, entry.getKey());
				serializer.text(entry.getValue() == null ? "" : entry.getValue());
				serializer.endTag(null, entry.getKey());
			}
			serializer.endTag(null, "CaptureLog");
			serializer.endDocument();
			out.close();
			return file.getPath();
		} catch (IOException e) {
			Log.e(TAG, "captureLogInfoWriteXML : " + e);
			return null;
		}
	}

	/** The record written by captureLogInfoWriteXML as one map, or null when it can't be read. */
	public static ArrayList<HashMap<String, String>> captureLogInfoReadXML(String path) {
		HashMap<String, String> info = new HashMap<String, String>();
		try {
			InputStream in = new FileInputStream(path);
			try {
				XmlPullParser parser = Xml.newPullParser();
				parser.setInput(in, "UTF-8");
				int eventType = parser.getEventType();
				while (eventType != XmlPullParser.END_DOCUMENT) {
					if (eventType == XmlPullParser.START_TAG && parser.getDepth() == 2) {
						String name = parser.getName();
						info.put(name, parser.nextText());
					}
					eventType = parser.next();
				}
			} finally {
				in.close();
			}
		} catch (Exception e) {
			Log.e(TAG, "captureLogInfoReadXML : " + e);
			return null;
		}
		ArrayList<HashMap<String, String>> list = new ArrayList<HashMap<String, String>>();
		list.add(info);
		return list;
	}

	/** Every capture-log record, oldest first. */
	public static ArrayList<String> getAllCaptureLogXML(Context context) {
		ArrayList<String> list = new ArrayList<String>();
		File[] files = getCaptureLogXMLDir(context).listFiles();
		if (files != null) {
			Arrays.sort(files);
			for (File f : files) {
				if (f.isFile() && f.getName().startsWith(CAPTURE_LOG_XML_PREFIX) && f.getName().endsWith(".xml")) {
					list.add(f.getPath());
				}
			}
		}
		return list;
	}

	/** Writes the upload fields and the build as "key : value" lines; returns the file's path, or null. */
	public static String getDeviceInfo(HashMap<String, String> params, Context context) {
		File file = new File(context.getFilesDir(), "device_info.txt");
		try {
			PrintWriter writer = new PrintWriter(file, "UTF-8");
			for (Map.Entry<String, String> entry : new TreeMap<String, String>(params).entrySet()) {
				writer.println(entry.getKey() + " : " + entry.getValue());
			}
			writer.println("manufacturer : " + Build.MANUFACTURER);
			writer.println("display : " + Build.DISPLAY);
			writer.println("sdk : " + Build.VERSION.SDK_INT);
			writer.close();
			return file.getPath();
		} catch (IOException e) {
			Log.e(TAG, "getDeviceInfo : " + e);
			return null;
		}
	}

	/** The system's ANR traces, when it can be read. */
	public static String getTracesFile() {
		File traces = new File("/data/anr/traces.txt");
		return traces.isFile() && traces.canRead() ? traces.getPath() : null;
	}

	/** Dumps this app's logcat into LOG_DIR; null when logcat can't be run. */
	public static String getSystemLog() {
		File file = new File(LOG_DIR, "system_log.txt");
		if (!createFile(file)) {
			return null;
		}
		try {
			Process process = Runtime.getRuntime().exec(new String[] { "logcat", "-d", "-v", "time", "-f", file.getPath() });
			if (process.waitFor() != 0) {
				return null;
			}
			return file.getPath();
		} catch (IOException e) {
			Log.e(TAG, "getSystemLog : " + e);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
		return null;
	}

	/** Writes the crash's stack trace into LOG_DIR; null when there is no crash. */
	public static String getCrashInfo(Throwable ex) {
		if (ex == null) {
			return null;
		}
		File file = new File(LOG_DIR, "crash-" + System.currentTimeMillis() + ".txt");
		if (!createFile(file)) {
			return null;
		}
		try {
			PrintWriter writer = new PrintWriter(file, "UTF-8");
			ex.printStackTrace(writer);
			writer.close();
			return file.getPath();
		} catch (IOException e) {
			Log.e(TAG, "getCrashInfo : " + e);
			return null;
		}
	}
}
