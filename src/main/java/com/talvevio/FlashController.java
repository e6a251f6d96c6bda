/*
 * Drives an external flash over a FlashComm link by packing a command byte and its parameters into
 * a shared 8-byte buffer and sending it with controlTransfer; query methods then sleep briefly and
 * read the reply into a second 8-byte buffer. create() must succeed before anything is sent: it
 * stores the link, clears bRelease and records whether the link is the audio type. release() sets
 * bRelease, stops any tone threads and then drops the link. The optical methods wait a fixed
 * delay, then send shorter packets whose values are clamped and scaled into small step indices.
 * Audio links also get background threads that call transferSinTone in a loop for charging and
 * wakeup.
 */
package com.talvevio;

import android.util.Log;

import com.allavan.sciflycam.utils.PhoneModel;

import java.util.Arrays;

public class FlashController {

    public final static String TAG = "FlashController";

    public static final byte RESULT_OK = 0x00;
    public static final byte ROMID_U04 = (byte) 0xA4;
    public static final byte SHUTTER_COMMAND = (byte) 0xA5;
    public static final byte SUN_SHUTTER_COMMAND = (byte) 0xA6;
    public static final byte SETUP_COMMAND = (byte) 0xAA;
    public static final byte DELAYTIME_ADJUST_COMMAND = (byte) 0xAB;
    public static final byte DETECT_FLASH_COMMAND = (byte) 0xD7;
    /**
     * Same byte as DETECT_FLASH_COMMAND, so sendStartDetectFlashTimeCmd and startDetectLedTimes
     * both send 0xD7 then 0x55, and getLEDFlashTime and getLedTimes both send 0xD7 then 0xAA.
     */
    public static final byte DETECT_LED_TIMES_COMMAND = (byte) 0xD7;
    public static final byte WAKEUP_COMMAND = (byte) 0xA7;
    public static final byte DEVICE_WAKEUP_OK = (byte) 0x7A;
    public static final byte SLEEP_COMMAND = (byte) 0xAD;
    public static final byte DEVICE_SLEEP_OK = (byte) 0xDA;
    /**
     * Lower clamp shared by both shutter commands; the upper clamp depends on isU05: 110
     * (MAX_U05_OTG_DURATION) when true, 70 (MAX_U03_OTG_DURATION) otherwise.
     */
    public static final short MIN_OTG_DURATION = 2;
    public static final byte FULLINFO_COMMAND = (byte) 0xB5;
    public static final byte ALS_MORE_ACCURACY = (byte) 0xB2;
    public static final byte ALSINFO_COMMAND = (byte) 0xB7;
    public static final byte BATTERYINFO_COMMAND = (byte) 0xB6;
    public static final byte PDINFO_COMMAND = (byte) 0xB9;
    private static final int SEND_TIME_OUT = 100;
    /**
     * Milliseconds the query methods sleep between sending a request and reading its reply.
     */
    public static final int FLASH_COMMAND_WAIT_TIME = 50;
    public static final byte CHARGE_STATUS_ERROR = (byte) 0x02;
    public static final byte CHARGE_STATUS_OK = (byte) 0x05;
    private static final int FULLINFO_COMMAND_IC_RESULT_OTG = 0x08;
    public static final byte RESULT_ERROR = (byte) 0xEE;
    public static final byte DEBUG_READ_COMMAND = (byte) 0xEA;
    public static final byte DEBUG_WRITE_COMMAND = (byte) 0xEB;
    private static final byte LIGHT_ADJUST_COMMAND = 0x08;
    private static final byte LIGHT_SHUTTER_COMMAND = 0x04;
    private static final byte LIGHT_SETUP_COMMAND = 0x07;
    private static final byte LIGHT_POWER_COMMAND = 0x05;
    private static final byte LIGHT_INIT_COMMAND = 0x06;
    private static final byte LIGHT_SUN_SHUTTER_COMMAND = 0x09;
    /**
     * Same byte as DEBUG_READ_COMMAND, so getICVersion builds the same packet a debug read of
     * address 0x0464 would.
     */
    public static final byte GET_IC_VERSION_COMMAND = (byte) 0xEA;
    private static final int RECEIVE_TIME_OUT = 100;
    public static final short MAX_U05_OTG_DURATION = 110;
    public static final short MAX_U03_OTG_DURATION = 70;
    /**
     * Frequencies passed to transferSinTone by the charge and wakeup threads; with integer
     * division they come to 11025 and 344.
     */
    private static final int FLASH_CHARGE_FREQ = (44100 / 4);
    private static final int FLASH_WAKEUP_FREQ = (44100 / 128);

    /**
     * Request buffer reused by every command method, which zeroes it and then fills it. Because
     * all commands write into the same array, two commands must not run at the same time on one
     * instance.
     */
    private byte[] mBufSendData = new byte[8];
    /**
     * Reply buffer; query methods zero it before each request, so a failed or short read leaves
     * zeros rather than bytes from the previous reply.
     */
    private byte[] mBufReceiveData = new byte[8];

    private FlashComm mFlashComm;
    // 设备类型为音频通道时为 true
    private boolean isAudioComm = false;
    /**
     * Starts true, so each method gated on bRelease returns its failure value (false, 0 or -1)
     * until create() succeeds; release() sets it back to true.
     */
    private boolean bRelease = true;

    /**
     * Non-null while a tone thread is running. The start methods check it so they never start a
     * second thread, and the stop methods clear it after joining.
     */
    private SendSinToneRunnable mChargeRunnable = null;
    private SendSinToneRunnable mWakeupRunnable = null;

