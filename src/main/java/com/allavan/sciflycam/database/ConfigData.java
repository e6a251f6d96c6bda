/*
 * Holds a device's settings as text, each a single value or a comma-separated list written as
 * "0x"-prefixed hex or plain decimal, plus a few user contact strings. Each list getter splits its
 * text and stores the pieces in a matching cache field. The numeric getters call that list getter
 * first, then convert each cached piece through StringChangeInt, intChangeByte and getByte or
 * getShort, or through getConfigDouble. A piece that cannot be parsed is logged and becomes 0
 * instead of raising an exception. ConfigKey and getAllValue are parallel arrays that Println
 * walks to dump every setting by name.
 */
package com.allavan.sciflycam.database;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

public class ConfigData implements Parcelable {
    private static String TAG = "ConfigData";

    /**
     * Read only by isEOSSource; it is absent from getAllValue and is not carried over by the copy
     * constructor.
     */
    private String modelname;

    // default value if the brightness value can not be parsed
    private final int DEFAULT_PREVIEW_Y = 110;

    /**
     * These may stay null; each getter turns null into "" so callers never receive null.
     */
    private String UserTel = null;
    private String UserEmail = null;
    private String UserDesc = null;

    public void setUserTel(String UserTel) {
        this.UserTel = UserTel;
    }

    public String getUserTel() {
        return UserTel == null ? "" : UserTel;
    }

    public void setUserEmail(String UserEmail) {
        this.UserEmail = UserEmail;
    }

    public String getUserEmail() {
        return UserEmail == null ? "" : UserEmail;
    }

    public void setUserDesc(String userDesc) {
        this.UserDesc = userDesc;
    }

    public String getUserDesc() {
        return UserDesc == null ? "" : UserDesc;
    }

    public void setModelname(String Modelname) {
        this.modelname = Modelname;
    }

    /**
     * Null-safe, exact and case-sensitive comparison against one fixed model string.
     */
    public boolean isEOSSource() {
        return modelname == null ? false : modelname.equals("EOSTEK");
    }


    /**
     * Like DevTypeId, a plain int that defaults to 0 and is not copied by the copy constructor.
     */
    private int ConfigTime = 0;

    public void setConfigTime(int ConfigTime){
        this.ConfigTime = ConfigTime;
    }

    public int getConfigTime(){
        return ConfigTime;
    }

    /**
     * Printed as the "ID" line at the top of Println.
     */
    private int DevTypeId = 0;

    public void setDevTypeId(int DevTypeId) {
        this.DevTypeId = DevTypeId;
    }

    public int getDevTypeId() {
        return DevTypeId;
    }

    /**
     * With this default, getALSshortArray returns {0, 1, 2}.
     */
    private String ALS = "0x00,0x01,0x02";

    public void setALS(String ALS) {
        this.ALS = ALS;
    }

    public String getALS() {
        return ALS;
    }

    private String strALSArray[] = null;

    public String[] getALSArray() {
        // Re-splits on every call and stores the pieces in strALSArray, which getALSshortArray and
        // getALSByte then index. Spaces are kept, so "0x01, 0x02" yields " 0x02", which parses to
        // 0.
        return strALSArray = ALS == null ? null : ALS.split(",");
    }


    /**
     * Only text and split views exist for this setting; no numeric conversion reads it.
     */
    private String Resol = "0,0,0";

    public void setResol(String Resol) {
        this.Resol = Resol;
    }

    public String getResol() {
        return Resol;
    }

    private String strResolArray[] = null;

    public String[] getResolArray() {
        return strResolArray = Resol == null ? null : Resol.split(",");
    }


    public short[] getALSshortArray() {
        // Calling getALSArray here is what refreshes strALSArray before the loop reads it;
        // indexing the field without this call would use a stale or null array.
        int intnum = getALSArray().length;
        short[] ALSShort = new short[intnum];
        for (int i = 0; i < intnum; i++) {
            ALSShort[i] = getConfigShort(strALSArray[i]);
        }
        return ALSShort;
    }

    private String Distance = "0x00,0x01,0x02";

    public void setDistance(String Distance) {
        this.Distance = Distance;
    }

    public String getDistance() {
        return Distance;
    }

    private String strDistance[] = null;

    public String[] getDistanceArray() {
        return strDistance = Distance == null ? null : Distance.split(",");
    }

    public short[] getDistanceshortArray() {
        int intnum = getDistanceArray().length;
        short[] DistanceShort = new short[intnum];
        for (int i = 0; i < intnum; i++) {
            DistanceShort[i] = getConfigShort(strDistance[i]);
        }
        return DistanceShort;
    }

