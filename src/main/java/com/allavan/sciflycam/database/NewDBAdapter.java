/*
 * Stores calibration and user-selected camera configuration rows in one SQLite table, told apart
 * by the Source column. insertContactCAL and insertContactUSER tag a ConfigData with its source
 * and insert it. getConfigData reads every row of one source and folds them into a single
 * ConfigData whose per-setting fields become comma-separated lists, taking the remaining fields
 * from the first row. Those three open and close the database themselves, while deleteContact,
 * getContact, updateContact and the getAllContacts queries use the db field directly and need
 * open() first and close() afterwards.
 */
package com.allavan.sciflycam.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import java.util.ArrayList;

public class NewDBAdapter {
	static final String TAG = "NewDBAdapter";

	/**
	 * Column names; getConfigData reads cursor columns by position, so the projection order in
	 * getAllContactsCAL and getAllContactsUSER must match the indices it uses.
	 */
	static final String KEY_ROWID = "DevTypeId";
	static final String KEY_CHARGER = "Charger";
	static final String KEY_DELTA = "Delta";
	static final String KEY_ALS = "ALS";
	static final String KEY_ISO = "ISO";
	static final String KEY_SHUTTER = "Shutter";
	static final String KEY_DISTANCE = "Distance";
	static final String KEY_RESOL = "Resol";
	static final String KEY_HEADSETOTG = "HeadsetOTG";
	static final String KEY_LED = "LED";
	static final String KEY_RESERVED1 = "Reserved1";
	static final String KEY_RESERVED2 = "Reserved2";
	static final String KEY_RESERVED3 = "Reserved3";
	static final String KEY_RESERVED4 = "Reserved4";
	static final String KEY_THRESHOLD = "Threshold";
	static final String KEY_TUNE = "Tune";
	static final String KEY_BRIGHTNESS = "Brightness";
	static final String KEY_EXPOSURETIME = "ExposureTime";
	static final String KEY_SOURCE = "Source";
	
	public final static String LOCAL_DATABASE_NAME = "flashCameraDB.db";
	
	/**
	 * Values written to the Source column and the only two sources getConfigData recognises; any
	 * other string makes it return null.
	 */
	public final static String SOURCE_CALIBRATION = "Calibration";
	public final static String SOURCE_USER_SELECTION = "UserSelection";

	static final String DATABASE_TABLE = "app_f1_config";
	public static final String MY_DATABASE_NAME = "myFlashCamDB";
	static final int DATABASE_VERSION = 1;
	/**
	 * Every column except the autoincrement row id is text not null, so an insert must supply a
	 * value for each of them; SQLiteDatabase.insert returns -1 instead of adding the row when one
	 * is missing.
	 */
	static final String DATABASE_CREATE =
		"create table " + DATABASE_TABLE 
			+ "( "+ KEY_ROWID + " integer primary key autoincrement, " 
			+ KEY_SOURCE+  " text not null, " 
			+ KEY_ALS	+ " text not null, " 
			+ KEY_ISO	+ " text not null,"
			+ KEY_CHARGER + " text not null,"
			+ KEY_DELTA	+ " text not null,"
			+ KEY_SHUTTER + " text not null," 
			+ KEY_DISTANCE+ " text not null," 
			+ KEY_RESOL	+ " text not null," 
			+ KEY_HEADSETOTG + " text not null," 
			+ KEY_LED + " text not null," 
			+ KEY_RESERVED1 + " text not null," 
			+ KEY_RESERVED2 + " text not null," 
			+ KEY_RESERVED3	+ " text not null," 
			+ KEY_RESERVED4 + " text not null," 
			+ KEY_THRESHOLD	+ " text not null," 
			+ KEY_BRIGHTNESS + " text not null," 
			+ KEY_EXPOSURETIME + " text not null," 
			+ KEY_TUNE + " text not null"
			+ ");";
			
