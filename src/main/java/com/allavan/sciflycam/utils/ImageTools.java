/*
 * Provides bitmap shaping, save-folder resolution, picture-size strings and timestamp or logo
 * watermarks for the camera. Circle and rounded-square crops first paint a grey mask shape, then
 * composite the source over it with SRC_IN so only the masked pixels survive. Picture sizes travel
 * as "W x H(a:b)" strings: getPictureSize(int,int) builds them and getPictureSize(String) parses
 * them back. isSameRatio compares two such strings by snapping each to the nearest SUPPORT_RATIO
 * entry. Watermarking rotates a canvas over a mutable bitmap to undo the EXIF orientation, then
 * calls the full drawTextWithBackground overload, which works in two static scratch rectangles
 * shared by every call.
 */
package com.allavan.sciflycam.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Bitmap.Config;
import android.graphics.BitmapFactory;
import android.graphics.BitmapFactory.Options;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Paint.Align;
import android.graphics.Paint.Style;
import android.graphics.PorterDuff.Mode;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.os.Environment;
import android.util.Log;

import com.allavan.sciflycam.base.CameraController;
import com.allavan.sciflycam.base.CameraPreference;
import com.ralrinia.RealFlashCamera.R;

import java.io.File;
import java.util.Iterator;
import java.util.List;

public class ImageTools {
	private static final String LOGTAG = "ImageTools";

    /**
     * Together with the border width this fixes the ring thickness in proportion to the circle: a
     * radius of 153 gets a 10 px ring, and a radius of 76 gets 10*76/153, about 4.97 px.
     */
    private static final float BASE_BITMAP_RADIUS = 153f;
    private static final float BASE_BITMAP_BORDER_WIDTH = 10f;
    public static final String RESOLUTION_X = " x ";
    /**
     * Candidate aspect ratios, whose quotients are about 1.778, 1.6, 1.333 and 1.0. Every ratio
     * label and every ratio comparison in this class snaps to one of these four.
     */
    private static final CameraController.Size[] SUPPORT_RATIO = {
            new CameraController.Size(16, 9),
            new CameraController.Size(16, 10),
            new CameraController.Size(4, 3),
            new CameraController.Size(1, 1)
    };
	
    /**
     * 缩放图片
     * 
     * @param bgimage
     *            源图片资源
     * @param newWidth
     *            缩放后宽度
     * @param newHeight
     *            缩放后高度
     * @return
     */
    public static Bitmap zoomImage(Bitmap bgimage, double newWidth,
            double newHeight) {
        // 获取这个图片的宽和高
        float width = bgimage.getWidth();
        float height = bgimage.getHeight();
        // 创建操作图片用的matrix对象
        Matrix matrix = new Matrix();
        // 计算宽高缩放率
        float scaleWidth = ((float) newWidth) / width;
        // Each axis is scaled on its own, so the aspect ratio changes unless the targets share it.
        // For example, 400x300 scaled to 200x200 uses factors 0.5 and about 0.667.
        float scaleHeight = ((float) newHeight) / height;
        // 开始缩放
        matrix.postScale(scaleWidth, scaleHeight);
        // 创建新的图片
        Bitmap bitmap = Bitmap.createBitmap(bgimage, 0, 0, (int) width,
                (int) height, matrix, true);
        // The filter flag asks for bilinear sampling while the matrix is applied. The source
        // bitmap is left as it was.
        return bitmap;
    }

    /**
     * To make a photo a circle
     * 
     * @param bitmap
     *            source bitmap
     * @return
     */
    public static Bitmap getCircleBitmap(Bitmap bitmap) {
        // Unlike the path overload, this one does not recycle the input, so the caller still owns
        // it.
        return getRoundedCornerBitmap(bitmap);
    }

    /**
     * To make a photo a circle
     * 
     * @param bitmapPath
     *            the path of photo
     * @return
     */
    public static Bitmap getCircleBitmap(String bitmapPath) {
        // decodeFile gives null for a missing or undecodable file. getRoundedCornerBitmap then
        // returns null as well.
        Bitmap src = BitmapFactory.decodeFile(bitmapPath);
        Bitmap ret = getRoundedCornerBitmap(src);
        // The decoded source was created here and is only needed until the circle copy is drawn,
        // so it is recycled straight away.
        if (src != null) {
            src.recycle();
        }
        return ret;
    }

