/*
 * Callback that receives an integer state when an upload completes.
 */
package com.allavan.sciflycam.base.upload;

public interface EosUploadListener {
	public void onUploadCompleted(int state);
}
