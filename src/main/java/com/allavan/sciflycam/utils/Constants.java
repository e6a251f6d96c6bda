/*
 * Holds the app's shared constants: build switches, handler message codes, string keys for stored
 * or passed values, broadcast action names, server addresses and JSON fragments that are joined
 * with runtime values to build requests. Nothing here runs logic, so a changed value affects every
 * reader, and the final primitive and String fields are compile-time constants that Java copies
 * into each class that uses them.
 */
package com.allavan.sciflycam.utils;

public class Constants {
	/**
	 * Because this is a compile-time constant, branches on it are fixed when the reading class is
	 * compiled, so flipping it requires rebuilding those classes as well.
	 */
	public static final boolean DEBUG = true; // 此处使用常量进行切换，通过debug版本测试问题，release版本运行。
	
	/** U04 、 UFO1 两个产品功能不一致，此处代码通过这个常量进行切分 */
    public static final boolean VERSION_UFO = false;
    
    public static final boolean U04SERVER = false;
    
    /**
     * Unlike the switches around it, this field is not final, so it is shared mutable state that
     * any code can change at runtime, and each read sees whatever was last written.
     */
    public static boolean ISPHONE = true;
    
    /**
     * These three codes reuse 0 to 2, the same values as HIDE_CONTROL, UPDATE_HUD_FOCUS_RING and
     * UNLOCK_SCREEN below, so a message's meaning depends on which set its receiver expects.
     */
    public static final int MSG_CHECK_UPGRADE = 0;
    public static final int MSG_CHECK_NEW_VERSION = 1;
    public static final int MSG_CHECK_VERSION_NO = 2;
    /**
     * Evaluates to 60000.
     */
    public static final int CALIBRATION_UPLOAD_TIMEOUT = 60 * 1000;
    
    public static final String REQUEST_JSON_URL_PHONE = "https://service.example/interface/service.jsp";
    public static final String REQUEST_JSON_URL_TV = "https://service.example/tvinterface/interface/service.jsp";
    /**
     * END1 closes a string value and two objects, while END2 closes a string, an object, an array
     * and the outer object, so each suffix fits a request whose last field is a quoted string.
     */
    public static final String REQUEST_JSON_END1 = "\"}}";
    public static final String REQUEST_JSON_END2 = "\"}]}";
    
    
    public static final String CALIBRATION_RESULT = "Calibration_result";
    
    /**
     * Joined as STORE_INF_JSON_BEGIN + uid + STORE_INF_JSON_INF + inf + REQUEST_JSON_END1, a uid
     * of 7 and an inf of abc give
     * {"ns":"TVInf","nm":"StoreInf","op":1,"bd":{"uid":7,"inf":"abc"}}. The uid goes in without
     * quotes, so it must already be valid JSON such as a number, and inf is inserted as is.
     */
    public static final String STORE_INF_JSON_BEGIN = "{\"ns\":\"TVInf\",\"nm\":\"StoreInf\",\"op\":1,\"bd\":{\"uid\":";
    public static final String STORE_INF_JSON_INF = ",\"inf\":\"";
    

    public static final int AUTO_UPGRADE = 1;
    public static final int PASSIVE_UPGRADE = 2;
    
    
    
    
    
    public static final String CAMERA_ID = "Camera_id";
    /**
     * Broadcast action strings; a sender and a receiver must use exactly the same value for the
     * broadcast to be matched.
     */
    public static final String ACTION_TIME_CLOCK_CLOSE = "com.ralrinia.RealFlashCamera.TIME_CLOCK_CLOSE";
    public static final String ACTION_TIME_CLOCK_WILL_CLOSE = "com.ralrinia.RealFlashCamera.TIME_CLOCK_WILL_CLOSE";
    public static final String ACTION_ABOUT_US = "com.ralrinia.RealFlashCamera.ABOUT_US";
    public static final String ACTION_CALIBRATION_RESULT = "com.ralrinia.RealFlashCamera.CALIBRATION_RESULT";
    public static final String ACTION_CHANGE_RESOLUTION = "com.ralrinia.RealFlashCamera.CHANGE_RESOLUTION";
    public static final String PICTURE_DATA = "picture_data";
    public static final String PICTURE_SIZE = "Picture_size";
    public static final String PICTURE_SIZE_HEIGHT = "picture_size_height";
    public static final String PICTURE_SIZE_WIDTH = "picture_size_width";
    
