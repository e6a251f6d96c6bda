/*
 * Acts as a facade over the device-configuration stores: each public call builds a fresh
 * DBAdapter, NewDBAdapter, ServerAdapter or XMLAdapter with the shared context and forwards to it,
 * so no adapter outlives one call. Results come back either as return values or through the
 * OnDatabaseListener held here, which setOnDatabaseListener must supply before any call that
 * reports through it. dataCheck is the one path that routes a server reply through mhandler. That
 * handler compares configuration times and, only when the server copy is newer, notifies the
 * listener and rewrites the local U03 database. IMEI is static, so one lookup serves every
 * instance.
 */
package com.allavan.sciflycam.database;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.telephony.TelephonyManager;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

public class DeviceDataManager {

	/**
	 * Handed to every adapter built after it is set; since adapters are created per call,
	 * replacing it affects the next call only.
	 */
	private OnDatabaseListener monDatabaseListener;
	private Context mcontext;
	/**
	 * Shared by all instances; filled on the first construction and looked up again by later
	 * constructions only while it is still null.
	 */
	public static String IMEI = null;
	
	public DeviceDataManager(Context context) {
		mcontext = context;
		if (IMEI == null) getIMEI();
	}
	
	private void getIMEI() {
		 TelephonyManager  telephonyManager   =  (TelephonyManager)mcontext.getSystemService(Context.TELEPHONY_SERVICE);
		 IMEI  =  telephonyManager.getDeviceId();
		 Log.d("dbmgr","IMEI = " + IMEI);
	}
	
	/**
	 * U03 and U05 differ only in the third DBAdapter argument (U03_DATABASE_SOURCE vs
	 * U05_DATABASE_SOURCE). No listener is passed, so the result comes only from the return value.
	 */
	public ConfigData queryDatabaseU03(String devicename, String devicemanufacturer) {
		DBAdapter mDBAdapter = new DBAdapter(mcontext, null, DBAdapter.U03_DATABASE_SOURCE);
		return mDBAdapter.queryData( devicename,  devicemanufacturer);
	}
	public ConfigData queryDatabaseU05(String devicename, String devicemanufacturer) {
		DBAdapter mDBAdapter = new DBAdapter(mcontext, null, DBAdapter.U05_DATABASE_SOURCE);
		return mDBAdapter.queryData( devicename,  devicemanufacturer);
	}
	public void requestServer(DeviceData devicedata) {
		// The listener goes to the server adapter, so the reply to this search reaches the caller
		// directly, unlike dataCheck.
		ServerAdapter mServerAdapter = new ServerAdapter(monDatabaseListener);
		mServerAdapter.searchServer(mcontext, devicedata);
	}
	
	public void insertDatabase(Context context, DeviceData devicedata, 
			ConfigData configdata) {
		DBAdapter mDBAdapter = new DBAdapter(mcontext,monDatabaseListener,
				DBAdapter.U03_DATABASE_SOURCE);
		mDBAdapter.insertData(context, devicedata, configdata);
	}

	/**
	 * Passes a null listener and mhandler instead, so the server reply is filtered by mhandler
	 * before anything reaches the listener.
	 */
	public void dataCheck(DeviceData DBdevicedata) {
		Log.d("dbmgr","dataCheck");
		DBdevicedata.Println();
		ServerAdapter mServerAdapter = new ServerAdapter(null);
		mServerAdapter.setHandler(mhandler);
		mServerAdapter.searchServer(mcontext, DBdevicedata);
	}
	
