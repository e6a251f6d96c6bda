/*
 * Finds the About screen's views in the activity's current layout, so it must be built after
 * setContentView. Construction finds the views and fills in the version label and the BB number
 * label. registListener then attaches one click listener to the seven clickable views. The holder
 * keeps no other state.
 */
package com.allavan.sciflycam.about;

import android.content.pm.PackageManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.allavan.sciflycam.base.CameraPreference;
import com.ralrinia.RealFlashCamera.R;

public class AboutUSHolder {

	private AboutUSActivity mContext;
	private TextView mAboutUSVesion;

	private TextView mBBNumber;


	private RelativeLayout mUpdate;
	private RelativeLayout mFeedback;
	private RelativeLayout mhelp;

	private RelativeLayout mShare;
	private ImageView mLogo;
	private TextView mCompanyService;

	public AboutUSHolder(AboutUSActivity context) {
		mContext = context;
		// Finds and fills the views first; registListener depends on the view fields this sets.
		findviews();

	}

	/**
	 * One listener handles every view, and it tells them apart by view id. This must run after
	 * construction, because a view missing from the layout would be null here.
	 */
	public void registListener(AboutUSListener listener) {
		mUpdate.setOnClickListener(listener);
		mFeedback.setOnClickListener(listener);
		mhelp.setOnClickListener(listener);
		mShare.setOnClickListener(listener);
		mLogo.setOnClickListener(listener);
		mAboutUSVesion.setOnClickListener(listener);
		mCompanyService.setOnClickListener(listener);
	}

	/*
	 * find view by id
	 */
	private void findviews() {
		// With a null context no views are found, and a later registListener call would fail on
		// the null fields.
		if (mContext != null) {
			mAboutUSVesion = (TextView) mContext.findViewById(R.id.aboutus_vesion);
			mBBNumber = (TextView) mContext.findViewById(R.id.bb_number);
			
			mUpdate = (RelativeLayout) mContext.findViewById(R.id.update);
			mFeedback = (RelativeLayout) mContext.findViewById(R.id.feedback);
			mhelp = (RelativeLayout) mContext.findViewById(R.id.help);
			mShare = (RelativeLayout) mContext.findViewById(R.id.share);
			mLogo = (ImageView) mContext.findViewById(R.id.logo);
			mCompanyService = (TextView) mContext.findViewById(R.id.company_service);
			initviews();

		}

	}

	/*
	 * fill in the version name and the stored BB number
	 */
	private void initviews() {
		initVersionName();
		initBBNumber();
	}
	
	private void initBBNumber() {
		// The label is filled only when the layout contains the view.
		if (mBBNumber != null) {
			// The default is null, and setText(null) shows an empty label when no number has been
			// stored.
			String number = CameraPreference.getStringValue("CAMERA_PREFRENCES_ADV", CameraPreference.getBBNumberPreferenceKey(), null);
			mBBNumber.setText(number);
		}
	}

	private void initVersionName() {
		String versionName = null;
		try {
			versionName = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		// If the version lookup failed, string concatenation appends the text "null" after the
		// label.
		mAboutUSVesion.setText(mContext.getString(R.string.version) + versionName);
	}
}