	/**
	 * Opens or creates the myFlashCamDB database at DATABASE_VERSION; raising that version runs
	 * onUpgrade on the next open.
	 */
	private static class DatabaseHelper extends SQLiteOpenHelper {
		DatabaseHelper(Context context){
			super(context, MY_DATABASE_NAME, null, DATABASE_VERSION);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			try {
				db.execSQL(DATABASE_CREATE);
			} catch (SQLException e) {
				e.printStackTrace();
			}
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, 
				int newVersion) {
			Log.wtf(TAG, "Upgrading database from version " + oldVersion 
					+ "to "
					+ newVersion + ", which will destroy all old data");
			// Drops the table with all stored rows before recreating it; old rows are not carried
			// over.
			db.execSQL("DROP TABLE IF EXISTS " + DATABASE_TABLE);
			onCreate(db);
		}
	}

	// variables
	SQLiteDatabase db;
	final Context context;
	DatabaseHelper DBHelper;

	public NewDBAdapter(Context cxt){
		this.context = cxt;
		DBHelper = new DatabaseHelper(context);
	}

	/**
	 * Returns this so calls can be chained; getWritableDatabase creates or upgrades the database
	 * on first use.
	 */
	public NewDBAdapter open()  throws SQLException {
		db = DBHelper.getWritableDatabase();
		return this;
	}
		
	/**
	 * Closing the helper also closes the database held in db, so db must not be used again until
	 * open() is called.
	 */
	public void close(){
		DBHelper.close();
	}
	