	@SuppressLint("HandlerLeak")
	private Handler mhandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			Bundle data = msg.getData();
			int time =data.getInt("ConfigTime");
			DeviceData dev = data.getParcelable("DeviceData");
			ConfigData con = data.getParcelable("ConfigData");
			// Only a strictly newer configuration goes on: a bundle ConfigTime of 5 with
			// con.getConfigTime() of 6 notifies and updates, while 5 or less does nothing; a
			// missing ConfigTime key reads as 0. The listener is called without a null check, so
			// it must be set before dataCheck.
			if (con != null && con.getConfigTime()>time) {
				monDatabaseListener.onCheckServerFinish(dev,con);
				updateDatabase(mcontext,dev,con);
			}
		}
	};

	public void uploadServer(DeviceData devicedata,
			ConfigData configdata,String filePath ,String type) {
		ServerAdapter mServerAdapter = new ServerAdapter(monDatabaseListener);
		mServerAdapter.reportServer(mcontext ,devicedata,configdata,filePath,type);
	}
	
	public void uploadDetails(DeviceData devicedata,
			ConfigData configdata) {
		ServerAdapter mServerAdapter = new ServerAdapter(monDatabaseListener);
		mServerAdapter.reportDetails(devicedata,configdata);
	}
	
	public void updateDatabase(Context context,DeviceData devicedata,
			ConfigData configdata) {
		DBAdapter mDBAdapter = new DBAdapter(mcontext,monDatabaseListener,
				DBAdapter.U03_DATABASE_SOURCE);
		mDBAdapter.updataDatabase(context, devicedata, configdata);
	}
	
	public String writeXML(DeviceData devicedata,
			ConfigData configdata, String exfilepath,String type) {
		XMLAdapter mXMLAdapter = new XMLAdapter(mcontext);
		return mXMLAdapter.Write(devicedata,configdata,exfilepath,type);	
	}
	
	/**
	 * Nothing is returned; the parsed result reaches the caller only through the listener passed
	 * to XMLAdapter.
	 */
	public void readXML(String filepath) {
		XMLAdapter mXMLAdapter = new XMLAdapter(mcontext);
		mXMLAdapter.ReadXML(monDatabaseListener,filepath);
	}
	
	public void deleteXML(String filepath) {
		XMLAdapter mXMLAdapter = new XMLAdapter(mcontext);
		mXMLAdapter.deleteXML(filepath);
	}
	
	public ArrayList<String> getAllXML() {
		XMLAdapter mXMLAdapter = new XMLAdapter(mcontext);
		return mXMLAdapter.getAllXML();
	}
	
	/**
	 * Runs synchronously. It reads calibration and user-selection rows through NewDBAdapter, which
	 * returns null for a source with no rows, then does the U03 and U05 lookups. It hands all four
	 * results, any of which may be null, to the listener in that order, so the listener must
	 * already be set.
	 */
	public void newQueryConfigData(String devicename, String devicemanufacturer) {
		ConfigData mConfigData_CAL;
		ConfigData mConfigData_USER;
		ConfigData mConfigData_U03;
		ConfigData mConfigData_U05;
		
		NewDBAdapter newDBAdapter = new NewDBAdapter(mcontext);
		mConfigData_CAL = newDBAdapter.getConfigData(null, NewDBAdapter.SOURCE_CALIBRATION);
		mConfigData_USER = newDBAdapter.getConfigData(null, NewDBAdapter.SOURCE_USER_SELECTION);
		mConfigData_U03 = queryDatabaseU03( devicename,  devicemanufacturer);
		mConfigData_U05 = queryDatabaseU05( devicename,  devicemanufacturer);
		monDatabaseListener.onNewQueryConfigDataFinish(
				mConfigData_CAL,
				mConfigData_USER,
				mConfigData_U03,
				mConfigData_U05);
	}
	
	public void reportUserSelection(
			String usermod, String userfac, String filePath){
		ServerAdapter mServerAdapter = new ServerAdapter(monDatabaseListener);
		mServerAdapter.UserSelectionReport(mcontext, usermod, userfac, filePath);
	}
	
	public void reportFlashCount(DeviceData devicedata, String time, String flashcount, String serial){
		ServerAdapter mServerAdapter = new ServerAdapter(monDatabaseListener);
		mServerAdapter.reportFlashCount(mcontext, devicedata, time, flashcount, serial);
	}
	
	public void getUploadRule(){
		ServerAdapter mServerAdapter = new ServerAdapter(monDatabaseListener);
		mServerAdapter.getUploadRule(mcontext);
	}
	
	public void InsetDataCAL(ConfigData configData) {
		NewDBAdapter db = new NewDBAdapter(mcontext);
		db.insertContactCAL(configData);
	}

	public void InsetDataUSER(ConfigData configData){
		NewDBAdapter db = new NewDBAdapter(mcontext);
		db.insertContactUSER(configData);
	}
	
	/**
	 * The return value is discarded; the merged calibration data arrives only through
	 * onQueryConfigDataFinish_test.
	 */
	public void test_newGetConfigData() {
		NewDBAdapter db = new NewDBAdapter(mcontext);
		db.getConfigData(monDatabaseListener, NewDBAdapter.SOURCE_CALIBRATION);
	}
	
	public String getFatherMobileModel(String mobileModel,String deviceMF) {
		
		DBAdapter db = new DBAdapter(mcontext,monDatabaseListener,
				DBAdapter.U03_DATABASE_SOURCE);
		return db.getFatherMobileModel(mobileModel,deviceMF);
	}
	
	private ArrayList<HashMap<String, String>> getDeviceList() {
		DBAdapter mDBAdapter = new DBAdapter(mcontext,monDatabaseListener,
				DBAdapter.U03_DATABASE_SOURCE);
		return mDBAdapter.getDeviceList();
	}
	
	/**
	 * Collects each distinct key across all maps of the device list in first-seen order; for
	 * [{A=m1},{A=m2},{B=m3}] it returns [A, B]. Returns null, not an empty list, when the device
	 * list is null or empty.
	 */
	public ArrayList<String> getDeviceManufacturer() {
		ArrayList<String> MFlist = new ArrayList<String>();
		
		ArrayList<HashMap<String, String>> devlist = getDeviceList();
		if (devlist != null && devlist.size() >= 1) {
			//get DeviceManufacturer
			MFlist = new ArrayList<String>();
			MFlist.clear();
			for(HashMap<String , String> hash : devlist)
			{
			    for(Iterator<String> it = hash.keySet().iterator();it.hasNext();){
			        String key = it.next();
			        if (!MFlist.contains(key))
			        	MFlist.add(key);
			    }
			}
			for (int i=0;i<MFlist.size();i++)
				Log.d("dbmgr",MFlist.get(i));
			return MFlist;
		} else {
			return null;
		}
	}
	
	/**
	 * Returns the value of every entry whose key equals _deviceMF, keeping duplicates; for
	 * [{A=m1},{A=m2},{B=m3}] and "A" it returns [m1, m2]. _deviceMF must be non-null because
	 * equals is called on it. The result is null when the device list is null or empty, and empty
	 * when no key matches.
	 */
	public ArrayList<String> getDeviceMobileModel(String _deviceMF) {
		ArrayList<String> MMlist;
		ArrayList<HashMap<String, String>> devlist = getDeviceList();
		if (devlist != null && devlist.size() >= 1) {
			//get the mobile models of the given manufacturer
			MMlist = new ArrayList<String>();
			MMlist.clear();
			for(HashMap<String , String> hash : devlist)
			{
			    for(Iterator<String> it = hash.keySet().iterator();it.hasNext();){
			        String key = it.next();
			        String value = hash.get(key);
			        if (_deviceMF.equals(key)) {
			        	MMlist.add(value);
			        }
			    }
			}
			for (int i=0;i<MMlist.size();i++)
				Log.d("dbmgr",MMlist.get(i));
			return MMlist;
		} else {
			return null;
		}
	}
	public void setOnDatabaseListener(OnDatabaseListener onDatabaseListener) {
		monDatabaseListener = onDatabaseListener;
	}

	/**
	 * Within this file onCheckServerFinish is called from mhandler and onNewQueryConfigDataFinish
	 * from newQueryConfigData, and NewDBAdapter.getConfigData calls onQueryConfigDataFinish_test;
	 * the other callbacks depend on the adapters the listener is passed to.
	 */
	public interface OnDatabaseListener {
		
		/*
		 * 1.server返回配置数据时，check是否需要更新
		 * 2.需要更新时，返回ConfigData不为null
		 */
		public void onCheckServerFinish (DeviceData dev, ConfigData con);
		
		public void onNewQueryConfigDataFinish(ConfigData mConfigData_CAL, 
				ConfigData mConfigData_USER, ConfigData mConfigData_U03,ConfigData mConfigData_U05);
		
		public void onRequestServerFinish(DeviceData dev, ConfigData  con);
		public boolean onUploadFinish(int serverRspCode, String serverRspContent);
		public boolean onWriteXMLFinish();
		
		public void onQueryDatabaseFinish_test(DeviceData dev, ConfigData con);
		public void onUserSelectionReportFinish(String result);
		
		public void onQueryConfigDataFinish_test(ConfigData dev);
		
		public boolean onReadXMLFinish(DeviceData dev, 
				ConfigData con, ArrayList<HashMap<String, String>> infoList );
		
		public void onReportFlashCountFinash(String result);
		
		public void onGetUploadRuleFinish(String ver,String stype, String minute);
		
		public void onSearchDetailsFinish(ConfigData mConfigData);
		
	}

}