    /**
     * To make a photo a circle
     * 
     * @param bitmap
     *            source bitmap
     * @return the bitmap which be dealth with.
     */
    public static Bitmap getRoundedCornerBitmap(Bitmap bitmap) {
        Bitmap roundBitmap = null;
        // A null or already recycled input returns null without drawing anything.
        if (null != bitmap && !bitmap.isRecycled()) {

            roundBitmap = Bitmap.createBitmap(bitmap.getWidth(),
                    bitmap.getHeight(), Config.ARGB_8888);
            Canvas canvas = new Canvas(roundBitmap);
            int color = 0xFF424242;
            Paint paint = new Paint();
            int radius;
            // The radius is half the shorter side. For example, 400x300 gives 150, and the border
            // is then 10*150/153, about 9.8 px.
            if(bitmap.getWidth() > bitmap.getHeight()) {
                radius = bitmap.getHeight()/2;
            }else {
                radius = bitmap.getWidth()/2;
            }
            float borderWidth = BASE_BITMAP_BORDER_WIDTH*radius/BASE_BITMAP_RADIUS;
            paint.setAntiAlias(true);
            canvas.drawARGB(0, 0, 0, 0);
            paint.setColor(color);

            // This inner grey circle is the mask. Its colour never shows, because SRC_IN keeps
            // only its alpha.
            canvas.drawCircle(bitmap.getWidth() / 2, bitmap.getHeight() / 2,
                    radius - borderWidth, paint);

            // SRC_IN keeps source pixels only where the mask is opaque, so the picture survives
            // only inside the inner circle.
            paint.setXfermode(new PorterDuffXfermode(Mode.SRC_IN));
            canvas.drawBitmap(bitmap, 0, 0, paint);
            // DST_OVER paints the white circle behind what is already there. Only the ring between
            // radius minus border and radius stays white, and this forms the border.
            paint.setXfermode(new PorterDuffXfermode(Mode.DST_OVER));
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(Color.WHITE);
            canvas.drawCircle(bitmap.getWidth() / 2, bitmap.getHeight() / 2,
                    radius, paint);
        }
        return roundBitmap;
    }

    /**
     * Rotates by picRotation, then keeps a rounded square whose side is the shorter side of the
     * input. The square is taken from the top-left of the rotated image, because that image is
     * drawn at the origin.
     */
    public static Bitmap getSquareRoundedCornerBitmap(Bitmap bitmap,
            int picRotation) {
        Bitmap roundBitmap = null;
        if (null == bitmap) {
            return null;
        }
        if (bitmap.isRecycled()) {
            return null;
        }
        int sideLength = bitmap.getWidth() > bitmap.getHeight() ? bitmap
                .getHeight() : bitmap.getWidth();
        Matrix roundBitmapMatrix = new Matrix();
        // The rotation turns about the bitmap centre. createBitmap with a matrix sizes the result
        // to the rotated bounds, so a 90-degree turn of 400x300 yields 300x400; either way the
        // shorter side is still 300.
        roundBitmapMatrix.setRotate(picRotation, bitmap.getWidth() * 0.5f,
                bitmap.getHeight() * 0.5f);
        Bitmap rotated_thumbnail = Bitmap.createBitmap(bitmap, 0, 0,
                bitmap.getWidth(), bitmap.getHeight(), roundBitmapMatrix, true);
        roundBitmap = Bitmap.createBitmap(sideLength, sideLength,
                Config.ARGB_8888);

        Canvas canvas = new Canvas(roundBitmap);
        int color = 0xFF424242;
        Paint paint = new Paint();
        paint.setAntiAlias(true);
        canvas.drawARGB(0, 0, 0, 0);
        paint.setColor(color);

        RectF rectf = new RectF(0, 0, sideLength, sideLength);
        // The corner radius is one eighteenth of the side, using integer division. For example, a
        // side of 300 gives a radius of 16.
        int rcd = sideLength / 18;
        canvas.drawRoundRect(rectf, rcd, rcd, paint);

        // SRC_IN clips the rotated image to the rounded-square mask drawn just before. Pixels
        // outside the square's bounds are simply not on this canvas.
        paint.setXfermode(new PorterDuffXfermode(Mode.SRC_IN));
        canvas.drawBitmap(rotated_thumbnail, 0, 0, paint);

        return roundBitmap;
    }