    /**
     * Milliseconds waited before each optical command; for consecutive optical shutter commands it
     * provides the gap between them.
     */
    private final int CommandDuration = 200;
    private final int MIN_SUN_TIME = 0;
    private final int MAX_SUN_TIME = 30;
    private final int MIN_SUN_DURATION = 20;
    private final int MAX_SUN_DURATION = 160;
    /**
     * Clamp limits for the optical setup packet: ievDelta is capped at 88, and delayTime is held
     * to 80..168 so that (delayTime - 80) / 8 + 1 stays within 1..12.
     */
    private final int MAX_U05_DELTA = 63 + 25;
    private final int MIN_U05_THR = 80;
    private final int MAX_U05_THR = 80 + 63 + 25;

    /**
     * 创建操作，flashComm 不为空时返回 true；设备类型为音频时使用音频通道。
     */
    public boolean create(FlashComm flashComm) {
        boolean bSucceed = false;
        // State changes only for a non-null link. On null, false is returned and nothing is
        // touched, so an earlier link stays in place. isAudioComm is fixed here from
        // getDeviceType() and is not rechecked by the tone methods.
        if (null != flashComm) {
            bRelease = false;
            mFlashComm = flashComm;
            isAudioComm = mFlashComm.getDeviceType() == 1;
            bSucceed = true;
        }
        return bSucceed;
    }

    public boolean sendCommand(byte[] command) {
        // Sends the whole array, whatever its length, with the 100 ms send timeout. After
        // release() it returns false without touching mFlashComm.
        return bRelease ? false : mFlashComm.controlTransfer(command, command.length, SEND_TIME_OUT);
    }

    /**
     * Packs an 8-byte sun-shutter packet: the magic number as little-endian 16 bits, one byte for
     * each of the two dead-time values, and the three phase lengths as single bytes after
     * clamping. Example: with isU05 false, lengths 1, 50 and 150 become 2, 50 and 70.
     */
    public boolean sendSunShutterCmd(short magicNumber, short uiPrPhase1, short uiPrPhase2, short uiLengthPhase1, short uiLengthPhase2, short uiLengthPhase3, boolean isU05) {
        Arrays.fill(mBufSendData, (byte) 0);

        if (isU05) {
            if (uiLengthPhase1 < MIN_OTG_DURATION) uiLengthPhase1 = MIN_OTG_DURATION;
            if (uiLengthPhase1 > MAX_U05_OTG_DURATION) uiLengthPhase1 = MAX_U05_OTG_DURATION;
            if (uiLengthPhase2 < MIN_OTG_DURATION) uiLengthPhase2 = MIN_OTG_DURATION;
            if (uiLengthPhase2 > MAX_U05_OTG_DURATION) uiLengthPhase2 = MAX_U05_OTG_DURATION;
            if (uiLengthPhase3 < MIN_OTG_DURATION) uiLengthPhase3 = MIN_OTG_DURATION;
            if (uiLengthPhase3 > MAX_U05_OTG_DURATION) uiLengthPhase3 = MAX_U05_OTG_DURATION;
        } else {
            if (uiLengthPhase1 < MIN_OTG_DURATION) uiLengthPhase1 = MIN_OTG_DURATION;
            if (uiLengthPhase1 > MAX_U03_OTG_DURATION) uiLengthPhase1 = MAX_U03_OTG_DURATION;
            if (uiLengthPhase2 < MIN_OTG_DURATION) uiLengthPhase2 = MIN_OTG_DURATION;
            if (uiLengthPhase2 > MAX_U03_OTG_DURATION) uiLengthPhase2 = MAX_U03_OTG_DURATION;
            if (uiLengthPhase3 < MIN_OTG_DURATION) uiLengthPhase3 = MIN_OTG_DURATION;
            if (uiLengthPhase3 > MAX_U03_OTG_DURATION) uiLengthPhase3 = MAX_U03_OTG_DURATION;
        }

        // 太阳快门命令
        mBufSendData[0] = SUN_SHUTTER_COMMAND;
        mBufSendData[1] = (byte) (magicNumber & 0xFF);         // magic low
        mBufSendData[2] = (byte) ((magicNumber >> 8) & 0xFF);  // magic high

        mBufSendData[3] = (byte) (uiPrPhase1 & 0xFF);           // dead Time P1
        // Only the low 8 bits of each dead-time value are sent, so 300 goes out as 44.
        mBufSendData[4] = (byte) (uiPrPhase2 & 0xFF);         // dead Time P2

        // The clamps above keep each length at 110 or less, so the byte cast never wraps to a
        // negative value.
        mBufSendData[5] = (byte) (uiLengthPhase1); // P1;
        mBufSendData[6] = (byte) (uiLengthPhase2); // P2;
        mBufSendData[7] = (byte) (uiLengthPhase3); // P3;

        return bRelease ? false : mFlashComm.controlTransfer(mBufSendData, mBufSendData.length, SEND_TIME_OUT);
    }

