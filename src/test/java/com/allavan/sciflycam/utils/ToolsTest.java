/*
 * Exercises the Tools helpers: zipping feedback files and skipping absent ones, recording unsent
 * uploads as XML files and reading them back, and clearing the flash timing database on request.
 * It also covers free space and recording time worked out from external storage stats, and pulling
 * digits out of strings. Space checks first set the storage stats through ShadowStatFs, because
 * those helpers read the external storage directory.
 */
package com.allavan.sciflycam.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.Environment;

import com.allavan.sciflycam.database.ConfigData;
import com.allavan.sciflycam.database.NewDBAdapter;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowStatFs;

@RunWith(RobolectricTestRunner.class)
public class ToolsTest {
	private final Context context = RuntimeEnvironment.getApplication();

	/**
	 * One MiB in bytes, used both as free space and as a recording rate in bytes per second.
	 */
	private static final long MB = 1024 * 1024;

	private static void setFreeSpace(long bytes) {
		// Free space is given in whole ShadowStatFs blocks, rounded down, and registered as the
		// total, free and available count.
		int blocks = (int) (bytes / ShadowStatFs.BLOCK_SIZE);
		ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), blocks, blocks, blocks);
	}

	/** A feedback upload: the device-info file and a crash trace go into one zip, absent parts are skipped. */
	@Test
	public void feedbackLogIsZippedAndReadBack() throws Exception {
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("devName", "phone");
		params.put("back_type", "other");
		String info = Tools.getDeviceInfo(params, context);
		String crash = Tools.getCrashInfo(new IllegalStateException("boom"));
		String zip = context.getCacheDir() + "/log/capture_log-1.zip";

		// Five inputs: the info file, a null, the traces path, the crash file and a path that does
		// not exist; only the two existing files end up in the zip, and the call still returns
		// true.
		assertTrue(Tools.compressLog(new String[] { info, null, Tools.getTracesFile(), crash, "/no/such.txt" }, zip));

		Map<String, String> entries = new TreeMap<String, String>();
		ZipFile zf = new ZipFile(zip);
		for (Enumeration<? extends ZipEntry> e = zf.entries(); e.hasMoreElements();) {
			ZipEntry entry = e.nextElement();
			InputStream in = zf.getInputStream(entry);
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buf = new byte[1024];
			for (int n; (n = in.read(buf)) > 0;) {
				out.write(buf, 0, n);
			}
			// Each entry is read fully as UTF-8 text and keyed by its name, which is the bare file
			// name of the source path.
			entries.put(entry.getName(), out.toString("UTF-8"));
		}
		zf.close();
		assertEquals(2, entries.size());
		assertTrue(entries.get(new File(info).getName()).contains("back_type : other"));
		assertTrue(entries.get(new File(crash).getName()).contains("IllegalStateException: boom"));
		// With no existing file to pack, compressLog returns false.
		assertFalse(Tools.compressLog(new String[] { null, "/no/such.txt" }, zip + "2"));
		// A null throwable gives null instead of a crash file path.
		assertEquals(null, Tools.getCrashInfo(null));
	}

	/** An unsent upload is recorded, listed and read back for the retry. */
	@Test
	public void captureLogRecordRoundTrip() {
		// Writes one XML record holding the zip path, title and type, and returns the XML file's
		// own path.
		String xml = Tools.captureLogInfoWriteXML(context, "/logs/capture_log-7.zip", "no flash#a@b.c", "calibrationFail");

		ArrayList<String> all = Tools.getAllCaptureLogXML(context);
		// The record just written is the only one listed, and it is listed by the same path that
		// was returned.
		assertEquals(1, all.size());
		assertEquals(xml, all.get(0));
		// captureLogInfoReadXML returns a list of maps; the first holds the record's fields under
		// these keys, including the path of its own XML file.
		HashMap<String, String> info = Tools.captureLogInfoReadXML(xml).get(0);
		assertEquals(xml, info.get("XMLFilePath"));
		assertEquals("/logs/capture_log-7.zip", info.get("ZIPFilePath"));
		assertEquals("calibrationFail", info.get("TYPE"));
		assertEquals("no flash#a@b.c", info.get("TITLE"));
	}

	/** Clearing the flash settings wipes the local timing rows; the camera start keeps them. */
	@Test
	public void deleteDatabaseWipesOnlyWhenAsked() {
		NewDBAdapter db = new NewDBAdapter(context);
		// One row each through insertContactCAL and insertContactUSER, so each table has something
		// to lose.
		db.insertContactCAL(new ConfigData());
		db.insertContactUSER(new ConfigData());

		// With false, both rows are left in place.
		Tools.deleteDatabase(context, false);
		db.open();
		assertEquals(1, db.getAllContactsCAL().getCount());
		assertEquals(1, db.getAllContactsUSER().getCount());
		db.close();

		Tools.deleteDatabase(context, true);
		db.open();
		// With true, both tables end up empty.
		assertEquals(0, db.getAllContactsCAL().getCount() + db.getAllContactsUSER().getCount());
		db.close();
	}

	@Test
	public void spaceAndRecordingTime() {
		setFreeSpace(100 * MB);
		// Available space is reported in whole megabytes: 100 MiB gives 100.
		assertEquals(100, Tools.getAvaiableSpace());
		// The limit is inclusive: asking for exactly the free 100 MB passes, and 101 fails.
		assertTrue(Tools.isAvaiableSpace(100));
		assertFalse(Tools.isAvaiableSpace(101));
		// 1 MB/s fits 100 s; no known rate gives no time
		assertEquals(100, Tools.getRecordTimeUsable((int) MB));
		assertEquals(0, Tools.getRecordTimeUsable(0));
		// large cards: no int overflow
		setFreeSpace(64L * 1024 * MB);
		// 64 GiB at half a MiB per second: 65536 MiB / 0.5 MiB/s = 131072 s, worked from a byte
		// count of 2^36.
		assertEquals(64L * 1024 * 2, Tools.getRecordTimeUsable((int) MB / 2));
		// 3725 s = 1 h, 2 min, 5 s, with each part padded to two digits.
		assertEquals("01:02:05", Tools.formatDurationHMS(3725));
	}

	@Test
	public void lastIntegerFromStr() {
		assertEquals("1600", Tools.getLastIntegerFromStr("ISO1600"));
		// The last run of digits wins, so "800" and not "100".
		assertEquals("800", Tools.getLastIntegerFromStr("iso_100_hjr800"));
		// A string with no digits and null both give the empty string.
		assertEquals("", Tools.getLastIntegerFromStr("auto"));
		assertEquals("", Tools.getLastIntegerFromStr(null));
	}
}
