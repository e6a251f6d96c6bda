/*
 * Builds JSON queries for app package details and posts them to one fixed server URL, returning
 * the raw response body. Each public getInfor fills in an interface id and the SDK level, plus a
 * package field. The one-argument form sends a package-name array; the versioned form sends a
 * one-object apkList. Both then call getJsonString. That method adds a Tcip header built from
 * bbNumber, the URL, the JSON and timestamps, writes the body, and reads all lines back. Errors
 * are printed, not thrown: failed JSON steps just leave fields out, and a failed request gives an
 * empty string.
 */
package com.valdafen.utils.upgrade.manager;

import android.util.Log;

import com.valdafen.utils.upgrade.UpgradeServerConstants;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UpgradeServerManager {
	
	private static final String TAG = "UpgradeServerManager";
	/**
	 * 查询单个apk的详情
	 * @param pkgName 字符串类型 ，1个包名
	 * @return 服务器返回的字符串
	 */
	public static  String getInfor(String pkgName , String bbNumber){
		JSONObject jsonObj = new JSONObject();
		try {
			jsonObj.put("ifid", "ApkDetail");
			jsonObj.put("tvos", android.os.Build.VERSION.SDK_INT);
			jsonObj.put("pkgName", array2Json(new String[]{pkgName}));
		} catch (JSONException e1) {
			e1.printStackTrace();
		}
		
		// The request is sent even if building the JSON failed part way, with whatever keys were
		// already added.
		return getJsonString(jsonObj , bbNumber);
	}
	
	/**
	 * 查询指定版本apk的详情
	 * @param pkgName 字符串类型  ，1个包名
	 * @param vers  字符串类型    ，1个版本号
	 * @return 服务器返回的字符串
	 */
	public static String getInfor(String pkgName , String vers ,String bbNumber) {
		JSONObject jsonObj = new JSONObject();
		
		try {
			jsonObj.put("ifid", "ApkVerDetail");
			jsonObj.put("tvos", android.os.Build.VERSION.SDK_INT);
			// With pkgName "a" and vers "2", this yields [{"pkgName":"a","ver":"2"}].
			jsonObj.put("apkList", sortString2Json("pkgName", pkgName, "ver", vers));
		} catch (JSONException e1) {
			e1.printStackTrace();
		}
		
		return getJsonString(jsonObj , bbNumber);
	}
	/**    
	  * 根据String数组 转化为 Json类型
	  * @param arrays 需要转换的String数组    
	  * @return 转换好的JSONArray格式
	  */
	private static JSONArray array2Json(String[] arrays){
		// A null array gives null, and put then stores nothing for that key.
		if(null == arrays) return null;
		JSONArray jsonArray = null;
		try {
			jsonArray = new JSONArray();
	        for (int i = 0; i < arrays.length; i++){
	            jsonArray.put(i, arrays[i].toString());
	        }
		} catch (JSONException e) {
			e.printStackTrace();
			// A failed put leaves null instead of a partial array.
			jsonArray = null;
		}
		return jsonArray;
	}

	/**    
	  * 根据字符串 转化为Json数组
	  * @param varName key值
	  * @param str 根据key,json数组内的value字符串   
	  * @return 转换好的JSONArray格式
	  */
	private static JSONArray sortString2Json(String varName , String str ,String ver_name , String versionsCode){
		JSONArray res = new JSONArray();
		JSONObject temp = new JSONObject();
		try {
			temp.put(varName, str);
			// String.valueOf turns a null version into the text "null", not a missing value.
			temp.put(ver_name,String.valueOf(versionsCode));
			res.put(temp);
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return res;
	}

	/**
	 * Sends the JSON as a UTF-8 POST body, because setDoOutput makes it a POST. The response lines
	 * are joined with no line breaks.
	 */
	private static String getJsonString(JSONObject jsonObj ,String bbNumber ){
		StringBuffer result = new StringBuffer();
		StringBuffer headerBuffer = new StringBuffer("");
		try {
			URL url = new URL(UpgradeServerConstants.SERVER_URL);
			HttpURLConnection HttpUrl = (HttpURLConnection) url.openConnection();
			HttpUrl.setRequestProperty("Content-Type", "text/json; charset=UTF-8");
			
			headerBuffer.append(bbNumber).append("_");
			
			// currentTimeMillis is read separately in each append, so the timestamps in the header
			// can differ from one another.
			headerBuffer.append(bbNumber)
			.append(UpgradeServerConstants.SERVER_URL)
			.append(jsonObj.toString())
			.append(System.currentTimeMillis())
			.append(System.currentTimeMillis())
			.append("_");
			
			headerBuffer.append(System.currentTimeMillis()).append("_");
			
			headerBuffer.append(bbNumber)
			.append(UpgradeServerConstants.SERVER_URL)
			.append(jsonObj.toString())
			.append("BQ00ADRD0000MB01")
			.append(System.currentTimeMillis());
			
			// The header has to be set here, before getOutputStream, because request properties
			// cannot be changed once the connection is open.
			HttpUrl.setRequestProperty("Tcip",headerBuffer.toString());
			HttpUrl.setDoOutput(true);
			Writer writer = new OutputStreamWriter(HttpUrl.getOutputStream(), "utf-8");
			writer.write(jsonObj.toString());
            writer.flush();
			HttpUrl.connect();
			InputStream is = HttpUrl.getInputStream();
			BufferedReader reader = new BufferedReader(new InputStreamReader(is, "utf-8"));
			String line = null;
			while ((line = reader.readLine()) != null) {
				result.append(line);
			}
			reader.close();
			writer.close();
			HttpUrl.disconnect();
		} catch (Exception e) {
			// On any failure, result holds whatever was read so far, which is usually empty. The
			// reader and writer are not closed on this path.
			e.printStackTrace();
		}
		
		// Logging runs on both success and failure, so the header and the exchange are always
		// written to the debug log.
		Log.d(TAG, "GET Version Request URL:" + UpgradeServerConstants.SERVER_URL);
		Log.d(TAG, "GET Version header property:" + headerBuffer.toString());
		Log.d(TAG, "GET Version reqeust:" + jsonObj.toString());
		Log.d(TAG, "GET Version Response:" + result.toString());
		return result.toString();
	}
}