    /**
     * Crops a centred square with no scaling, because the matrix is null. For example, 400x300
     * gives a side of 300, retX (400-300)/2 = 50 and retY 0.
     */
    public static Bitmap centerSquareScaleBitmap(Bitmap bitmap) {
        Bitmap ret = null;
        if (null == bitmap) {
            return null;
        }
        if (bitmap.isRecycled()) {
            return null;
        }
        final int w = bitmap.getWidth();
        final int h = bitmap.getHeight();
        final int wh = w > h ? h : w;// 裁切后所取的正方形区域边长

        final int retX = w > h ? (w - h) / 2 : 0;// 基于原图，取正方形左上角x坐标
        final int retY = w > h ? 0 : (h - w) / 2;

        // 下面这句是关键
        ret = Bitmap.createBitmap(bitmap, retX, retY, wh, wh, null, false);
        return ret;
    }

    /**
     * Get the base folder.
     */
    public static File getBaseFolder() {
        File folder;
        // Every relative save location is resolved against this primary external storage root.
        folder = Environment.getExternalStorageDirectory();
        return folder;
    }
    
    /** Returns an image storage folder.  Files can be read/written here.
     * @param folder_name This may either be a fully qualified path, eg
     /mnt/sdcard/DCIM/Camera, or a path relative to the sdcard root directory,
     or the external primary storage directory (see getBaseFolder()).
     */
    /**
     * Get image folder
     * @param folder_name - image folder
     * @return
     */
    public static File getImageFolder(String folder_name) {
        File file;
        // Strips one trailing slash, so "DCIM/Camera/" becomes "DCIM/Camera". The length check
        // keeps an empty name from reaching lastIndexOf arithmetic.
        if( folder_name.length() > 0 && folder_name.lastIndexOf('/') == folder_name.length()-1 ) {
            // ignore final '/' character
            folder_name = folder_name.substring(0, folder_name.length()-1);
        }
        // A leading slash marks an absolute path. Anything else is treated as relative to
        // getBaseFolder().
        if( folder_name.startsWith("/") )
            file = new File(folder_name);
        else
            file = new File(getBaseFolder(), folder_name);
        return file;
    }

    /**
     * Get current folder which will be used.
     */
    public static File getImageFolder() {
        // Chains the preference lookup with the path resolution. An unset preference therefore
        // resolves to DCIM/Camera under the storage root.
        String folder_name = getSaveLocation();
        return getImageFolder(folder_name);
    }

    /**
     * Get a folder where the image be saved
     * @return
     */
    public static String getSaveLocation() {
        String folder_name;
        // Reads the save location from the "CAMERA_PREFRENCES_ADV" preference group, falling back
        // to getDefaultFolder() when nothing is stored.
        folder_name = CameraPreference.getStringValue(
                "CAMERA_PREFRENCES_ADV",
                CameraPreference.getSaveLocationPreferenceKey(),
                getDefaultFolder());
        return folder_name;
    }

    public static String getDefaultFolder() {
        return Environment.DIRECTORY_DCIM + "/Camera";
    }

    /**
     * Puts the larger side first whatever the orientation, then appends the nearest supported
     * ratio of the reduced pair. For example, 4000x3000 reduces by 1000 to 4:3 and gives "4000 x
     * 3000(4:3)"; note there is no space before the bracket. Both sides being zero makes the
     * factor zero, and the division then throws.
     */
    public static String getPictureSize(int width, int height) {
        String saveSize = "";

        int max;
        int min;

        max = Math.max(width, height);
        min = Math.min(width, height);

        // 最大公约数
        int gcf = greatestCommonFactor(max, min);
        int ratioWidth = max / gcf;
        int ratioHeight = min / gcf;

        saveSize = max + RESOLUTION_X + min
                + closestRatioString(ratioWidth, ratioHeight);

        return saveSize;
    }