    public static final String SURFACE_WIDTH = "SURFACE_WIDTH";
    public static final String SURFACE_HEIGHT = "SURFACE_HEIGHT";
    public static final String FOCUS_POSITION = "focus_position";
    public static final String CURRENT_PICTURE_SZIE = "Current_picture_size";
    public static final String CURRENT_QUALITY = "Current_quality";
    /**
     * Holds the same string as QUALITY_480P, so a stored default compares equal to the 480P value.
     */
    public static final String QUALITY_DEFAULT = "Quality_480P";
    public static final String QUALITY_480P = "Quality_480P";
    public static final String QUALITY_720P = "Quality_720P";
    public static final String QUALITY_1080P = "Quality_1080P";
    public static final String VIDEO_NAME = "video_name";
    public static final String VIDEO_SIZE = "Video_size";
    public static final String VIDEO_START_TIME = "Video_start_time";
    
    /**
     * when press the back of phone , if not taking pictures the value is true
     */
    public static final String IS_HANDLE_TAKEPHOTO = "is_handle_takephoto";
    public static final String IS_HANDLE_FLASH_BUTTON = "is_handle_flash_button";
    
    
    public static final String IS_NEW_PICTURE = "is_new_picture"; // whether has new picture to be shown on the button in the main activity
    public static final String IS_NEW_VIDEO = "is_new_video"; // whether has new video to be shown on the button in the main activity
    public static final String IS_BURST_MODE = "is_burst_mode";   // whether is burst mode to be shown on the button in the main activity
    
    
    /**
     * Mode numbers are 1, 2, 3 and 5; none of these modes uses 4, so checks against them must not
     * assume a continuous range.
     */
    public static final int QUICK_MODE = 2;
    public static final int NORMAL_OPTIMIZATION_MODE = 3;
    public static final int NORMAL_MODE = 1;
    public static final int WISDOM_MODE = 5;
    /**
     * The default of 20 is separate from the automatic setting, which is marked by 0.
     */
    public static final int SHUTTER_SPEED_DEFAULT = 20;
    public static final int SHUTTER_SPEED_AUTO = 0;

    
    public static final String APK_UPDATE_PATH = "/data/com.allavan.flashcamera";
    
    public static final String BITMAP = "Bitmap";
    public static final String MOTIONEVENT = "MotionEvent";
    public static final String DELAY = "Delay";
    public static final String FILE = "File";
    public static final String SUPPORT_ISO = "Support_iso";
    
    public static final String IS_SHOW = "Show";
    
    public static final String SHOW_FOCUS_RING = "SHOW_FOCUS_RING";
    

    
    /**
     * begin:定点连拍功能,需要连拍的两次做了下标记.
     **/
    public static final String FEED_BACK_IMAGE_LIST = "feed_back_image_list";
    public static final String FEED_BACK_CURRENT_IMG_POSITION = "feed_back_current_img_position";
    /**
     * end:定点连拍功能,需要连拍的两次做了下标记.
     **/
    
    
    /**
     * begin:外闪专家模式图片参数
     **/
    public static final String  EXT_FLASH_PICTURE_SIZE ="Extflash_picture_size";

    
    
    
    
    
    /**
     * messages
     */
    public static final int HIDE_CONTROL= 0;
    /**
     * Handler message codes run from 0 to 38 with no gaps, though REFRUSH_RECORD (21) is declared
     * after HIDE_FOCUS_RING (20); a new code needs an unused value such as 39 to stay unique.
     */
    public static final int UPDATE_HUD_FOCUS_RING = 1;
    public static final int UNLOCK_SCREEN = 2;
    public static final int BROADCAST_FILE = 3;
    public static final int BROADCAST_STRING = 4;
    public static final int LOCK_SCREEN = 5;
    public static final int SET_EXTERNAL_FLASH = 6;
    public static final int UPDATE_GALLERY_ICON = 7;
    public static final int SET_MAIN_VIEW_VISIBILITY = 8;
    public static final int INIT_FLASH_IMAGE_BY_CAMERA = 9;
    public static final int TAKE_PICTURE_WITHOUT_FOCUS = 10;
    public static final int OPEN_CAMERA_DONE = 11;
    public static final int CHANGE_SHUTTER_BUTTON = 12;
    public static final int UPDATE_GALLERY_ICON_BLANK = 13;
    public static final int OPEN_CAMERA = 14;
    public static final int ClOSE_CAMERA = 15;
    public static final int SWITCH_CAMERA_START = 16;
    public static final int SWITCH_CAMERA_END = 17;
    public static final int VIDEO_RECORDING = 18;
    public static final int UPDATE_TIME = 19;
    public static final int REFRUSH_RECORD = 21;
    public static final int HIDE_FOCUS_RING = 20;
    public static final int NO_SPACE_TIP = 22;
    public static final int CAMERA_ERROR = 23;
    public static final int CHANGE_SURFACE_SIZE = 24;
    public static final int GET_FLASH_ELECTRIC = 25;
    public static final int UPDATA_CONNECT_FLASH_UI = 26;
    public static final int UPDATA_DISCONNECT_FLASH_UI = 27;
    public static final int FLASH_NEED_NOT_WORK = 28;
    
    
    
