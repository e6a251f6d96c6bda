/*
 * Reads an image list and a start index from the intent once, in onCreate, and shows the list in a
 * ViewPager. The delete button is hidden, and the exit button only finishes the activity. The
 * pager asks ZoomPagerAdapter for each page as it is needed: a black ImageView holding the decoded
 * picture, added to the container. The pager removes that view again when the page is dropped, so
 * bitmaps are decoded only for the pages the pager keeps.
 */
package com.allavan.sciflycam.about;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;

import com.ralrinia.RealFlashCamera.R;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Shows the pictures attached to a feedback full screen, one page each, starting from the one
 * tapped. The list is a copy sent in the intent, so pictures are removed in the feedback grid, not
 * here.
 */
public class ImageZoomActivity extends Activity {
	private final String TAG = "ImageZoomActivity";

	private ViewPager mViewPager;
	private List<ImageItem> mDataList;

	@SuppressWarnings("unchecked")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.act_zoom);

		mDataList = (List<ImageItem>) getIntent().getSerializableExtra("feed_back_image_list");
		// A missing extra gives an empty list, so the adapter reports zero pages instead of
		// failing on null.
		if (mDataList == null) {
			mDataList = new ArrayList<ImageItem>();
		}
		// Defaults to the first page; ViewPager clamps an index past the end to the last page.
		int position = getIntent().getIntExtra("feed_back_current_img_position", 0);

		findViewById(R.id.photo_bt_del).setVisibility(View.GONE);
		findViewById(R.id.photo_bt_exit).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		mViewPager = (ViewPager) findViewById(R.id.viewpager);
		mViewPager.setAdapter(new ZoomPagerAdapter());
		mViewPager.setCurrentItem(position);
	}

	private class ZoomPagerAdapter extends PagerAdapter {

		@Override
		public int getCount() {
			return mDataList.size();
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			ImageView imageView = new ImageView(ImageZoomActivity.this);
			imageView.setBackgroundColor(Color.BLACK);
			imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
			try {
				// Sampled down to the screen size.
				imageView.setImageBitmap(ImageDisplayer.getInstance(ImageZoomActivity.this)
						.compressImg(mDataList.get(position).sourcePath, false));
			} catch (IOException e) {
				// An unreadable file leaves a plain black page instead of closing the viewer.
				Log.e(TAG, "can't read " + mDataList.get(position).sourcePath);
			}
			container.addView(imageView, ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.MATCH_PARENT);
			return imageView;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			container.removeView((View) object);
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			// instantiateItem returns the view itself as the page key, so an identity comparison
			// is enough.
			return view == object;
		}
	}
}