    /**
     * Single value; getLEDByte turns "0x02" into 2.
     */
    private String LED = "0x02";

    public void setLED(String LED) {
        this.LED = LED;
    }

    public String getLED() {
        return LED;
    }

    public byte getLEDByte() {
        return getConfigByte(LED);
    }

    /**
     * "0x0B" becomes 11 through both getChargerShort and getChargerByte.
     */
    private String Charger = "0x0B";

    public void setCharger(String Charger) {
        this.Charger = Charger;
    }

    public String getCharger() {
        return Charger;
    }

    public short getChargerShort() {
        return getConfigShort(Charger);
    }

    /**
     * "0xC0" is 192 as a short but -64 through getThresholdByte, because Java bytes are signed.
     */
    private String Threshold = "0xC0";

    public void setThreshold(String id) {
        this.Threshold = id;
    }

    public String getThreshold() {
        return Threshold;
    }

    public short getThresholdShort() {
        return getConfigShort(Threshold);
    }

    private String Delta = "0x30";

    public void setDelta(String id) {
        this.Delta = id;
    }

    public String getDelta() {
        return Delta;
    }

    public short getDeltaShort() {
        return getConfigShort(Delta);
    }

    /**
     * The four reserved values share one pattern: text, plus a 16-bit view that is 0 for the
     * default.
     */
    private String Reserved1 = "0x0000";

    public void setReserved1(String id) {
        this.Reserved1 = id;
    }

    public String getReserved1() {
        return Reserved1;
    }

    public short getReserved1Short() {
        return getConfigShort(Reserved1);
    }

    private String Reserved2 = "0x0000";

    public void setReserved2(String id) {
        this.Reserved2 = id;
    }

    public String getReserved2() {
        return Reserved2;
    }

    public short getReserved2Short() {
        return getConfigShort(Reserved2);
    }

    private String Reserved3 = "0x0000";

    public void setReserved3(String id) {
        this.Reserved3 = id;
    }

    public String getReserved3() {
        return Reserved3;
    }

    public short getReserved3Short() {
        return getConfigShort(Reserved3);
    }

    private String Reserved4 = "0x0000";

    public void setReserved4(String id) {
        this.Reserved4 = id;
    }

    public String getReserved4() {
        return Reserved4;
    }

    public short getReserved4Short() {
        return getConfigShort(Reserved4);
    }

    /**
     * The accessors are named HeadOTG, while ConfigKey lists this setting as "HeadsetOTG".
     */
    private String HeadsetOTG = "0x01";

    public void setHeadOTG(String HeadsetOTG) {
        this.HeadsetOTG = HeadsetOTG;
    }

    public String getHeadOTG() {
        return HeadsetOTG;
    }

    public byte getHeadsetOTGByte() {
        return getConfigByte(HeadsetOTG);
    }

    private String ISO = "0x00,0x01,0x02";

    public void setISO(String id) {
        this.ISO = id;
    }

    private String strISO[] = null;

    public String[] getISOArray() {
        // Refreshes strISO, which getISOShortArray reads in the same way the ALS methods do.
        return strISO = ISO.split(",");
    }

    public String getISO() {
        return ISO;
    }

    public short[] getISOShortArray() {
        int intnum = getISOArray().length;
        short[] ISOShort = new short[intnum];
        for (int i = 0; i < intnum; i++) {
            ISOShort[i] = getConfigShort(strISO[i]);
        }
        return ISOShort;
    }

    private String Shutter = "0x0000,0x0001,0x0002";

    public void setShutter(String id) {
        this.Shutter = id;
    }

    private String strSHUTTER[] = null;

    public String[] getShutterArray() {
        return strSHUTTER = Shutter.split(",");
    }

    public String getShutter() {
        return Shutter;
    }

    /**
     * Keeps the full parsed int, unlike getShutterShortArray: "0x12345" gives 74565 here but 9029
     * (0x2345) there.
     */
    public int[] getShutterIntArray() {
        int intnum = getShutterArray().length;
        int[] shutterShort = new int[intnum];
        for (int i = 0; i < intnum; i++) {
            shutterShort[i] = StringChangeInt(strSHUTTER[i]);
        }
        return shutterShort;
    }


    private String Tune = "0x00,0x00,0x00";

    public void setTune(String id) {
        this.Tune = id;
    }

    public String getTune() {
        return Tune;
    }

    private String strTune[] = null;

    public String[] getTuneArray() {
        return strTune = Tune.split(",");
    }

