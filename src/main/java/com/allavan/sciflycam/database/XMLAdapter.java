/*
 * Saves a device and config snapshot as an XML file in the app's private files directory and reads
 * such a file back. The constructor fixes one target path per instance, named with the current
 * millisecond time, so every Write from the same instance replaces the same file while each new
 * instance gets its own file. Write turns the data into a UTF-8 document through writeXml and
 * stores it at that path; getAllXML lists the saved files; ReadXML parses a chosen file by tag
 * name and hands the results to a listener; deleteXML removes a file. Tag names written by
 * writeXml must match those ReadXML looks for, or the values are dropped on reading.
 */
package com.allavan.sciflycam.database;

import android.content.Context;
import android.util.Log;
import android.util.Xml;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.HashMap;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlSerializer;

/**
 * XML Data read and write.
 */
public class XMLAdapter {

    /**
     * Used for getFilesDir(), both to build FILE_PATH and to scan for saved files.
     */
    private Context mcontext;
    /**
     * Absolute path of this instance's file, fixed in the constructor; it is also written into the
     * document's FilePath element.
     */
    private String FILE_PATH = "";
    private String TAG = "XMLAdapter";

    public XMLAdapter(Context mcontext) {
        this.mcontext = mcontext;
        // getFilesDir() converts to a path with no trailing separator, so the name begins with a
        // slash; with a time of 123 the path ends in /flashCameraConfig_123.xml.
        FILE_PATH = mcontext.getFilesDir() + pakagingFilename(getTime());
    }

    private String getTime() {
        // Milliseconds since the epoch as a decimal string, so two adapters made in the same
        // millisecond get the same path.
        String time = System.currentTimeMillis() + "";
        Log.d(TAG, "time = " + time);
        return time;
    }

    private String pakagingFilename(String time) {
        return "/flashCameraConfig_" + time + ".xml";
    }

    /**
     * Takes any path, not only this instance's; a missing file does nothing, and any exception is
     * logged and swallowed, so the caller gets no failure signal.
     */
    public void deleteXML(String filepath) {
        try {
            File f = new File(filepath);
            if (f.exists()) {
                f.delete();
                Log.d(TAG, "deleteXML success!!!");
            }
        } catch (Exception e) {
            Log.d(TAG, e.toString());
        }
    }

