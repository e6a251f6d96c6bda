/*
 * Loads bitmaps into ImageViews off the UI thread and keeps them in a memory cache of soft
 * references keyed by path. displayBmp picks the thumbnail or the source path and serves a cached
 * bitmap at once. Otherwise it decodes on a new thread, caches the result and posts refreshView
 * back through h. refreshView also writes a tmpPath onto each matching ImageItem in the list given
 * to setCacheDataList, which ImagePublishAdapter shares through the getInstance singleton.
 */
package com.allavan.sciflycam.about;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.widget.ImageView;

import com.allavan.sciflycam.utils.Tools;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.lang.ref.SoftReference;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

public class ImageDisplayer {
    public Handler h = new Handler();
    public final String TAG = getClass().getSimpleName();
    private Context context;
    /**
     * Soft references let the VM clear bitmaps under memory pressure; a cleared entry keeps its
     * key, and displayBmp reloads the image when it finds the reference empty.
     */
    private ConcurrentHashMap<String, SoftReference<Bitmap>> imageCache = new ConcurrentHashMap<String, SoftReference<Bitmap>>();

    private static ImageDisplayer mInstance;

    private static final int THUMB_WIDTH = 256;
    private static final int THUMB_HEIGHT = 256;

    private int mScreenWidth;
    private int mScreenHeight;

    private List<ImageItem> mDataList = null;

    /**
     * Prefers the application context, so the shared instance does not hold on to an Activity.
     * Screen size is read once here and used as the bound for full-size decodes.
     */
    public ImageDisplayer(Context context) {
        if (context.getApplicationContext() != null) {
            this.context = context.getApplicationContext();
        } else {
            this.context = context;
        }

        DisplayMetrics dm = this.context.getResources().getDisplayMetrics();
        mScreenWidth = dm.widthPixels;
        mScreenHeight = dm.heightPixels;

    }

    /**
     * The first caller's context creates the instance; contexts passed on later calls are ignored.
     */
    public static ImageDisplayer getInstance(Context context) {
        if (mInstance == null) {
            synchronized (ImageDisplayer.class) {
                mInstance = new ImageDisplayer(context);
            }
        }

        return mInstance;
    }

    public void setCacheDataList(List<ImageItem> list) {
        mDataList = list;
    }

    public void put(String str, Bitmap bmp) {
        if (TextUtils.isEmpty(str) || bmp == null) {
            return;
        }

        imageCache.put(str, new SoftReference<Bitmap>(bmp));
    }

    /**
     * 显示缩略图
     */
    public void displayBmp(final ImageView iv, final String thumbPath, final String sourcePath) {
        displayBmp(iv, thumbPath, sourcePath, true);
    }

    public void displayBmp(final ImageView iv, final String thumbPath, final String sourcePath, final boolean showThumb) {

        if (TextUtils.isEmpty(thumbPath) && TextUtils.isEmpty(sourcePath)) {
            Log.e(TAG, "no paths pass in");
            return;
        } else if (iv.getTag() != null && iv.getTag().equals(sourcePath)) {
            return;
        }

        showDefault(iv);

        final String path;
        if (!TextUtils.isEmpty(thumbPath) && showThumb) {
            path = thumbPath;
        } else if (!TextUtils.isEmpty(sourcePath)) {
            path = sourcePath;
        } else {
            return;
        }

        iv.setTag(path);

        // Thumbnail entries get the size appended to the key, so "/x.jpg" becomes "/x.jpg256256";
        // a thumbnail and a full decode of the same file therefore occupy separate entries.
        if (imageCache.containsKey(showThumb ? (path + THUMB_WIDTH + THUMB_HEIGHT) : path)) {

            SoftReference<Bitmap> reference = imageCache.get(showThumb ? (path + THUMB_WIDTH + THUMB_HEIGHT) : path);
            Bitmap imgInCache = reference.get();

            if (imgInCache != null) {
                refreshView(iv, imgInCache, path, sourcePath);
                return;
            }
        }

        // Clears the view so it shows nothing, rather than its previous bitmap, while the decode
        // runs.
        iv.setImageBitmap(null);

        new Thread() {
            Bitmap img;

            @Override
            public void run() {

                String threadPath = path;

                try {
                    // The thumbnail file is decoded as is. If the thumbnail was not the chosen
                    // path, or decoding gave null, compressImg downsamples the source file
                    // instead. Any exception, including a missing file, leaves img null.
                    if (threadPath != null && threadPath.equals(thumbPath)) {
                        img = BitmapFactory.decodeFile(threadPath);
                    }

                    if (img == null) {
                        img = compressImg(sourcePath, showThumb);
                    }

                } catch (Exception e) {
                    Log.e(TAG, "can't decode " + threadPath, e);
                }

                // Only successful decodes are cached; refreshView is still posted but returns at
                // once on a null bitmap.
                if (img != null) {
                    ImageDisplayer.this.put(showThumb ? (threadPath + THUMB_WIDTH + THUMB_HEIGHT) : threadPath, img);
                }

                // h was created with the instance, so with the default constructor the runnable
                // runs on that thread's Looper, where the ImageView may be touched.
                h.post(new Runnable() {

                    @Override
                    public void run() {
                        refreshView(iv, img, path, sourcePath);
                    }
                });
            }
        }.start();
    }