    // 最大公约数
    private static int greatestCommonFactor(int width, int height) {
        while (height > 0) {
            int temp = height;
            height = width % height;
            width = temp;
        }

        return width;
    }

    /**
     * Chooses the entry with the smallest absolute difference between quotients. A reduced 5:4
     * (1.25) is about 0.083 from 4:3 and 0.25 from 1:1, so it is labelled (4:3); an 18:9 (2.0) is
     * labelled (16:9).
     */
    private static String closestRatioString(int width, int height) {
        double closest = Double.MAX_VALUE;
        double desired = (double) width / height;
        double current = 0;
        int ratioWidth = 0;
        int ratioHeight = 0;
        for (int i = 0; i < SUPPORT_RATIO.length; i++) {
            current = Math.abs(desired - (double)SUPPORT_RATIO[i].width/SUPPORT_RATIO[i].height);
            // The strict < keeps the earlier SUPPORT_RATIO entry on a tie, so the order of that
            // array decides ties.
            if (current < closest) {
                closest = current;
                ratioWidth = SUPPORT_RATIO[i].width;
                ratioHeight = SUPPORT_RATIO[i].height;
            }
        }
        return "(" + ratioWidth + ":" + ratioHeight + ")";
    }

    /**
     * Runs the same nearest-ratio search as closestRatioString but returns a Size, for isSameRatio
     * to compare. A size given as portrait, such as 9:16 (0.5625), is nearest to 1:1.
     */
    private static CameraController.Size closestRatioSize(CameraController.Size size) {
        double closest = Double.MAX_VALUE;
        double desired = (double) size.width / size.height;
        double current = 0;
        int ratioWidth = 0;
        int ratioHeight = 0;
        for (int i = 0; i < SUPPORT_RATIO.length; i++) {
            current = Math.abs(desired - (double)SUPPORT_RATIO[i].width/SUPPORT_RATIO[i].height);
            if (current < closest) {
                closest = current;
                ratioWidth = SUPPORT_RATIO[i].width;
                ratioHeight = SUPPORT_RATIO[i].height;
            }
        }
        return new CameraController.Size(ratioWidth, ratioHeight);
    }
    
    /**
     * @param picSize : 320 x 240
     * @param picSize : 320x240
     */
    public static CameraController.Size getPictureSize(String picSize) {
        CameraController.Size size = null;
        if (picSize != null) {
            Log.e(LOGTAG,"picSize: " + picSize);
            int pos = picSize.indexOf("(");
            // The check is pos > 0, so a "(" at the very start is left in place and never
            // stripped.
            if (pos > 0) {
                picSize = picSize.substring(0, pos);
            }
            
            pos = picSize.indexOf(RESOLUTION_X);
            if (pos > 0) {
                size = new CameraController.Size(
                        Integer.valueOf(picSize.substring(0, pos)),
                        Integer.valueOf(picSize.substring(pos+RESOLUTION_X.length(), picSize.length())));
            }else {
                int xPos = picSize.indexOf("x");
                if(xPos > 0) {
                    size = new CameraController.Size(
                            Integer.valueOf(picSize.substring(0, xPos)),
                            Integer.valueOf(picSize.substring(xPos+1, picSize.length())));
                }
            }
        }
        return size;
    }
    
    /**
     * Appends to destList each source entry whose snapped ratio is not yet present, checking
     * against entries already in destList as well as ones added earlier in this loop. Only the
     * first entry seen for each ratio is kept, so it is the largest one only when sourceList is
     * ordered largest first.
     */
    public static void getMaxPicSizeOfDiffRatio(List<String> sourceList,List<String> destList) {
        if(null == sourceList || sourceList.isEmpty() || null == destList) {
            return;
        }
        for(int i=0;i<sourceList.size();i++) {
            if(!destList.isEmpty()) {
                boolean tmpFlag = false;
                for(String tmpSize:destList) {
                    if(isSameRatio(tmpSize, sourceList.get(i))) {
                        tmpFlag = true;
                        break;
                    }
                }
                if(!tmpFlag) {
                    destList.add(sourceList.get(i));
                }
            }else {
                destList.add(sourceList.get(i));
            }
        }
    }
    
