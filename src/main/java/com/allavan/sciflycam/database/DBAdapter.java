/*
 * Looks up per-phone camera configuration in a bundled SQLite database. On first use openDatabase
 * copies the chosen asset file into the app's files directory; after that each public operation
 * opens that file, runs its queries and closes the shared handle again. A device row in
 * app_dev_type, found by manufacturer and model ignoring case, supplies a DevTypeId, and the
 * key/value rows in app_f1_config with that id are folded into one ConfigData. queryData narrows
 * its search over up to three tries and reports the result to the listener. insertData and
 * updataDatabase write both tables, while getDeviceList and getFatherMobileModel read rows whose
 * DevFather is 0.
 */
package com.allavan.sciflycam.database;

import android.content.ContentValues;
import android.content.Context;
import android.content.res.AssetManager;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

public class DBAdapter {

    /**
     * Column used only as a filter: rows written by insertTitle_type get 0 here, and getDeviceList
     * and queryFatherMobileModel only return rows holding 0.
     */
    public static final String KEY_DF = "DevFather";

    /**
     * Sort column for getDeviceData; it is also selected there, but SetDeviceData never reads its
     * column (index 9).
     */
    public static final String KEY_FSV = "FactorySoftVersion";

    /**
     * Column names of app_dev_type. DevTypeId links a device to its app_f1_config rows, which use
     * the same column name for their id.
     */
    public static final String KEY_ROWID = "DevTypeId";
    public static final String KEY_MF = "Manufacturer";
    public static final String KEY_MM = "MobileModel";
    public static final String KEY_HV = "HardwareVersion";
    public static final String KEY_SV = "SoftwareVersion";
    public static final String KEY_CF = "CameraFlag";
    public static final String KEY_CT = "ConfigTime";
    public static final String KEY_SS = "SupportStatus";
    public static final String KEY_MD5 = "Signature";

    /**
     * Key and value columns of app_f1_config, which holds one row per config key of a device.
     */
    public static final String KEY_CK = "ConfigKey";
    public static final String KEY_CV = "ConfigValue";


    /**
     * Fallback lookup pair used by queryData on its third try, and excluded from getDeviceList.
     */
    public static final String DEFAULT_MANUFACTURER = "EOSTEK";
    public static final String DEFAULT_MOBILEMODEL = "EOSTEK";

    public static final String DATABASE_TABLE_APP_DEV_TYPE = "app_dev_type";
    private static final String DATABASE_TABLE_APP_F1_CONFIG = "app_f1_config";

    private final Context context;
    /**
     * Names both the asset and its copy under getFilesDir; the constructor may swap it for the
     * second source.
     */
    private String dbFileName = "flashCameraDB.db";
    /**
     * Single handle shared by all methods; each public operation reopens it through openDatabase
     * and ends with close().
     */
    private SQLiteDatabase database;
    private static final String TAG = "DBAdapter";
    private String filePath;
    /**
     * Attempt counter for queryData's fallback chain; it is reset to 0 once a call reaches its
     * tail, whether or not a row was found.
     */
    private int times = 0;
    /**
     * Receives every finished queryData result, null results included; may itself be null.
     */
    private DeviceDataManager.OnDatabaseListener mOnDatabaseListener;
    /**
     * Values for the constructor's dbSource argument; any other value keeps the default file name.
     */
    public static final int U03_DATABASE_SOURCE = 0;
    public static final int U05_DATABASE_SOURCE = 1;

    public DBAdapter(Context ctx, DeviceDataManager.OnDatabaseListener onDatabaseData,
            int dbSource) {
        this.context = ctx;
        this.mOnDatabaseListener = onDatabaseData;
        if (U03_DATABASE_SOURCE == dbSource) {
            dbFileName = "flashCameraDB.db";
        } else if (U05_DATABASE_SOURCE == dbSource) {
            dbFileName = "flashCameraDBForU05.db";
        }
    }