	/**
	 * Opens the database, picks the cursor by source, and closes both cursor and database before
	 * returning. For two calibration rows with Shutter 10 and 20, the result's shutter is "10,20".
	 * It returns null when the source is unrecognised or has no rows. A non-null listener receives
	 * the same result through onQueryConfigDataFinish_test.
	 */
	public ConfigData getConfigData(DeviceDataManager.OnDatabaseListener monDatabaseListener,
			String source) {	
		open();
		String shutter = "";
		String resol = "";
		String iso = "";
		String distance = "";
		String als = "";
		String tune = "";
		String brightness = "";
		String exposureTime = "";
		
		ArrayList<ConfigData> ConfigDataList = new ArrayList<ConfigData>();	
		ConfigData mConfigData = null;
		
		ConfigData resultConfigData = new ConfigData();
		ConfigDataList.clear();
		
		Cursor rsCursor = null;
		Log.d(TAG, "SEARCH configdata from " + source );
		// Any source other than the two constants leaves rsCursor null, which falls to the else
		// branch and yields null.
		if (source.equals(SOURCE_CALIBRATION)) 
			rsCursor = getAllContactsCAL();
		else if (source.equals(SOURCE_USER_SELECTION))
			rsCursor = getAllContactsUSER();
		
		if(rsCursor != null && (rsCursor.getCount() >= 1)) {	
			if (rsCursor.moveToFirst()) {
				do {	
					mConfigData = new ConfigData();
					// Indices follow the projection of getAllContactsCAL and getAllContactsUSER
					// (row id, Charger, Delta, ALS, and so on), not getContact, which puts Source
					// at index 1.
					mConfigData.setDevTypeId(Integer.valueOf(rsCursor.getString(0)));
					mConfigData.setCharger(rsCursor.getString(1));
					mConfigData.setDelta(rsCursor.getString(2));
					mConfigData.setALS(rsCursor.getString(3));
					mConfigData.setISO(rsCursor.getString(4));
					mConfigData.setShutter(rsCursor.getString(5));
					mConfigData.setDistance(rsCursor.getString(6));
					mConfigData.setResol(rsCursor.getString(7));
					mConfigData.setHeadOTG(rsCursor.getString(8));		
					mConfigData.setLED(rsCursor.getString(9));
					mConfigData.setReserved1(rsCursor.getString(10));
					mConfigData.setReserved2(rsCursor.getString(11));
					mConfigData.setReserved3(rsCursor.getString(12));		
					mConfigData.setReserved4(rsCursor.getString(13));
					mConfigData.setThreshold(rsCursor.getString(14));
					mConfigData.setTune(rsCursor.getString(15));
					mConfigData.setBrightness(rsCursor.getString(16));		
					mConfigData.setExposureTime(rsCursor.getString(17));
					
					ConfigDataList.add(mConfigData);
					
				} while(rsCursor.moveToNext()); 
				
				Log.d(TAG, "NUM = " + ConfigDataList.size());
				if (ConfigDataList.size() <= 0) 
					return null;
				
				// join the per-row values into comma-separated lists
				for (int i = 0; i<ConfigDataList.size(); i++) {
					// The ternary leaves the separator off the last row's value, so n rows give n
					// values joined by n-1 commas.
					shutter = shutter + ConfigDataList.get(i).getShutter() +
							 (i == ConfigDataList.size() - 1 ? "":",");
					resol = resol + ConfigDataList.get(i).getResol() +
							(i == ConfigDataList.size() - 1 ? "":",");
					iso = iso + ConfigDataList.get(i).getISO() +
							(i == ConfigDataList.size() - 1 ? "":",");
					distance = distance + ConfigDataList.get(i).getDistance() +
							(i == ConfigDataList.size() - 1 ? "":",");
					als = als + ConfigDataList.get(i).getALS() +
							(i == ConfigDataList.size() - 1 ? "":",");
					tune = tune + ConfigDataList.get(i).getTune() +
							(i == ConfigDataList.size() - 1 ? "":",");
					brightness = brightness + ConfigDataList.get(i).getBrightness() +
							(i == ConfigDataList.size() - 1 ? "":",");
					exposureTime = exposureTime + ConfigDataList.get(i).getExposureTime() +
							(i == ConfigDataList.size() - 1 ? "":",");
				}
				
				// Fields that are not joined are taken from the first row only; their values in
				// later rows are ignored.
				resultConfigData.setLED(ConfigDataList.get(0).getLED());
				resultConfigData.setCharger(ConfigDataList.get(0).getCharger());
				resultConfigData.setDelta(ConfigDataList.get(0).getDelta());
				resultConfigData.setHeadOTG(ConfigDataList.get(0).getHeadOTG());
				resultConfigData.setReserved1(ConfigDataList.get(0).getReserved1());
				resultConfigData.setReserved2(ConfigDataList.get(0).getReserved2());
				resultConfigData.setReserved3(ConfigDataList.get(0).getReserved3());
				resultConfigData.setReserved4(ConfigDataList.get(0).getReserved4());
				resultConfigData.setThreshold(ConfigDataList.get(0).getThreshold());
				
				resultConfigData.setShutter(shutter);
				resultConfigData.setResol(resol);
				resultConfigData.setISO(iso);
				resultConfigData.setDistance(distance);
				resultConfigData.setALS(als);
				resultConfigData.setTune(tune);
				resultConfigData.setBrightness(brightness);
				resultConfigData.setExposureTime(exposureTime);
				
				if (monDatabaseListener != null)
					monDatabaseListener.onQueryConfigDataFinish_test(resultConfigData);

			}
			
		} else {
			resultConfigData = null;
			if (monDatabaseListener != null)
				monDatabaseListener.onQueryConfigDataFinish_test(null);
		}
		
		if ( rsCursor != null) {
			rsCursor.close();
		}
		close();
		return resultConfigData;
	}

	/**
	 * Source is put first. The loop then pairs ConfigKey[i] with getAllValue()[i], so both must be
	 * in the same order and getAllValue() must have at least ConfigKey.length entries.
	 */
	public void insertContactUSER(ConfigData configData){
		open();
		ContentValues initialValues = new ContentValues();
		initialValues.put(KEY_SOURCE, SOURCE_USER_SELECTION);
		for (int i = 0; i< configData.ConfigKey.length; i++)
			initialValues.put(configData.ConfigKey[i], configData.getAllValue()[i]);
		// Row ids come from autoincrement, so each call adds a new row rather than replacing the
		// previous one, and getConfigData later joins all of them.
		db.insert(DATABASE_TABLE, null, initialValues);
		close();
	}
	