    /**
     * 发送快门命令，duration 限定在 MIN_OTG_DURATION 与最大时长之间。
     */
    public boolean sendShutterCmd(short magicNumber, short duration, boolean bRedEyesReductionFunc, boolean isU05) {
        Arrays.fill(mBufSendData, (byte) 0);
        // The lower clamp applies before the model-dependent upper clamp, so any value below 2,
        // including negatives, is sent as 2.
        if (duration < MIN_OTG_DURATION) duration = MIN_OTG_DURATION;
        if (isU05) {
            if (duration > MAX_U05_OTG_DURATION) duration = MAX_U05_OTG_DURATION;
        } else
        {if (duration > MAX_U03_OTG_DURATION) duration = MAX_U03_OTG_DURATION;}
        // The device flag is 0x01 to enable red-eye reduction and 0x00 to disable it.
        byte bIsEnableRedEye = bRedEyesReductionFunc ? (byte) 0x01 : 0x00;

        // 快门命令
        mBufSendData[0] = SHUTTER_COMMAND;
        mBufSendData[1] = (byte) (magicNumber & 0xFF);         // magic low
        mBufSendData[2] = (byte) ((magicNumber >> 8) & 0xFF);  // magic high
        // Duration goes out little-endian. Example: 200 with isU05 true is cut to 110, giving
        // bytes 0x6E and 0x00. Because the cap is at most 110, the high byte is always 0.
        mBufSendData[3] = (byte) (duration & 0xFF);            // shutter duration low
        mBufSendData[4] = (byte) ((duration >> 8) & 0xFF);     // shutter duration high
        mBufSendData[5] = bIsEnableRedEye;                     // red eyes reduction or not,0-disable,1-enable

        return !bRelease ? mFlashComm.controlTransfer(mBufSendData, mBufSendData.length, SEND_TIME_OUT) : false;

    }

    /**
     * Builds a setup packet of command, charge, charge delta, delay time and trigger mode,
     * followed by three zero bytes. The charge delta and trigger mode may be replaced by fixed
     * values depending on PhoneModel checks.
     */
    public boolean sendSetupCmd(byte uiCharge, byte uiChargeDelta, byte uiDelayTime, byte uiTriggerMode) {
        Arrays.fill(mBufSendData, (byte) 0);
        mBufSendData[0] = SETUP_COMMAND;
        mBufSendData[1] = uiCharge;
        byte uiChargeDeltaFirst = uiChargeDelta;
        // For the three models PhoneModel checks here, the caller's charge delta is replaced by
        // 0x20; for any other phone it is sent unchanged.
        if (PhoneModel.isS6() || PhoneModel.isS6Edge() || PhoneModel.isS6EdgePlus()) {
            uiChargeDeltaFirst = 0x20;
        } else{
            uiChargeDeltaFirst = uiChargeDelta;
        }
        mBufSendData[2] = uiChargeDeltaFirst;                         // charge delta
        mBufSendData[3] = uiDelayTime;
        byte uiTriggerModeFirst = uiTriggerMode;
        // When this PhoneModel check is true, the trigger mode is forced to 0x02 and uiTriggerMode
        // is ignored.
        if (PhoneModel.isSamsungPhone()) {
            uiTriggerModeFirst = 0x02;
        } else {
            uiTriggerModeFirst = uiTriggerMode;
        }
        mBufSendData[4] = uiTriggerModeFirst;
        // This is gated on mFlashComm being null rather than on bRelease. release() sets both; it
        // clears mFlashComm only after any tone threads have ended, so this gate may close later.
        return mFlashComm != null ? mFlashComm.controlTransfer(mBufSendData, mBufSendData.length, SEND_TIME_OUT) : false;
    }

    /**
     * Gated on mFlashComm like sendSetupCmd, so it can still send after release() has set bRelease
     * but before the link is cleared.
     */
    public boolean sendStartDetectFlashTimeCmd() {
        Arrays.fill(mBufSendData, (byte) 0);
        // 开启计量命令
        mBufSendData[0] = DETECT_FLASH_COMMAND;
        mBufSendData[1] = (byte) 0x55;             // 开启
        return mFlashComm != null ? mFlashComm.controlTransfer(mBufSendData, mBufSendData.length, SEND_TIME_OUT) : false;
    }

