/*
 * Collects diagnostic, calibration and usage reports and sends them to a server, with the device
 * and app details added to each one. A capture log splits its title into remarks and contact info
 * and writes an XML record first. It then zips the picked files and queues the zip with
 * EosUploadManager. Each successful upload deletes its zip and XML, and then sends the next
 * pending one, so a backlog is sent one item at a time. Device and config reports go through
 * DeviceDataManager, whose callbacks arrive in MyOnDatabaseListener and share the XMLFilePath,
 * BINFilePath and isCacheData fields. USER_PERMISSION gates most uploads, setCameraActivity must
 * come before the analytics calls, and initAdjustTiming must come before the adjust-timing
 * updates.
 */
package com.allavan.sciflycam.utils;

import android.content.Context;
import android.media.ExifInterface;
import android.net.ConnectivityManager;
import android.util.Log;

import com.allavan.sciflycam.base.CameraController;
import com.allavan.sciflycam.base.CameraPreference;
import com.allavan.sciflycam.base.crash.Device;
import com.allavan.sciflycam.base.upload.EosUploadListener;
import com.allavan.sciflycam.base.upload.EosUploadManager;
import com.allavan.sciflycam.base.upload.EosUploadTask;
import com.allavan.sciflycam.database.ConfigData;
import com.allavan.sciflycam.database.DeviceData;
import com.allavan.sciflycam.database.DeviceDataManager;
import com.allavan.sciflycam.database.Location;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.ralrinia.RealFlashCamera.CameraActivity;
import com.ralrinia.RealFlashCamera.CameraApplication;
import com.talvevio.FlashManager;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

public class SciflycamUpload
{
    private static final String TAG = "SciflycamUpload";
    
	/**
	 * Passed as the report type to DeviceDataManager. report() lets this type through even when
	 * USER_PERMISSION is false. onUploadFinish checks REPORT_TYPE_ADJUSTTIME to update the
	 * adjust-timing preferences.
	 */
	private final String REPORT_TYPE_CALIBRATION	=	"1";
	private final String REPORT_TYPE_ADJUSTTIME		=	"2";
    
	/**
	 * Created in the constructor and set to null by release(). Every use checks for null, so after
	 * release the report methods that depend on it do nothing.
	 */
	private DeviceDataManager mDeviceDataManager		= 	null;
	/**
	 * External listener. MyOnDatabaseListener forwards most callbacks to it, but forwards
	 * onUploadFinish only while isCacheData is false, meaning a fresh report rather than a resend
	 * of a cached one.
	 */
	private DeviceDataManager.OnDatabaseListener monDatabaseListener;
	private Context mContext							= 	null;
    private CameraActivity mCameraActivity              =   null;
	/**
	 * Pending report XML paths from getAllXML, replaced on each reportAgain pass. Only the first
	 * entry is handled per pass.
	 */
	private ArrayList<String> filePathList				=	null;
	private ConnectivityManager connectivityManager		=	null;
	
	/**
	 * Loaded from preferences in the constructor, defaulting to true. changeAccept changes only
	 * this field; the shown code does not write it back to preferences.
	 */
	private boolean USER_PERMISSION						=	true;
	private AdjustTiming mAdjustTiming					;
	private FlashManager mFlashManager					=	null;
	private UserSelectionDev mUserSelectionDev			;	
	/**
	 * True while a report read back from a cached XML is being uploaded. It decides whether
	 * onUploadFinish is forwarded and whether deleteXML also removes BINFilePath.
	 */
	private boolean isCacheData							=   false;
	
	
	private static SciflycamUpload instance				=	null;
	/**
	 * Use-count threshold for the user-selection report. This and the two rules below are
	 * overwritten with server values in onGetUploadRuleFinish.
	 */
	public static int DEVUPLOAD_RULE					=	20;
	/**
	 * Minimum number of uses in a row before an adjust-timing value can become the new maximum and
	 * be uploaded.
	 */
	public static int TUNEUPLOAD_RULE					=	20;
	public static int TYPE_RULE							=	1;
	/**
	 * Cached report XML being processed now. Set by calibrationReport, reportAgain and
	 * onReadXMLFinish, and deleted by deleteXML after a successful upload.
	 */
	private String XMLFilePath							;
	/**
	 * Extra file named by the cached XML's ExFilePath key. Deleted together with the XML only
	 * while isCacheData is true.
	 */
	private String BINFilePath							;
	
	public static final String	TYPE_CRASH_LOG  		= "unusual";
	public static final String  TYPE_CAL_SUCCLOG		= "calibrationSucc";
	public static final String  TYPE_CAL_FAILLOG		= "calibrationFail";
	/**
	 * Indexed by captureFeedBackUpload's int type; for example, type 1 sends "linkFail" as
	 * back_type.
	 */
	public static final String[] TYPE_FEEDBACK_LOG		= {"noflicker",
		                                                   "linkFail",
		                                                   "devDropOut",
                                                           "colorError",
                                                           "colorUNcomplete",
                                                           "other"};
	
	/**
	 * Endpoint for both new capture log zips and resent ones.
	 */
	private static String AppRequestUrl = "https://upload.example:8011/userFeed/addAppIdeaData" ;

	/**
	 * Creates the instance lazily on the first call. Later calls ignore their context and return
	 * the same object, so the first context is the one kept.
	 */
	public static SciflycamUpload getInstance(Context context)
	{
		if(instance == null)
		{
			instance = new SciflycamUpload(context);		
		}
		
		return instance;
	}
	