    /**
     * Returns the open handle for the copied database, creating the copy from assets when the file
     * is missing. It returns null if the asset can't be opened or the copy fails, and in those
     * cases it leaves the database field as it was.
     */
    private SQLiteDatabase openDatabase(Context context) {

        filePath = context.getFilesDir() + File.separator + dbFileName;
        System.out.println("filePath:" + filePath);
        File jhPath = new File(filePath);
        if (jhPath.exists()) {
            Log.i(TAG, "db is exist");
            // A handle that is still open is kept, so callers that open again share it.
            if (database == null || !database.isOpen()) {
                database = SQLiteDatabase.openOrCreateDatabase(jhPath, null);
            }
            return database;
        } else {
            // First run: copy the bundled database out of the assets
            InputStream i = null;
            try {
                AssetManager am = context.getAssets();
                i = am.open(dbFileName);
            } catch (IOException e1) {
                e1.printStackTrace();
                return null;
            }
            Log.i(TAG, "" + i);

            FileOutputStream fos = null;

            try {

                fos = new FileOutputStream(jhPath);
                Log.i(TAG, "fos=" + fos);
                Log.i(TAG, "jhPath=" + jhPath);
                byte[] buffer = new byte[1024];
                int count = 0;
                // read returns -1 at end of stream, which ends the loop; with the 1 KB buffer a 10
                // KB asset takes ten writes.
                while ((count = i.read(buffer)) > 0) {

                    Log.i(TAG, "get");
                    fos.write(buffer, 0, count);
                }
                fos.flush();

                fos.close();
                i.close();
            } catch (IOException e) {
                e.printStackTrace();
                // A part copy would later be opened as the whole database.
                try {
                    i.close();
                    if (fos != null) {
                        fos.close();
                    }
                } catch (IOException e2) {
                    e2.printStackTrace();
                }
                jhPath.delete();
                return null;
            }
            // The file exists now, so this second call takes the first branch and opens it, which
            // keeps the recursion to one level.
            database = openDatabase(context);
            return database;
        }
    }

    /**
     * Closes the handle but keeps the field, so openDatabase sees !isOpen() and reopens it next
     * time.
     */
    public void close() {
        if (database != null) {
            Log.d(TAG,
                    "--------------------------------------------------------CLOSE DATABASE---------------------------------------------");
            database.close();
        }
    }

    /**
     * Drops the last character, so "ABC12" becomes "ABC1"; an empty name throws
     * StringIndexOutOfBoundsException.
     */
    private String cutString(String devicename) {
        return devicename.substring(0, devicename.length() - 1);
    }

    /**
     * Finds the ConfigData for a phone by trying three names in turn: the given model, the model
     * minus its last character, then EOSTEK/EOSTEK. Example: "ABC12" misses (times 1), "ABC1"
     * misses (times 2), the default misses (times 3) and the chain returns null. A hit at any step
     * returns its config, with ConfigTime and the model name copied from the device row. Only the
     * innermost call notifies the listener and resets times.
     */
    public ConfigData queryData(String devicename, String devicemanufacturer) {
        times += 1;
        DeviceData mDeviceData = new DeviceData();
        ConfigData mConfigData = new ConfigData();
        openDatabase(context);
        Cursor cursor = getDeviceData(devicename, devicemanufacturer);
        // A null cursor, which means no open handle, counts as a miss.
        if (cursor == null || cursor.getCount() < 1) {
            mDeviceData = null;
            mConfigData = null;
            Log.d("xiangy", "at " + times + " can not find :" + devicename);
            // Retry with the last character dropped, then fall back to the default entry
            if (cursor != null) {
                cursor.close();
            }
            // times 3 matches neither branch, so a miss on the default pair falls through to the
            // tail and returns null.
            if (times == 1) {
                close();
                return queryData(cutString(devicename),
                        devicemanufacturer);
            } else if (times == 2) {
                close();
                return queryData(DEFAULT_MOBILEMODEL, DEFAULT_MANUFACTURER);
            }

        } else {
            // Rows are sorted by FactorySoftVersion ascending, so the device row that is kept is
            // the last one in that order.
            if (cursor.moveToFirst()) {
                do {
                    mDeviceData = SetDeviceData(cursor);
                } while (cursor.moveToNext());
                mConfigData = queryDatabaseConfig(mDeviceData);
            }
        }
        if (cursor != null) {
            cursor.close();
        }
        close();
        // Reset so the next independent lookup starts again at the first try.
        times = 0;

        // mDeviceData is non-null whenever mConfigData is, because a config is only built from a
        // found device row.
        if (mConfigData != null) {
            mConfigData.setConfigTime(mDeviceData.getConfigTime());
            mConfigData.setModelname(mDeviceData.getMobileModel());
        }

        if (mOnDatabaseListener != null) {
            mOnDatabaseListener.onQueryDatabaseFinish_test(mDeviceData,
                    mConfigData);
        }
        return mConfigData;
    }

