package com.allavan.sciflycam.database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.allavan.sciflycam.utils.SciflycamUpload;
import com.ralrinia.stubs.AppHost;
import com.ralrinia.stubs.server.StandInServer;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class PhoneDataTest {

	/**
	 * Shared by all tests. Data changed on it, such as putConfig or trouble, lasts into later
	 * tests unless reset, which is why each test that sets trouble clears it in a finally block.
	 */
	private static StandInServer server;
	private Context context;

	@BeforeClass
	public static void startServer() throws Exception {
		server = StandInServer.startAsProxy();
	}

	@AfterClass
	public static void stopServer() {
		server.stop();
	}

	@Before
	public void setUp() {
		context = RuntimeEnvironment.getApplication();
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.READ_PHONE_STATE);
	}

	/** Records what DeviceDataManager reports; calls that matter count down the latch. */
	static class Recorder implements DeviceDataManager.OnDatabaseListener {
		/**
		 * Count one: the first callback that counts down releases await, and later ones change
		 * nothing, so each Recorder serves one awaited request.
		 */
		final CountDownLatch done = new CountDownLatch(1);
		DeviceData dev;
		ConfigData con;
		ConfigData u03;
		ConfigData u05;
		/**
		 * 99 stands for "no upload answer yet", apart from the 0 and -1 that the tests expect.
		 */
		int uploadCode = 99;
		/**
		 * Keeps every upload code in order, so a test can tell one callback from several; the
		 * broken-reply test expects exactly [-1].
		 */
		final List<Integer> uploadCodes = new ArrayList<>();
		ArrayList<HashMap<String, String>> info;
		/**
		 * Counts read callbacks, so a file that fails to parse can be shown to be reported once.
		 */
		int reads;
		/**
		 * When set, a config the server returns is inserted into this manager's database; left
		 * null, nothing is stored.
		 */
		DeviceDataManager insertInto;

		public void onCheckServerFinish(DeviceData d, ConfigData c) { dev = d; con = c; done.countDown(); }
		/**
		 * This callback does not count down; the first test reads u03 and u05 straight after
		 * newQueryConfigData returns, without await.
		 */
		public void onNewQueryConfigDataFinish(ConfigData cal, ConfigData user, ConfigData a, ConfigData b) { u03 = a; u05 = b; }
		public void onRequestServerFinish(DeviceData d, ConfigData c) {
			// as FlashManager does: a config the server found goes into the phone database
			if (d != null && c != null && insertInto != null) insertInto.insertDatabase(RuntimeEnvironment.getApplication(), d, c);
			dev = d; con = c; done.countDown();
		}
		public boolean onUploadFinish(int code, String type) { uploadCode = code; uploadCodes.add(code); done.countDown(); return false; }
		public boolean onWriteXMLFinish() { return false; }
		public void onQueryDatabaseFinish_test(DeviceData d, ConfigData c) {}
		public void onUserSelectionReportFinish(String r) {}
		public void onQueryConfigDataFinish_test(ConfigData c) {}
		public boolean onReadXMLFinish(DeviceData d, ConfigData c, ArrayList<HashMap<String, String>> l) {
			dev = d; con = c; info = l; reads++; done.countDown(); return false;
		}
		public void onReportFlashCountFinash(String r) {}
		public void onGetUploadRuleFinish(String a, String b, String c) {}
		public void onSearchDetailsFinish(ConfigData c) {}

		/**
		 * Up to 200 rounds of idling the main looper and waiting 50 ms, about ten seconds in all.
		 * Idling lets callbacks posted to the main thread run. The test fails with "no answer" if
		 * the latch is still open.
		 */
		void await() throws InterruptedException {
			for (int i = 0; i < 200 && done.getCount() > 0; i++) {
				shadowOf(Looper.getMainLooper()).idle();
				done.await(50, TimeUnit.MILLISECONDS);
			}
			assertEquals("no answer", 0, done.getCount());
		}
	}

	private DeviceDataManager manager(Recorder r) {
		DeviceDataManager m = new DeviceDataManager(context);
		m.setOnDatabaseListener(r);
		return m;
	}

	/**
	 * ISO and Resol each hold two comma-separated values, and Shutter holds the given list;
	 * putConfig files the config under a model name.
	 */
	private static Map<String, String> config(String shutter) {
		Map<String, String> c = new LinkedHashMap<>();
		c.put("ISO", "100,200");
		c.put("Resol", "4000x3000,4000x3000");
		c.put("Shutter", shutter);
		return c;
	}

	@Test
	public void flashParametersComeFromTheShippedRowsElseFromTheServer() throws Exception {
		Recorder r = new Recorder();
		// A single call fills u03 and u05, each from its own shipped row for the phone.
		manager(r).newQueryConfigData("MI 4LTE", "Xiaomi");
		assertEquals("0x00C8,0x00BE,0x00B4", r.u03.getShutter());
		assertFalse(r.u03.isEOSSource());
		// the U05 unit's database has its own row for the phone
		assertEquals("0x0104,0x00FA,0x00F0", r.u05.getShutter());

		// a phone the database lacks: the server's config is inserted and found from then on
		server.data.putConfig("ZX-1", config("0x0111,0x0122"));
		Recorder s = new Recorder();
		DeviceDataManager m = manager(s);
		// The server's config is inserted through m, the same manager that queries it next.
		s.insertInto = m;
		DeviceData asked = new DeviceData();
		asked.setManufacturer("Acme");
		asked.setMobileModel("ZX-1");
		m.requestServer(asked);
		s.await();
		ConfigData found = m.queryDatabaseU03("ZX-1", "Acme");
		assertEquals("0x0111,0x0122", found.getShutter());
		// The inserted row keeps the config time that the server reported with the device.
		assertEquals(s.dev.getConfigTime(), found.getConfigTime());

		// the server has a newer config for a shipped phone: dataCheck takes it
		server.data.putConfig("MI 4LTE", config("0x0099,0x0098"));
		Recorder t = new Recorder();
		DeviceData mine = new DeviceData();
		mine.setManufacturer("Xiaomi");
		mine.setMobileModel("MI 4LTE");
		// Giving the shipped row's type id and config time makes the server's newer config the one
		// that differs.
		mine.setDevTypeId(r.u03.getDevTypeId());
		mine.setConfigTime(r.u03.getConfigTime());
		manager(t).dataCheck(mine);
		t.await();
		// The config is read through m, not the manager that ran dataCheck, so the newer shutter
		// list is in the database that both managers open.
		assertEquals("0x0099,0x0098", m.queryDatabaseU03("MI 4LTE", "Xiaomi").getShutter());
	}

	@Test
	public void queryDataTriesExactModelThenModelLessLastCharacterThenEostek() {
		// These lookups need no listener: each returns its result directly.
		DeviceDataManager m = new DeviceDataManager(context);
		// getFatherMobileModel goes through queryData and names the row found when it is a parent row
		assertEquals("SM-G9200", m.getFatherMobileModel("sm-g9200", "SAMSUNG"));
		// SM-G9208 has an exact row, but that row is a child, not a parent, so no name comes back.
		assertNull(m.getFatherMobileModel("SM-G9208", "samsung"));
		// No row for SM-G9200X; dropping the last character gives SM-G9200, a parent row.
		assertEquals("SM-G9200", m.getFatherMobileModel("SM-G9200X", "samsung"));
		// Neither SM-G92 nor SM-G9 has a row, so the lookup falls back to EOSTEK.
		assertEquals("EOSTEK", m.getFatherMobileModel("SM-G92", "samsung"));
		assertTrue(m.queryDatabaseU03("SM-G92", "samsung").isEOSSource());
		// the second step drops one character only, and the next query starts again from the exact name
		assertEquals("EOSTEK", m.getFatherMobileModel("SM-G9200XY", "samsung"));
		// An exact match again right after a fallback, so no state is kept from the last lookup.
		assertEquals("MI 4LTE", m.getFatherMobileModel("MI 4LTE", "Xiaomi"));
		// the phone lists offer the shipped phones that are no one's child, never EOSTEK
		assertTrue(m.getDeviceManufacturer().contains("HUAWEI"));
		assertFalse(m.getDeviceManufacturer().contains("EOSTEK"));
		assertFalse(m.getDeviceMobileModel("samsung").contains("SM-G9208"));
	}

	@Test
	public void aReportedCalibrationIsCachedUntilSentThenFoundByAnotherPhone() throws Exception {
		Recorder r = new Recorder();
		DeviceDataManager m = manager(r);
		DeviceData dev = new DeviceData();
		dev.setManufacturer("Acme");
		dev.setMobileModel("QX-7");
		ConfigData cal = new ConfigData();
		cal.setISO("200");
		cal.setResol("4000x3000");
		cal.setShutter("0x00AA");
		// writeXML returns the path of the cached report; the last argument is written as its
		// TYPE.
		String cached = m.writeXML(dev, cal, null, "1");
		assertTrue(new File(cached).exists());
		m.uploadServer(dev, cal, null, "1");
		r.await();
		// Code 0 is taken as an accepted upload.
		assertEquals(0, r.uploadCode);
		m.deleteXML(cached);
		assertFalse(new File(cached).exists());

		Recorder other = new Recorder();
		// The request gives only the model, and the server still finds the config reported under
		// it.
		DeviceData asked = new DeviceData();
		asked.setMobileModel("QX-7");
		manager(other).requestServer(asked);
		other.await();
		assertEquals("0x00AA", other.con.getShutter());
		assertEquals("4000x3000", other.con.getResol());
	}

	@Test
	public void aCachedReportIsReadBackWholeFromItsXml() throws Exception {
		Recorder r = new Recorder();
		DeviceDataManager m = manager(r);
		DeviceData dev = new DeviceData();
		dev.setMobileModel("QX-7");
		dev.setSupportStatus(2);
		ConfigData con = new ConfigData();
		con.setHeadOTG("0x00");
		con.setTune("0x05");
		con.setUserTel("555");
		// The path that writeXML returns is passed straight to readXML; the result arrives through
		// onReadXMLFinish.
		m.readXML(m.writeXML(dev, con, "/x/log.zip", "2"));
		r.await();
		assertEquals("QX-7", r.dev.getMobileModel());
		assertEquals(2, r.dev.getSupportStatus());
		assertEquals("0x00", r.con.getHeadOTG());
		assertEquals("0x05", r.con.getTune());
		assertEquals("555", r.con.getUserTel());
		// The info list is checked through its text: TYPE comes from the last writeXML argument
		// and ExFilePath from the third.
		assertTrue(r.info.toString().contains("TYPE=2"));
		assertTrue(r.info.toString().contains("ExFilePath=/x/log.zip"));

		// a file that does not parse is reported once, as nothing
		Path bad = Paths.get(m.writeXML(dev, con, null, "2"));
		// Replaces the number in SupportStatus with a word, so that field no longer parses.
		Files.write(bad, new String(Files.readAllBytes(bad), "UTF-8").replace("SupportStatus>2<", "SupportStatus>two<").getBytes("UTF-8"));
		Recorder b = new Recorder();
		manager(b).readXML(bad.toString());
		// Checked without await: one read callback has already come, carrying no device.
		assertEquals(1, b.reads);
		assertNull(b.dev);
	}

	/** The open file descriptors of this process on the app's phone databases. */
	private long openDatabaseFiles() throws Exception {
		// The canonical path is used because the descriptor links under /proc/self/fd name
		// resolved paths, and the prefix match would miss otherwise.
		String dir = context.getFilesDir().getCanonicalPath();
		long open = 0;
		// On Linux, each entry here is a link to a file that this process holds open.
		for (Path fd : Files.list(Paths.get("/proc/self/fd")).toArray(Path[]::new)) {
			try {
				// Any file whose name starts with flashCameraDB is counted, so side files of a
				// database count too.
				open += Files.readSymbolicLink(fd).toString().startsWith(dir + "/flashCameraDB") ? 1 : 0;
			} catch (Exception gone) {
				// closed while listed
			}
		}
		return open;
	}

	@Test
	public void lookupsAndInsertsLeaveNoDatabaseOpen() throws Exception {
		DeviceDataManager m = new DeviceDataManager(context);
		assertEquals("SM-G9200", m.getFatherMobileModel("SM-G9200X", "samsung"));
		DeviceData dev = new DeviceData();
		dev.setManufacturer("Acme");
		dev.setMobileModel("ZX-2");
		dev.setDevTypeId(99999);
		m.updateDatabase(context, dev, new ConfigData());
		assertNotNull(m.queryDatabaseU03("ZX-2", "Acme"));
		// After a lookup, an update and a query, none of the database files is still open.
		assertEquals(0, openDatabaseFiles());
	}

	@Test
	public void aReplyWithoutItsErrorFieldIsOneFailureAndEndsTheRequest() throws Exception {
		// The server answers with an empty JSON object, a reply with no error field.
		server.data.trouble = "{}";
		try {
			Recorder r = new Recorder();
			DeviceData dev = new DeviceData();
			dev.setMobileModel("QX-7");
			manager(r).uploadServer(dev, new ConfigData(), null, "1");
			r.await();
			Recorder s = new Recorder();
			manager(s).requestServer(dev);
			s.await();
			assertNull(s.con);
			// After the failed request no thread named for ServerAdapter is left running.
			assertTrue(AppHost.noThreadOf(ServerAdapter.class.getName()));
			// The broken upload reply is reported exactly once, with code -1.
			assertEquals(List.of(-1), r.uploadCodes);
		} finally {
			server.data.trouble = null;
		}
	}

	@Test
	public void aRefusedCachedReportIsSentOnceUntilTheNextChance() throws Exception {
		// Clears the singleton, so getInstance builds a new one with this context rather than
		// reusing one from an earlier test.
		ReflectionHelpers.setStaticField(SciflycamUpload.class, "instance", null);
		DeviceData dev = new DeviceData();
		dev.setMobileModel("QX-9");
		// Leaves a cached report on disk for reportCache to find.
		new DeviceDataManager(context).writeXML(dev, new ConfigData(), null, "1");
		// The server refuses with err 1.
		server.data.trouble = "{\"err\":\"1\"}";
		try {
			SciflycamUpload.getInstance(context).reportCache();
			// Waits until every app thread has ended, so no send is still running when the count
			// is taken.
			AppHost.awaitAppThreads();
			// troubled lists the requests that got the trouble reply; the refused report must be
			// sent only once in this pass.
			assertEquals(1, server.data.troubled.stream().filter("F1ConfigUpload"::equals).count());
		} finally {
			server.data.trouble = null;
		}
	}
}
