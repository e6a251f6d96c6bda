/*
 * Shows a fixed array of bitmaps as 200 by 200 px tiles, giving the tile at the selected position
 * a focus background and the others a transparent one. Every getView call inflates a new
 * ImageView, ignores convertView, and passes the bitmap through ImageTools.centerSquareScaleBitmap
 * before showing it.
 */
package com.allavan.sciflycam.ui;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.allavan.sciflycam.utils.ImageTools;
import com.ralrinia.RealFlashCamera.R;

public class ImageGalleryAdapter extends BaseAdapter {
    private Bitmap[] images;

    private LayoutInflater inflater;

    /**
     * Defaults to the first item; setSelection only stores the index, so tiles already built keep
     * their background until getView runs again.
     */
    private int selectPosition = 0;

    public ImageGalleryAdapter(Context context, Bitmap[] bitmaps) {
        images = bitmaps;
        inflater = LayoutInflater.from(context);
    }

    public void setSelection(int position) {
        selectPosition = position;
    }

    public int getSelectPosition() {
        return selectPosition;
    }

    @Override
    public int getCount() {
        // The item count is the length of the array given to the constructor; a null array throws
        // here.
        return images.length;
    }

    @Override
    public Object getItem(int position) {
        return images[position];
    }

    @Override
    public long getItemId(int position) {
        // Every item reports id 0.
        return 0;
    }

    @SuppressLint("InflateParams")
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ImageView iv = (ImageView) inflater.inflate(R.layout.image_edit_item, null);
        iv.setBackgroundColor(Color.WHITE); // photo border color
        iv.setImageBitmap(ImageTools.centerSquareScaleBitmap(images[position]));

        iv.setScaleType(ImageView.ScaleType.FIT_XY);
        // Each tile is a fixed 200 by 200 px, and FIT_XY stretches the image to fill it.
        iv.setLayoutParams(new AbsListView.LayoutParams(200, 200));

        // Only the tile whose position equals the stored selection gets the focus drawable.
        if (selectPosition == position) {
            iv.setBackgroundResource(R.drawable.image_select_focus);
        } else {
            iv.setBackgroundColor(Color.TRANSPARENT);
        }
        return iv;
    }

}