    /**
     * Collects every config row for the device's id into one ConfigData. It returns null if the
     * device is null, no handle is open, or no row matches, and it closes the shared handle after
     * reading.
     */
    private ConfigData queryDatabaseConfig(DeviceData mDeviceData) {
        ConfigData mConfigData = null;
        if (mDeviceData != null) {
            int DevTypeId = mDeviceData.getDevTypeId();

            Cursor cursorConfig = getConfigData(DevTypeId);
            if (cursorConfig != null) {
                if (cursorConfig.moveToFirst()) {
                    mConfigData = new ConfigData();
                    do {
                        SetConfigData(cursorConfig, mConfigData);
                    } while (cursorConfig.moveToNext());

                }
                cursorConfig.close();
                close();
            }
        }
        return mConfigData;
    }

    /**
     * Applies one row (id, key, value) to the shared ConfigData. The key in column 1 picks the
     * setter for the text in column 2, and unknown keys are ignored. Column 0 must parse as an
     * int.
     */
    private void SetConfigData(Cursor c, ConfigData mConfigData) {
        mConfigData.setDevTypeId(Integer.valueOf(c.getString(0)));
        if (c.getString(1).equals("ALS")) {
            mConfigData.setALS(c.getString(2));
        } else if (c.getString(1).equals("LED")) {
            mConfigData.setLED(c.getString(2));
        } else if (c.getString(1).equals("Charger")) {
            mConfigData.setCharger(c.getString(2));
        } else if (c.getString(1).equals("Threshold")) {
            mConfigData.setThreshold(c.getString(2));
        } else if (c.getString(1).equals("Delta")) {
            mConfigData.setDelta(c.getString(2));
        } else if (c.getString(1).equals("Reserved1")) {
            mConfigData.setReserved1(c.getString(2));
        } else if (c.getString(1).equals("Reserved2")) {
            mConfigData.setReserved2(c.getString(2));
        } else if (c.getString(1).equals("Reserved3")) {
            mConfigData.setReserved3(c.getString(2));
        } else if (c.getString(1).equals("Reserved4")) {
            mConfigData.setReserved4(c.getString(2));
        } else if (c.getString(1).equals("HeadsetOTG")) {
            mConfigData.setHeadOTG(c.getString(2));
        } else if (c.getString(1).equals("ISO")) {
            mConfigData.setISO(c.getString(2));
        } else if (c.getString(1).equals("Shutter")) {
            mConfigData.setShutter(c.getString(2));
        } else if (c.getString(1).equals("Tune")) {
            mConfigData.setTune(c.getString(2));
        } else if (c.getString(1).equals("Distance")) {
            mConfigData.setDistance(c.getString(2));
        } else if (c.getString(1).equals("Resol")) {
            mConfigData.setResol(c.getString(2));
        } else if (c.getString(1).equals("Brightness")) {
            mConfigData.setBrightness(c.getString(2));
        } else if (c.getString(1).equals("ExposureTime")) {
            mConfigData.setExposureTime(c.getString(2));
        }
    }

    /**
     * Column indexes follow the projection in getDeviceData. Id, ConfigTime and SupportStatus are
     * read as text and parsed, so a non-numeric value throws NumberFormatException.
     */
    private DeviceData SetDeviceData(Cursor c) {
        DeviceData mDeviceData = new DeviceData();
        mDeviceData.setDevTypeId(Integer.valueOf(c.getString(0)));
        mDeviceData.setManufacturer(c.getString(1));
        mDeviceData.setMobileModel(c.getString(2));
        mDeviceData.setHardwareVersion(c.getString(3));
        mDeviceData.setSoftwareVersion(c.getString(4));
        mDeviceData.setCameraFlag(c.getString(5));
        mDeviceData.setConfigTime(Integer.valueOf(c.getString(6)));
        mDeviceData.setSupportStatus(Integer.valueOf(c.getString(7)));
        mDeviceData.setSignature(c.getString(8));

        return mDeviceData;
    }

