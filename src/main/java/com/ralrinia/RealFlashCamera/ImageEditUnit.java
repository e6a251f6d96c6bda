/*
 * Holds, in one process-wide instance, the bitmaps and file that the camera and edit screens pass
 * between each other: the original photo, its thumbnail, the chosen edit result, an auto-fix
 * result and a file. Callers set and read them through plain accessors. Reads and writes of the
 * auto-fix bitmap are synchronized on mAutoFixLock; the other fields have no locking. Stored
 * bitmaps are released here, as the two clean methods recycle them and clear the references.
 */
package com.ralrinia.RealFlashCamera;

import android.graphics.Bitmap;

import java.io.File;

public class ImageEditUnit {
	private Bitmap mOriginalBitmap = null;
	private Bitmap mThumbnailBitmap = null;
	private Bitmap mEditResultBitmap = null;
	private Bitmap mAutoFixResultBitmap = null;
	private File mPQFile = null;
	private Object mAutoFixLock = new Object();
	private static ImageEditUnit mInstance = null;
	
	/**
	 * Created lazily on the first call, with no locking around the check.
	 */
	public static ImageEditUnit getInstance(){
		if(mInstance == null){
			mInstance = new ImageEditUnit();
		}
		return mInstance;
	}
	
	public void setOriginalBitmap(Bitmap originalBitmap){
		mOriginalBitmap = originalBitmap;
	}
	
	public Bitmap getOriginalBitmap(){
		return mOriginalBitmap;
	}
	
	public void setThumbnailBitmap(Bitmap thumbnailBitmap){
		mThumbnailBitmap = thumbnailBitmap;
	}
	
	public Bitmap getThumbnailBitmap(){
		return mThumbnailBitmap;
	}
	
	public void setEditResultBitmap(Bitmap editResultBitmap){
		mEditResultBitmap = editResultBitmap;
	}
	
	public Bitmap getEditResultBitmap(){
		return mEditResultBitmap;
	}
	
	public void setAutoFixResultBitmap(Bitmap autoFixResultBitmap){
		synchronized (mAutoFixLock) {
			mAutoFixResultBitmap = autoFixResultBitmap;
		}
	}
	
	public Bitmap getAutoFixResultBitmap(){
		synchronized (mAutoFixLock) {
			return mAutoFixResultBitmap;
		}
	}
	
	public void setPQDealFile(File pqFile){
		mPQFile = pqFile;
	}
	
	public File getPQDealFile(){
		return mPQFile;
	}
	
	/**
	 * Leaves the auto-fix bitmap alone, since cleanAutoFixData handles it. The edit result
	 * recycled here may be the thumbnail that ImageEditActivity kept unrecycled.
	 */
	public void cleanImageEditData(){
		if(mOriginalBitmap != null && !mOriginalBitmap.isRecycled()){
			mOriginalBitmap.recycle();
		}
		mOriginalBitmap = null;
		
		if(mThumbnailBitmap != null && !mThumbnailBitmap.isRecycled()){
			mThumbnailBitmap.recycle();
		}
		mThumbnailBitmap = null;
		
		if(mEditResultBitmap != null && !mEditResultBitmap.isRecycled()){
			mEditResultBitmap.recycle();
		}
		mEditResultBitmap = null;
		
		mPQFile = null;
	}

	public void cleanAutoFixData(){
		synchronized (mAutoFixLock) {
			if(mAutoFixResultBitmap != null && !mAutoFixResultBitmap.isRecycled()){
				mAutoFixResultBitmap.recycle();
			}
			mAutoFixResultBitmap = null;
		}
	}
}
