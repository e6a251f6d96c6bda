/*
 * Feeds a grid of up to three attached images, followed by one "add" cell while there is room. The
 * same list is handed to the ImageDisplayer singleton, which loads each thumbnail and writes
 * tmpPath onto these items. Tapping an image opens ImageZoomActivity with its position and the
 * whole list; the delete icon removes the image from the list and redraws the grid.
 */
package com.allavan.sciflycam.about;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.ralrinia.RealFlashCamera.R;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class ImagePublishAdapter extends BaseAdapter{
	private Context mContext;
    private List<ImageItem> mDataList = new ArrayList<ImageItem>();
	private final int MAX_IMAGE_SIZE = 3;
	
	public ImagePublishAdapter(Context context, List<ImageItem> dataList) {
		mContext = context;
		mDataList = dataList;
		ImageDisplayer.getInstance(mContext).setCacheDataList(mDataList);
	}
	
	@Override
	public int getCount() {
		if (mDataList == null) {
		    return 1;
		} else {
			return (mDataList.size() == MAX_IMAGE_SIZE ? mDataList.size() : mDataList.size() + 1);
		}
	}

	@Override
	public Object getItem(int position) {
		// At the limit every position is an image; otherwise the add cell's position falls outside
		// the list and yields null.
		if (mDataList != null && mDataList.size() == MAX_IMAGE_SIZE) {
            return mDataList.get(position);
        } else if (mDataList != null && position >= 0 && position < mDataList.size()) {
            return mDataList.get(position);
        }
		
		return null;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}
	
	@SuppressLint("ViewHolder")
	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		// Inflates a new view for every position without reusing convertView.
		View convertV = View.inflate(mContext, R.layout.item_publish, null);
		ImageView imageIv = (ImageView) convertV.findViewById(R.id.item_grid_image);
		ImageView imageDel = (ImageView) convertV.findViewById(R.id.item_grid_delete);
		
		if (isShowAddItem(position)) {
			imageIv.setImageResource(R.drawable.btn_add_pic);
			imageDel.setVisibility(View.GONE);
			imageIv.setClickable(false);
			imageIv.setBackgroundResource(R.color.bg_gray);
		} else {
			ImageItem item = mDataList.get(position);
			ImageDisplayer.getInstance(mContext).displayBmp(imageIv, item.thumbnailPath, item.sourcePath);

			imageDel.setFocusable(true);
			imageIv.setClickable(true);
			imageIv.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(mContext, ImageZoomActivity.class);
					intent.putExtra("feed_back_current_img_position", position);
					intent.putExtra("feed_back_image_list", (Serializable)mDataList);
					mContext.startActivity(intent);
				}
			});
			// position is captured when the view is bound; after a removal, notifyDataSetChanged
			// rebinds the cells so they get their new positions.
			imageDel.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					deleteImage(position);
				}
			});
		}		
		
		return convertV;
	}
	
	public void deleteImage(int index) {
		mDataList.remove(index);
		notifyDataSetChanged();		
	}
	
	/**
	 * The add cell is the one just past the last image.
	 */
	private boolean isShowAddItem(int position) {
		int size = mDataList == null ? 0 : mDataList.size();
		return position == size;
	}
}
