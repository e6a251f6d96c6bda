/*
 * Runs a frame-by-frame flash timing calibration by passing the pixels of camera bitmaps to static
 * LibAnalyzeLoop routines and reading back the timing values they produce. A caller constructs it
 * with a Context, calls one of the CalibrationInit overloads, then CalibrationStart, then passes
 * bitmaps to CalibrationLoop, whose boolean result tells whether the stage accepted the frame.
 * Each frame's result also drives an append-only debug record in DCIM/bin: a header on the first
 * accepted frame, one line for each later accepted frame, and a line plus trailer when a frame is
 * rejected. Helper methods scale or average timing values through LibAnalyzeLoop's two transfer
 * selectors, and setter methods pass shutter and smart-mode settings to LibAnalyzeLoop unchanged.
 */
package com.talvevio;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class FlashCalibration {

    /**
     * Context used to broadcast media-scan requests after each file write. It is null after
     * CalibrationClose, and then Init, Start and Loop all return false without touching
     * LibAnalyzeLoop.
     */
    private Context mCalibrationContext = null;

    private final String TAG = "FlashCalibration";

    /**
     * Recycled and cleared by CalibrationClose and at the start of every CalibrationLoop call that
     * has a live Context.
     */
    private Bitmap  m_Jpeg2Bmp = null;

    private int iBmpLimitWidth = 640;

    /**
     * Cached timing values returned by CalibrationGetMagicNumber, 0 until something fills them.
     * CalibrationStart, _LookupTimingTable and the header, trailer and timing-table writers all
     * overwrite them, so the value you read depends on which of these ran last.
     */
    private int iBigNumber = 0, iSmallNumber = 0;

    /**
     * Set true by both CalibrationInit overloads and cleared by CalibrationLoop whenever a call
     * returns false. While it is false, every CalibrationLoop call with a non-null bitmap re-runs
     * AnalyzeLoopInitStepMode with the stored parameters after analysing the frame.
     */
    private boolean bCalibrationStarted = false;

    private LibAnalyzeLoop mLibAnalyzeLoop = new LibAnalyzeLoop();

    /**
     * Index of the next per-frame debug line. It only grows, advancing once per accepted frame
     * after the first, and no method here resets it.
     */
    private int iCounter = 0;

    /**
     * Armed by the constructor and cleared by the first accepted frame. The Init methods do not
     * re-arm it, so one instance writes at most one header and deletes the old debug file at most
     * once.
     */
    private boolean bIsFirst=false;

    ///////////////////////////////////////////
    // Setup calibration mode parameter
    ///////////////////////////////////////////
    private int iCalibrationMode = 0;
    /**
     * Copies of the custom CalibrationInit arguments, kept so that CalibrationLoop can replay the
     * same step-mode setup after a rejected frame. If only the no-argument CalibrationInit was
     * used, the replay sends zeros.
     */
    private int iOrgTime = 0;
    private int iOrgStep = 0;
    private int iOrgBackStep = 0;
    private int iOrgMiniStep = 0 ;
    private int iOrgNumber = 0;
    private int iOrgRate = 0;
    private int iOrgEnCode = 0;
    private int iOrgTimeout = 0;
    private int iOrgShutterSpeed = 0;
    /**
     * Built once when the object is created. The directory is created lazily on the first accepted
     * frame, not here.
     */
    String BIN_DIR = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM ) + "/bin/";
    /**
     * Single debug record shared by the header, per-frame and trailer writers. Each of them opens
     * it in append mode, so lines accumulate across calls until the first accepted frame of a new
     * instance deletes the file.
     */
    File fCalibrationDeBugMessage = new File( BIN_DIR + File.separator, "_.bin" );

    /**
     * Arms the first-frame header. No LibAnalyzeLoop setup happens until one of the Init methods
     * is called.
     */
    public FlashCalibration(Context mContext) {
        mCalibrationContext = mContext;
        bIsFirst =true;
    }

    /**
     * Calibration Close, to release Resource
     */
    public void CalibrationClose() {
        // Frees the bitmap's pixel memory. The reference is then cleared so that a later
        // CalibrationLoop does not recycle the same bitmap twice.
        if(m_Jpeg2Bmp != null) {
            m_Jpeg2Bmp.recycle();
        }
        m_Jpeg2Bmp = null;
        // Dropping the Context turns the Init, Start and Loop methods into no-ops that return
        // false.
        mCalibrationContext = null;
    }

    /**
     * Get Magic Number which is BigTime or SmallTime
     *
     * @param bIsBig
     *      true for the BigTime, false for the SmallTime
     *
     */
    public int CalibrationGetMagicNumber(Boolean bIsBig) {
        // The Boolean parameter is unboxed here, so passing null throws NullPointerException. The
        // value returned is whatever was last cached, not a fresh query to LibAnalyzeLoop.
        if(bIsBig) {
            return iBigNumber;
        }
        else {
            return iSmallNumber;
        }
    }

    /**
     * Get Private Data From Library
     *
     * @param iIndex
     *      Library internal Data Status - [ 0:Top Array, 1:Bottom Array, 2:Center Array ]
     * @param bOrgValue
     *      1 to get the original value
     */
    public int CalibrationGetPrivateAnalyzeData(int iIndex, int bOrgValue) {
        // The entry index is fixed at 0, so this returns only the first element of the chosen
        // array. The file writers read entries up to 299 through the same accessor.
        return LibAnalyzeLoop.GetPrivateAnalyzeIndexData(iIndex, 0, bOrgValue);
    }
    /**
     * BitmapCalibration Init
     *<br><br/>
     *<b>Important:</b><br/>
     * To set the calibration mode and its parameters, use the other CalibrationInit()
     */
    public Boolean CalibrationInit() {
        // Uses LibAnalyzeLoop's own defaults and does not touch the stored custom parameters.
        // Those parameters still hold the last custom values, which CalibrationLoop replays after
        // a rejected frame.
        boolean bCalibrationInit = false;
        if(mCalibrationContext != null) {
            bCalibrationStarted = true;
            bCalibrationInit = true;
            LibAnalyzeLoop.AnalyzeLoopInit();
        }
        return bCalibrationInit;
    }
    /**
     * BitmapCalibration Customize Parameter Init
     */
    public Boolean CalibrationInit(int iSetCalibrationMode, int iStart, int iStep, int iBackStep, int iMiniStep, int iNumber, int iSetRate, int iSetTimeout) {
        boolean bCalibrationInit = false;
        if(mCalibrationContext != null) {
            bCalibrationStarted = true;
            bCalibrationInit = true;
            // Saved before forwarding so that CalibrationLoop's replay after a rejected frame
            // reproduces exactly this setup.
            iCalibrationMode = iSetCalibrationMode;
            iOrgTime = iStart;
            iOrgStep = iStep;
            iOrgBackStep = iBackStep;
            iOrgMiniStep = iMiniStep;
            iOrgNumber = iNumber;
            iOrgRate = iSetRate;
            iOrgTimeout = iSetTimeout;
            LibAnalyzeLoop.AnalyzeLoopInitStepMode(iSetCalibrationMode, iStart, iStep, iBackStep, iMiniStep, iNumber, iSetRate, iSetTimeout, 5043);
        }
        return bCalibrationInit;

    }

    /**
     * BitmapCalibration Start
     */
    public Boolean CalibrationStart() {
        // The result only means that a Context was present, not that the start stage succeeded. If
        // AnalyzeLoopCalibrationStartStage returns false, the cached numbers keep their previous
        // values.
        boolean iCalibrationStart = false;
        if(mCalibrationContext != null) {
            iCalibrationStart = true;
            if(LibAnalyzeLoop.AnalyzeLoopCalibrationStartStage()) {
                iBigNumber = LibAnalyzeLoop.AnalyzeLoopGetMagicNumber(0);
                iSmallNumber = LibAnalyzeLoop.AnalyzeLoopGetMagicNumber(1);
            }
        }
        return iCalibrationStart;
    }

    /**
     * Calibration Loop Stage ... Include Get BMP , Get BMP Pixel Data & Return Result
     *
     * @param _mScaledBmpSrc
     *      The Bitmap to analyze
     */

    private Boolean _CalibrationLoopStage(Bitmap _mScaledBmpSrc) {
        boolean bCalibrationResult = false;
        // One int per pixel, filled row by row. A 640x480 frame needs 307200 entries, so memory
        // grows with the frame size passed in.
        int bmp_RawData[] = new int[_mScaledBmpSrc.getWidth() * _mScaledBmpSrc.getHeight()];
        if(bmp_RawData != null && bmp_RawData.length == _mScaledBmpSrc.getWidth() * _mScaledBmpSrc.getHeight()) {
            // Offset 0 with stride equal to the width copies the whole bitmap with no padding
            // between rows, which is the layout the width and height arguments on the next call
            // describe.
            _mScaledBmpSrc.getPixels(bmp_RawData, 0, _mScaledBmpSrc.getWidth(), 0, 0, _mScaledBmpSrc.getWidth(), _mScaledBmpSrc.getHeight());
            if(LibAnalyzeLoop.AnalyzeLoopCalibrationLoopStage(bmp_RawData, _mScaledBmpSrc.getWidth(), _mScaledBmpSrc.getHeight())) {

                // The first accepted frame prepares the directory, removes any earlier record and
                // writes a header instead of a per-frame line.
                if(bIsFirst){

                    try {
                        Log.d(TAG, "mkdirs BIN_DIR --- ");
                        File file=new File(BIN_DIR);
                        if(null!=file&&!file.exists()){
                            file.mkdirs();
                        }
                        if(fCalibrationDeBugMessage.exists()) {
                            fCalibrationDeBugMessage.delete();
                        }

                    } catch (Exception e) {
                        // Errors from mkdirs or delete are only logged. The header write below is
                        // still attempted and reports its own IOException.
                        Log.d(TAG, "mkdirs fail --- "+e);
                        e.printStackTrace();
                    }
                    // Cleared before the header write, so a failed header is not retried on the
                    // next frame.
                    bIsFirst = false;
                    _ToSaveCalibrationDebugDataFirst1();
                }
                else {
                    _ToSaveCalibrationDebugData1(iCounter);
                    iCounter++;
                }

                bCalibrationResult = true;
            }
            else {
                // A rejected frame writes a line at the current counter without advancing it, then
                // the trailer that closes the record.
                _ToSaveCalibrationDebugData1(iCounter);
                _ToSaveCalibrationDebugDataFinal1();
            }

        }

        return bCalibrationResult;

    }

    /**
     * Returns true only when the Context and bitmap are non-null and the loop stage accepts the
     * frame. The caller still owns mBmpSrc, which this method never recycles.
     */
    public Boolean CalibrationLoop(Bitmap mBmpSrc) {
        boolean bLoopResult = false;
        if(mCalibrationContext != null) {
            if(m_Jpeg2Bmp != null) {
                m_Jpeg2Bmp.recycle();
                m_Jpeg2Bmp = null;
            }
            if(mBmpSrc != null) {
                if(_CalibrationLoopStage(mBmpSrc)) {
                    bLoopResult = true;
                }
                // This check runs after the frame is analysed, and the flag is only cleared
                // further down, so the replay starts on the call after a rejected frame. Only an
                // Init call sets the flag back, so until then every call replays the setup after
                // its own analysis.
                if(!bCalibrationStarted)
                    LibAnalyzeLoop.AnalyzeLoopInitStepMode(iCalibrationMode, iOrgTime, iOrgStep, iOrgBackStep, iOrgMiniStep, iOrgNumber, iOrgRate, iOrgTimeout, 5043);
            }
        }
        // A missing Context or bitmap also reaches here with false, so those calls clear the
        // started flag too.
        if(!bLoopResult) {
            bCalibrationStarted = false;
        }

        return bLoopResult;
    }
    /**
     * Internal Member Function: Lookup the Calibration Timing Table (Camera_Calibration.txt)
     *
     * @param iDeviceMagicData
     *      The BigTime or SmallTime that to Lookup the Calibration Timing Table
     */
    private Boolean _LookupTimingTable(int iDeviceMagicData) {
        // Reads Camera_Calibration.txt from the public Downloads directory and keeps the
        // best-matching line for this device. It returns false when the file is missing, no line
        // matches, or an IOException occurs.
        try {
            File fTimingTableFile = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS) + File.separator, "Camera_Calibration.txt");
            if(fTimingTableFile != null) {
                if(fTimingTableFile.exists()) {
                    BufferedReader bufReader = new BufferedReader(new FileReader(fTimingTableFile));
                    if(bufReader != null) {
                        String stTimingParameter;
                        // Sentinel for the smallest distance found so far. If it is still 0xFFFF
                        // after the scan, nothing was selected and the method returns false.
                        int iTempModel = 0xFFFF;
                        while(true) {
                            stTimingParameter = bufReader.readLine();
                            if(stTimingParameter != null) {
                                // This is a substring match, so one model name inside a longer one
                                // also matches. Parsing starts at the model name's position,
                                // skipping any prefix before it on the line.
                                if(stTimingParameter.contains(Build.MODEL)) {
                                    stTimingParameter = stTimingParameter.substring(stTimingParameter.indexOf(Build.MODEL));
                                    stTimingParameter = stTimingParameter.substring(stTimingParameter.indexOf(",") + 1);
                                    // Each number must be followed by a comma. Without one,
                                    // indexOf returns -1 and substring throws, and a non-numeric
                                    // field makes parseInt throw; neither exception is caught by
                                    // the IOException handler.
                                    int iTempBig = Integer.parseInt(stTimingParameter.substring(0, stTimingParameter.indexOf(",")));
                                    stTimingParameter = stTimingParameter.substring(stTimingParameter.indexOf(",") + 1);
                                    int iTempSmall = Integer.parseInt(stTimingParameter.substring(0,stTimingParameter.indexOf(",")));
                                    stTimingParameter = stTimingParameter.substring(stTimingParameter.indexOf(",") + 1);
                                    int iTempMagic = Integer.parseInt(stTimingParameter.substring(0, stTimingParameter.indexOf(",")));
                                    int iTempMagicDiff;
                                    // Absolute distance between the third field and the requested
                                    // value. Example: with a request of 120, lines ending in 100
                                    // and 130 give distances 20 and 10, so the second line's big
                                    // and small values are kept.
                                    if(iTempMagic - iDeviceMagicData < 0) {
                                        iTempMagicDiff = iDeviceMagicData - iTempMagic;
                                    }
                                    else {
                                        iTempMagicDiff = iTempMagic - iDeviceMagicData;
                                    }
                                    // Because the test uses <=, a later line with an equal
                                    // distance replaces an earlier one.
                                    if(iTempMagicDiff <= iTempModel) {
                                        iBigNumber = iTempBig;
                                        iSmallNumber = iTempSmall;
                                        iTempModel = iTempMagicDiff;
                                    }
                                }
                            }
                            else {
                                break;
                            }
                        }
                        bufReader.close();
                        if(iTempModel == 0xFFFF) {
                           return false;
                        }
                        return true;
                    }
                }
            }
        } catch(IOException e) {
           return false;
        }
        return false;
    }

    /**
     * Internal Member Function: Write Calibration Timing Data To Calibration Timing Table (Camera_Calibration.txt)
     */
    private boolean _ToSaveCalibrationData() {
        // Appends a calibration summary for this device to Downloads/Camera_Calibration.txt. The
        // first line, model then big, small and magic value each followed by a comma, is the
        // layout _LookupTimingTable parses, and the comma after the third number is what lets that
        // parser find its last field.
        boolean bWriteToSuccess=true;
        try {
            File fCalibrationTimingFile = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS) + File.separator, "Camera_Calibration.txt");
            if(fCalibrationTimingFile != null) {

                FileOutputStream bufWriter = new FileOutputStream(fCalibrationTimingFile, true);

                if(bufWriter != null) {
                    iBigNumber = LibAnalyzeLoop.AnalyzeLoopGetMagicNumber(0);
                    iSmallNumber = LibAnalyzeLoop.AnalyzeLoopGetMagicNumber(1);
                    String stTempData = new StringBuilder().append(Build.MODEL).append(",")
                            .append(iBigNumber).append(",")
                            .append(iSmallNumber).append(",")
                            .append(LibAnalyzeLoop.AnalyzeLoopGetMagicNumber(2)).append(",")
                            .append("\r\n").toString();
                    bufWriter.write(stTempData.getBytes());
                    bufWriter.write(new StringBuilder().append(LibAnalyzeLoop.AnalyzeLoopGetMagicParameter(1)).append(",")
                            .append(LibAnalyzeLoop.AnalyzeLoopGetMagicParameter(2)).append(",")
                            .append(LibAnalyzeLoop.AnalyzeLoopGetMagicParameter(3)).append(",")
                            .append(LibAnalyzeLoop.AnalyzeLoopGetMagicParameter(4)).append(",")
                            .append(LibAnalyzeLoop.AnalyzeLoopGetMagicParameter(5)).append(",")
                            .append(LibAnalyzeLoop.AnalyzeLoopGetMagicParameter(6)).append(",")
                            .append(LibAnalyzeLoop.AnalyzeLoopGetMagicParameter(7)).append(",")
                            .append(LibAnalyzeLoop.AnalyzeLoopGetMagicParameter(8)).append("\r\n")
                            .toString().getBytes());
                    bufWriter.write(new StringBuilder().append(LibAnalyzeLoop.AnalyzeLoopGetMagicParameter(10))
                            .append("\r\n").toString().getBytes());
                    // Ten rows, each pairing status selectors 1006 and 1007 at the same index.
                    for(int iIndex = 0; iIndex < 10; iIndex++) {
                        bufWriter.write(new StringBuilder().append(LibAnalyzeLoop.AnalyzeLoopGetMagicStatus(1006, iIndex)).append(",")
                                .append(LibAnalyzeLoop.AnalyzeLoopGetMagicStatus(1007, iIndex)).append("\r\n")
                                .toString().getBytes());
                    }

                    bufWriter.write(("org_t:" + LibAnalyzeLoop.GetPrivateAnalyzeIndexData(0, 0, 1) + ", org_c:" + LibAnalyzeLoop.GetPrivateAnalyzeIndexData(2, 0, 1) + ", org_b:" + LibAnalyzeLoop.GetPrivateAnalyzeIndexData(1, 0, 1) + "\r\n").getBytes());
                    bufWriter.write( "//======================================================\r\n".getBytes());
                    // A small value of 0 marks the run as failed. The marker line is written and
                    // the method returns false, but the 300 indexed rows below are still written.
                    if(iSmallNumber == 0) {
                        bWriteToSuccess = false;
                        bufWriter.write("===Calibration can't found data===\r\n".getBytes());
                    }
                    // Dumps entries 0 to 299 of the three arrays together with the per-index
                    // status selectors 1001 to 1011.
                    for(int iIndex = 0; iIndex < 300; iIndex++) {
                        bufWriter.write(("Index:" + iIndex + ", top:" + LibAnalyzeLoop.GetPrivateAnalyzeIndexData(0, iIndex, 0) + ", cent:" + LibAnalyzeLoop.GetPrivateAnalyzeIndexData(2, iIndex, 0) + ", bot:"  + LibAnalyzeLoop.GetPrivateAnalyzeIndexData(1, iIndex, 0) + ","
                                + " B:" + LibAnalyzeLoop.AnalyzeLoopGetMagicStatus(1008, iIndex)  + ", CS:" + LibAnalyzeLoop.AnalyzeLoopGetMagicStatus(1009, iIndex) + ", ErrCapPhoto:" + LibAnalyzeLoop.AnalyzeLoopGetMagicStatus(1010, iIndex) + ", Status:" + LibAnalyzeLoop.AnalyzeLoopGetMagicStatus(1011, iIndex)+ ", "
                                + "Left:" + LibAnalyzeLoop.AnalyzeLoopGetMagicStatus(1001, iIndex) +  ", Right:" + LibAnalyzeLoop.AnalyzeLoopGetMagicStatus(1002, iIndex) + ","
                                + " CErr:" + LibAnalyzeLoop.AnalyzeLoopGetMagicStatus(1003, iIndex) + ", Stop:" + LibAnalyzeLoop.AnalyzeLoopGetMagicStatus(1004, iIndex) + ","
                                + " Return:" + LibAnalyzeLoop.AnalyzeLoopGetMagicStatus(1005, iIndex) + "\r\n").getBytes());
                    }
                    bufWriter.flush();
                    bufWriter.close();

                    // Asks the media scanner to index the file so it is visible outside the app.
                    // The Context must still be set at this point.
                    Uri mContentUri = Uri.fromFile(fCalibrationTimingFile);
                    Intent mMediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
                    mMediaScanIntent.setData(mContentUri);
                    mCalibrationContext.sendBroadcast(mMediaScanIntent);
                    return bWriteToSuccess;
                }
            }
        } catch (IOException e) {
            Log.e("Exception", "File write failed: " + e.toString());
        }

        return bWriteToSuccess;
    }

    /**
     * Internal Member Function: Write Calibration Timing Data To Calibration Timing Table (_Camera_Calibration.txt)
     */
    private boolean _ToSaveCalibrationData2(int iIndex) {
        // Appends a single indexed row to Downloads/_Camera_Calibration.txt, in the same format as
        // one row of the 300-row dump in _ToSaveCalibrationData.
        boolean bWriteToSuccess=true;
        try {
            File fCalibrationTimingFile = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS) + File.separator, "_Camera_Calibration.txt");
            if(fCalibrationTimingFile != null) {

                FileOutputStream bufWriter = new FileOutputStream(fCalibrationTimingFile, true);

                if(bufWriter != null) {
                    String stTempData = "Index:" + iIndex + ", top:" + LibAnalyzeLoop.GetPrivateAnalyzeIndexData(0, iIndex, 0) + ", cent:" + LibAnalyzeLoop.GetPrivateAnalyzeIndexData(2, iIndex, 0) + ", bot:"  + LibAnalyzeLoop.GetPrivateAnalyzeIndexData(1, iIndex, 0) + ","
                            + " B:" + LibAnalyzeLoop.AnalyzeLoopGetMagicStatus(1008, iIndex)  + ", CS:" + LibAnalyzeLoop.AnalyzeLoopGetMagicStatus(1009, iIndex) + ", ErrCapPhoto:" + LibAnalyzeLoop.AnalyzeLoopGetMagicStatus(1010, iIndex) + ", Status:" + LibAnalyzeLoop.AnalyzeLoopGetMagicStatus(1011, iIndex)+ ", "
                            + "Left:" + LibAnalyzeLoop.AnalyzeLoopGetMagicStatus(1001, iIndex) +  ", Right:" + LibAnalyzeLoop.AnalyzeLoopGetMagicStatus(1002, iIndex) + ","
                            + " CErr:" + LibAnalyzeLoop.AnalyzeLoopGetMagicStatus(1003, iIndex) + ", Stop:" + LibAnalyzeLoop.AnalyzeLoopGetMagicStatus(1004, iIndex) + ","
                            + " Return:" + LibAnalyzeLoop.AnalyzeLoopGetMagicStatus(1005, iIndex) + "\r\n";
                    bufWriter.write(stTempData.getBytes());
                    bufWriter.flush();
                    bufWriter.close();

                    Uri mContentUri = Uri.fromFile(fCalibrationTimingFile);
                    Intent mMediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
                    mMediaScanIntent.setData(mContentUri);
                    mCalibrationContext.sendBroadcast(mMediaScanIntent);
                    return bWriteToSuccess;
                }
            }
        } catch (IOException e) {
            Log.e("Exception", "File write failed: " + e.toString());
        }

        return bWriteToSuccess;
    }


    private boolean _ToDecodeCalibrationDebugData(int iIndex) {
        // Writes one indexed row to Downloads/_Code.txt from the raw Value accessors and status
        // selectors 1 to 11. Each value is passed through _DeCodeParameterY or _DeCodeParameter
        // before it is printed.
        boolean bWriteToSuccess=true;
        try {
            File fCalibrationTimingFile = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS) + File.separator, "_Code.txt");
            if(fCalibrationTimingFile != null) {

                FileOutputStream bufWriter = new FileOutputStream(fCalibrationTimingFile, true);

                if(bufWriter != null) {
                    String stTempData = "Index:" + iIndex
                            + ", top:" + _DeCodeParameterY(LibAnalyzeLoop.GetPrivateAnalyzeIndexDataValue(0, iIndex, 0))
                            + ", cent:" + _DeCodeParameterY(LibAnalyzeLoop.GetPrivateAnalyzeIndexDataValue(2, iIndex, 0))
                            + ", bot:" + _DeCodeParameterY(LibAnalyzeLoop.GetPrivateAnalyzeIndexDataValue(1, iIndex, 0))
                            + ", B:" + _DeCodeParameter(LibAnalyzeLoop.AnalyzeLoopGetMagicStatus(8, iIndex))
                            + ", CS:" + _DeCodeParameter(LibAnalyzeLoop.AnalyzeLoopGetMagicStatus(9, iIndex))
                            + ", ErrCapPhoto:" + _DeCodeParameter(LibAnalyzeLoop.AnalyzeLoopGetMagicStatus(10, iIndex))
                            + ", Status:" + _DeCodeParameter(LibAnalyzeLoop.AnalyzeLoopGetMagicStatus(11, iIndex))+ ", "
                            + "Left:" + _DeCodeParameter(LibAnalyzeLoop.AnalyzeLoopGetMagicStatus(1, iIndex))
                            +  ", Right:" +_DeCodeParameter( LibAnalyzeLoop.AnalyzeLoopGetMagicStatus(2, iIndex))+ ","
                            + " CErr:" + _DeCodeParameter(LibAnalyzeLoop.AnalyzeLoopGetMagicStatus(3, iIndex))+ ", Stop:" + _DeCodeParameter(LibAnalyzeLoop.AnalyzeLoopGetMagicStatus(4, iIndex)) + ","
                            + " Return:" + _DeCodeParameter(LibAnalyzeLoop.AnalyzeLoopGetMagicStatus(5, iIndex)) + "\r\n";
                    bufWriter.write(stTempData.getBytes());
                    bufWriter.flush();
                    bufWriter.close();

                    Uri mContentUri = Uri.fromFile(fCalibrationTimingFile);
                    Intent mMediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
                    mMediaScanIntent.setData(mContentUri);
                    mCalibrationContext.sendBroadcast(mMediaScanIntent);
                    return bWriteToSuccess;
                }
            }
        } catch (IOException e) {
            Log.e("Exception", "File write failed: " + e.toString());
        }

        return bWriteToSuccess;
    }

    public int CalibrationGetPrivateData(){
        // Selector 3 of AnalyzeLoopGetMagicNumber. Like the two getters below, it queries
        // LibAnalyzeLoop directly and does not read the cached fields.
        return LibAnalyzeLoop.AnalyzeLoopGetMagicNumber(3);
    }

    public int CalibrationGetPrivateStatus(){
        return LibAnalyzeLoop.AnalyzeLoopGetMagicNumber(4);
    }

    public int CalibrationGetPrivatePosition(){
        // Reads selector 1, the same source CalibrationStart caches as the small number.
        return LibAnalyzeLoop.AnalyzeLoopGetMagicNumber(1);
    }

    /**
     * Calibration Magic Number Alignment
     *
     * @param iMagicNumber
     *      The BigTime or SmallTime for alignment
     *
     * @param fRatio
     *      The percent value for alignment
     *
     */
    public int CalibrationAlignment(int iMagicNumber, float fRatio) {
        // Converts with selector 0, scales by a signed percentage, then converts back with
        // selector 1. Example: a converted value of 1000 with fRatio 10 gives 1100, with -10 gives
        // 900, and with 0 takes the else branch and stays 1000.
        int iBig =Transfer_D(iMagicNumber), iAlignmentBig=0;
        if(fRatio > 0) {
            // The product is computed in double and truncated toward zero. Example: 333 at 10
            // percent adds 33, not 33.3.
            iAlignmentBig = (int)((float)iBig * (fRatio / 100.0)) + iBig;
        }
        else {
            iAlignmentBig = (int)((float)iBig * (Math.abs(fRatio) / 100.0));
            iAlignmentBig = iBig - iAlignmentBig;
        }

        iAlignmentBig = Transfer_E(iAlignmentBig);

        return iAlignmentBig;
    }

    private int Transfer_E(int iMagicNumber) {
        // Selector 1, applied after the arithmetic in CalibrationAlignment and
        // CalibrationDelayTimeAdjust.
        return LibAnalyzeLoop.AnalyzeLoopGetModifyNumber(1,iMagicNumber);
    }
    private int Transfer_D(int iMagicNumber) {
        // Selector 0, applied to the inputs before any arithmetic.
        return LibAnalyzeLoop.AnalyzeLoopGetModifyNumber(0,iMagicNumber);
    }
    public int CalibrationDelayTimeAdjust(int iOrgTime, int ModifyTime){
        int iMagicNumberOrg= Transfer_D(iOrgTime);
        int iMagicNumberModify= Transfer_D(ModifyTime);
        // Integer midpoint that truncates. Example: converted values 301 and 400 give 350. Two
        // values near Integer.MAX_VALUE overflow the sum before the division.
        int iTempResult=(iMagicNumberOrg+iMagicNumberModify)/2;
        return Transfer_E(iTempResult);

    }
    /**
     * Calibration Date Time
     */
    public String  CalibrationDateTime(){
        // Produces 14 digits from year down to second, using the default time zone and locale. It
        // is prefixed to the header's first line.
        SimpleDateFormat dfTime = new SimpleDateFormat( "yyyyMMddHHmmss");
        String sDateTime  = dfTime.format(new Date());
        return sDateTime;
    }

    /**
     * Calibration GetCalibrationStorageAbsolutePath
     *
     */
    public String GetCalibrationStorageAbsolutePath(){
       // Returns the same debug file that the header, per-frame and trailer writers append to.
       return fCalibrationDeBugMessage.getAbsolutePath();
    }
    public  File GetCalibrationStorageAbsoluteFile(){
        return fCalibrationDeBugMessage.getAbsoluteFile();
    }

    private int  _DeCodeParameterY(int iParameter){
        int tem2=0;
        // Both transforms are identical: XOR with a fixed constant, add a fixed constant with
        // ordinary int wraparound, then clear the sign bit. The result therefore always lies
        // between 0 and Integer.MAX_VALUE.
        int testCoder = 0x8B34EF78;

        tem2=iParameter ^ testCoder;
        tem2=tem2+1608190747;
        tem2=tem2&0x7FFFFFFF;

       return tem2;

    }

    private int  _DeCodeParameter(int iParameter){
        int tem2=0;
        int testCoder = 0x8B34EF78;

        tem2=iParameter ^ testCoder;
        tem2=tem2+1608190747;
        tem2=tem2&0x7FFFFFFF;

        return tem2;


    }
    /**
     * Writes the header of the debug record and refreshes both cached numbers. The lines are
     * timestamp plus status 12, then the model and parameters 1 to 7 with commas only after the
     * first three, then the original values of the three arrays joined directly.
     */
    private boolean _ToSaveCalibrationDebugDataFirst1() {
        boolean bWriteToSuccess=true;
        try {

                File fCalibrationTimingFile = fCalibrationDeBugMessage;
            if(fCalibrationTimingFile != null) {
                FileOutputStream bufWriter = new FileOutputStream(fCalibrationTimingFile, true);
                if(bufWriter != null) {
                    iBigNumber = LibAnalyzeLoop.AnalyzeLoopGetMagicNumber(0);
                    iSmallNumber = LibAnalyzeLoop.AnalyzeLoopGetMagicNumber(1);
                    String stTempData = new StringBuilder().append(CalibrationDateTime())
                            .append(String.valueOf(LibAnalyzeLoop.AnalyzeLoopGetMagicStatus(12, 0)))
                            .append("\r\n").toString();
                    bufWriter.write(stTempData.getBytes());
                    bufWriter.write(new StringBuilder().append(Build.MODEL).append(",")
                            .append(String.valueOf(LibAnalyzeLoop.AnalyzeLoopGetMagicParameter(1))).append(",")
                            .append(String.valueOf(LibAnalyzeLoop.AnalyzeLoopGetMagicParameter(2))).append(",")
                            .append(String.valueOf(LibAnalyzeLoop.AnalyzeLoopGetMagicParameter(3)))
                            .append(String.valueOf(LibAnalyzeLoop.AnalyzeLoopGetMagicParameter(4)))
                            .append(String.valueOf(LibAnalyzeLoop.AnalyzeLoopGetMagicParameter(5)))
                            .append(String.valueOf(LibAnalyzeLoop.AnalyzeLoopGetMagicParameter(6)))
                            .append(String.valueOf(LibAnalyzeLoop.AnalyzeLoopGetMagicParameter(7)))
                            .append("\r\n")
                            .toString().getBytes());
                    bufWriter.write(new StringBuilder().append(String.valueOf(LibAnalyzeLoop.GetPrivateAnalyzeIndexDataValue(0, 0, 1)))
                            .append(String.valueOf(LibAnalyzeLoop.GetPrivateAnalyzeIndexDataValue(2, 0, 1)))
                            .append(String.valueOf(LibAnalyzeLoop.GetPrivateAnalyzeIndexDataValue(1, 0, 1)))
                            .append("\r\n").toString().getBytes());
                    bufWriter.flush();
                    bufWriter.close();

                    Uri mContentUri = Uri.fromFile(fCalibrationTimingFile);
                    Intent mMediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
                    mMediaScanIntent.setData(mContentUri);
                    mCalibrationContext.sendBroadcast(mMediaScanIntent);
                }
            }
        } catch (IOException e) {
            Log.e("Exception", "File write failed: " + e.toString());
        }

        return bWriteToSuccess;
    }


    /**
     * Appends one row for the given index: status 100, the three array values, then statuses 8 to
     * 11 and 1 to 5, all concatenated without separators.
     */
    private boolean _ToSaveCalibrationDebugData1(int iIndex) {
        boolean bWriteToSuccess=true;
        try {

            File fCalibrationTimingFile = fCalibrationDeBugMessage;
            if(fCalibrationTimingFile != null) {

                FileOutputStream bufWriter = new FileOutputStream(fCalibrationTimingFile, true);

                if(bufWriter != null) {
                    String stTempData =
                             new StringBuilder().append(String.valueOf(LibAnalyzeLoop.AnalyzeLoopGetMagicStatus(100, iIndex)))
                                     .append(String.valueOf(LibAnalyzeLoop.GetPrivateAnalyzeIndexDataValue(0, iIndex, 0)))
                                     .append(String.valueOf(LibAnalyzeLoop.GetPrivateAnalyzeIndexDataValue(2, iIndex, 0)))
                                     .append(String.valueOf(LibAnalyzeLoop.GetPrivateAnalyzeIndexDataValue(1, iIndex, 0)))
                                     .append(String.valueOf(LibAnalyzeLoop.AnalyzeLoopGetMagicStatus(8, iIndex)))
                                     .append(String.valueOf(LibAnalyzeLoop.AnalyzeLoopGetMagicStatus(9, iIndex)))
                                     .append(String.valueOf(LibAnalyzeLoop.AnalyzeLoopGetMagicStatus(10, iIndex)))
                                     .append(String.valueOf(LibAnalyzeLoop.AnalyzeLoopGetMagicStatus(11, iIndex)))
                                     .append(String.valueOf(LibAnalyzeLoop.AnalyzeLoopGetMagicStatus(1, iIndex)))
                                     .append(String.valueOf(LibAnalyzeLoop.AnalyzeLoopGetMagicStatus(2, iIndex)))
                                     .append(String.valueOf(LibAnalyzeLoop.AnalyzeLoopGetMagicStatus(3, iIndex)))
                                     .append(String.valueOf(LibAnalyzeLoop.AnalyzeLoopGetMagicStatus(4, iIndex)))
                                     .append(String.valueOf(LibAnalyzeLoop.AnalyzeLoopGetMagicStatus(5, iIndex)))
                                     .append("\r\n").toString();
                    // The finally block closes the stream even when write or flush fails. The
                    // exception then reaches the outer handler, which logs it.
                    try {
                        bufWriter.write(stTempData.getBytes());
                        bufWriter.flush();
                    } finally {
                        bufWriter.close();
                    }

                    Uri mContentUri = Uri.fromFile(fCalibrationTimingFile);
                    Intent mMediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
                    mMediaScanIntent.setData(mContentUri);
                    mCalibrationContext.sendBroadcast(mMediaScanIntent);
                    return bWriteToSuccess;
                }
            }
        } catch (IOException e) {
            Log.e("Exception", "File write failed: " + e.toString());
        }

        return bWriteToSuccess;
    }
    /**
     * Writes the closing rows of the debug record. The small number is taken from parameter 11
     * here, not from selector 1, so after a rejected frame CalibrationGetMagicNumber(false)
     * returns that value.
     */
    private boolean _ToSaveCalibrationDebugDataFinal1() {
        boolean bWriteToSuccess=true;
        try {
            File fCalibrationTimingFile = fCalibrationDeBugMessage;
            if(fCalibrationTimingFile != null) {
                FileOutputStream bufWriter = new FileOutputStream(fCalibrationTimingFile, true);
                if(bufWriter != null) {
                    iBigNumber = LibAnalyzeLoop.AnalyzeLoopGetMagicNumber(0);
                    iSmallNumber = LibAnalyzeLoop.AnalyzeLoopGetMagicParameter(11);
                    String stTempData = new StringBuilder().append(Build.MODEL).append(",")
                            .append(String.valueOf(iBigNumber))
                            .append(String.valueOf(iSmallNumber))
                            .append(String.valueOf(LibAnalyzeLoop.AnalyzeLoopGetMagicParameter(9)))
                            .append("\r\n").toString();
                    bufWriter.write(stTempData.getBytes());
                    bufWriter.write(new StringBuilder().append(String.valueOf(LibAnalyzeLoop.AnalyzeLoopGetMagicParameter(10)))
                            .append(String.valueOf(LibAnalyzeLoop.AnalyzeLoopGetMagicParameter(10)))
                            .append("\r\n").toString().getBytes());
                    // Ten rows pairing status selectors 6 and 7 at each index.
                    for(int iIndex = 0; iIndex < 10; iIndex++) {
                        bufWriter.write(new StringBuilder().append(String.valueOf(LibAnalyzeLoop.AnalyzeLoopGetMagicStatus(6, iIndex)))
                                .append(String.valueOf(LibAnalyzeLoop.AnalyzeLoopGetMagicStatus(7, iIndex)))
                                .append("\r\n")
                                .toString().getBytes());
                    }
                    // Device identification line built from Build fields and separated by commas.
                    bufWriter.write(new StringBuilder().append(Build.MANUFACTURER).append(",")
                            .append(Build.MODEL).append(",")
                            .append(Build.DEVICE).append(",")
                            .append(Build.HOST).append(",")
                            .append(Build.CPU_ABI).append(",")
                            .append(Build.HARDWARE).append(",")
                            .append(Build.BOARD)
                            .append("\r\n")
                            .toString().getBytes());
                    // Last item in the record, written with no line terminator. SetDebugLedTimes
                    // must be called before the rejected frame for its value to appear.
                    bufWriter.write(String.valueOf(iLedTimes).getBytes());
                    bufWriter.flush();
                    bufWriter.close();
                    Uri mContentUri = Uri.fromFile(fCalibrationTimingFile);
                    Intent mMediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
                    mMediaScanIntent.setData(mContentUri);
                    mCalibrationContext.sendBroadcast(mMediaScanIntent);
                    return bWriteToSuccess;
                }
            }
        } catch (IOException e) {
            Log.e("Exception", "File write failed: " + e.toString());
        }
        return bWriteToSuccess;
    }

    /**
     * Only ever stored by SetDebugLedTimes and printed by the trailer. It defaults to 0.
     */
    private int iLedTimes = 0;
    public void SetDebugLedTimes(int iTimes){
        iLedTimes = iTimes;
    }

    private int GetDebugLedTimes(){
        return  iLedTimes;
    }


    ///ShutterSpeed////////////////////////////////////////////////////////////////////////////
    public void SetPhotoShutterSpeed(float fSetShutterSpeed){
        // Scales by 1000 and truncates toward zero, so 0.0333 is passed on as 33 and anything
        // below 0.001 becomes 0.
        int iShutterSpeedTime = (int)(1000.0f * fSetShutterSpeed);
        LibAnalyzeLoop.SetPhotoShutterSpeed(iShutterSpeedTime);
    }
    //SmartMode///////////////////////////////////////////////////////////////////////////////
    public void SetSmartModeDefaultFailCounter(int iFailCounter){
        // This and the following smart-mode setters forward their arguments to LibAnalyzeLoop
        // unchanged, with no range checks and no copy kept in this object.
        LibAnalyzeLoop.SetSmartModeFailCounter(iFailCounter);
    }

    public void SetSmartModeDefaultRepeatCounter(int iRepeatCounter){
        LibAnalyzeLoop.SetSmartModeRepeatCounter(iRepeatCounter);
    }

    public void SetSmartModeDefaultShutterSpeedValue(int iSSValue){
        LibAnalyzeLoop.SetSmartModeDefaultSS(iSSValue);
    }

    public void SetSmartModeDefaultPercentageValue(int iPercentageValue){
        LibAnalyzeLoop.SetSmartModeDefaultPercentageArea(iPercentageValue);
    }

    public void SetSmartModeDefaultMaxShutterSpeed(int iMaxShutterSpeed){
        LibAnalyzeLoop.SetDefaultMaxShutterSpeed(iMaxShutterSpeed);
    }

    public void SetDefaultSmartModeExtraRate(int iSmartModeExtraRate){
        LibAnalyzeLoop.SetSmartModeExtraRate(iSmartModeExtraRate);
    }

    public void SetDefaultSmartModeCenterJudgeRegion(int iLowArea, int iHighArea){
        // The two bounds are forwarded in the order given. Nothing here checks that the low area
        // is below the high area.
        LibAnalyzeLoop.SetSmartModeCenterJudgeRegion(iLowArea, iHighArea);
    }

    public void SetDefaultSmartModeCenterErrorRegionValue(int iRegionValue){
        LibAnalyzeLoop.SetSmartModeCenterErrorRegionValue(iRegionValue);
    }
}