	public void insertContactCAL(ConfigData configData){
		open();
		ContentValues initialValues = new ContentValues();
		initialValues.put(KEY_SOURCE, SOURCE_CALIBRATION);
		for (int i = 0; i< configData.ConfigKey.length; i++)
			initialValues.put(configData.ConfigKey[i], configData.getAllValue()[i]);
		db.insert(DATABASE_TABLE, null, initialValues);
		close();
	}

	/**
	 * Needs open(); returns true only if a row with that id was removed.
	 */
	public boolean deleteContact(long rowId) {
		return db.delete(DATABASE_TABLE, KEY_ROWID +
				"=" + rowId, null) > 0;
	}

	/**
	 * The selection compares Source with a double-quoted value, which SQLite reads as a string
	 * literal because no column has that name.
	 */
	public Cursor getAllContactsCAL() {
		return db.query(DATABASE_TABLE, new String[] {
				KEY_ROWID, 
				KEY_CHARGER,
				KEY_DELTA,
				KEY_ALS,
				KEY_ISO, 
				KEY_SHUTTER, 
				KEY_DISTANCE,
				KEY_RESOL, 
				KEY_HEADSETOTG,
				KEY_LED, 
				KEY_RESERVED1,
				KEY_RESERVED2,
				KEY_RESERVED3, 
				KEY_RESERVED4,
				KEY_THRESHOLD,
				KEY_TUNE,
				KEY_BRIGHTNESS,
				KEY_EXPOSURETIME,
				KEY_SOURCE}, 
				KEY_SOURCE + "=" + 
				"\""+SOURCE_CALIBRATION+"\"", 
				null, null, null, null, null);
	}
	
	public Cursor getAllContactsUSER() {
		return db.query(DATABASE_TABLE, new String[] {
				KEY_ROWID, 
				KEY_CHARGER,
				KEY_DELTA,
				KEY_ALS,
				KEY_ISO, 
				KEY_SHUTTER, 
				KEY_DISTANCE,
				KEY_RESOL, 
				KEY_HEADSETOTG,
				KEY_LED, 
				KEY_RESERVED1,
				KEY_RESERVED2,
				KEY_RESERVED3, 
				KEY_RESERVED4,
				KEY_THRESHOLD,
				KEY_TUNE,
				KEY_BRIGHTNESS,
				KEY_EXPOSURETIME,
				KEY_SOURCE}, 
				KEY_SOURCE + "=" + 
				"\""+SOURCE_USER_SELECTION+"\"", 
				null, null, null, null, null);
	}
	
	/**
	 * Needs open(). The distinct query's cursor is moved to its first row so it can be read at
	 * once; a missing id yields an empty cursor, and the caller must close it.
	 */
	public Cursor getContact(long rowId) throws SQLException {
		Cursor mCursor =
				db.query(true, DATABASE_TABLE, new String[] {
					KEY_ROWID, 
					KEY_SOURCE,
					KEY_CHARGER,
					KEY_DELTA,
					KEY_ALS,
					KEY_ISO, 
					KEY_SHUTTER, 
					KEY_DISTANCE,
					KEY_RESOL, 
					KEY_HEADSETOTG,
					KEY_LED, 
					KEY_RESERVED1,
					KEY_RESERVED2,
					KEY_RESERVED3, 
					KEY_RESERVED4,
					KEY_THRESHOLD,
					KEY_TUNE,
					KEY_BRIGHTNESS,
					KEY_EXPOSURETIME},
					KEY_ROWID + "=" + rowId, null,
						null, null, null, null);
		if (mCursor != null) {
			mCursor.moveToFirst();
		}
		return mCursor;
	}
	
	/**
	 * Needs open(); writes each ConfigKey column with the matching getAllValue() entry and returns
	 * true only when a row with rowId was changed.
	 */
	public boolean updateContact( 
			long rowId, 
			ConfigData configData) {
		ContentValues args = new ContentValues();
		for (int i = 0; i< configData.ConfigKey.length; i++)
			args.put(configData.ConfigKey[i], configData.getAllValue()[i]);
		return db.update(DATABASE_TABLE, args, KEY_ROWID + "=" + rowId, null) > 0;
	}
}
