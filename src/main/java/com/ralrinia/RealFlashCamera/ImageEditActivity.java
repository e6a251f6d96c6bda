/*
 * Lets the user pick one of several colour-corrected versions of a captured photo and hands the
 * choice back to the calling screen. onCreate reads the full-size and thumbnail bitmaps from the
 * ImageEditUnit singleton. It builds one thumbnail per entry of Constants.ExposureCorrectU and
 * shows them in a one-row grid below a full-size preview. Tapping a thumbnail rebuilds the preview
 * from a fresh copy of the original using that entry's U and V values. Confirming stores the
 * chosen thumbnail in ImageEditUnit and returns its index, while cancel, back or the home key
 * return index -1. onDestroy recycles the bitmaps this screen made, except a confirmed thumbnail.
 */
package com.ralrinia.RealFlashCamera;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.allavan.sciflycam.base.CameraPreference;
import com.allavan.sciflycam.base.ExposureCorrect;
import com.allavan.sciflycam.dialog.UserAlertDialog;
import com.allavan.sciflycam.ui.ImageGalleryAdapter;
import com.allavan.sciflycam.utils.Constants;
import com.allavan.sciflycam.utils.ImageTools;

public class ImageEditActivity extends Activity{

	private ImageView mSelectedImage;
	private Button mSureBtn;
	private Button mCancelBtn;
	private GridView mGridView;
	private TextView mTotalNumber;
	private TextView mSelectedIndex;
	private HorizontalScrollView mBottomLayout;
	private LinearLayout mTopLayout;
	private LinearLayout mParentLayout;
	private LinearLayout mButtonLayout;
	private ImageGalleryAdapter mAdapter;
	/**
	 * The code displays the same bitmap it passed in right after each call, so the correction is
	 * applied to that bitmap in place.
	 */
	private ExposureCorrect mExposureCorrect = new ExposureCorrect();
	private Bitmap mOriginalBitmap = null;
	private Bitmap mThumbnailBitmap = null;
	/**
	 * Index of the option shown in the preview. It starts at 0, the uncorrected option, and
	 * cancelEdit sets it to -1 so that onDestroy recycles every thumbnail.
	 */
	private int mSelectPostion = 0;
	/**
	 * Full-size copy of mOriginalBitmap with the selected option applied; it is recycled and
	 * replaced on each new selection.
	 */
	private Bitmap mSelectedOptionImagesOriginal;
	/**
	 * One thumbnail per correction option, indexed in step with Constants.ExposureCorrectU and
	 * ExposureCorrectV; slot 0 is left uncorrected.
	 */
	private Bitmap[] mSelectedOptionImagesThumbnail = new Bitmap[Constants.ExposureCorrectU.length];
	
	private UserAlertDialog mCurrentDialog = null;
	