    /**
     * Gives the new device the next id after the highest existing DevTypeId (for example, 42
     * becomes 43) and writes it to both tables under that id, overwriting whatever ids the two
     * objects held. getDeviceNUM opens and closes the database itself, so the reopen that follows
     * is needed.
     */
    public void insertData(Context context, DeviceData devicedata,
            ConfigData configdata) {
        int num = getDeviceNUM();
        int currdeviceNum = num + 1;
        devicedata.setDevTypeId(currdeviceNum);
        configdata.setDevTypeId(currdeviceNum);
        openDatabase(context);
        insertTitle_type(devicedata);
        insertTitle_config(configdata);
        close();

    }

    public void alterData() {

    }

    public void deleteData() {

    }

    /**
     * Adds one app_dev_type row with DevFather 0, so the new device shows up in getDeviceList and
     * queryFatherMobileModel. It returns 0 only when no handle is open; otherwise it returns 1.
     */
    private long insertTitle_type(DeviceData devicedata) {
        long result = 1;
        ContentValues initialValues = new ContentValues();
        initialValues.put(KEY_ROWID, devicedata.getDevTypeId());
        initialValues.put(KEY_MF, devicedata.getManufacturer());
        initialValues.put(KEY_MM, devicedata.getMobileModel());
        initialValues.put(KEY_HV, devicedata.getHardwareVersion());
        initialValues.put(KEY_SV, devicedata.getSoftwareVersion());
        initialValues.put(KEY_CF, devicedata.getCameraFlag());
        initialValues.put(KEY_CT, devicedata.getConfigTime());
        initialValues.put(KEY_SS, devicedata.getSupportStatus());
        initialValues.put(KEY_MD5, devicedata.getSignature());
        initialValues.put(KEY_DF, 0);
        if (database == null) {
            result = 0;
        } else {
            database.insert(DATABASE_TABLE_APP_DEV_TYPE, null,
                    initialValues);
            result = 1;
        }
        return result;
    }

    /**
     * Writes one app_f1_config row per entry of ConfigKey, pairing ConfigKey[i] with
     * getAllValue()[i], so the two arrays are read by the same index. The ContentValues object is
     * reused, and each put replaces the previous row's value for that column.
     */
    private void insertTitle_config(ConfigData configdata) {
        ContentValues initialValues = new ContentValues();

        if (database != null) {
            configdata.Println();
            for (int i = 0; i < configdata.ConfigKey.length; i++) {
                Log.d("xiangy", configdata.getDevTypeId() + "    "
                        + configdata.ConfigKey[i] + "   "
                        + configdata.getAllValue()[i]);
                initialValues.put(KEY_ROWID, configdata.getDevTypeId());
                initialValues.put(KEY_CK, configdata.ConfigKey[i]);
                initialValues.put(KEY_CV, configdata.getAllValue()[i]);
                database.insert(DATABASE_TABLE_APP_F1_CONFIG, null,
                        initialValues);
            }

        }

    }