	private SciflycamUpload(Context context)
	{
		mContext = context;	
		mDeviceDataManager = new DeviceDataManager(mContext);		
		// Routes every DeviceDataManager callback through this class first, so cached-report
		// handling runs before anything is forwarded to monDatabaseListener.
		mDeviceDataManager.setOnDatabaseListener(new MyOnDatabaseListener());	
		connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);	
		mUserSelectionDev = new UserSelectionDev();
		USER_PERMISSION = CameraPreference.getBooleanValue("CAMERA_PREFRENCES_ADV"
                                                                ,CameraPreference.getUserPermissonKey()
                                                                ,true);
		
	}

	/**
	 * Must be set before setupEvent or GAInfoCollect, which both reach the application through
	 * this activity.
	 */
	public void setCameraActivity(CameraActivity cameraActivity) {
        this.mCameraActivity = cameraActivity;
    }

    public boolean getUserPermission()
	{
		return USER_PERMISSION;
	}
	
	public void changeAccept(boolean accept)
	{
		USER_PERMISSION = accept;
	}
	
	public void setListener(DeviceDataManager.OnDatabaseListener listener)
	{
		monDatabaseListener = listener;
	}
	
	public void setFlashManager(FlashManager flashManager)
	{
		mFlashManager = flashManager;
	}
	
	/**
	 * Does nothing until initAdjustTiming has created mAdjustTiming.
	 */
	public void updataAdjustTimming(ConfigData configdata)
	{
		if(mAdjustTiming != null)
		{
			mAdjustTiming.update(configdata);
		}
	}
	
	/**
	 * 
	 * capture calibration report 
	 * 
	 * @param sentLogImmediately  upload even without the stored user permission
	 * 
	 */
	public void captureCalUpload(Context context,
			                     String  title,
			                     ArrayList<String> userPicPath,
			                     String  type,
			                     IResultListener resultListener,
			                     boolean sentLogImmediately)
	{
		// Uploads when either the stored permission or the caller's flag allows it. Otherwise the
		// listener is told false at once and no files are touched.
		if (USER_PERMISSION || sentLogImmediately)
		{
			captureLogUpload(context,
					         title,
					         userPicPath,
					         type,
                             null,
                             resultListener);
		} else 
		{
			if (!USER_PERMISSION && !sentLogImmediately && resultListener != null)
			{
				resultListener.captureResult(false);
			}
		}
	}
	
	
	/**
	 * 
	 * capture feed back report 
	 * 
	 * @param type index into TYPE_FEEDBACK_LOG
	 * @param sentLogImmediately  upload even without the stored user permission
	 * 
	 */
    public void captureFeedBackUpload(Context context,
                                  String  title,
                                  ArrayList<String> userPicPath,
                                  int  type,
                                  IResultListener resultListener,
                                  boolean sentLogImmediately) {

        // Same gate as captureCalUpload. The int is turned into a feedback type name before the
        // shared upload path runs.
        if (USER_PERMISSION || sentLogImmediately) {
            captureLogUpload(context, title, userPicPath, TYPE_FEEDBACK_LOG[type],
                             null, resultListener);
        }
        else {
            if (!USER_PERMISSION && !sentLogImmediately && resultListener != null) {
               resultListener.captureResult(false);
            }
        }
    }
	
	/**
	 * Needs the stored permission, with no override. When refused, the listener is not called.
	 */
	public void captureCrashUpload(Context context, 
								   String  title,
			                       Throwable   crashEx,
			                       IResultListener resultListener)
	{
		if (USER_PERMISSION) 
		{
			captureLogUpload(context,
					         title,
					         null,
					         TYPE_CRASH_LOG,
					         crashEx,
					         resultListener);
		} 
	}
	
	
	/**
	 * Resends the first pending capture-log XML through captureOldLogUpload. That upload's success
	 * callback calls this method again, so pending records drain one per completed upload. When no
	 * records are left, the leftover capture_log zips are removed.
	 */
	private void captureLogReportAgain()
	{
		ArrayList<String> captureLogfilePathList = Tools.getAllCaptureLogXML(mContext);
	
		if (captureLogfilePathList != null && captureLogfilePathList.size() > 0)
		{
			String path = captureLogfilePathList.get(0);
			
			ArrayList<HashMap<String,String>> info = Tools.captureLogInfoReadXML(path);
			
			if (info != null && info.size() > 0)
			{
				String XMLFilePath		= null;
				String ZipFilePath      = null;
				String TYPE				= null;
				String TITLE			= null;

				// Flattens every map into four values. If a key appears more than once, the later
				// value wins.
				for(HashMap<String, String> hash : info)          
				{ 
					Set<String> keys = hash.keySet();     
					for (Iterator<String> it = keys.iterator(); it.hasNext(); )         
					{ 
						String key = it.next();       
						String value = hash.get(key);       
						
						Log.d("dbg", "key = " + key + "\t value = " + value);

						if (key.equals("XMLFilePath")) 
						{
							XMLFilePath = value;
						} else if (key.equals("ZIPFilePath")) 
						{
							ZipFilePath = value;
						} else if (key.equals("TYPE")) 
						{
							TYPE = value;
						} else if (key.equals("TITLE")) 
						{
							TITLE = value;
						} 
                    }
                }
				
				// Only the XML path and zip path matter for the resend; the zip is sent as it is
				// and not rebuilt.
				captureOldLogUpload(mContext
						           ,TITLE
						           ,TYPE
						           ,ZipFilePath
						           ,XMLFilePath);
			}
		} else if (captureLogfilePathList != null && captureLogfilePathList.size() == 0)
		{
			cleanCaptureLogZIP();
		}
		
	}
	
	/**
	 * Deletes files in Tools.LOG_DIR whose path contains "capture_log-" and ends in ".zip", the
	 * pattern captureLogUpload uses for its archives. Any exception is only printed.
	 */
	private void cleanCaptureLogZIP()
	{
		String Path = Tools.LOG_DIR;
		String Extension = ".zip";

		try 
		{
			File f = null;
			File[] files = new File(Path).listFiles();
			Log.d(TAG, "files.length = " + files.length);
			for (int i = 0; i < files.length; i++) 
			{
				f = files[i];
				if (f.isFile() && f.getPath().contains("capture_log-") && f.getPath().endsWith(Extension)) 
				{
					Log.d(TAG, "delete f.getPath() = " + f.getPath());
					f.delete();
				}
			}
		} catch (Exception e) 
		{
			e.printStackTrace();
		}
	}
	
	
	/**
	 * 
	 *
	 * @param context for get information of device;
	 * @param title information about remarks and user's contact details.
	 * @param type report type,feedback or calibration.
	 * @param resultListener for feedback result(success or fail)
	 * 
	 */
	private void captureLogUpload(Context context, 
			                      String  title,
								  ArrayList<String> userPicPath, 
			                      String  type,
			                      Throwable   crashEx,
			                      IResultListener resultListener)
	{
		// A null context makes the upload fail at once, because the package name and software
		// version are read from it.
		if (context == null)
        {
            Log.d(TAG, "ctx cannot be null !");
            
            if (resultListener != null)
            {
                resultListener.captureResult(false); 
            }
            
            return;
        }

		String remarks, userInfo;
		String[] strarray;
		// Splits at the first '#' only. "no flash#phone 123" gives remarks "no flash" and userInfo
		// "phone 123"; "a#b#c" gives "a" and "b#c"; text with no '#' gives userInfo "NONE"; null
		// or empty gives "NONE" for both.
		if (title != null && title.length() != 0)
		{
			strarray = title.split("#", 2);
			remarks = strarray[0];
			if (strarray.length > 1) 
			{
				userInfo = strarray[1];
			} else 
			{
				userInfo = "NONE";
			}
		} else 
		{
			remarks = "NONE";
			userInfo = "NONE";
		}

        long timestamp = System.currentTimeMillis();
        
        // The millisecond timestamp makes each archive name distinct and matches the pattern
        // cleanCaptureLogZIP deletes.
        String ZipLogPath = Tools.LOG_DIR + "capture_log-" + timestamp + ".zip";
        
        Log.d(TAG, "ZipLogPath=" + ZipLogPath);
        
        // The record is written before uploading, so captureLogReportAgain can resend the zip if
        // this upload fails. It stores the unsplit title, which the resend splits again.
        String XMLFilePath = Tools.captureLogInfoWriteXML(mContext, ZipLogPath, title, type);

		// Form fields sent with the zip. captureOldLogUpload builds the same set for resends, so
		// both must change together.
		HashMap<String, String> param = new HashMap<String, String>();
        
        param.put("ifid", Device.getIfId());

        param.put("pkgName", context.getPackageName());

        param.put("text", remarks);

        param.put("userinfo", userInfo);

        param.put("os", "Android");

        param.put("sysVer", Device.getOSVersion());

        param.put("softVer", Device.getSoftVersion(context));

        // Seconds since the epoch, taken when the report is built, not when the upload finishes.
        param.put("time", "" + System.currentTimeMillis() / 1000L);

        param.put("cliType", PhoneModel.PhoneModel);

        param.put("devName", Device.getDeviceName());

        param.put("mac", Device.getMac());

        param.put("devCode", Device.getDeviceCode());

        param.put("ttag", Device.getTtag());

        param.put("back_type", "" + type);

        // Longitude, latitude and address joined with ';'.
        param.put("back_gps", "" + Location.LOCATION_LONGITUDE + ";" + Location.LOCATION_LATITUDE + ";" + Location.LOCATION_ADDRESS);

        try
		{
				
        	String[] srcFiles	 =   null;
        	
        	// Each Tools result here is used as a file path to compress; null or empty results are
        	// skipped below.
        	String DeviceInfo	 =   Tools.getDeviceInfo(param, context); 
        	
			String TracesFile	 =   Tools.getTracesFile();
			
			String SystemLog	 =   Tools.getSystemLog();
			
			String CrashLog		 =	 Tools.getCrashInfo(crashEx);
			
			// Files go into the archive in this order: user pictures, device info, system log,
			// traces, then the crash log.
			List<String> srcfileList= new ArrayList<String>();

			if (userPicPath != null && userPicPath.size() > 0) 
			{
				for (int i=0 ; i<userPicPath.size() ;i++)
				{
					srcfileList.add(userPicPath.get(i));
				}
				Log.d(TAG,"picturePath" + " will upload to server.");
			}
			
			if(DeviceInfo != null && !DeviceInfo.isEmpty())
			{
				srcfileList.add(DeviceInfo);
				
				Log.d(TAG,"DeviceInfo" + " will upload to server.");
			}
			
			if(SystemLog != null && !SystemLog.isEmpty()) 
			{
				srcfileList.add(SystemLog);
				
				Log.d(TAG,"SystemLog" + " will upload to server.");
			}
			
			if(TracesFile != null && !TracesFile.isEmpty()) 
			{
				srcfileList.add(TracesFile);
				
				Log.d(TAG,"TracesFile" + " will upload to server.");
			}
			
			if (CrashLog != null && !CrashLog.isEmpty()) 
			{
				srcfileList.add(CrashLog);
				
				Log.d(TAG,"error log" + " will upload to server.");
			}
				
			if(srcfileList.size() > 0)
			{
				Log.d(TAG,srcfileList.size() + " file(s)" + " will upload to server.");
	        	srcFiles=new String[srcfileList.size()]; 
	        	srcfileList.toArray(srcFiles);
			}

			// When no file was collected, nothing is zipped or uploaded, and resultListener is not
			// called.
			if (srcFiles != null && srcFiles.length > 0) 
			{
				if (Tools.compressLog(srcFiles, ZipLogPath))
				{
					// Code 0 deletes the zip and its XML and reports true. Any other code reports
					// false and keeps both files, so a later captureLogReportAgain can resend
					// them.
					EosUploadListener listener = new EosUploadListener()
					{

						@Override
						public void onUploadCompleted(int errCode) 
						{
							Log.d(TAG, "Upload Completed, code:" + errCode);

							if (errCode == 0)
							{
								File file = new File(ZipLogPath);
								if (file.exists())
								{
									file.delete();
								}
								
								if (XMLFilePath != null)
								{
									File xmlfile = new File(XMLFilePath);
									
									if (xmlfile.exists())
									{
										xmlfile.delete();
									}
								} 
								
								if (resultListener != null)
								{
									resultListener.captureResult(true); 
								}
								
							}else 
							{
								if (resultListener != null)
								{
									resultListener.captureResult(false); 
								}
							}
						}
					};

					EosUploadTask task = new EosUploadTask(0, ZipLogPath, AppRequestUrl, param, listener);
					// A new manager is built for each upload; the task carries the zip path, the
					// form fields and the callback.
					EosUploadManager uploadMng = new EosUploadManager(context);
					uploadMng.addTask(task);
				} else 
				{
					Log.e(TAG, "Compress source files failed !");
					
					
					if (resultListener != null)
					{
						resultListener.captureResult(false); 
					}
				}
				
				// Runs right after queueing, whether compression worked or not. When it worked,
				// the pictures are already inside the zip.
				deleteTempPicture();
			} 
			
		} catch (IOException e)
		{
			// Reached when a Tools helper above throws IOException; the listener is told false.
			Log.e(TAG, e.getMessage());
			
			if (resultListener != null)
			{
				resultListener.captureResult(false); 
			}
		}
	}
	
	/**
	 * Removes the temporary ".jpg" files in the app's files directory whose path contains
	 * "_capturelog".
	 */
	private void deleteTempPicture()
	{
		String Path = mContext.getFilesDir().toString();
		String Extension = ".jpg";

		File f = null;        
		File[] files = new File(Path).listFiles();

		for (int i = 0; i < files.length; i++) 
		{
			f = files[i];
			if (f.isFile() && f.getPath().contains("_capturelog") && f.getPath().endsWith(Extension)) 
			{
				f.delete();
				
				Log.d(TAG, " deleteTempPicture :  " + f.getPath());
			}
		}
	}
	
	
	/**
	 * 
	 *
	 * @param context for get information of device;
	 * @param title information about remarks and user's contact details.
	 * @param type report type,feedback or calibration.
	 * 
	 */
	public void captureOldLogUpload(Context context,
			                    	String  title,
			                    	String  type,
			                    	String  ZipLogPath,
			                    	String  XMLFilePath)
	{
		// Resends an existing zip without rebuilding it and has no result listener. A failure code
		// keeps the files and ends the resend chain until the next captureLogReportAgain.
		if (!USER_PERMISSION || context == null) 
		{
			return;
		}

		String remarks, userInfo;
		String[] strarray;
		if (title != null && title.length() != 0)
		{
			strarray = title.split("#", 2);
			remarks = strarray[0];
			if (strarray.length > 1) 
			{
				userInfo = strarray[1];
			} else 
			{
				userInfo = "NONE";
			}
		} else 
		{
			remarks = "NONE";
			userInfo = "NONE";
		}

		try
		{     
			
			HashMap<String, String> param = new HashMap<String, String>();
	        
	        param.put("ifid", Device.getIfId());

	        param.put("pkgName", context.getPackageName());

	        param.put("text", remarks);

	        param.put("userinfo", userInfo);

	        param.put("os", "Android");

	        param.put("sysVer", Device.getOSVersion());

	        param.put("softVer", Device.getSoftVersion(context));

	        param.put("time", "" + System.currentTimeMillis() / 1000L);

	        param.put("cliType", PhoneModel.PhoneModel);

	        param.put("devName", Device.getDeviceName());

	        param.put("mac", Device.getMac());

	        param.put("devCode", Device.getDeviceCode());

	        param.put("ttag", Device.getTtag());

	        param.put("back_type", "" + type);

	        param.put("back_gps", "" + Location.LOCATION_LONGITUDE + ";" + Location.LOCATION_LATITUDE + ";" + Location.LOCATION_ADDRESS);
	        
			EosUploadListener listener = new EosUploadListener()
			{

				@Override
				public void onUploadCompleted(int errCode) 
				{
					Log.d(TAG, "Upload Completed, code:" + errCode);

					if (errCode == 0)
					{
						// Same cleanup as a fresh upload: delete the zip, then the XML that points
						// to it.
						File file = new File(ZipLogPath);
						if (file.exists())
						{
							file.delete();
						}
						
						if (XMLFilePath != null)
						{
							File xmlfile = new File(XMLFilePath);
							
							if (xmlfile.exists())
							{
								xmlfile.delete();
							}
						} 
						
						// Continues the one-at-a-time drain of pending capture logs.
						captureLogReportAgain();
					}
				}
					
			};

			EosUploadTask task = new EosUploadTask(0, ZipLogPath, AppRequestUrl, param, listener);
			EosUploadManager uploadMng = new EosUploadManager(context);
			uploadMng.addTask(task);
			
		} catch (Exception e)
		{
			
			Log.e(TAG, e.getMessage());
			
		}
	}
	
	/********************************************GA**********************************************************/
	
	/**
	 *
	 * @param category : Category name.
	 * @param action : action name.
	 * @param label : a label for an event.
	 *
	 */
	public void setupEvent(String category, String action, String label)
    {
		// No analytics event is sent without the stored permission.
		if (!USER_PERMISSION) 
		{
			return;
		}

        CameraApplication application = (CameraApplication) mCameraActivity.getApplication();
        Tracker tracker = application.getTracker(CameraApplication.TrackerName.APP_TRACKER);
        if (tracker != null) 
        {
            tracker.send(new HitBuilders.EventBuilder().setCategory(category).setAction(action).setLabel(label).build());
        }
    }
	
	/**
	 *
	 * @param mode : The current shooting mode.
	 * @param exifInterface : exif information of the picture.
	 *
	 */
	public void GAInfoCollect(String mode,
	                          ExifInterface exifInterface, 
	                          int top) 
	{
		if (!USER_PERMISSION) 
		{
			return;
		}

		CameraApplication application = (CameraApplication) mCameraActivity.getApplication();
		Tracker tracker = application.getTracker(CameraApplication.TrackerName.APP_TRACKER);
		if (tracker != null) 
		{
			// The label is the EXIF summary from getExif. Custom dimension 1 and metric 1 are
			// fixed values and do not depend on the photo.
			tracker.send(new HitBuilders.EventBuilder().setCategory("Info").setAction(mode).setLabel(getExif(exifInterface, top))
					.setCustomDimension(1, "ISO").setCustomMetric(1, 100f).build());
		}
	}
	
	/**
	 * 
	 * @param exifInterface : 
	 * @param top : preview resolution top.
	 * 
	 * @return JSONstring.
	 * 
	 */
	public String getExif(ExifInterface exifInterface, int top) 
	{
		// Builds a JSON-like string by pairing each key with the value at the same index. ISO
		// "100" and WB "0" give a start of EXIF:{"ISO":"100","WB":"0",... RES is length " X "
		// width, PY is top, and a missing attribute appears as "null". A null exifInterface
		// returns "EXIF:{}". Values are not escaped.
		String exif = "";
		// Must stay in the same order and have the same count as the nine values added below, or
		// keys and values pair wrongly.
		String type[] = { "ISO", "WB", "RES", "FD", "AV", "ET", "PY", "ADD", "DT" };
		ArrayList<String> value = new ArrayList<String>();
		if (exifInterface != null) 
		{
			value.add(exifInterface.getAttribute(android.media.ExifInterface.TAG_ISO_SPEED_RATINGS));
			value.add(exifInterface.getAttribute(android.media.ExifInterface.TAG_WHITE_BALANCE));
			value.add(exifInterface.getAttribute(android.media.ExifInterface.TAG_IMAGE_LENGTH) + " X " + exifInterface.getAttribute(android.media.ExifInterface.TAG_IMAGE_WIDTH));
			value.add(exifInterface.getAttribute(android.media.ExifInterface.TAG_FOCAL_LENGTH));
			value.add(exifInterface.getAttribute(android.media.ExifInterface.TAG_F_NUMBER));
			value.add(exifInterface.getAttribute(android.media.ExifInterface.TAG_EXPOSURE_TIME));
			value.add("" + top);
			value.add(Location.LOCATION_ADDRESS);
			value.add(exifInterface.getAttribute(android.media.ExifInterface.TAG_DATETIME));
			for (int i = 0; i < type.length; i++) 
			{
				exif += "\"" + type[i] + "\"" + ":" + "\"" + value.get(i) + "\"" + (type.length - 1 == i ? "" : ",");
			}
		}
		return "EXIF:{" + exif + "}";
	}
	
	public void initAdjustTiming()
	{
		// Reads the resolution preference at index 0. The AdjustTiming constructor first tries the
		// cached adjust-timing upload, then loads the counters for that resolution.
		String resolution = CameraPreference.getStringValue("CAMERA_PREFRENCES_ADV", CameraPreference.getResolutionPreferenceKey(0), CameraPreference.IMAGE_SCALE_DEFAULT);
		mAdjustTiming = new AdjustTiming(resolution);
	}
	
	
	/**
	 * The result arrives in onGetUploadRuleFinish.
	 */
	public void getUploadRule()
	{
		if (mDeviceDataManager != null)
		{
			mDeviceDataManager.getUploadRule();
		}
	}
	
	
	/**
	 * Detaches the callback and drops the manager. The singleton stays, so later manager-based
	 * calls do nothing.
	 */
	public void release() 
	{
		if (mDeviceDataManager != null) 
		{
			mDeviceDataManager.setOnDatabaseListener(null);
			mDeviceDataManager = null;
		}

	}
	
	public void calibrationReport(DeviceData devicedata, ConfigData configdata, String filepath)
	{
		// Clearing this makes the upload result go to monDatabaseListener as a fresh report.
		isCacheData = false;
		
		if (mDeviceDataManager != null)
		{
			// The XML copy is written before the upload, so reportAgain can resend it if the
			// upload fails.
			XMLFilePath = mDeviceDataManager.writeXML(devicedata, configdata, filepath, REPORT_TYPE_CALIBRATION);
        }
		
		report(devicedata, configdata, filepath, REPORT_TYPE_CALIBRATION);
	}
	
	/**
	 * Adjust-time reports are sent only with the stored permission, which report() checks.
	 */
	private void adjustTimeReport(DeviceData devicedata, ConfigData configdata, String filepath)
	{
		report(devicedata, configdata, filepath, REPORT_TYPE_ADJUSTTIME);
	}
	
	private void report(DeviceData devicedata, ConfigData configdata, String filepath, String type)
	{
		// Calibration reports skip the permission check; every other type needs it.
		if (mDeviceDataManager != null && (USER_PERMISSION || type.equals(REPORT_TYPE_CALIBRATION)))
		{
			mDeviceDataManager.uploadServer(devicedata, configdata, filepath, type);
        }
	}
	
	/**
	 * Resends cached device reports first; report() filters them by permission. With permission,
	 * it then drains capture logs and asks for the upload rules.
	 */
	public void reportCache()
	{
		Log.d(TAG, "reportCache...");
		
		reportAgain();
		
		if (USER_PERMISSION)
		{
			captureLogReportAgain();		
			
			getUploadRule();
		}
	}
	
	/**
	 * The preference holds the errcode of the last adjust-time upload, stored in onUploadFinish,
	 * with -2 meaning none recorded. Any value other than 0 triggers another try. mFlashManager
	 * must be set before this runs, from the AdjustTiming constructor or onGetUploadRuleFinish.
	 */
	private void uploadAdjusttimingCache()
	{
		Log.d(TAG, "mAdjustTiming = " + mAdjustTiming);
		int ret = CameraPreference.getIntValue("CAMERA_PREFRENCES_ADV", CameraPreference.getAdjustTimingNeedUploadPreferenceKey(), -2);
		if (ret != 0 && mAdjustTiming != null)
		{
			if (mFlashManager.isUploadAdjustTiming())
			{
				mAdjustTiming.updateCache(mFlashManager.getConfigData());
			}
		}
	}
	
	/**
	 * Rereads the pending XML list and reads only the first file. readXML answers in
	 * onReadXMLFinish, which reports it, and onUploadFinish calls this again after a success, so
	 * the cache drains one report per pass.
	 */
	private void reportAgain()
	{
		if (mDeviceDataManager != null)
		{
			if (filePathList != null) 
			{
				filePathList.clear();
				filePathList = null;
			}
			
			filePathList = mDeviceDataManager.getAllXML();
			
			if (filePathList != null && filePathList.size() > 0) 
			{
				XMLFilePath = filePathList.get(0);
				mDeviceDataManager.readXML(XMLFilePath);
			} else
			{
				isCacheData = false;
			}
		}
		
	}
	
	/**
	 * Deletes the XML through the manager. The extra file goes only for cached reports, since a
	 * fresh report's BINFilePath may belong to an earlier resend.
	 */
	private void deleteXML(String XMLFilePath)
	{
		if (mDeviceDataManager != null)
		{
			mDeviceDataManager.deleteXML(XMLFilePath);
			if (isCacheData)
			{
				try
				{
					File file = new File(BINFilePath);
					if (file.exists())
					{
						file.delete();
						
						Log.d(TAG, "delete   " + BINFilePath + "   success!!!");
					}
				} catch(Exception e)
				{
					Log.d(TAG, e.toString());
				}
			}
		}
	}
	
    /**
     * Called with bFlashWork true after flash use. onGetUploadRuleFinish calls it with ("", false)
     * only to recheck the thresholds.
     */
    public void reportUserSelection(String path, boolean bFlashWork)
    {   
    	if (mUserSelectionDev != null)
    	{
    		mUserSelectionDev.update(path, bFlashWork);
    	}
    }
    
    public void updataAdjusttimingResolution(String resolution)
    {
    	if(mAdjustTiming != null)
    	{
    		mAdjustTiming.updateResolution(resolution);
    	}
    }
    
	private void reportUserSelectionDev(String userMobileModel, String userManufacturer, String filePath)
	{		
		if (mDeviceDataManager != null && USER_PERMISSION)
		{
			mDeviceDataManager.reportUserSelection(userMobileModel, userManufacturer, filePath);
		}
    }
	
	
	/**
	 * Tracks a phone model and manufacturer the user chose by hand, stored in preferences, with
	 * "0" meaning none chosen. It also tracks how many successful uses that choice has had and the
	 * last folder path recorded for it.
	 */
	class UserSelectionDev
	{
		String userMobileModel;
		String userManufacturer;
		int useTimes;
		String filePath;
		
    	public UserSelectionDev()
    	{
    		getData();
    	}
    	
    	private void getData()
    	{
    		userMobileModel =  CameraPreference.getStringValue("CAMERA_PREFRENCES_ADV", CameraPreference.getUserSelectionMobileModelKey(), "0");
    		userManufacturer = CameraPreference.getStringValue("CAMERA_PREFRENCES_ADV", CameraPreference.getUserSelectionManufacturerKey(), "0");
    		// The count and path are stored per model and manufacturer pair, so changing the
    		// selection starts a separate count that defaults to 1.
    		useTimes = CameraPreference.getIntValue("CAMERA_PREFRENCES_ADV", CameraPreference.getUserSelectionDevTimesKey(userMobileModel, userManufacturer), 1);
    		filePath = CameraPreference.getStringValue("CAMERA_PREFRENCES_ADV", CameraPreference.getUserSelectionDevFilePathKey(userMobileModel, userManufacturer), "");
    		
    		Log.d(TAG, "this.userMobileModel = " + userMobileModel);
    		Log.d(TAG, "this.userManufacturer = " + userManufacturer);
    		Log.d(TAG, "this.useTimes = " + useTimes);
    		Log.d(TAG, "this.filePath = " + filePath);
    		
    	}
    	
    	/**
    	 * Zips the folder on a new background thread and reports the zip path. An IOException is
    	 * only printed, so no report is sent.
    	 */
    	private void report(final String path)
    	{  
    		Log.d(TAG, "report path = " + path);
    		
    		new Thread(new Runnable(){
				@Override
				public void run() {
					try 
					{
						reportUserSelectionDev(userMobileModel, userManufacturer, Tools.zipFolder(mContext, path));
					} catch (IOException e)
					{
						e.printStackTrace();
					}
				}
    		}).start();
    	}
    	
    	/**
    	 * Reloads its state from preferences before each decision.
    	 */
    	public void update(String path, boolean bFlashWork)
    	{
    		getData();
    		
    		Log.d(TAG, "mm = " + userMobileModel + "                 mf = " + userManufacturer);
    		
    		if (!userMobileModel.equals("0") && !userManufacturer.equals("0"))
    		{
    			
    			// Reports only when the chosen pair differs from the device's own model or
    			// manufacturer. The counting below happens in either case.
    			if (!userMobileModel.equals(PhoneModel.PhoneModel) || !userManufacturer.equals(PhoneModel.PhoneManuF))
    	    	{
    				Log.d(TAG, "update..." + useTimes);
    				Log.d(TAG, "FlashManager.DEVUPLOAD_RULE = " + DEVUPLOAD_RULE);
    				Log.d(TAG, "NEED = " + (CameraPreference.getStringValue("CAMERA_PREFRENCES_ADV", CameraPreference.getNeedReportUserSelectionDevKey(), "1").equals("0") ? true : false));
    				// With DEVUPLOAD_RULE 20, a count of exactly 20 marks the need-report key "-1"
    				// and reports the current path. Counts of 21 or more report again unless the
    				// key is "0", using the stored filePath when one exists.
    				// onUserSelectionReportFinish writes the server's answer into that key.
    				if (useTimes == DEVUPLOAD_RULE)
    	    		{
    					CameraPreference.setStringValue("CAMERA_PREFRENCES_ADV", CameraPreference.getNeedReportUserSelectionDevKey(), "-1");
    					
    					report(path);
    	    		} else if (useTimes > DEVUPLOAD_RULE
    	    					&& !CameraPreference.getStringValue("CAMERA_PREFRENCES_ADV", CameraPreference.getNeedReportUserSelectionDevKey(), "1").equals("0"))
    	    		{    
    	    			if (filePath.equals(""))
    	    			{
	    					report(path);
    	    			} else
    	    			{
    	    				report(filePath);
    	    			}
    	    		}
    	    	}
    			
    			// Only a successful flash use stores the path and adds one to the count, so a call
    			// with false never moves the threshold.
    			if (bFlashWork)
    			{
    				CameraPreference.setStringValue("CAMERA_PREFRENCES_ADV", CameraPreference.getUserSelectionDevFilePathKey(userMobileModel, userManufacturer), path);
    				useTimes++;
        			CameraPreference.setIntValue("CAMERA_PREFRENCES_ADV", CameraPreference.getUserSelectionDevTimesKey(userMobileModel, userManufacturer), useTimes);
    			}
    		}
    		
    	}
    }
	
	/**
	 * Sends an adjust-time report for this phone, built on a copy of configdata. It finds the
	 * resolution entry matching the picture size and takes the ISO, shutter and ALS values at that
	 * index, with the tune replaced by the given value. If no entry matches, the copy is sent
	 * unchanged.
	 */
	public void uploadAdjustTiming(String resolution, int tune, ConfigData configdata)
	{
		Log.d(TAG, "uploadAdjustTiming...");
		
		if (mDeviceDataManager != null && configdata != null)
		{
			DeviceData devicedata = new DeviceData();
			devicedata.setMobileModel(PhoneModel.PhoneModel);
			devicedata.setManufacturer(PhoneModel.PhoneManuF);
			
			ConfigData adjustConfigData = new ConfigData(configdata);
			
			String resol[]   = configdata.getResolArray();
			String cn[]      = configdata.getTuneArray();
			String iso[]     = configdata.getISOArray();
			String shutter[] = configdata.getShutterArray();
			String als[]     = configdata.getALSArray();
			
			if (resol != null && resolution != null)
			{
				CameraController.Size size = ImageTools.getPictureSize(resolution);
				if (size != null) 
				{
					for (int i=0 ; i<resol.length ;i++)
					{
						// An entry matches when it contains both numbers; a size of width 4000 and
						// height 3000 matches "4000x3000". If several entries match, the last one
						// wins.
						if (resol[i] != null && resol[i].contains(String.valueOf(size.width)) &&
							resol[i].contains(String.valueOf(size.height))) 
						{
							if (resol != null && resol.length > i) 
							{
								adjustConfigData.setResol(size.width + "x" + size.height);
							}
							if (iso != null && iso.length > i)
							{
								adjustConfigData.setISO(iso[i]);
							}
							if (cn != null && cn.length > i)
							{
								adjustConfigData.setTune(Integer.toString(tune));
                            }
							if (shutter != null && shutter.length > i)
							{
								adjustConfigData.setShutter(shutter[i]);
							}
							if (als != null && als.length > i)
							{
								adjustConfigData.setALS(als[i]);
							}
                        }
                    }
                }
			}
			
			
			if (adjustConfigData != null)
			{
				// Sent with no file and as the adjust-time type, so it needs USER_PERMISSION.
				adjustTimeReport(devicedata, adjustConfigData, null);
            }
			
		}
	}
	
	/**
	 * A per-resolution record kept in preferences. It holds the current adjust value, how many
	 * times in a row it has been seen, and the highest such count with the value it had.
	 */
	class AdjustTiming
	{
		String resolution;
		int adjustTiming;
		int useTimes;
		int maxAdjustTiming;
		int maxUseTimes;
		
    	public AdjustTiming(String pictureScale) 
    	{
    		resolution		  = pictureScale;
    		uploadAdjusttimingCache();
    		initData();
		}
    	
    	private void initData()
    	{
    		adjustTiming    = CameraPreference.getIntValue("CAMERA_PREFRENCES_ADV", CameraPreference.getExternalFlashAdjustKey(resolution), 0);
    		useTimes        = CameraPreference.getIntValue("CAMERA_PREFRENCES_ADV", CameraPreference.getAdjustTimingNumPreferenceKey(resolution), 0);
    		maxAdjustTiming = CameraPreference.getIntValue("CAMERA_PREFRENCES_ADV", CameraPreference.getAdjustTimingMaxPreferenceKey(resolution), 0);
    		maxUseTimes     = CameraPreference.getIntValue("CAMERA_PREFRENCES_ADV", CameraPreference.getAdjustTimingMaxNumPreferenceKey(resolution), 0);
    		
    		Log.d(TAG, "this.adjustTiming = " + adjustTiming);
    		Log.d(TAG, "this.useTimes = " + useTimes);
    		Log.d(TAG, "this.maxUseTimes = " + maxUseTimes);
    		Log.d(TAG, "this.maxAdjustTiming = " + maxAdjustTiming);
    	}
    	
    	/**
    	 * Sets the counters directly without reading preferences. resolution stays null here, so a
    	 * later upload from this object is skipped.
    	 */
    	public AdjustTiming(int tune, int now, int maxtune, int maxnum)
    	{
    		adjustTiming    = tune;
    		useTimes        = now;
    		maxAdjustTiming = maxtune;
    		maxUseTimes     = maxnum;
    	}
    	
    	/**
    	 * Switches to another resolution's stored counters; nothing is saved for the old one.
    	 */
    	public void updateResolution(String pictureScale)
    	{
    		resolution		  = pictureScale;
    		initData();
    	}
    	
    	/**
    	 * Reads the current adjust value for this resolution; 0 means none is set, and nothing
    	 * happens. If the value equals the last one, the stored count goes up by one; otherwise
    	 * counting restarts at 1. With value 5 and count 7: a new value of 5 gives 8, and 6 gives
    	 * 1.
    	 */
    	public void update(ConfigData configdata)
    	{
    		int curNum = CameraPreference.getIntValue("CAMERA_PREFRENCES_ADV", CameraPreference.getExternalFlashAdjustKey(resolution), 0);
    		if (curNum != 0)
    		{
	    		int curentTime  = 1;
	    		
	    		if (curNum == adjustTiming)
	    		{
	    			curentTime = CameraPreference.getIntValue("CAMERA_PREFRENCES_ADV", CameraPreference.getAdjustTimingNumPreferenceKey(resolution), 0) + 1;
	    		}
	    		
	    		update(curNum, curentTime, configdata);
    		}
    	}
    	
    	/**
    	 * Reloads from preferences and repeats the maximum check without counting a new use.
    	 * Unlike update(), it passes the full resolution string.
    	 */
    	public void updateCache(ConfigData configdata)
    	{
    		initData();
    		
    		Log.d(TAG, "updateCache...");
    		
    		// With TUNEUPLOAD_RULE 20, count 22 and max 20, the max becomes 22. An upload happens
    		// only if the current value differs from the one recorded with the previous max.
    		if (useTimes > maxUseTimes && useTimes >= TUNEUPLOAD_RULE)
    		{
    			maxUseTimes = useTimes;
    			
    			CameraPreference.setIntValue("CAMERA_PREFRENCES_ADV", CameraPreference.getAdjustTimingMaxNumPreferenceKey(resolution), useTimes);
    			if (adjustTiming != maxAdjustTiming) 
    			{
    				maxAdjustTiming = adjustTiming;
    				CameraPreference.setIntValue("CAMERA_PREFRENCES_ADV", CameraPreference.getAdjustTimingMaxPreferenceKey(resolution), adjustTiming);
					if (resolution != null)
					{
						uploadAdjustTiming(resolution, adjustTiming, configdata);
	    			}
    			}
    		}
    	}
    	
    	private void update(int tune, int now, ConfigData configdata)
    	{
    		adjustTiming = tune;
    		// The count is saved right away, so it survives a restart even when no upload follows.
    		useTimes = now;

    		CameraPreference.setIntValue("CAMERA_PREFRENCES_ADV", CameraPreference.getAdjustTimingNumPreferenceKey(resolution), useTimes);
    		
    		if (useTimes > maxUseTimes && useTimes >= TUNEUPLOAD_RULE)
    		{
    			maxUseTimes = useTimes;
    			
    			CameraPreference.setIntValue("CAMERA_PREFRENCES_ADV", CameraPreference.getAdjustTimingMaxNumPreferenceKey(resolution), useTimes);
    			if (adjustTiming != maxAdjustTiming) 
    			{
    				maxAdjustTiming = adjustTiming;
    				CameraPreference.setIntValue("CAMERA_PREFRENCES_ADV", CameraPreference.getAdjustTimingMaxPreferenceKey(resolution), adjustTiming);
					if (resolution != null)
					{
						// Passes the resolution text before its first "(".
						uploadAdjustTiming(resolution.substring(0, resolution.indexOf("(")), adjustTiming, configdata);
	    			}
    			}
    		}
    	}
    }
	
	
	/**
	 * Called with true only when an upload returns code 0. It is also called with false for
	 * refusals and errors.
	 */
	public interface IResultListener {
	    void captureResult(boolean result);
	}
	
	private class MyOnDatabaseListener implements DeviceDataManager.OnDatabaseListener 
	{
		@Override
		public boolean onWriteXMLFinish() 
		{

			// The shown code never reads these callback return values.
			return false;
		}

		@Override
		public boolean onReadXMLFinish(DeviceData devicedata,
									   ConfigData configdata,
				                       ArrayList<HashMap<String, String>> Info) {
			boolean step=false;
			
			Log.d("onReadXMLFinish", "devicedata = " + devicedata);
			Log.d("onReadXMLFinish", "configdata = " + configdata);
			
			if(configdata != null)
			{
				Log.d("onReadXMLFinish", "email = " + configdata.getUserEmail());
			}
			
			Log.d("onReadXMLFinish", "infoList = " + Info);
			
			
			// A complete cached record sets XMLFilePath and BINFilePath from its keys, marks the
			// upload as cached, and resends it with the record's own type.
			if (devicedata != null 
					&& configdata != null
					&& Info != null) 
			{
				
				String  FilePath		= null;
				String  TYPE        	= null;
	
				for(HashMap<String, String> hash : Info)          
				{ 
					Set<String> keys = hash.keySet();     
					for (Iterator<String> it = keys.iterator(); it.hasNext(); )         
					{ 
						String key = it.next();       
						String value = hash.get(key);       
						
						Log.d("dbg", "key = " + key + "\t value = " + value);
	
						if (key.equals("FilePath")) 
						{
							XMLFilePath = value;
						} else if (key.equals("ExFilePath")) 
						{
							FilePath = value;
							BINFilePath = FilePath;
						} else if (key.equals("TYPE")) 
						{
							TYPE = value;
						} 
                    }
                }
				
				isCacheData = true;
				report(devicedata, configdata, FilePath, TYPE);
			} else 
			{
				// An incomplete record is deleted, and the next pending one is read.
				deleteXML(XMLFilePath);
				reportAgain();
			}
			
			return step;            
		}
		
		
		@Override
		public boolean onUploadFinish(int errcode, String type) 
		{
            Log.d(TAG, "onUploadFinish..." + errcode + " " + type);    
            
            // Results of cached resends are kept from the external listener; only fresh reports
            // reach it.
            if (monDatabaseListener != null && !isCacheData)
            {
            	monDatabaseListener.onUploadFinish(errcode, type);            	
            }
            
            if (type.equals(REPORT_TYPE_ADJUSTTIME))
            {
            	// Stores errcode for uploadAdjusttimingCache. A failure resets the stored max
            	// adjust value to 0, so a later updateCache sees a different value and uploads
            	// again. mAdjustTiming must exist by the time an adjust-time result arrives.
            	CameraPreference.setIntValue("CAMERA_PREFRENCES_ADV", CameraPreference.getAdjustTimingNeedUploadPreferenceKey(), errcode);
            	
            	if (errcode != 0) 
            	{
            		CameraPreference.setIntValue("CAMERA_PREFRENCES_ADV", CameraPreference.getAdjustTimingMaxPreferenceKey(mAdjustTiming.resolution), 0);
        		}
            }
            
            // Codes -1 and 1 keep the XML for a later retry; only 0 deletes it.
            if (errcode == -1 || errcode == 1)
            {
            	
            } else if(errcode == 0)
            {
    			deleteXML(XMLFilePath);
    		}
    		
    		// After a success with a network connection, the next cached report is sent.
    		if(errcode == 0 && Util.isNetworkConnected(connectivityManager))
    		{
    			reportAgain();
    		}
		    
			return false;            
		}
		
		public void onQueryDatabaseFinish_test(DeviceData devicedata
				                              ,ConfigData configdata){};
		
		
		public void onCheckServerFinish(DeviceData devicedata
				                       ,ConfigData configdata)
		{
			if (monDatabaseListener != null)
			{
				monDatabaseListener.onCheckServerFinish(devicedata, configdata);
			}
			
		}
		
		public void onRequestServerFinish(DeviceData devicedata
				                         ,ConfigData configdata)
		{
			if (monDatabaseListener != null)
			{
				monDatabaseListener.onRequestServerFinish(devicedata, configdata);
			}
			
		}
		
		public void onQueryConfigDataFinish_test(ConfigData configdata){};
		
		public void onSearchDetailsFinish(ConfigData configdata)
		{
			if (monDatabaseListener != null) 
			{
				monDatabaseListener.onSearchDetailsFinish(configdata);            	
            }
			
		}

		@Override
		public void onNewQueryConfigDataFinish(ConfigData configdata1
				                              ,ConfigData configdata2
				                              ,ConfigData configdata3
				                              ,ConfigData configdata4)
		{
			if (monDatabaseListener != null)
			{
				monDatabaseListener.onNewQueryConfigDataFinish(configdata1, configdata2, configdata3, configdata4);
			}
		}

		@Override
		public void onReportFlashCountFinash(String time)
		{
			
		}
		
		@Override
		public void onUserSelectionReportFinish(String err)
		{
			if (monDatabaseListener != null)
			{
				monDatabaseListener.onUserSelectionReportFinish(err);
			}
			
			Log.d("dbg", "err = " + err);
			
			// Stores the server's answer as the need-report flag; "0" stops the resends in
			// UserSelectionDev.update.
			CameraPreference.setStringValue("CAMERA_PREFRENCES_ADV", CameraPreference.getNeedReportUserSelectionDevKey(), err);
		}

		@Override
		public void onGetUploadRuleFinish(String type, String Dev, String Tune)
		{
			// All three values must be present. They are parsed as integers, then the
			// user-selection thresholds and the cached adjust timing are checked again under the
			// new rules.
			if (type != null && Dev != null && Tune != null)
			{	
				TYPE_RULE = Integer.valueOf(type);
				DEVUPLOAD_RULE = Integer.valueOf(Dev);
				TUNEUPLOAD_RULE = Integer.valueOf(Tune);
				
				reportUserSelection("", false);
				
				uploadAdjusttimingCache();
			}
			
			Log.d("dbg", "TYPE_RULE = " + TYPE_RULE);
			Log.d("dbg", "DEVUPLOAD_RULE = " + DEVUPLOAD_RULE);
			Log.d("dbg", "TUNEUPLOAD_RULE = " + TUNEUPLOAD_RULE);
		}
	}

}