	private static final String TAG = "ImageEditActivity";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.image_edit);	
		// Both bitmaps must be stored in ImageEditUnit before this screen starts. If the original
		// is null or recycled, initSelectedOptionImages builds nothing, the thumbnail array stays
		// all null, and confirm and cancel then do nothing.
		mOriginalBitmap = ImageEditUnit.getInstance().getOriginalBitmap();
		mThumbnailBitmap = ImageEditUnit.getInstance().getThumbnailBitmap();

		// Thumbnails must exist before initView runs, because initView hands the array to the grid
		// adapter.
		initSelectedOptionImages(mOriginalBitmap, mThumbnailBitmap);
		initView();
		
		// The system sends ACTION_CLOSE_SYSTEM_DIALOGS when the home key is pressed; onDestroy
		// unregisters this receiver.
		registerReceiver(mHomeKeyEventReceiver, new IntentFilter(Intent.ACTION_CLOSE_SYSTEM_DIALOGS));
		//handle show dialog while first entry this function
		showCTFunctionDialog();
	}
	
	/** 
	 * initialize view & add listener here	
	 */
	private void initView(){
		mSelectedImage = (ImageView)findViewById(R.id.preview_image);
		mSureBtn = (Button)findViewById(R.id.sure);
		mCancelBtn = (Button)findViewById(R.id.cancel);
		mGridView = (GridView)findViewById(R.id.image_effect);
		mTotalNumber = (TextView)findViewById(R.id.total_num);
		mSelectedIndex = (TextView)findViewById(R.id.current_index);
		mParentLayout = (LinearLayout)findViewById(R.id.parent_layout);
		mTopLayout = (LinearLayout)findViewById(R.id.top_layout);
		mBottomLayout = (HorizontalScrollView)findViewById(R.id.bottom_layout);
		mButtonLayout = (LinearLayout)findViewById(R.id.button);

		// Widens the grid's parent to 205 pixels per option so all thumbnails fit in one
		// horizontally scrolling row; for example, 7 options give 1435 pixels.
		FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(Constants.ExposureCorrectU.length*205, FrameLayout.LayoutParams.WRAP_CONTENT);
		mParentLayout.setLayoutParams(params);
		
		mTotalNumber.setText(String.valueOf(Constants.ExposureCorrectU.length));
		mGridView.setNumColumns(Constants.ExposureCorrectU.length);
		mAdapter = new ImageGalleryAdapter(this, mSelectedOptionImagesThumbnail);
		mGridView.setAdapter(mAdapter);
		// The index shown to the user is 1-based, so option 0 is shown as 1.
		mSelectedIndex.setText(String.valueOf(mAdapter.getSelectPosition()+1));
		mSelectedImage.setImageBitmap(mSelectedOptionImagesOriginal);
		
		mSelectedImage.setOnTouchListener(mListener);
		mGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// Tapping the option that is already selected does nothing, so a tap on option 0
				// at start costs no work.
				if(mSelectPostion != position) {
					mSelectPostion = position;
					mSelectedIndex.setText(String.valueOf(mSelectPostion+1));
					// The previous corrected preview is recycled before it is replaced, so
					// repeated taps do not pile up full-size copies.
					if(mSelectedOptionImagesOriginal != null && (!mSelectedOptionImagesOriginal.isRecycled())){
						mSelectedOptionImagesOriginal.recycle();
					}
					// Always corrects a fresh copy of the untouched original, never the previous
					// result, so corrections do not stack.
					mSelectedOptionImagesOriginal = Bitmap.createBitmap(mOriginalBitmap);
					Log.d(TAG, "whitebalance_correct start: "+mSelectedOptionImagesOriginal.getWidth() + " "+mSelectedOptionImagesOriginal.getHeight());
					// The last argument is 2 for positions 1 up to length/2 and 0 otherwise. With
					// 9 options, length/2+1 is 5, so positions 1 to 4 get 2, while 0 and 5 to 8
					// get 0. Unlike the thumbnails, position 0 is also passed through the
					// corrector here.
					mExposureCorrect.whitebalance_correct(mSelectedOptionImagesOriginal, mSelectedOptionImagesOriginal.getWidth(), mSelectedOptionImagesOriginal.getHeight(), Constants.ExposureCorrectU[mSelectPostion], Constants.ExposureCorrectV[mSelectPostion], 
							(mSelectPostion < Constants.ExposureCorrectU.length/2+1 && mSelectPostion !=0 ? 2 : 0));
					Log.d(TAG, "whitebalance_correct end");
					mSelectedImage.setImageBitmap(mSelectedOptionImagesOriginal);
					// Tells the adapter which cell to highlight, then redraws the grid.
					mAdapter.setSelection(position);
					mAdapter.notifyDataSetChanged();
				}
			}
		});
		
		mSureBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Returns the small thumbnail, not the full-size preview, as the edit result.
				// onDestroy skips the selected index, so this bitmap stays alive and is later
				// recycled by ImageEditUnit.cleanImageEditData.
				if(mSelectedOptionImagesThumbnail[mSelectPostion] != null) {
					ImageEditUnit.getInstance().setEditResultBitmap(mSelectedOptionImagesThumbnail[mSelectPostion]);
					Intent intent = new Intent(ImageEditActivity.this, CameraActivity.class);
					Bundle bundle = new Bundle();
					bundle.putInt("image_edit_select_index", mSelectPostion);
					intent.putExtras(bundle);
					// Result code 1 is used for both confirm and cancel; the caller tells them
					// apart by the index extra, where -1 means cancel.
					setResult(1, intent);
					finish();
				}
			}
		});
		
		mCancelBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				cancelEdit();
			}
		});
	}
	
	/**
	 * Gives every thumbnail slot its own copy. The copy comes from thumbnailBitmap or, when that
	 * is null or recycled, from the original scaled by ImageTools.zoomImage with 320 and 240.
	 * Slots 1 onward are then corrected with the same mode rule as the grid click. The preview
	 * starts as an uncorrected copy of the original.
	 */
	private void initSelectedOptionImages(Bitmap originalBitmap, Bitmap thumbnailBitmap){
		if(originalBitmap !=null && (!originalBitmap.isRecycled())) {
			mSelectedOptionImagesOriginal = Bitmap.createBitmap(originalBitmap);
			int length = mSelectedOptionImagesThumbnail.length;
			for(int i=0;i<length;i++){
				if(thumbnailBitmap == null || thumbnailBitmap.isRecycled()){
					mSelectedOptionImagesThumbnail[i] = Bitmap.createBitmap(ImageTools.zoomImage(originalBitmap, 320.0, 240.0));
					
				}
				else{
					mSelectedOptionImagesThumbnail[i] = Bitmap.createBitmap(thumbnailBitmap);
				}
				// Slot 0 stays as captured and serves as the uncorrected choice.
				if(i != 0){
					Log.d(TAG, "whitebalance_correct start: "+mSelectedOptionImagesThumbnail[i].getWidth() + " "+mSelectedOptionImagesThumbnail[i].getHeight());
					mExposureCorrect.whitebalance_correct(mSelectedOptionImagesThumbnail[i], mSelectedOptionImagesThumbnail[i].getWidth(), mSelectedOptionImagesThumbnail[i].getHeight(), Constants.ExposureCorrectU[i], Constants.ExposureCorrectV[i], 
							(i < Constants.ExposureCorrectU.length/2+1 && i !=0 ? 2 : 0));
					Log.d(TAG, "whitebalance_correct end");
				}
			}
		}
	}
    
	private void cancelEdit() {
		// Returns a result only when both the original and the first thumbnail exist, meaning
		// initialization succeeded; otherwise the screen stays open.
		if (mOriginalBitmap != null && mSelectedOptionImagesThumbnail[0]!=null) { // cancel change and return to camera preview interface
			// -1 tells the caller that no option was chosen, and it makes onDestroy recycle all
			// thumbnails.
			mSelectPostion = -1;
			Intent intent = new Intent(ImageEditActivity.this, CameraActivity.class);
			Bundle bundle = new Bundle();
			bundle.putInt("image_edit_select_index", mSelectPostion);
			intent.putExtras(bundle);
			setResult(1, intent);
			finish();
		}
	}
	
    @Override
    protected void onResume() {
        super.onResume();
    }
    
    @Override
    protected void onDestroy() {
    	unregisterReceiver(mHomeKeyEventReceiver);
    	if(mSelectedOptionImagesOriginal != null && (!mSelectedOptionImagesOriginal.isRecycled())) {
    		mSelectedOptionImagesOriginal.recycle();
    	}
    	
    	int length = mSelectedOptionImagesThumbnail.length;
		for (int index = 0; index < length; index ++) {
			// Skips the confirmed index because that thumbnail is now held by ImageEditUnit as the
			// edit result.
			if (index != mSelectPostion && mSelectedOptionImagesThumbnail[index]!=null&&!mSelectedOptionImagesThumbnail[index].isRecycled()) {
				mSelectedOptionImagesThumbnail[index].recycle();
			}
		}
        super.onDestroy();
    }
    
    @Override
    public void onBackPressed() {
        // When cancelEdit did not set a result, super.onBackPressed still closes the screen
        // without one.
        cancelEdit();
        super.onBackPressed();
    }
    
    private BroadcastReceiver mHomeKeyEventReceiver = new BroadcastReceiver() {
        String SYSTEM_REASON = "reason";
        String SYSTEM_HOME_KEY = "homekey";
        String SYSTEM_HOME_KEY_LONG = "recentapps";
        
        @Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (action.equals(Intent.ACTION_CLOSE_SYSTEM_DIALOGS)) {
				String reason = intent.getStringExtra(SYSTEM_REASON);
				// Only the home-key reason returns to the caller; the recent-apps reason is
				// matched but has no action.
				if (TextUtils.equals(reason, SYSTEM_HOME_KEY)) {
					cancelEdit();
				} else if (TextUtils.equals(reason, SYSTEM_HOME_KEY_LONG)) {
				}
			}
		}
    };
    
    private View.OnTouchListener mListener = new View.OnTouchListener(){

		@Override
		public boolean onTouch(View v, MotionEvent event) {
			if(event.getAction() == MotionEvent.ACTION_DOWN) {
				if( (mTopLayout != null) && ( mBottomLayout != null) && (mButtonLayout != null)) {
					// Each press on the preview toggles the top bar, thumbnail strip and buttons
					// together, keeping all three in the same state.
					if(mTopLayout.getVisibility() == View.VISIBLE) {
						mTopLayout.setVisibility(View.GONE);
						mBottomLayout.setVisibility(View.GONE);
						mButtonLayout.setVisibility(View.GONE);
					}else {
						mTopLayout.setVisibility(View.VISIBLE);
						mBottomLayout.setVisibility(View.VISIBLE);
						mButtonLayout.setVisibility(View.VISIBLE);
					}
				}
			}
			// Returning false leaves the event unconsumed, so the image view's own touch handling
			// still runs.
			return false;
		}
    };
    
    /** brief: show the alert dialog for camera preference */
 	private void showCTFunctionDialog() {
 		// The dialog is built once per activity instance and reused on later calls.
 		if (null == mCurrentDialog) {
			mCurrentDialog = new UserAlertDialog(this);
			mCurrentDialog.setDialogTitle(R.string.attention)
					.setDialogMessage(R.string.open_colour_temperature_preview_tip)
					.setCheckBoxButtonTip(R.string.open_colour_temperature_preview_check_box)
					.setCheckBoxButton(CameraPreference.getColourTemperaturePreferenceKey(), CameraPreference.COLOUR_TEMPERATURE_DEFAULT_VALUE)
					.setPositiveButton(R.string.alertDialog_ok, null);
			mCurrentDialog.setCancelable(false);
 		}
 		
 		// add condition to determine user open the dialog first time or not
 		boolean isFirstUseCTFunction = CameraPreference.getBooleanValue(
				"CAMERA_PREFRENCES_ADV",
				CameraPreference.getFirstUseColourTemperaturePreferenceKey(),
				CameraPreference.FIRST_USE_CT_DEFAULT_VALUE);
 		
 		if(isFirstUseCTFunction){
 			mCurrentDialog.show(0);
 			// remember that the dialog was shown so it only appears on first use
 			CameraPreference.setBooleanValue("CAMERA_PREFRENCES_ADV", CameraPreference.getFirstUseColourTemperaturePreferenceKey(), false);
 		}
 	}
}