    /**
     * Rewrites the device row that has the id in devicedata, then each of its config rows matched
     * by id and key. When no device row has that id, the pair is inserted instead under a fresh id
     * from insertData. Nothing is written if any argument or the handle is null.
     */
    public void updataDatabase(Context context, DeviceData devicedata,
            ConfigData configdata) {
        openDatabase(context);
        if (database != null && configdata != null && devicedata != null) {
            Log.d("xiangy", "updataDatabase");
            ContentValues updataValue = new ContentValues();
            updataValue.put(KEY_MF, devicedata.getManufacturer());
            updataValue.put(KEY_MM, devicedata.getMobileModel());
            updataValue.put(KEY_HV, devicedata.getHardwareVersion());
            updataValue.put(KEY_SV, devicedata.getSoftwareVersion());
            updataValue.put(KEY_CF, devicedata.getCameraFlag());
            updataValue.put(KEY_CT, devicedata.getConfigTime());
            updataValue.put(KEY_SS, devicedata.getSupportStatus());
            updataValue.put(KEY_MD5, devicedata.getSignature());
            int resultType = database.update(
                    DATABASE_TABLE_APP_DEV_TYPE,
                    updataValue,
                    KEY_ROWID + "=?",
                    new String[] { devicedata.getDevTypeId()
                            + "" });
            Log.d("xiangy", "resultType = " + resultType);
            // A config key with no existing row updates 0 rows and is not added here.
            if (resultType != 0) {
                ContentValues reloadValues = new ContentValues();
                configdata.setDevTypeId(devicedata.getDevTypeId());
                for (int i = 0; i < configdata.ConfigKey.length; i++) {
                    reloadValues.put(KEY_ROWID, configdata.getDevTypeId());
                    reloadValues.put(KEY_CK, configdata.ConfigKey[i]);
                    reloadValues.put(KEY_CV, configdata.getAllValue()[i]);
                    int resultConfig = database.update(
                            DATABASE_TABLE_APP_F1_CONFIG,
                            reloadValues,
                            KEY_ROWID + "=? AND " + KEY_CK + "=?",
                            new String[] { devicedata.getDevTypeId()
                                    + "", configdata.ConfigKey[i] });
                    Log.d("xiangy", "resultConfig = " + resultConfig);
                }
                close();
            } else {
                // No existing row for this id: add it as a new device
                insertData(context, devicedata, configdata);
                close();
            }

        }
    }

    /**
     * Ordered by DevTypeId descending, so the first row carries the highest id, which getDeviceNUM
     * reads.
     */
    private Cursor getAllTitles_type() {
        Cursor mget = null;
        if (database != null) {
            mget = database
                    .query(DATABASE_TABLE_APP_DEV_TYPE,
                            new String[] { KEY_ROWID, KEY_MF, KEY_MM, KEY_HV,
                                    KEY_SV, KEY_CF, KEY_CT, KEY_SS, KEY_MD5 },
                            null, null, null, null, KEY_ROWID + " desc");
        }
        return mget;

    }

    /**
     * Returns every config row, or null when no handle is open; the caller must close the cursor.
     */
    public Cursor getAllTitles_config() {
        Cursor mget = null;
        if (database != null) {
            mget = database
                    .query(DATABASE_TABLE_APP_F1_CONFIG, new String[] {
                            KEY_ROWID, KEY_CK, KEY_CV }, null, null, null,
                            null, null);
        }
        return mget;
    }

    /**
     * Matches model and manufacturer ignoring case by lowering both the columns and the arguments,
     * so "model-x"/"MAKER" finds a row stored as "Model-X"/"Maker". It returns null if no handle
     * is open, and queryData treats that as a miss.
     */
    public Cursor getDeviceData(String devicename, String devicemanufacturer)
            throws SQLException {
        Cursor mCursor = null;
        if (database != null) {
            openDatabase(context);
            mCursor = database.query(true, DATABASE_TABLE_APP_DEV_TYPE,
                    new String[] { KEY_ROWID, KEY_MF, KEY_MM, KEY_HV, KEY_SV,
                            KEY_CF, KEY_CT, KEY_SS, KEY_MD5, KEY_FSV },
                    "lower(" + KEY_MM + ")=? AND " + "lower(" + KEY_MF + ")=?",
                    new String[] { devicename.toLowerCase(),
                            devicemanufacturer.toLowerCase() },
                    null, null, KEY_FSV + " ASC", null);
        }
        return mCursor;
    }

    /**
     * The int id is written into the selection text rather than bound as an argument.
     */
    private Cursor getConfigData(int DevTypeId) throws SQLException {
        Cursor mCursor = null;
        if (database != null) {
            mCursor = database.query(true, DATABASE_TABLE_APP_F1_CONFIG,
                    new String[] { KEY_ROWID, KEY_CK, KEY_CV }, KEY_ROWID
                            + "=\"" + DevTypeId + "\"", null, null, null, null,
                    null);
        }
        return mCursor;
    }