    public static final int HIDE_EXPERT_MODE = 29;
    public static final int PICFILE_DIRECTORY_ERROR = 30;
    public static final int SAVE_PICTURE_SIZE_TO_LOCAL = 31;
    
    
    public static final int FLASH_BURST_MODE = 32;
    public static final int OPFLASH_SETUP_FINISH = 33;
    public static final int MSG_UPLOAD_OLDLOG = 34;
    
    
    /**
     * PQ_STATUS is a message code, while PQ_STATUS_KEY next to it is a string key rather than a
     * code.
     */
    public static final int PQ_STATUS = 35;
    public static final String PQ_STATUS_KEY = "PQ_STATUS_KEY";
    public static final int CHECK_PQ_STATUS = 36;
    public static final int CHECK_FLASH_CONFIG = 37;
    public static final int GET_LED_FLASH_TIME = 38;
    
    /**
     * Charge states use -1 for an error, 0 for a failure and 1 for success, so a test for a
     * positive value matches only CHARGE_STATUS_OK.
     */
    public static class FlashChargeStatus{
        public static final int CHARGE_STATUS_ERROR = -1;
        public static final int CHARGE_STATUS_FAILED = 0;
        public static final int CHARGE_STATUS_OK = 1;
        
    }
    
    
    public static final String EXT_FLASH_EFFECT_EXPERT = "effect_expert";
    public static final String EXT_FLASH_EFFECT_OUTDOOR = "effect_outdoor";
    public static final String EXT_FLASH_EFFECT_INDOOR = "effect_indoor";
    
    /**电量补偿曲线**/
    public static final float[] ExposureCorrectU ={1.0f,0.9994f,0.9976f,0.9903f,0.9659f,0.9f,0.9f,0.8f,0.76f};
    /**
     * The final modifier fixes only the array references, and their elements can still be written
     * by any code. Both arrays hold nine values, so indexes 0 to 8 are valid in either.
     */
    public static final float[] ExposureCorrectV ={1.0f,0.0349f,0.0698f,0.1392f,0.2588f,1.1f,1.2f,1.3f,1.4f};
    
    /**
     * Joined in order UID, uid, INF, inf, DID, did, DIN, din, MP, mp, END, the values 7, a, 3, b
     * and c give {"ns": "TVInf","nm": "StoreInf","op": 1,"bd": {"uid": 7,"inf":"a","did":3,"din":
     * "b","mp": "c"}}. Here uid and did are unquoted, and inf, din and mp are placed inside
     * quotes.
     */
    public static final String GET_STORE_UID = "{\"ns\": \"TVInf\",\"nm\": \"StoreInf\",\"op\": 1,\"bd\": {\"uid\": ";
    public static final String GET_STORE_INF = ",\"inf\":\"";
    public static final String GET_STORE_DID = "\",\"did\":";
    public static final String GET_STORE_DIN = ",\"din\": \"";
    public static final String GET_STORE_MP = "\",\"mp\": \"";
    public static final String GET_STORE_END = "\"}}";
    
}