    /**
     * Returns the first size that snaps to 16:9, or else the first element. An empty list throws
     * from get(0). getPictureSize(9, 16) builds the same "16 x 9(16:9)" string as (16, 9), because
     * the larger side always goes first.
     */
    public static CameraController.Size getDefaultPictureSize(List<CameraController.Size> supportPictureSize) {
        CameraController.Size size;
        for(Iterator<CameraController.Size> iterator = supportPictureSize.iterator();iterator.hasNext();) {
            size = iterator.next();
            if(isSameRatio(getPictureSize(size.width, size.height), getPictureSize(16, 9)) 
                    || isSameRatio(getPictureSize(size.width, size.height), getPictureSize(9, 16))) {
                return size;
            }
        }
        return supportPictureSize.get(0);
    }
    
    /**
     * Applies the same 16:9 test to strings in the list's own format, falling back to the first
     * element. An empty list throws from get(0).
     */
    public static String getDefaultPictureSizeString(List<String> supportPictureSize) {
        String size;
        for(Iterator<String> iterator = supportPictureSize.iterator();iterator.hasNext();) {
            size = iterator.next();
            if(isSameRatio(size, getPictureSize(16, 9)) 
                    || isSameRatio(size, getPictureSize(9, 16))) {
                return size;
            }
        }
        return supportPictureSize.get(0);
    }
    
    /**
     * 
     * @param sourcePicSize - format of WIDTH x HEIGHT
     * @param destPicSize
     * @return true if both sizes are closest to the same supported ratio, else false
     */
    public static boolean isSameRatio(String sourcePicSize, String destPicSize) {
        boolean flag = false;
        if(null != sourcePicSize && null != destPicSize) {
            CameraController.Size sourceSize = getPictureSize(sourcePicSize);
            CameraController.Size destSize = getPictureSize(destPicSize);
            if(null != sourceSize && null != destSize) {
                CameraController.Size sourceRatioSize = closestRatioSize(sourceSize);
                CameraController.Size destRatioSize = closestRatioSize(destSize);
                if(sourceRatioSize.height * destRatioSize.width == sourceRatioSize.width * destRatioSize.height) {
                    flag = true;
                }
            }else {
                Log.e(LOGTAG, "sourceSize or destSize is null !");
            }
        }else {
            Log.e(LOGTAG, "isSameRatio parameter is null !");
        }
        return flag;
    }

    /**
     * Draw text with background
     * 
     * @param canvas
     *            the canvas to draw
     * @param ctx
     *            context
     * @param paint
     * @param text
     *            the string to be drawn
     * @param foreground
     * @param background
     * @param location_x
     * @param location_y
     */
    public static void drawTextWithBackground(Canvas canvas, Context ctx,
            Paint paint, String text, int foreground, int background,
            int location_x, int location_y) {
        // Defaults to aligning on the baseline, with no reference string for the height.
        drawTextWithBackground(canvas, ctx, paint, text, foreground,
                background, location_x, location_y, false);
    }

    /**
     * Draw text with background
     * 
     * @param canvas
     *            the canvas to draw
     * @param ctx
     *            context
     * @param paint
     * @param text
     *            thr string to be drawn
     * @param foreground
     * @param background
     * @param location_x
     * @param location_y
     * @param align_top
     */
    public static void drawTextWithBackground(Canvas canvas, Context ctx,
            Paint paint, String text, int foreground, int background,
            int location_x, int location_y, boolean align_top) {
        drawTextWithBackground(canvas, ctx, paint, text, foreground,
                background, location_x, location_y, align_top, null);
    }