    /**
     * Returns the highest DevTypeId, read from the first row of getAllTitles_type. With no rows it
     * falls back to the cursor's row count, and with no handle it returns 0.
     */
    private int getDeviceNUM() {
        int num = 0;
        String signum = null;
        openDatabase(context);
        Cursor cursor = getAllTitles_type();
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                signum = cursor.getString(0);
            }
            cursor.close();
            close();
            if (signum == null) {
                num = cursor.getCount();
            } else {
                num = Integer.parseInt(signum);
            }
        }
        return num;
    }

    /**
     * Runs the full queryData fallback chain, then returns the model name stored for the matched
     * id if that row has DevFather 0, or null otherwise.
     */
    public String getFatherMobileModel(String mobilemodel,
            String mobilemanufacturer) {
        String fathername = null;
        ConfigData mConfigData = queryData(mobilemodel, mobilemanufacturer);
        if (mConfigData != null) {
            int DevTypeId = mConfigData.getDevTypeId();
            fathername = queryFatherMobileModel(DevTypeId);
        }
        return fathername;
    }

    /**
     * Column 2 is MobileModel; a row whose DevFather isn't 0 yields null.
     */
    private String queryFatherMobileModel(int DevTypeId) {
        String fathername = null;
        openDatabase(context);
        Cursor cursorfather = database.query(true,
                DATABASE_TABLE_APP_DEV_TYPE, new String[] { KEY_ROWID, KEY_MF,
                        KEY_MM, KEY_HV, KEY_SV, KEY_CF, KEY_CT, KEY_SS, KEY_MD5 },
                KEY_DF + "=\"0\" AND " + KEY_ROWID + "=\"" + DevTypeId + "\"",
                null, null, null, null, null);
        if (cursorfather != null && cursorfather.getCount() >= 1) {
            Log.d("xiangy", "mCursor = " + cursorfather.toString());
            if (cursorfather.moveToFirst()) {
                fathername = cursorfather.getString(2);
            }
        }
        cursorfather.close();
        close();
        return fathername;

    }

    /**
     * Lists one single-entry map per DevFather-0 row, mapping manufacturer to model, and skips
     * rows whose manufacturer or model equals EOSTEK, ignoring case. It returns null only if the
     * query returns no cursor.
     */
    public ArrayList<HashMap<String, String>> getDeviceList()
            throws SQLException {
        openDatabase(context);
        ArrayList<HashMap<String, String>> devlist = new ArrayList<HashMap<String, String>>();

        Cursor mCursor = database.query(true, DATABASE_TABLE_APP_DEV_TYPE,
                new String[] { KEY_ROWID, KEY_MF, KEY_MM, KEY_HV, KEY_SV,
                        KEY_CF, KEY_CT, KEY_SS, KEY_MD5 }, KEY_DF + "=\"0\"",
                null, null, null, null, null);

        if (mCursor == null) {
            devlist = null;
        } else {
            if (mCursor.moveToFirst()) {
                Log.d("xiangy", "num = " + mCursor.getCount());
                devlist.clear();
                do {
                    Log.d("xiangy", "Manufacturer :" + mCursor.getString(1)
                            + "\tMobileModel :" + mCursor.getString(2));
                    HashMap<String, String> map = new HashMap<String, String>();
                    // A row is kept only when both its manufacturer and its model differ from the
                    // default.
                    if (!mCursor.getString(1).equalsIgnoreCase(DEFAULT_MANUFACTURER) && !mCursor.getString(2).equalsIgnoreCase(DEFAULT_MOBILEMODEL)) {
                        map.put(mCursor.getString(1), mCursor.getString(2));
                        devlist.add(map);
                    }
                } while (mCursor.moveToNext());
            }
            mCursor.close();
            close();
            // Logs every collected pair and leaves devlist unchanged.
            Iterator<?> iter = devlist.iterator();
            while (iter.hasNext()) {
                HashMap<?, ?> hash = (HashMap<?, ?>) iter.next();
                for (Iterator<?> iterInner = hash.keySet().iterator(); iterInner
                        .hasNext();) {
                    Object key = iterInner.next();
                    Object value = hash.get(key);
                    Log.d("xiangy", "key = " + key + "\t value = " + value);
                }
            }
        }
        return devlist;

    }

}
