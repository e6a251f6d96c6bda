/*
 * Describes one image in the feedback grid by its id, file paths and a selection flag; it is
 * Serializable so the list can travel in an Intent extra.
 */
package com.allavan.sciflycam.about;

import android.util.Log;

import java.io.Serializable;

public class ImageItem implements Serializable {
	public String imageId;
	public String thumbnailPath;
	public String sourcePath;
	public String tmpPath;
	public boolean isSelected = false;
	
	private static final long serialVersionUID = -7188270558443739436L;
	
	public void print() {
		Log.d("ImageItem", "imageId : " + this.imageId);
		Log.d("ImageItem", "thumbnailPath : " + this.thumbnailPath);
		Log.d("ImageItem", "sourcePath : " + this.sourcePath);
		Log.d("ImageItem", "tmpPath : " + this.tmpPath);
	}
}