    public short[] getTuneShortArray() {
        int intnum = getTuneArray().length;
        short[] TuneShort = new short[intnum];
        for (int i = 0; i < intnum; i++) {
            TuneShort[i] = getConfigShort(strTune[i]);
        }
        return TuneShort;
    }

    public byte[] getALSByte() {
        int intnum = getALSArray().length;
        byte[] ALSShort = new byte[intnum];
        for (int i = 0; i < intnum; i++) {
            ALSShort[i] = getConfigByte(strALSArray[i]);
        }
        return ALSShort;
    }

    public byte getChargerByte() {
        return getConfigByte(Charger);
    }

    public byte getThresholdByte() {
        return getConfigByte(Threshold);
    }

    public byte getDeltaByte() {
        return getConfigByte(Delta);
    }

    /**
     * Each piece is cut to its low 16 bits, so "0x8000" becomes -32768.
     */
    public short[] getShutterShortArray() {
        int intnum = getShutterArray().length;
        short[] shutterShort = new short[intnum];
        for (int i = 0; i < intnum; i++) {
            shutterShort[i] = getConfigShort(strSHUTTER[i]);
        }
        return shutterShort;
    }

    /**
     * Parsed as decimal doubles; its first piece also feeds getDefaultPreviewY.
     */
    private String Brightness = "0,0,0";

    public void setBrightness(String Brightness) {
        this.Brightness = Brightness;
    }

    public String getBrightness() {
        return Brightness;
    }

    private String strBrightness[] = null;

    public String[] getBrightnessArray() {
        return strBrightness = Brightness.split(",");
    }

    /**
     * Calling getBrightnessArray also refreshes strBrightness, which getDefaultPreviewY reads.
     */
    public double[] getBrightnessDoubleArray() {
        int intnum = getBrightnessArray().length;
        double[] brightnessDouble = new double[intnum];
        for (int i = 0; i < intnum; i++) {
            brightnessDouble[i] = getConfigDouble(strBrightness[i]);
        }
        return brightnessDouble;
    }

    private String ExposureTime = "0,0,0";

    public void setExposureTime(String ExposureTime) {
        this.ExposureTime = ExposureTime;
    }

    public String getExposureTime() {
        return ExposureTime;
    }

    private String strExposureTime[] = null;

    public String[] getExposureTimeArray() {
        return strExposureTime = ExposureTime.split(",");
    }

    public double[] getExposureTimeDoubleArray() {
        int intnum = getExposureTimeArray().length;
        double[] exposureTimeDouble = new double[intnum];
        for (int i = 0; i < intnum; i++) {
            exposureTimeDouble[i] = getConfigDouble(strExposureTime[i]);
        }
        return exposureTimeDouble;
    }

    /**
     * Keeps only the lowest 8 bits of the parsed int, so "0x1FF" becomes 0xFF, which is -1 as a
     * signed byte; unparseable text gives 0.
     */
    private byte getConfigByte(String config) {
        byte temp_Config = 0;
        try {
            int int_Config = StringChangeInt(config);
            byte[] byte_Config = intChangeByte(int_Config);
            temp_Config = getByte(byte_Config);
        } catch (Exception e) {
            Log.e(TAG, e.toString());
        }
        return temp_Config;
    }

    /**
     * Keeps the low 16 bits of the parsed int; a failed parse leaves 0.
     */
    private short getConfigShort(String config) {
        short temp_Config = 0;
        try {
            int int_Config = StringChangeInt(config);
            byte[] byte_Config = intChangeByte(int_Config);
            temp_Config = getShort(byte_Config);
        } catch (Exception e) {
            Log.e(TAG, e.toString());
        }
        return temp_Config;
    }

    private double getConfigDouble(String config) {
        double dou_Config = 0;
        try {
            // "1.5" gives 1.5; null or non-numeric text is caught, logged and leaves 0.0.
            dou_Config = Double.valueOf(config);
        } catch (Exception e) {
            Log.e(TAG, e.toString());
        }
        return dou_Config;
    }

    // parses "0x.." as hexadecimal, anything else as decimal; 0 on failure
    private int StringChangeInt(String str) {
        // The hex branch is taken if "0x" appears anywhere, but it always drops the first two
        // characters, so "0x" must lead: "0xC0" gives 192. "0X1F" takes the decimal branch and
        // fails, as do hex values above 0x7FFFFFFF and null input; each of these leaves 0.
        int config = 0;
        try {
            if (str.indexOf("0x") > -1) {
                config = Integer.parseInt(str.substring(2), 16);
            } else {
                config = Integer.parseInt(str, 10);
            }
        } catch (Exception e) {
            Log.e(TAG, e.toString());
        }
        return config;
    }

