/*
 * Collects a problem description and gallery images, uploads them off the main thread and reports
 * the outcome through a main-thread Handler. Tapping the grid cell just past the picked images
 * opens the gallery; onActivityResult turns the picked image's URI into its file path and id,
 * looks up its thumbnail and appends an ImageItem to mDataList, which backs the grid adapter.
 * feedBack locks the UI, schedules a 20 second timeout message and starts uploadLog on a new
 * thread. The upload callback posts success or failure to mHandler, which unlocks the UI and,
 * unless the timeout fired first, shows the matching toast.
 */
package com.allavan.sciflycam.about;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.provider.MediaStore.Images.Thumbnails;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.Toast;

import com.allavan.sciflycam.base.crash.Device;
import com.allavan.sciflycam.utils.SciflycamUpload;
import com.ralrinia.RealFlashCamera.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class ProblemFeedbackActivity extends Activity {
	private String TAG = "ProblemFeedbackActivity";
	private FeedbackViewHolder mViewHolder;
	private ImagePublishAdapter mAdapter;
	/**
	 * Blocks a second feedBack while one upload is running; every message handled by mHandler
	 * clears it again.
	 */
	private boolean isUpLoading = false;
	private final int IMAGE_CODE = 0;
	private final int UPLOAD_SUCCESS = 0;
	private final int UPLOAD_FAILURE = 1;
	private final int UPLOAD_TIMEOUT = 2;
	/**
	 * 20 * 1000 = 20000 ms, the delay after which UPLOAD_TIMEOUT is delivered.
	 */
	private final int mUploadTime = 20*1000;
	private boolean isTimeout = false;
	private List<ImageItem> mDataList = new ArrayList<ImageItem>();
	/**
	 * Thumbnail paths keyed by the image id as a decimal string, rebuilt by getThumbnail before
	 * each lookup.
	 */
	private HashMap<String, String> mThumbnailList = new HashMap<String, String>();
	@SuppressLint("HandlerLeak")
	private Handler mHandler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			super.handleMessage(msg);
			// Runs for every message, so the UI is unlocked even when a result arrives after the
			// timeout.
			isUpLoading = false;
			mViewHolder.setEnable(true);
			if (isTimeout == false)
			{
				switch (msg.what) {
				case UPLOAD_SUCCESS:
					// Cancels the pending timeout so a finished upload is not later reported as
					// timed out.
					mHandler.removeMessages(UPLOAD_TIMEOUT);
					DefaultState();
					Toast.makeText(ProblemFeedbackActivity.this, R.string.log_upload_success,
							Toast.LENGTH_LONG).show();
					break;
				case UPLOAD_FAILURE:
					mHandler.removeMessages(UPLOAD_TIMEOUT);
					Toast.makeText(ProblemFeedbackActivity.this, R.string.log_upload_failure,
							Toast.LENGTH_LONG).show();
					break;
				case UPLOAD_TIMEOUT:
					// From here on, late success or failure messages skip this switch until the
					// next feedBack resets the flag.
					isTimeout = true;
					Toast.makeText(ProblemFeedbackActivity.this, R.string.log_upload_timeout,
							Toast.LENGTH_LONG).show();
					break;
				default:
					break;
				}
			}
		};
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.feedback_main);
		mViewHolder = new FeedbackViewHolder(this);
		mViewHolder.initView();
		initGridView();
	}

	@Override
	protected void onResume() {
		Log.d(TAG, "onResume");
		mAdapter.notifyDataSetChanged();
		super.onResume();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		Log.d(TAG, "onActivityResult");
		// A cancelled or failed pick returns here and adds nothing.
		if (resultCode != Activity.RESULT_OK) {
			Log.e(TAG, "ActivityResult resultCode error");
			return;
		}
		if (requestCode == IMAGE_CODE) {
			try {
				Uri originalUri = data.getData();
				String[] proj = { MediaStore.Images.Media.DATA,
						MediaStore.Images.Media._ID };
				Cursor cursor = managedQuery(originalUri, proj, null, null, null);
				int column_index = cursor
						.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
				int photoIDIndex = cursor
						.getColumnIndexOrThrow(MediaStore.Images.Media._ID);
				cursor.moveToFirst();
				// Refreshes the id-to-thumbnail map before the lookup below; an image with no
				// thumbnail row gets a null thumbnailPath.
				getThumbnail();
				String path = cursor.getString(column_index);
				String id = cursor.getString(photoIDIndex);
				ImageItem item = new ImageItem();
				item.sourcePath = path;
				item.imageId = id;
				item.thumbnailPath = mThumbnailList.get(id);
				item.print();
				mDataList.add(item);
				mAdapter.notifyDataSetChanged();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	public void feedBack() {
		if (!isUpLoading) {
			isUpLoading = true;
			mViewHolder.mBtnCommit.setText(getString(R.string.uploading));
			mViewHolder.mBtnCommit.setBackgroundResource(R.drawable.setting_title_bg);
			mViewHolder.setEnable(false);
			// The timeout is queued before the thread starts, so it fires even if the upload never
			// calls back.
			mHandler.sendEmptyMessageDelayed(UPLOAD_TIMEOUT, mUploadTime);
			isTimeout = false;
			new Thread(new Runnable() {
				@Override
				public void run() {
					uploadLog(getPicturePath());
				}
			}).start();
		}
	}

	private ArrayList<String> getPicturePath()
	{
		ArrayList<String> filepathList = new ArrayList<String>();
		for (int i=0;i<mDataList.size();i++)
		{
			filepathList.add(mDataList.get(i).tmpPath);
		}
		return filepathList;
	}
	public void getFeedbackHistory(){
	FeedbackHistory mFeedbackHistory = new FeedbackHistory(
				new MyFeedbackHistoryListener());
		mFeedbackHistory.searchServer(Device.getBBNumber(), 1);
		mViewHolder.showUpLoadDialog();
	}
	class MyFeedbackHistoryListener implements
			FeedbackHistory.OnFeedbackHistoryListener {
		public void onQueryHistoryFinish(
				List<FeedbackHistoryItem> FeedbackHistoryItemList) {
			mViewHolder.initFeedbackHistoryHolder(FeedbackHistoryItemList);
		}
	}
	/**
	 * Runs on the worker thread started by feedBack and reads the description from there.
	 */
	private void uploadLog(ArrayList<String> path) {
		String description = mViewHolder.mFeedbackEdit.getText().toString();
		if (description == null || description.length() == 0) {
			// An empty description is replaced by the package name, so the upload always carries
			// some text.
			description = getPackageName();
		}
		SciflycamUpload.getInstance(this).captureFeedBackUpload(this, description, path,
				mViewHolder.mUserChoice, new SciflycamUpload.IResultListener() {

					@Override
					public void captureResult(boolean result) {
						Log.d("SettingActivity", "upload error log: " + result);
						// The result is posted from a fresh thread; mHandler still handles it on
						// the activity's thread because a message runs on its handler's looper.
						new Thread() {
							@Override
							public void run() {
								Looper.prepare();
								if (result) {
									if (mHandler != null)
										mHandler.sendEmptyMessage(UPLOAD_SUCCESS);
								} else {
									if (mHandler != null)
										mHandler.sendEmptyMessage(UPLOAD_FAILURE);
								}
								// quitSafely is called before loop, so loop returns at once and
								// the thread ends.
								Looper.myLooper().quitSafely();
								Looper.loop();
							}
						}.start();
					}
				}, true);
	}
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		boolean flag = false;
		// Back while the history panel is visible swaps back to the feedback panel and consumes
		// the key; any other key goes to the default handling.
		if (keyCode == KeyEvent.KEYCODE_BACK && mViewHolder.mFeedHisRel.getVisibility()==View.VISIBLE)
		{
			mViewHolder.mFeedHisRel.setVisibility(View.GONE);
			mViewHolder.mFeedNowRel.setVisibility(View.VISIBLE);
			flag = true;
		}else
		flag = super.onKeyDown(keyCode, event);
		return flag;
	}
	public void DefaultState ()
	{
		// Clears only the text; picked images stay in mDataList.
		mViewHolder.mFeedbackEdit.setText("");
	}
	/**
	 * Number of picked images, 0 when there is no list.
	 */
	private int getDataSize() {
		return mDataList == null ? 0 : mDataList.size();
	}

	public void initGridView() {
		mViewHolder.mGridView = (GridView) findViewById(R.id.gridview);
		mViewHolder.mGridView.setSelector(new ColorDrawable(Color.TRANSPARENT));
		mAdapter = new ImagePublishAdapter(this, mDataList);
		mViewHolder.mGridView.setAdapter(mAdapter);

		mViewHolder.mGridView
				.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {
						Log.d("eason", "position = " + position);
						// Only the cell just past the picked images opens the gallery: with 2
						// images picked, position 2 does, positions 0 and 1 do nothing here.
						if (position == getDataSize()) 
						{
							mViewHolder.openGallery();
						}
					}
				});
	}

	private void getThumbnail() {
		Cursor cursor = null;
		try {
			String[] projection = { Thumbnails.IMAGE_ID, Thumbnails.DATA };
			cursor = getContentResolver().query(Thumbnails.EXTERNAL_CONTENT_URI,
					projection, null, null, null);
			getThumbnailColumnData(cursor);
		} finally {
			// Closing in finally releases the cursor even when reading its rows throws.
			cursor.close();
		}
	}

	private void getThumbnailColumnData(Cursor cur) {
		if (cur.moveToFirst()) {
			int image_idColumn = cur.getColumnIndex(Thumbnails.IMAGE_ID);
			int dataColumn = cur.getColumnIndex(Thumbnails.DATA);
			do {
				int image_id = cur.getInt(image_idColumn);
				String image_path = cur.getString(dataColumn);
				// Ids are stored as strings so they match the _ID string read in onActivityResult;
				// a repeated id keeps the last path read.
				mThumbnailList.put("" + image_id, image_path);
			} while (cur.moveToNext());
		}
	}
	
}