    /**
     * Builds the document in memory: DATA wraps FilePath, ExFilePath and TYPE, then DeviceData
     * with nine fields, then ConfigData with one element per ConfigKey entry plus three user
     * fields. Any exception during serialization returns null instead of a partial string.
     */
    private  String writeXml(DeviceData devicedata, ConfigData configdata, String exFilePath, String type) {
        XmlSerializer serializer = Xml.newSerializer();
        StringWriter writer = new StringWriter();
        try {
            serializer.setOutput(writer);
            // The true argument marks the document as standalone in the XML declaration.
            serializer.startDocument("UTF-8", true);
            serializer.startTag(null, "DATA");

            serializer.startTag(null, "FilePath");
            serializer.text(FILE_PATH);
            serializer.endTag(null, "FilePath");

            serializer.startTag(null, "ExFilePath");
            serializer.text(exFilePath);
            serializer.endTag(null, "ExFilePath");

            serializer.startTag(null, "TYPE");
            serializer.text(type);
            serializer.endTag(null, "TYPE");

            serializer.startTag(null, "DeviceData");

            serializer.startTag(null, "Manufacturer");
            serializer.text(devicedata.getManufacturer());
            serializer.endTag(null, "Manufacturer");

            // The tag is spelled MobileMode although it holds the mobile model; ReadXML matches
            // the same spelling, so both must change together.
            serializer.startTag(null, "MobileMode");
            serializer.text(devicedata.getMobileModel());
            serializer.endTag(null, "MobileMode");

            serializer.startTag(null, "Signature");
            serializer.text(devicedata.getSignature());
            serializer.endTag(null, "Signature");

            serializer.startTag(null, "SupportStatus");
            // Numbers are written as decimal text, and ReadXML turns them back with
            // Integer.valueOf, so non-numeric text in this element makes the whole read fail.
            serializer.text(devicedata.getSupportStatus() + "");
            serializer.endTag(null, "SupportStatus");

            serializer.startTag(null, "ConfigTime");
            serializer.text(devicedata.getConfigTime() + "");
            serializer.endTag(null, "ConfigTime");

            serializer.startTag(null, "CameraFlag");
            serializer.text(devicedata.getCameraFlag());
            serializer.endTag(null, "CameraFlag");

            serializer.startTag(null, "SoftwareVersion");
            serializer.text(devicedata.getSoftwareVersion());
            serializer.endTag(null, "SoftwareVersion");

            serializer.startTag(null, "HardwareVersion");
            serializer.text(devicedata.getHardwareVersion());
            serializer.endTag(null, "HardwareVersion");

            serializer.startTag(null, "DevTypeId");
            serializer.text(devicedata.getDevTypeId() + "");
            serializer.endTag(null, "DevTypeId");

            serializer.endTag(null, "DeviceData");

            serializer.startTag(null, "ConfigData");

            // Element names come from ConfigKey and values from getAllValue() at the same index,
            // so the two arrays must stay aligned and getAllValue() must be at least as long as
            // ConfigKey; getAllValue() is called again for each element.
            for (int i = 0; i < configdata.ConfigKey.length; i++) {
                serializer.startTag(null, configdata.ConfigKey[i]);
                serializer.text(configdata.getAllValue()[i]);
                serializer.endTag(null, configdata.ConfigKey[i]);
            }

            serializer.startTag(null, "USEREMAIL");
            serializer.text(configdata.getUserEmail());
            serializer.endTag(null, "USEREMAIL");
            
            serializer.startTag(null, "USERTEL");
            serializer.text(configdata.getUserTel());
            serializer.endTag(null, "USERTEL");
            
            serializer.startTag(null, "USERDESC");
            serializer.text(configdata.getUserDesc());
            serializer.endTag(null, "USERDESC");
            serializer.endTag(null, "ConfigData");
            serializer.endTag(null, "DATA");
            serializer.endDocument();
            return writer.toString();
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Collects files directly inside the files directory whose path contains flashCameraConfig and
     * ends in .xml, including files written by other adapter instances; subdirectories are
     * skipped, and the order is whatever listFiles returns.
     */
    public ArrayList<String> getAllXML() {
        ArrayList<String> filepathList;
        String Path = mcontext.getFilesDir().toString();
        String Extension = ".xml";
        File fileDir = new File(Path);
        File[] files = fileDir.listFiles();
        filepathList = new ArrayList<String>();
        for (int i = 0; i < files.length; i++) {
            File f = files[i];
            if (f.isFile()) {
                if (f.getPath().contains("flashCameraConfig")) {
                    if (f.getPath().endsWith(Extension)) {
                        filepathList.add(f.getPath());
                        Log.d(TAG, "f.getPath() = " + f.getPath());
                    }
                }
            }
        }
        return filepathList;

    }

    public String Write(DeviceData devicedata, ConfigData configdata, String exFilePath, String type) {
        try {

            // Null arguments become empty strings, so the ExFilePath and TYPE elements are still
            // written, with no text.
            if (exFilePath == null)
                exFilePath = "";
            if (type == null)
                type = "";
            // If writeXml returns null, getBytes throws here, before the file is touched; the catch
            // then makes Write return null. getBytes uses the platform default charset, which is
            // UTF-8 on Android and so matches the declared encoding.
            byte[] xml = writeXml(devicedata, configdata, exFilePath, type).getBytes();
            File file = new File(FILE_PATH);
            // An existing file is reused, and FileOutputStream truncates it, so the new document
            // fully replaces the old one; if the file neither exists nor can be created, null is
            // returned.
            if (file.exists() || file.createNewFile()) {
                Log.d("xiangy", file.toString());
                FileOutputStream fos = new FileOutputStream(file);
                fos.write(xml);
                fos.close();
            } else {
                return null;
            }
            // Returns this instance's fixed path, which the caller can pass to ReadXML or
            // deleteXML.
            return FILE_PATH;// success;
        } catch (Exception e) {
            e.printStackTrace();
            Log.d(TAG, "Exception : " + e.toString());
            return null;// fail;
        }
    }

    /**
     * Reports through onReadXMLFinish(devicedata, configdata, infoList). A null filepath produces
     * no callback at all, while a missing file reports three nulls. Reading is by tag name, so
     * element order only matters in that DeviceData and ConfigData must start before their
     * children. Otherwise the child setter runs on null, and the exception ends parsing; a file
     * that fails to parse reports three nulls only.
     */
    public void ReadXML(DeviceDataManager.OnDatabaseListener onDatabaseListener, String filepath) {
        DeviceData devicedata = null;
        ConfigData configdata = null;
        int eventType = -1;
        Log.d(TAG, "filepath = " + filepath);
        if (filepath != null) {
            File file = new File(filepath);
            if (!file.exists()) {
                Log.d(TAG, filepath + " is not exit!");
                onDatabaseListener.onReadXMLFinish(null, null, null);
            } else {
                // Gets one single-entry map per FilePath, ExFilePath and TYPE element, in document
                // order; a file from Write yields [{FilePath=…}, {ExFilePath=…}, {TYPE=…}].
                ArrayList<HashMap<String, String>> infoList = new ArrayList<HashMap<String, String>>();
                infoList.clear();
                // try-with-resources closes the stream on both the normal and the exception path
                // before the listener is called.
                try (FileInputStream is = new FileInputStream(file)) {
                    XmlPullParser parser = Xml.newPullParser();
                    parser.setInput(is, "UTF-8");
                    // Each pass handles the current event and then advances at the bottom of the
                    // loop; a recognised start tag also advances one extra step inside its case.
                    eventType = parser.getEventType();
                    while (eventType != XmlPullParser.END_DOCUMENT) {
                        switch (eventType) {
                            case XmlPullParser.START_DOCUMENT:
                                break;
                            case XmlPullParser.START_TAG:
                                if (parser.getName().equals("DeviceData")) {
                                    devicedata = new DeviceData();
                                } else if (parser.getName().equals("Manufacturer")) {
                                    // next() moves from the start tag to its content and getText()
                                    // returns that text; for an element with no text, next() lands
                                    // on the end tag instead, where getText() returns null.
                                    parser.next();
                                    devicedata.setManufacturer(parser.getText());
                                } else if (parser.getName().equals("MobileMode")) {
                                    parser.next();
                                    devicedata.setMobileModel(parser.getText());
                                } else if (parser.getName().equals("Signature")) {
                                    parser.next();
                                    devicedata.setSignature(parser.getText());
                                } else if (parser.getName().equals("SupportStatus")) {
                                    parser.next();
                                    // Integer.valueOf throws on null or non-numeric text, which
                                    // ends parsing through the catch; an empty SupportStatus
                                    // element, for example, makes the read fail.
                                    devicedata.setSupportStatus(Integer.valueOf(parser.getText()));
                                } else if (parser.getName().equals("ConfigTime")) {
                                    parser.next();
                                    devicedata.setConfigTime(Integer.valueOf(parser.getText()));
                                } else if (parser.getName().equals("CameraFlag")) {
                                    parser.next();
                                    devicedata.setCameraFlag(parser.getText());
                                } else if (parser.getName().equals("SoftwareVersion")) {
                                    parser.next();
                                    devicedata.setSoftwareVersion(parser.getText());
                                } else if (parser.getName().equals("HardwareVersion")) {
                                    parser.next();
                                    devicedata.setHardwareVersion(parser.getText());
                                } else if (parser.getName().equals("DevTypeId")) {
                                    parser.next();
                                    devicedata.setDevTypeId(Integer.valueOf(parser.getText()));

                                } else if (parser.getName().equals("ConfigData")) {

                                    configdata = new ConfigData();
                                } else if (parser.getName().equals("ALS")) {
                                    parser.next();
                                    configdata.setALS(parser.getText());
                                } else if (parser.getName().equals("ISO")) {
                                    parser.next();
                                    configdata.setISO(parser.getText());
                                } else if (parser.getName().equals("Shutter")) {
                                    parser.next();
                                    configdata.setShutter(parser.getText());
                                } else if (parser.getName().equals("LED")) {
                                    parser.next();
                                    configdata.setLED(parser.getText());
                                } else if (parser.getName().equals("Charger")) {
                                    parser.next();
                                    configdata.setCharger(parser.getText());
                                } else if (parser.getName().equals("Threshold")) {
                                    parser.next();
                                    configdata.setThreshold(parser.getText());
                                } else if (parser.getName().equals("Delta")) {
                                    parser.next();
                                    configdata.setDelta(parser.getText());
                                } else if (parser.getName().equals("Reserved1")) {
                                    parser.next();
                                    configdata.setReserved1(parser.getText());
                                } else if (parser.getName().equals("Reserved2")) {
                                    parser.next();
                                    configdata.setReserved2(parser.getText());
                                } else if (parser.getName().equals("Reserved3")) {
                                    parser.next();
                                    configdata.setReserved3(parser.getText());
                                } else if (parser.getName().equals("Reserved4")) {
                                    parser.next();
                                    configdata.setReserved4(parser.getText());
                                }else if (parser.getName().equals("HeadsetOTG")) {
                                    parser.next();
                                    configdata.setHeadOTG(parser.getText());
                                }
                                else if (parser.getName().equals("Tune")) {
                                    parser.next();
                                    configdata.setTune(parser.getText());
                                }
                                else if (parser.getName().equals("Distance")) {
                                    parser.next();
                                    configdata.setDistance(parser.getText());
                                }
                                else if (parser.getName().equals("Resol")) {
                                    parser.next();
                                    configdata.setResol(parser.getText());
                                }
                                else if (parser.getName().equals("Brightness")) {
                                    parser.next();
                                    configdata.setBrightness(parser.getText());
                                }
                                else if (parser.getName().equals("ExposureTime")) {
                                    parser.next();
                                    configdata.setExposureTime(parser.getText());
                                }
                                else if (parser.getName().equals("FilePath")) {
                                    // These three go into infoList instead of an object, so they
                                    // are read even before DeviceData or ConfigData has started.
                                    parser.next();
                                    HashMap<String, String> map = new HashMap<String, String>();
                                    map.put("FilePath", parser.getText());
                                    infoList.add(map);
                                } else if (parser.getName().equals("ExFilePath")) {
                                    // An empty ExFilePath, as Write produces for a null or empty
                                    // argument, is stored as a null value in its map, because
                                    // getText() on the end tag yields null.
                                    parser.next();
                                    HashMap<String, String> map = new HashMap<String, String>();
                                    map.put("ExFilePath", parser.getText());
                                    infoList.add(map);
                                } else if (parser.getName().equals("TYPE")) {
                                    parser.next();
                                    HashMap<String, String> map = new HashMap<String, String>();
                                    map.put("TYPE", parser.getText());
                                    infoList.add(map);
                                } else if (parser.getName().equals("USEREMAIL")) {
                                    Log.d("xiangy", "is  USEREMAIL........");
                                    parser.next();
                                    configdata.setUserEmail(parser.getText());
                                } else  if (parser.getName().equals("USERTEL")) {
                                    parser.next();
                                    configdata.setUserTel(parser.getText());
                                } else  if (parser.getName().equals("USERDESC")) {
                                    parser.next();
                                    configdata.setUserDesc(parser.getText());
                                }
                            // The START_TAG case has no break and falls through to here, which
                            // only breaks; unmatched tags and all other event types are skipped.
                            default:
                                break;
                        }
                        // After a recognised tag's extra next(), this step moves from the text to
                        // the end tag, which the switch then ignores.
                        eventType = parser.next();
                    }
                } catch (Exception e) {
                    onDatabaseListener.onReadXMLFinish(null, null, null);
                    e.printStackTrace();
                    return;
                }
                // Reached only when parsing finished without an exception; either object may still
                // be null if its section element never appeared.
                onDatabaseListener.onReadXMLFinish(devicedata, configdata, infoList);
            }
        }
    }
}