    /**
     * Draw text with background
     * 
     * @param canvas
     * @param ctx
     * @param paint
     * @param text
     * @param foreground
     * @param background
     * @param location_x
     * @param location_y
     * @param align_top
     * @param ybounds_text
     */
    public static void drawTextWithBackground(Canvas canvas, Context ctx,
            Paint paint, String text, int foreground, int background,
            int location_x, int location_y, boolean align_top,
            String ybounds_text) {
        // The remaining defaults are to draw the text, draw no logo, and use a logo x of 0.
        drawTextWithBackground(canvas, ctx, paint, text, foreground,
                background, location_x, location_y, align_top, ybounds_text,
                true, false, 0);
    }

    /**
     * Static scratch rectangles, reused and overwritten by every call in every thread. The logo
     * rectangle copies its vertical extent from the text rectangle of the same call.
     */
    private static Rect mTextBounds = new Rect();
    private static Rect mLogoBounds = new Rect();
    
    /**
     * put date-time and logo onto canvas
     * 
     * @param canvas
     *            the canvas to draw date-time and logo on
     * @param ctx
     *            the context to get resources
     * @param paint
     *            the paint to draw with
     * @param text
     *            date-time to be drawn
     * @param foreground
     *            the text color
     * @param background
     *            the background color
     * @param location_x
     *            horizontal location in preview
     * @param location_y
     *            vertical location in preview
     * @param align_top
     *            align the text to top
     * @param ybounds_text
     * @param addTime
     *            whether to put the date-time on canvas
     * @param addLogo
     *            whether to put the logo on canvas
     * @param logo_location_x
     *            horizontal location to put the logo
     */
    public static void drawTextWithBackground(Canvas canvas, Context ctx,
            Paint paint, String text, int foreground, int background,
            int location_x, int location_y, boolean align_top,
            String ybounds_text, boolean addTime, boolean addLogo,
            int logo_location_x) {
        // Display density turns a 2 dp padding into pixels. For example, density 3.0 gives (int)(6
        // + 0.5) = 6.
        float scale = ctx.getResources().getDisplayMetrics().density;
        Drawable logoDrawable = ctx.getResources().getDrawable(
                R.drawable.watermark_logo);
        paint.setStyle(Style.FILL);
        paint.setColor(background);
        // Setting alpha to zero after the colour makes the background rectangle fully transparent,
        // whatever alpha the background colour carries.
        paint.setAlpha(0);
        int alt_height = 0;
        // With a reference string, the box height comes from that string instead of the drawn
        // text. The text's own top is kept and its bottom is replaced.
        if (ybounds_text != null) {
            paint.getTextBounds(ybounds_text, 0, ybounds_text.length(),
                    mTextBounds);
            alt_height = mTextBounds.bottom - mTextBounds.top;
        }
        paint.getTextBounds(text, 0, text.length(), mTextBounds);
        if (ybounds_text != null) {
            mTextBounds.bottom = mTextBounds.top + alt_height;
        }
        int padding = (int) (2 * scale + 0.5f);
        // With right alignment the glyphs lie left of x by their full measured width, and with
        // centre alignment by half of it. The bounds are shifted to match; for example, width 200
        // centred moves them left by 100.
        if (paint.getTextAlign() == Align.RIGHT
                || paint.getTextAlign() == Align.CENTER) {
            float width = paint.measureText(text);
            if (paint.getTextAlign() == Align.CENTER) {
                width /= 2.0f;
            }
            mTextBounds.left -= width;
            mTextBounds.right -= width;
        }
        mTextBounds.left += location_x - padding;
        mTextBounds.right += location_x + padding;
        // The box top is placed at location_y - 1, and the baseline is pushed down so the glyph
        // tops sit padding below it. For example, top -30, bottom 8 and padding 6 give height 50,
        // a box from y-1 to y+49 and a baseline at y+35.
        if (align_top) {
            int height = mTextBounds.bottom - mTextBounds.top + padding * 2;
            int y_diff = -mTextBounds.top + padding - 1;
            mTextBounds.top = location_y - 1;
            mTextBounds.bottom = mTextBounds.top + height;
            location_y += y_diff;
        } else {
            // Otherwise location_y is the baseline, and the bounds just gain the padding above and
            // below.
            mTextBounds.top += location_y - padding;
            mTextBounds.bottom += location_y + padding;
        }
        if (addTime) {
            canvas.drawRect(mTextBounds, paint);
            // The colour is switched only after the rectangle is drawn, so the box uses the
            // background colour and the text uses the foreground.
            paint.setColor(foreground);
            canvas.drawText(text, location_x, location_y, paint);
        }
        if (addLogo) {
            // reset returns the caller's paint to its defaults, so after a logo draw its colour,
            // size and alignment are lost.
            paint.reset();
            // The logo sits padding right of logo_location_x at its intrinsic width. It is
            // stretched vertically to the text box, which is computed even when addTime is false.
            mLogoBounds.left = logo_location_x + padding;
            mLogoBounds.right = logoDrawable.getIntrinsicWidth()
                    + logo_location_x + padding;
            mLogoBounds.top = mTextBounds.top;
            mLogoBounds.bottom = mTextBounds.bottom;
            logoDrawable.setBounds(mLogoBounds);
            logoDrawable.draw(canvas);
        }
    }