    // little-endian split of an int into 4 bytes
    private byte[] intChangeByte(int A) {
        byte[] targets = new byte[4];
        targets[0] = (byte) (A & 0xFF);
        targets[1] = (byte) ((A & 0xFF00) >> 8);
        targets[2] = (byte) ((A & 0xFF0000) >> 16);
        // The arithmetic shift can copy the sign bit into high bits, but the cast to byte keeps
        // only the low 8, so targets[3] still holds the top byte.
        targets[3] = (byte) ((A & 0xFF000000) >> 24);
        return targets;
    }

    private byte getByte(byte[] res) {
        // res[0] is the least significant byte from intChangeByte.
        return (byte) (res[0] & 0xff);
    }

    private short getShort(byte[] res) {
        // Promoting res[1] sign-extends it, so the 0xff00 mask clears those bits; masking res[0]
        // with 0xff keeps a negative low byte from setting the high half. Example: bytes {0xC0,
        // 0x00} give 192.
        return (short) (((res[1] << 8) & 0xff00) | (res[0] & 0xff));
    }

    /**
     * Must stay in the same order as the array built in getAllValue; index i pairs a key with its
     * value, so a new setting goes at the same position in both.
     */
    public String[] ConfigKey = new String[]{
            "ALS", "ISO", "Shutter", "Distance", "LED", "Charger",
            "Threshold", "Delta", "Reserved1", "Reserved2", "Reserved3",
            "Reserved4", "HeadsetOTG", "Tune", "Resol", "Brightness", "ExposureTime"};

    /**
     * Builds a new array on each call from the current text fields; the user, model, time and ID
     * fields are not included.
     */
    public String[] getAllValue() {
        String ConfigValue[] = new String[]{
                ALS, ISO, Shutter, Distance, LED, Charger,
                Threshold, Delta, Reserved1, Reserved2, Reserved3,
                Reserved4, HeadsetOTG, Tune, Resol, Brightness, ExposureTime};
        return ConfigValue;
    }

    public ConfigData() {

    }

    /**
     * Emits the ID line, then one "Key   :value" line per ConfigKey entry; the same text is logged
     * and returned.
     */
    public String Println() {
        String s = "ID    :" + getDevTypeId() + "\n";
        for (int i = 0; i < ConfigKey.length; i++) {
            s += "" + ConfigKey[i] + "   :" + getAllValue()[i] + "\n";
        }
        Log.d("cfgdebug", "ConfigData:" + s);
        Log.d("cfgdebug", "-----------------------------------------------------------------------------------------");
        return s;
    }


    /**
     * Reads the cached strBrightness, not Brightness, so the result stays at the default until
     * getBrightnessArray or getBrightnessDoubleArray has run. With the default "0,0,0" fetched, it
     * returns 0. A decimal piece such as "110.5" fails the integer parse and leaves the default.
     */
    public int getDefaultPreviewY() {
        int value = DEFAULT_PREVIEW_Y;
        if (strBrightness != null && strBrightness.length != 0) {
            try {
                value = Integer.valueOf(strBrightness[0]);
            } catch (Exception e) {
                Log.d(TAG, e.toString());
            }
        }
        return value;
    }

    @Override
    public int describeContents() {
        // 0 means the parcel holds no special objects such as file descriptors.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {

    }

    /**
     * Copies only the 17 setting strings. modelname, ConfigTime, DevTypeId, the user fields and
     * the cached split arrays keep their defaults, so the copy's getDefaultPreviewY returns the
     * default until its brightness array is fetched.
     */
    public ConfigData(ConfigData mConfigData) {
        this.ALS = mConfigData.getALS();
        this.LED = mConfigData.getLED();
        this.Distance = mConfigData.getDistance();
        this.Charger = mConfigData.getCharger();
        this.Threshold = mConfigData.getThreshold();
        this.Delta = mConfigData.getDelta();
        this.Reserved1 = mConfigData.getReserved1();
        this.Reserved2 = mConfigData.getReserved2();
        this.Reserved3 = mConfigData.getReserved3();
        this.Reserved4 = mConfigData.getReserved4();
        this.HeadsetOTG = mConfigData.getHeadOTG();
        this.ISO = mConfigData.getISO();
        this.Shutter = mConfigData.getShutter();
        this.Tune = mConfigData.getTune();
        this.Resol = mConfigData.getResol();
        this.ExposureTime = mConfigData.getExposureTime();
        this.Brightness = mConfigData.getBrightness();
    }

}