    /**
     * Does nothing, not even set the bitmap, until setCacheDataList has supplied a list. Each item
     * whose sourcePath matches gets tmpPath set to the path that Tools.saveBitmap returns for this
     * bitmap.
     */
    private void refreshView(ImageView imageView, Bitmap bitmap, String path, String sourcePath) {
        if (imageView == null 
        		|| bitmap == null 
        		|| path == null
        		|| mDataList == null) {
            return;
        }
        
        imageView.setImageBitmap(bitmap);
        imageView.setTag(path);

        for (int i = 0; i < mDataList.size(); i++) {
        	if (sourcePath.equals(mDataList.get(i).sourcePath)) {
        		String tmpPath = Tools.saveBitmap(context, bitmap, sourcePath, "_capturelog");
        		mDataList.get(i).tmpPath = tmpPath;
        	}
        }
    }

    private void showDefault(ImageView iv) {

    }
    
    /**
     * The first pass decodes only the bounds, and the stream is reopened because that read
     * consumed it. scaleExp is the smallest shift that makes both dimensions fit the limit. For a
     * 1024x768 thumbnail, 1024>>2=256 and 768>>2=192, so scaleExp is 2 and inSampleSize is 4.
     * Without showThumb the limit is the screen size.
     */
    public Bitmap compressImg(String path, boolean showThumb) throws IOException {
    	BufferedInputStream in = new BufferedInputStream(new FileInputStream(new File(path)));
        BitmapFactory.Options opt = new BitmapFactory.Options();
        opt.inJustDecodeBounds = true;
        BitmapFactory.decodeStream(in, null, opt);
        in.close();

        int scaleExp = 0;
        if (showThumb) {
            while ((opt.outWidth >> scaleExp) > THUMB_WIDTH 
            		|| (opt.outHeight >> scaleExp) > THUMB_HEIGHT) {
                scaleExp++;
            }

            BufferedInputStream in2 = new BufferedInputStream(new FileInputStream(new File(path)));
            opt.inSampleSize = (int) Math.pow(2, scaleExp);
            opt.inJustDecodeBounds = false;

            Bitmap bitmap = BitmapFactory.decodeStream(in2, null, opt);
            in2.close();

            return bitmap;
        } else {

            while ((opt.outWidth >> scaleExp) > mScreenWidth 
            		|| (opt.outHeight >> scaleExp) > mScreenHeight) {
                scaleExp++;
            }
            
            BufferedInputStream in2 = new BufferedInputStream(new FileInputStream(new File(path)));
            opt.inSampleSize = (int) Math.pow(2, scaleExp);
            opt.inJustDecodeBounds = false;
            Bitmap bitmap = BitmapFactory.decodeStream(in2, null, opt);
            in2.close();
            return bitmap;
        }
    }


    public interface ImageCallback {
        public void imageLoad(ImageView iv, Bitmap bitmap, Object... params);
    }
}
