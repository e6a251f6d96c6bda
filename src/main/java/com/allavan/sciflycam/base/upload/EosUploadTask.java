package com.allavan.sciflycam.base.upload;

import java.util.HashMap;

/**
 * Container to manage a uploading task.
 */
public class EosUploadTask {
	
	private int 					mMethod;
	private String 					mPath;							// the file path which to upload
	private String 					mUrl;							// the http url to receive the uploaded data
	private HashMap<String, String> mParam;							// the file param
	private EosUploadListener 		mListener;
	
	/**
	 * With this constructor method stays 0, and param and listener stay null.
	 */
	public EosUploadTask(String path, String url) {
		mPath = path;
		mUrl = url;
	}
	
	/**
	 * @param method : upload method
	 * @param path : full path of a file
	 * @param url : destination url(address)
	 * @param param : Object, the key-value maps of file attributes 
	 */
	public EosUploadTask(int method, String path, String url, HashMap<String, String> param) {
		// Chains through the two-argument constructor so path and url are set in one place.
		this(path, url);
		mMethod = method;
		mParam = param;
	}
	
	public EosUploadTask(int method, String path, String url, HashMap<String, String> param,
			EosUploadListener listener) {
		this(method, path, url, param);
		mListener = listener;
	}
	
	public final void setMethod(int method) { mMethod = method; }
	public final void setPath(String path) { mPath = path; }
	public final void setUrl(String url) { mUrl = url; }
	public final void setParam(HashMap<String, String> param) { mParam = param; }
	public final void setListener(EosUploadListener listener) { mListener = listener; }
	
	public final int getMethod() { return mMethod; }
	public final String getPath() { return mPath; }
	public final String getUrl() { return mUrl; }
	/**
	 * Returns the same map passed to the constructor or setParam, not a copy, so changes made to
	 * it affect this task.
	 */
	public final HashMap<String, String> getParam() { return mParam; }
	public final EosUploadListener getListener() {return mListener;}
}
