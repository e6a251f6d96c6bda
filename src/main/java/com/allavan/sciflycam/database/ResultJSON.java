/*
 * Carries a result record whose public fields are filled by its user: an error string and a body
 * BD holding three strings and a list of key/value pairs CVS. print logs the record through the
 * nested print methods. getconfigObject turns the body into a ConfigData by calling the setter
 * that matches each recognised key and by taking lv as the config time, and keeps that object in
 * mConfigData as well as returning it.
 */
package com.allavan.sciflycam.database;

import android.util.Log;

import java.util.List;

public class ResultJSON {
    public String err;
    public BD bd;
    /**
     * Set only by getconfigObject, which replaces it with a fresh ConfigData on every call, so it
     * holds the latest conversion.
     */
    public ConfigData mConfigData;

    public void print() {
        Log.d("ResultJSON", "err = " + err);
        if (bd != null) {
            bd.print();
        }
    }

    public static class BD {
        public String cd;
        public String ds;
        public List<CVS> cvs;
        public String lv;

        public void print() {
            Log.d("BD", "cd = " + cd + "  ds = " + ds + " lv = " + lv);
            // A null or empty list logs nothing after the body line.
            if (cvs != null && cvs.size() > 0) {
                for (int i = 0; i < cvs.size(); i++) {
                    cvs.get(i).print();
                }

            }
        }
    }

    public static class CVS {
        public String ck;
        public String cv;

        public void print() {
            Log.d("CVS", "ck = " + ck + "  cv = " + cv);
        }

    }

    /**
     * Requires bd to be non-null, since bd.cvs is read at once; returns null whenever the pair
     * list is null, even if lv is set.
     */
    public ConfigData getconfigObject() {
        mConfigData = new ConfigData();
        Log.d("xiangy", "cvs = " + bd.cvs);
        if (bd.cvs != null) {
            // lv is parsed only when cvs is present: "12" gives a config time of 12, while "v2"
            // raises NumberFormatException, whose stack trace is printed, and the config time is
            // not set.
            if (bd.lv != null) {
                try {
                    mConfigData.setConfigTime(Integer.parseInt(bd.lv));
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                }
            }
            // Keys are compared case-sensitively, and each entry needs a non-null ck for equals to
            // be called on it; unknown keys are skipped, and a repeated key calls its setter again
            // for the later entry.
            for (int i = 0; i < bd.cvs.size(); i++) {
                if (bd.cvs.get(i).ck.equals("ALS")) {
                    mConfigData.setALS(bd.cvs.get(i).cv);
                } else if (bd.cvs.get(i).ck.equals("LED")) {
                    mConfigData.setLED(bd.cvs.get(i).cv);
                } else if (bd.cvs.get(i).ck.equals("Charger")) {
                    mConfigData.setCharger(bd.cvs.get(i).cv);
                } else if (bd.cvs.get(i).ck.equals("Threshold")) {
                    mConfigData.setThreshold(bd.cvs.get(i).cv);
                } else if (bd.cvs.get(i).ck.equals("Delta")) {
                    mConfigData.setDelta(bd.cvs.get(i).cv);
                } else if (bd.cvs.get(i).ck.equals("Reserved1")) {
                    mConfigData.setReserved1(bd.cvs.get(i).cv);
                } else if (bd.cvs.get(i).ck.equals("Reserved2")) {
                    mConfigData.setReserved2(bd.cvs.get(i).cv);
                } else if (bd.cvs.get(i).ck.equals("Reserved3")) {
                    mConfigData.setReserved3(bd.cvs.get(i).cv);
                } else if (bd.cvs.get(i).ck.equals("Reserved4")) {
                    mConfigData.setReserved4(bd.cvs.get(i).cv);
                } else if (bd.cvs.get(i).ck.equals("HeadsetOTG")) {
                    mConfigData.setHeadOTG(bd.cvs.get(i).cv);
                } else if (bd.cvs.get(i).ck.equals("ISO")) {
                    mConfigData.setISO(bd.cvs.get(i).cv);
                } else if (bd.cvs.get(i).ck.equals("Shutter")) {
                    mConfigData.setShutter(bd.cvs.get(i).cv);
                } else if (bd.cvs.get(i).ck.equals("Tune")) {
                    mConfigData.setTune(bd.cvs.get(i).cv);
                } else if (bd.cvs.get(i).ck.equals("Distance")) {
                    mConfigData.setDistance(bd.cvs.get(i).cv);
                } else if (bd.cvs.get(i).ck.equals("Resol")) {
                    mConfigData.setResol(bd.cvs.get(i).cv);
                } else if (bd.cvs.get(i).ck.equals("Brightness")) {
                    mConfigData.setBrightness(bd.cvs.get(i).cv);
                } else if (bd.cvs.get(i).ck.equals("ExposureTime")) {
                    mConfigData.setExposureTime(bd.cvs.get(i).cv);
                }
            }

            return mConfigData;
        } else {
            return null;
        }

    }

}