    /**
     * Sends the 0xAA request, waits 500 ms rather than FLASH_COMMAND_WAIT_TIME, and returns reply
     * byte 0 only when the read fills all 8 bytes; otherwise it returns 0. It has no bRelease or
     * null check, so it needs a live link from create().
     */
    public byte getLEDFlashTime() {
        byte ret = 0;
        Arrays.fill(mBufSendData, (byte) 0);
        Arrays.fill(mBufReceiveData, (byte) 0);
        mBufSendData[0] = DETECT_LED_TIMES_COMMAND;
        mBufSendData[1] = (byte) 0xAA;

        try {
            if (mFlashComm.controlTransfer(mBufSendData, mBufSendData.length, SEND_TIME_OUT)) {
                Thread.sleep(500);
                if (mBufReceiveData.length == mFlashComm.readResult(mBufReceiveData, RECEIVE_TIME_OUT)) {
                    ret = mBufReceiveData[0];
                }
            }
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        return ret;
    }

    /**
     * Sends the full-info request and reports true when reply byte 7, read as unsigned, is at
     * least ROMID_U04; a failed send, short read, release or interruption gives false.
     */
    public boolean getRomId() {
        boolean isU04 = false;
        Arrays.fill(mBufSendData, (byte) 0);
        Arrays.fill(mBufReceiveData, (byte) 0);
        mBufSendData[0] = FULLINFO_COMMAND;
        if (!bRelease && mFlashComm.controlTransfer(mBufSendData, mBufSendData.length, SEND_TIME_OUT)) {
            try {
                Thread.sleep(FLASH_COMMAND_WAIT_TIME);
                // Example: a reply byte of 0xA5 reads as 165 and passes against 164. A signed
                // comparison would read it as -91 and fail.
                if (!bRelease && mBufReceiveData.length == mFlashComm.readResult(mBufReceiveData, RECEIVE_TIME_OUT)) {
                    // 第 8 字节为 ROM ID，按无符号比较
                    isU04 = (mBufReceiveData[7] & 0xFF) >= (ROMID_U04 & 0xFF);
                }
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        return isU04;
    }

    /**
     * Maps reply byte 0 of the full-info request (the same request getRomId and getALS use) to -1,
     * 1 or 0. Bit 0x02 is tested before the 0x05 bits, so 0x06 gives -1, 0x04 or 0x01 gives 1, and
     * 0x00, a short read or a failed send gives 0.
     */
    public int getChargeStatus() {
        int nRet = 0;
        Arrays.fill(mBufSendData, (byte) 0);
        Arrays.fill(mBufReceiveData, (byte) 0);
        mBufSendData[0] = FULLINFO_COMMAND;

        if (!bRelease) {
            if (mFlashComm.controlTransfer(mBufSendData, mBufSendData.length, SEND_TIME_OUT)) {
                try {
                    Thread.sleep(FLASH_COMMAND_WAIT_TIME);
                    // bRelease is checked again after the wait, so a release() that happened
                    // during the sleep skips the read and yields 0.
                    if (bRelease || mBufReceiveData.length != mFlashComm.readResult(mBufReceiveData, RECEIVE_TIME_OUT)) {
                        nRet = 0;
                    } else {
                        byte b = mBufReceiveData[0];
                        if ((b & CHARGE_STATUS_ERROR) != 0) {
                            nRet = -1;
                        } else if ((byte) (b & CHARGE_STATUS_OK) != 0) {
                            nRet = 1;
                        }
                    }
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
        return nRet;
    }

    /**
     * Only the command and the delay byte are set; the other six bytes go out as zeros. After
     * release() nothing is sent and false is returned.
     */
    public boolean sendDelayAdjust(byte delay) {
        Arrays.fill(mBufSendData, (byte) 0);
        boolean res = false;
        mBufSendData[0] = DELAYTIME_ADJUST_COMMAND;
        mBufSendData[1] = delay;
        if (!bRelease) {
            res = mFlashComm.controlTransfer(mBufSendData, mBufSendData.length, SEND_TIME_OUT);
        }
        return res;
    }

    /**
     * Returns reply byte 2 of the full-info reply as a signed byte, so readings above 127 come
     * back negative. It returns 0 on release, failed send, interruption or short read.
     */
    public byte getALS() {
        byte nRet = 0;
        Arrays.fill(mBufSendData, (byte) 0);
        Arrays.fill(mBufReceiveData, (byte) 0);
        mBufSendData[0] = FULLINFO_COMMAND;

        if (!bRelease) {
            try {
                if (mFlashComm.controlTransfer(mBufSendData, mBufSendData.length, SEND_TIME_OUT)) {
                    Thread.sleep(FLASH_COMMAND_WAIT_TIME);
                    if (bRelease || mBufReceiveData.length != mFlashComm.readResult(mBufReceiveData, RECEIVE_TIME_OUT)) {
                        nRet = 0;
                    } else {
                        nRet = mBufReceiveData[2];
                    }
                }
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        return nRet;
    }

    public int getBatteryInfo() {
        int nRet = -1;
        // Runs only on a link that was the audio type at create() and still reports a non-zero
        // device type now. It expects exactly 2 bytes back and returns byte 0; otherwise it
        // returns -1.
        if (null != mFlashComm && isAudioComm && mFlashComm.getDeviceType() != 0) {
            Arrays.fill(mBufSendData, (byte) 0);
            Arrays.fill(mBufReceiveData, (byte) 0);
            mBufSendData[0] = BATTERYINFO_COMMAND;


            if (mFlashComm.controlTransfer(mBufSendData, mBufSendData.length, SEND_TIME_OUT)) {
                try {
                    Thread.sleep(FLASH_COMMAND_WAIT_TIME);
                    if (!bRelease && 2 == mFlashComm.readResult(mBufReceiveData, RECEIVE_TIME_OUT)) {
                        nRet = mBufReceiveData[0];
                    }
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
        return nRet;
    }

    /**
     * Expects exactly 8 bytes back and returns byte 0 widened to int. -1 means release, failed
     * send, interruption or a different read length, but a reply byte of 0xFF also gives -1.
     */
    public int getPD() {
        int nRet = -1;
        if (!bRelease) {
            Arrays.fill(mBufSendData, (byte) 0);
            Arrays.fill(mBufReceiveData, (byte) 0);
            mBufSendData[0] = PDINFO_COMMAND;
            if (mFlashComm.controlTransfer(mBufSendData, mBufSendData.length, SEND_TIME_OUT)) {
                try {
                    Thread.sleep(FLASH_COMMAND_WAIT_TIME);
                    if (!bRelease && 8 == mFlashComm.readResult(mBufReceiveData, RECEIVE_TIME_OUT)) {
                        nRet = mBufReceiveData[0];
                    }
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
        return nRet;
    }

    /**
     * Starts at most one charge-tone thread, and only on an audio link; a second call while one is
     * running does nothing. The tone continues until stopChargeToBattery() or release().
     */
    public void startChargeToBattery() {
        if (isAudioComm) {
            if (mChargeRunnable == null) {
                mChargeRunnable = new SendSinToneRunnable(FLASH_CHARGE_FREQ);
                mChargeRunnable.start();
            }
        }
    }

    /**
     * Blocks until the tone thread has ended, then clears the field so a later start call can
     * create a new thread.
     */
    public void stopChargeToBattery() {
        if (isAudioComm) {
            if (mChargeRunnable != null) {
                mChargeRunnable.stop();
                mChargeRunnable = null;
            }
        }
    }

    /**
     * Same pattern as startChargeToBattery, using the wakeup frequency (344) and its own thread,
     * so both tones can run at once.
     */
    public void wakeup() {
        if (isAudioComm) {
            if (mWakeupRunnable == null) {
                mWakeupRunnable = new SendSinToneRunnable(FLASH_WAKEUP_FREQ);
                mWakeupRunnable.start();
            }
        }
    }

    /**
     * Blocks until the wakeup-tone thread ends; on a non-audio link it does nothing.
     */
    public void stopWakeup() {
        if (isAudioComm) {
            if (mWakeupRunnable != null) {
                mWakeupRunnable.stop();
                mWakeupRunnable = null;
            }

        }
    }

    /**
     * Sends SLEEP_COMMAND and succeeds only when the reply is exactly 2 bytes with byte 0 equal to
     * DEVICE_SLEEP_OK. A non-audio link, a missing link or device type 0 returns false without
     * sending. The calling thread pauses only for the 50 ms reply wait.
     */
    public boolean sleep() {
        boolean bret = false;
        if (null != mFlashComm && isAudioComm) {
            if (mFlashComm.getDeviceType() == 0) {
                bret = false;
            } else {
                Arrays.fill(mBufSendData, (byte) 0);
                Arrays.fill(mBufReceiveData, (byte) 0);
                mBufSendData[0] = SLEEP_COMMAND;
                if (mFlashComm.controlTransfer(mBufSendData, mBufSendData.length, SEND_TIME_OUT)) {
                    try {
                        Thread.sleep(FLASH_COMMAND_WAIT_TIME);
                        if (bRelease) {
                            bret = false;
                        } else {
                            if (2 == mFlashComm.readResult(mBufReceiveData, RECEIVE_TIME_OUT) && (mBufReceiveData[0] == DEVICE_SLEEP_OK)) {
                                bret = true;
                            } else {
                                bret = false;
                            }
                        }
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                } else {
                    bret = false;
                }
            }
        }
        return bret;
    }

    /**
     * Sends WAKEUP_COMMAND and returns true only for a 2-byte reply whose first byte is
     * DEVICE_WAKEUP_OK. It uses the same gating as sleep(), and it does not start the wakeup tone
     * itself.
     */
    public boolean isWakeup() {
        boolean bret = false;
        if (null != mFlashComm && isAudioComm) {
            if (mFlashComm.getDeviceType() == 0) {
                bret = false;
            } else {
                Arrays.fill(mBufSendData, (byte) 0);
                Arrays.fill(mBufReceiveData, (byte) 0);
                mBufSendData[0] = WAKEUP_COMMAND;
                if (mFlashComm.controlTransfer(mBufSendData, mBufSendData.length, SEND_TIME_OUT)) {
                    try {
                        Thread.sleep(FLASH_COMMAND_WAIT_TIME);
                        if (bRelease) {
                            bret = false;
                        } else {
                            if (2 == mFlashComm.readResult(mBufReceiveData, RECEIVE_TIME_OUT) && (mBufReceiveData[0] == DEVICE_WAKEUP_OK)) {
                                bret = true;
                            } else {
                                bret = false;
                            }
                        }
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                } else {
                    bret = false;
                }
            }
        }
        return bret;
    }

    public void setALSMoreAccuracy() {
        Arrays.fill(mBufSendData, (byte) 0);
        mBufSendData[0] = ALS_MORE_ACCURACY;
        mBufSendData[1] = (byte) 0xAA;
        mBufSendData[2] = (byte) 0x80;
        mBufSendData[3] = (byte) 0x0D;
        mBufSendData[4] = (byte) 0x00;
    }

    public short debugRead(short uiAddress) {
        Arrays.fill(mBufSendData, (byte) 0);
        Arrays.fill(mBufReceiveData, (byte) 0);
        mBufSendData[0] = DEBUG_READ_COMMAND;           // Command                DebugReadCommand
        mBufSendData[1] = (byte) (uiAddress & 0xFF);                // Address Low
        mBufSendData[2] = (byte) ((uiAddress >> 8) & 0xFF);// Address High

        if (!bRelease && mFlashComm.controlTransfer(mBufSendData, mBufSendData.length, SEND_TIME_OUT)) {
            try {
                Thread.sleep(FLASH_COMMAND_WAIT_TIME);
                if (!bRelease) {
                    mFlashComm.readResult(mBufReceiveData, RECEIVE_TIME_OUT);
                }
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        return 0;
    }

    /**
     * Sends the address and data as little-endian 16-bit values, keeping only the low 16 bits of
     * each int; for example, address 0x1234 goes out as 0x34, 0x12.
     */
    public boolean debugWrite(int uiAddress, int uiData) {
        Arrays.fill(mBufSendData, (byte) 0);

        mBufSendData[0] = DEBUG_WRITE_COMMAND;       // Command                DebugWriteCommand
        mBufSendData[1] = (byte) (uiAddress & 0xFF);           // Address Low
        mBufSendData[2] = (byte) ((uiAddress >> 8) & 0xFF); // Address High
        mBufSendData[3] = (byte) (uiData & 0xFF);            // Data Low
        mBufSendData[4] = (byte) ((uiData >> 8) & 0xFF);    // Data High

        return !bRelease ? mFlashComm.controlTransfer(mBufSendData, mBufSendData.length, SEND_TIME_OUT) : false;
    }

    //0x55 start detect
    public boolean startDetectLedTimes() {
        Arrays.fill(mBufSendData, (byte) 0);
        mBufSendData[0] = DETECT_LED_TIMES_COMMAND;   // Command DETECT_LED_TIMES_COMMAND
        mBufSendData[1] = (byte) 0x55;
        return !bRelease ? mFlashComm.controlTransfer(mBufSendData, mBufSendData.length, SEND_TIME_OUT) : false;
    }

    /**
     * The send result is ignored: the reply is still read after the wait, and byte 0 is returned
     * only when all 8 bytes arrive; otherwise the result is -1.
     */
    public int getLedTimes() {
        int nRet = -1;
        Arrays.fill(mBufSendData, (byte) 0);
        Arrays.fill(mBufReceiveData, (byte) 0);
        mBufSendData[0] = DETECT_LED_TIMES_COMMAND;   // Command DETECT_LED_TIMES_COMMAND
        mBufSendData[1] = (byte) 0xAA;

        if (!bRelease) {
            mFlashComm.controlTransfer(mBufSendData, mBufSendData.length, SEND_TIME_OUT);
            try {
                Thread.sleep(FLASH_COMMAND_WAIT_TIME);
                if (!bRelease && 8 == mFlashComm.readResult(mBufReceiveData, RECEIVE_TIME_OUT)) {
                    nRet = mBufReceiveData[0];
                }
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        return nRet;
    }

    public void release() {
        bRelease = true;
        // bRelease is set first so USB commands fail from this point on. The stop calls join, so
        // release() blocks until any tone threads have ended; only then is mFlashComm cleared.
        stopWakeup();
        stopChargeToBattery();
        mFlashComm = null;
    }

    /**
     * Reuses the SHUTTER_COMMAND layout with caller-supplied fields and sends through sendCommand,
     * so the full 8-byte buffer goes out. Because data1 is a byte, byte 4 carries only its sign
     * extension: 0xFF for negative values and 0 otherwise. data2 lands where sendShutterCmd puts
     * the red-eye flag.
     */
    public boolean calibrationShutterData(int magicNumber1, int magicNumber2, byte data1, byte data2) {
        Arrays.fill(mBufSendData, (byte) 0);

        mBufSendData[0] = SHUTTER_COMMAND;
        mBufSendData[1] = (byte) (magicNumber1 & 0xFF);         // magic low
        mBufSendData[2] = (byte) ((magicNumber1 >> 8) & 0xFF);  // magic high
        mBufSendData[3] = (byte) (data1 & 0xFF);
        mBufSendData[4] = (byte) ((data1 >> 8) & 0xFF);
        mBufSendData[5] = data2;

        return !bRelease ? sendCommand(mBufSendData) : false;
    }

    /**
     * Sends the fixed-address read (bytes 0x64, 0x04) and ignores the send result. It returns
     * reply byte 2 when the read returns 8 bytes; otherwise it returns 0.
     */
    public byte getICVersion() {
        Arrays.fill(mBufSendData, (byte) 0);
        Arrays.fill(mBufReceiveData, (byte) 0);
        byte version = 0;
        mBufSendData[0] = GET_IC_VERSION_COMMAND;           // Command                DebugReadCommand
        mBufSendData[1] = (byte) ((0x0464) & 0xFF);                // Address Low
        mBufSendData[2] = (byte) (((0x0464) >> 8) & 0xFF);         // Address High

        if (!bRelease) {
            mFlashComm.controlTransfer(mBufSendData, mBufSendData.length, SEND_TIME_OUT);
            try {
                Thread.sleep(FLASH_COMMAND_WAIT_TIME);
                if (!bRelease && 8 == mFlashComm.readResult(mBufReceiveData, RECEIVE_TIME_OUT)) {
                    version = mBufReceiveData[2];
                }
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        return version;
    }

    /**
     * Sends the one-byte packet 0x01 twice in a row and ignores both results. It has no release
     * check, so it needs a live link.
     */
    public void enableFlashShot() {
        Arrays.fill(mBufSendData, (byte) 0);
        mBufSendData[0] = (byte) 0x01;
        mFlashComm.controlTransfer(mBufSendData, 1, SEND_TIME_OUT);
        mFlashComm.controlTransfer(mBufSendData, 1, SEND_TIME_OUT);
    }

    /**
     * Waits CommandDuration (200 ms) when continuing a sequence, or 75 ms otherwise, then sends
     * only the first 2 bytes of the buffer. It has no bRelease check.
     */
    public boolean beginOpticalShutter(boolean bIsContinueCmd) {
        Arrays.fill(mBufSendData, (byte) 0);
        if (bIsContinueCmd) {
            try {
                Thread.sleep(CommandDuration);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        } else {
            try {
                Thread.sleep(75);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        mBufSendData[0] = LIGHT_SHUTTER_COMMAND;
        mBufSendData[1] = 0x01;             // Start the shutter.
        return mFlashComm.controlTransfer(mBufSendData, 2, SEND_TIME_OUT);
    }

    /**
     * Converts three dead-time and length pairs into step indices. Each dead time is clamped to
     * 0..30 and sent as value / 3 + 1, giving 1..11. Each length is clamped to 20..160 and sent as
     * value / 20, giving 1..8. Example: dead time 14 gives 5, and length 75 gives 3.
     */
    public boolean beginOpticalSunShutter(boolean bIsContinueCmd, short uiPrPhase1, short uiLengthPhase1, short uiPrPhase2, short uiLengthPhase2, short uiPrPhase3, short uiLengthPhase3) {
        Arrays.fill(mBufSendData, (byte) 0);
        //两次快门命令之间间隔200ms
        if (bIsContinueCmd) {
            try {
                Thread.sleep(CommandDuration);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        } else {
            try {
                Thread.sleep(75);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        mBufSendData[0] = LIGHT_SUN_SHUTTER_COMMAND;
        if (uiPrPhase1 < MIN_SUN_TIME) {
            uiPrPhase1 = MIN_SUN_TIME;
        }
        if (uiPrPhase1 > MAX_SUN_TIME) {
            uiPrPhase1 = MAX_SUN_TIME;
        }
        mBufSendData[1] = (byte) (uiPrPhase1 / 3 + 1); // dead Time P1
        if (uiLengthPhase1 < MIN_SUN_DURATION) {
            uiLengthPhase1 = MIN_SUN_DURATION;
        }
        if (uiLengthPhase1 > MAX_SUN_DURATION) {
            uiLengthPhase1 = MAX_SUN_DURATION;
        }
        mBufSendData[2] = (byte) (uiLengthPhase1 / 20);

        if (uiPrPhase2 < MIN_SUN_TIME) {
            uiPrPhase2 = MIN_SUN_TIME;
        }
        if (uiPrPhase2 > MAX_SUN_TIME) {
            uiPrPhase2 = MAX_SUN_TIME;
        }
        mBufSendData[3] = (byte) (uiPrPhase2 / 3 + 1);                               // dead Time P2
        if (uiLengthPhase2 < MIN_SUN_DURATION) {
            uiLengthPhase2 = MIN_SUN_DURATION;
        }
        if (uiLengthPhase2 > MAX_SUN_DURATION) {
            uiLengthPhase2 = MAX_SUN_DURATION;
        }
        mBufSendData[4] = (byte) (uiLengthPhase2 / 20);

        if (uiPrPhase3 < MIN_SUN_TIME) {
            uiPrPhase3 = MIN_SUN_TIME;
        }
        if (uiPrPhase3 > MAX_SUN_TIME) {
            uiPrPhase3 = MAX_SUN_TIME;
        }
        mBufSendData[5] = (byte) (uiPrPhase3 / 3 + 1);                               // dead Time P3
        if (uiLengthPhase3 < MIN_SUN_DURATION) {
            uiLengthPhase3 = MIN_SUN_DURATION;
        }
        if (uiLengthPhase3 > MAX_SUN_DURATION) {
            uiLengthPhase3 = MAX_SUN_DURATION;
        }
        mBufSendData[6] = (byte) (uiLengthPhase3 / 20);                               // shutter

        // Seven bytes go out: the command and the three encoded pairs.
        return mFlashComm.controlTransfer(mBufSendData, 7, SEND_TIME_OUT);
    }

    public boolean setOpticalParameter(byte bIsEnableRedEye, short ievDelta, short delayTime, short triggerMode) {
        Arrays.fill(mBufSendData, (byte) 0);
        mBufSendData[0] = LIGHT_SETUP_COMMAND;
        if (ievDelta > MAX_U05_DELTA) {
            ievDelta = MAX_U05_DELTA;
        }
        // Example: ievDelta 88 gives 88 / 8 + 1 = 12, and 20 gives 3.
        mBufSendData[1] = (byte) (ievDelta / 8 + 1);                // charge delta
        if (delayTime < MIN_U05_THR) {
            delayTime = MIN_U05_THR;
        }
        if (delayTime > MAX_U05_THR) {
            delayTime = MAX_U05_THR;
        }
        // Example: delayTime 100 gives (100 - 80) / 8 + 1 = 3; 60 is first raised to 80 and gives
        // 1.
        mBufSendData[2] = (byte) ((delayTime - 80) / 8 + 1);                        // delay time
        // The trigger byte is 0x03 for mode 2 and 0x02 for any other mode; the PhoneModel check
        // below then forces 0x03 whatever the mode.
        if (triggerMode == 2) {
            mBufSendData[3] = 0x03;
        } else {
            mBufSendData[3] = 0x02;
        }
        if (PhoneModel.isSamsungPhone()) {
            mBufSendData[3] = 0x03;
        }
        // Red-eye goes out as 2 for any non-zero flag and 1 for zero.
        mBufSendData[4] = (byte) ((bIsEnableRedEye != 0) ? 2 : 1);
        try {
            Thread.sleep(CommandDuration);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        // Sends the 5 bytes only after the 200 ms wait, so each call takes at least that long.
        return mFlashComm.controlTransfer(mBufSendData, 5, SEND_TIME_OUT);
    }

    public boolean setOpticalParameter(int uiDelayP1, int uiDelayP2) {
        Arrays.fill(mBufSendData, (byte) 0);
        mBufSendData[0] = LIGHT_INIT_COMMAND;
        // uiDelayP1 按十进制逐位编码（万位到个位），每位加 1
        int nLeftValue;
        // Example: 12345 gives bytes 2, 3, 4, 5, 6. Each byte holds one digit only for inputs
        // 0..99999; a larger value leaves more than 9 in the first step.
        nLeftValue = (uiDelayP1) / 1000 / 10;
        mBufSendData[1] = (byte) (nLeftValue + 1);
        uiDelayP1 -= nLeftValue * 1000 * 10;
        nLeftValue = (uiDelayP1) / 100 / 10;
        mBufSendData[2] = (byte) (nLeftValue + 1);
        uiDelayP1 -= nLeftValue * 100 * 10;
        nLeftValue = (uiDelayP1) / 10 / 10;
        mBufSendData[3] = (byte) (nLeftValue + 1);
        uiDelayP1 -= nLeftValue * 10 * 10;
        nLeftValue = (uiDelayP1) / 1 / 10;
        mBufSendData[4] = (byte) (nLeftValue + 1);
        nLeftValue = (uiDelayP1 - nLeftValue * 10);
        mBufSendData[5] = (byte) (nLeftValue + 1);

        // uiDelayP2 is split into tens within each 120 and a count of 120s modulo 12, each plus 1,
        // so both bytes stay in 1..12 for non-negative input. Example: 250 gives 2 and 3.
        mBufSendData[6] = (byte) ((uiDelayP2 % 120 / 10) + 1);
        mBufSendData[7] = (byte) (((uiDelayP2 / 120 % 12)) + 1);
        try {
            Thread.sleep(CommandDuration);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        return mFlashComm.controlTransfer(mBufSendData, 8, SEND_TIME_OUT);
    }

    /**
     * Uses the same two-byte encoding as the uiDelayP2 part of setOpticalParameter(int, int).
     * Example: 1300 gives 1300 % 120 = 100, so byte 1 is 11, and 1300 / 120 = 10, so byte 2 is 11.
     */
    public boolean setOpticalDuration(int uiDuration) {
        Arrays.fill(mBufSendData, (byte) 0);
        mBufSendData[0] = LIGHT_POWER_COMMAND;
        mBufSendData[1] = (byte) (((uiDuration) % 120 / 10) + 1);
        mBufSendData[2] = (byte) ((uiDuration / 120 % 12) + 1);
        try {
            Thread.sleep(CommandDuration);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        return mFlashComm.controlTransfer(mBufSendData, 3, SEND_TIME_OUT);
    }

    /**
     * Byte 1 carries the sign (0x01 for zero or positive, 0x02 for negative), and byte 2 carries
     * the magnitude plus 1, capped at 12. Example: -5 gives 0x02, 6; 20 gives 0x01, 12; 0 gives
     * 0x01, 1.
     */
    public boolean setOpticalAdjust(int nDuration) {
        Arrays.fill(mBufSendData, (byte) 0);
        mBufSendData[0] = LIGHT_ADJUST_COMMAND;
        if (nDuration >= 0) {
            mBufSendData[1] = (byte) 0x01;
        } else {
            mBufSendData[1] = (byte) 0x02;
            nDuration = -nDuration;
        }
        nDuration++; //加1处理1-12个效果。
        mBufSendData[2] = (byte) ((nDuration > 12) ? 12 : nDuration);
        try {
            Thread.sleep(CommandDuration);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        return mFlashComm.controlTransfer(mBufSendData, 3, SEND_TIME_OUT);
    }

    /**
     * After the 200 ms wait, bPowerDown takes priority. bCancelPowerDown matters only when
     * bPowerDown is false, and with both false nothing is sent and true is returned.
     */
    public boolean setOpticalParameter(boolean bPowerDown, boolean bCancelPowerDown) {
        try {
            Thread.sleep(CommandDuration);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        return bPowerDown ? this.powerDown() : bCancelPowerDown ? this.clearPowerDown() : true;
    }

    /**
     * Two-byte packet sent with no release check; it is reached only through
     * setOpticalParameter(boolean, boolean).
     */
    private boolean powerDown() {
        Arrays.fill(mBufSendData, (byte) 0);
        mBufSendData[0] = (byte) 0x0A;
        mBufSendData[1] = 0x06;
        return mFlashComm.controlTransfer(mBufSendData, 2, SEND_TIME_OUT);
    }

    /**
     * One-byte packet; like powerDown, it needs a live link.
     */
    private boolean clearPowerDown() {
        Arrays.fill(mBufSendData, (byte) 0);
        mBufSendData[0] = 0x03;
        return mFlashComm.controlTransfer(mBufSendData, 1, SEND_TIME_OUT);
    }

    /**
     * Owns one thread that keeps calling transferSinTone with a fixed frequency on the enclosing
     * controller's mFlashComm. start() creates the thread, and stop() interrupts and joins it.
     * Each instance is meant for a single start and stop.
     */
    private class SendSinToneRunnable implements Runnable {
        volatile Thread mThread = null;
        private int mFreq = 0;

        public SendSinToneRunnable(int freq) {
            mFreq = freq;
        }

        @Override
        public void run() {
            // run() refuses to execute on any thread except the one start() created, so calling
            // run() directly throws instead of looping on the caller's thread.
            if (mThread != Thread.currentThread())
                throw new RuntimeException();
            // The loop ends on interrupt or when mThread is null. It calls transferSinTone
            // repeatedly until then.
            while (!Thread.interrupted()) {
                if (mThread == null)
                    break;
                Log.d(TAG, "play:" + mFreq);
                // Interruption is checked only between calls, so stop() waits until the current
                // transferSinTone call returns or throws.
                mFlashComm.transferSinTone(mFreq);

            }
        }

        public void start() {
            mThread = new Thread(this);
            mThread.start();
        }

        public void stop() {
            if (mThread != null) {
                mThread.interrupt();
                try {
                    // If the caller is interrupted while joining, the tone thread is interrupted
                    // again, and stop() returns without waiting for it to end.
                    mThread.join();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                    mThread.interrupt();
                }
            }
        }
    }
}