    /**
     * To add date-time and logo on image
     * @param ctx
     *            the context to get resources
     * @param srcBitmap
     *            the origin bitmap of shooting
     * @param addTime
     *            whether to add date-time
     * @param addLogo
     *            whether to add logo
     * @param exifRotateDegree
     *            the rotation which exif reflected, such as 270.
     * @return
     */
    public static Bitmap dealWithWaterMark(Context ctx, Bitmap srcBitmap,
            boolean addTime, boolean addLogo, final int exifRotateDegree) {
        // Draws into srcBitmap itself, so it must be mutable, and the same object is returned.
        int text_offset_x = 0;
        int text_offset_y = 0;
        int logo_offset_x = 0;
        int width = srcBitmap.getWidth();
        int height = srcBitmap.getHeight();
        // Text height is one eighteenth of the shorter side, and the integer division has already
        // truncated before the 0.5 is added. For example, 4000x3000 gives 166.
        int textSize = (int) (Math.min(width, height) / 18 + 0.5f);
        Canvas canvas = new Canvas(srcBitmap);
        Paint paint = new Paint();
        paint.setColor(Color.WHITE);
        paint.setTextSize(textSize);
        String time_stamp = Tools.formatDateTime(System.currentTimeMillis());
        paint.setTextAlign(Align.RIGHT);
        // Rotating by 360 minus the EXIF angle about the origin makes an upright frame. For 90 it
        // spans x from -height to 0 and y from 0 to width.
        canvas.rotate(360 - exifRotateDegree);
        // Each case puts the right edge of the right-aligned text at the frame's right edge, the
        // baseline one text size above its bottom, and the logo at its left edge. Any other angle
        // leaves all offsets at zero.
        switch (exifRotateDegree) {
        case 0:
            text_offset_x = width;
            text_offset_y = height - textSize;
            logo_offset_x = 0;
            break;
        case 90:
            text_offset_x = 0;
            text_offset_y = width - textSize;
            logo_offset_x = -height;
            break;
        case 180:
            text_offset_x = 0;
            text_offset_y = -textSize;
            logo_offset_x = -width;
            break;
        case 270:
            text_offset_x = height;
            text_offset_y = -textSize;
            logo_offset_x = 0;
            break;
        }
        drawTextWithBackground(canvas, ctx, paint, time_stamp, Color.WHITE, 0,
                text_offset_x, text_offset_y, false, null, addTime, addLogo,
                logo_offset_x);
        
        return srcBitmap;
    }

    public static Bitmap dealWithWaterMark(Context ctx, File file,
            boolean addTime, boolean addLogo) {
        Options options = new Options();
        // inMutable is needed because the watermark is drawn straight onto the decoded bitmap.
        options.inMutable = true;
        options.inPurgeable = true;
        Bitmap srcBitmap = BitmapFactory.decodeFile(file.getAbsolutePath(),
                options);
        if (null == srcBitmap || srcBitmap.isRecycled()) {
            return null;
        }
        // The EXIF orientation read from the file decides which rotation case places the
        // watermark.
        int degree = ExifUtil.getExifOrientation(file.getPath());
        return dealWithWaterMark(ctx, srcBitmap, addTime, addLogo, degree);
    }
}
