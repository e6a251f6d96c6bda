/*
 * Runs the welcome pager: five pages are inflated once and served by an inner adapter. The last
 * page holds accept and deny toggles for the user permission, plus a start button that finishes
 * the activity. The constructor loads the two toggle drawables first, because findViews ends by
 * calling changeAccept, which uses them. registListener runs last because it needs the views that
 * findViews located. changeAccept stores the choice in CameraPreference and SciflycamUpload and
 * restyles both toggles.
 */
package com.allavan.sciflycam.guide;

import android.annotation.SuppressLint;
import android.graphics.drawable.Drawable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.allavan.sciflycam.base.CameraPreference;
import com.allavan.sciflycam.utils.SciflycamUpload;
import com.ralrinia.RealFlashCamera.R;

import java.util.ArrayList;
import java.util.List;

public class WelcomeHolder implements View.OnClickListener, ViewPager.OnPageChangeListener {

    private WelcomeActivity mActivity;
    private ViewPager mViewPager;
    private List<View> mPagerViews;
    private TextView mAcceptTv;
    private TextView mDenyTv;
    private Button mStartIm;

    private Drawable mImgOn;
    private Drawable mImgOff;

    public WelcomeHolder(WelcomeActivity activity) {
        mActivity = activity;
        mImgOn = mActivity.getResources().getDrawable(R.drawable.start_last_imon);
        mImgOff = mActivity.getResources().getDrawable(R.drawable.start_last_imoff);
        mPagerViews = new ArrayList<View>();
        findViews();
        registListener();
    }

    @SuppressLint("InflateParams")
    private void findViews() {
        if (mActivity != null) {
            mViewPager = (ViewPager) mActivity.findViewById(R.id.welcome);
            LayoutInflater inflater = LayoutInflater.from(mActivity);
            View view = inflater.inflate(R.layout.guide_view_1, null);
            mPagerViews.add(view);
            view = inflater.inflate(R.layout.guide_view_2, null);
            mPagerViews.add(view);
            view = inflater.inflate(R.layout.guide_view_3, null);
            mPagerViews.add(view);
            view = inflater.inflate(R.layout.guide_view_4, null);
            mPagerViews.add(view);
            view = inflater.inflate(R.layout.guide_view_last, null);
            mPagerViews.add(view);
            
            // At this point view still holds the last page, so the toggles and the start button
            // are looked up only on that page.
            mAcceptTv = (TextView) view.findViewById(R.id.start_tip_imon);
            mDenyTv = (TextView) view.findViewById(R.id.start_tip_imoff);
            mStartIm = (Button) view.findViewById(R.id.start_tip_6);
            
            mViewPager.setAdapter(new ViewPagerAdapter());
            
            // With no stored choice the permission defaults to accepted, and changeAccept writes
            // that default back at once.
            changeAccept(CameraPreference.getBooleanValue("CAMERA_PREFRENCES_ADV",
                    CameraPreference.getUserPermissonKey(), true));
        }
    }

    private void registListener() {
        mViewPager.setOnPageChangeListener(this);
        mAcceptTv.setOnClickListener(this);
        mDenyTv.setOnClickListener(this);
        mStartIm.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.start_tip_6:
            mActivity.finish();
            break;
        case R.id.start_tip_imon:
            changeAccept(true);
            break;
        case R.id.start_tip_imoff:
            changeAccept(false);
            break;
        default:
            break;
        }
    }

    /**
     * The same View objects are served every time, so each page object is its own view and
     * isViewFromObject compares by identity; destroyItem detaches a view but keeps it in the list
     * for reuse.
     */
    public class ViewPagerAdapter extends PagerAdapter {

        @Override
        public int getCount() {
            return mPagerViews.size();
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView(mPagerViews.get(position));// 删除页卡
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) { // 这个方法用来实例化页卡
            container.addView(mPagerViews.get(position), 0);// 添加页卡
            return mPagerViews.get(position);
        }

        @Override
        public boolean isViewFromObject(View arg0, Object arg1) {
            return arg0 == arg1;
        }

    }

    @Override
    public void onPageScrolled(int arg0, float arg1, int arg2) {

    }

    @Override
    public void onPageSelected(int arg0) {

    }

    @Override
    public void onPageScrollStateChanged(int arg0) {

    }

    protected void changeAccept(boolean accept) {
        // setCompoundDrawables draws with a drawable's current bounds, so both are sized to their
        // minimum width and height first; with zero bounds they would not appear.
        mImgOn.setBounds(0, 0, mImgOn.getMinimumWidth(), mImgOn.getMinimumHeight());
        mImgOff.setBounds(0, 0, mImgOff.getMinimumWidth(), mImgOff.getMinimumHeight());
        CameraPreference.setBooleanValue("CAMERA_PREFRENCES_ADV",
                CameraPreference.getUserPermissonKey(), accept);
        SciflycamUpload.getInstance(mActivity).changeAccept(accept);
        // The selected toggle gets the on image and blue text, and the other gets the off image
        // and black text; the two drawables are shared, each placed on one view at a time.
        if(accept) {
            mAcceptTv.setCompoundDrawables(mImgOn, null, null, null);
            mAcceptTv.setTextColor(mActivity.getResources().getColor(R.color.blue));
            mDenyTv.setCompoundDrawables(mImgOff, null, null, null);
            mDenyTv.setTextColor(mActivity.getResources().getColor(R.color.black));
        } else {
            mDenyTv.setCompoundDrawables(mImgOn, null, null, null);
            mDenyTv.setTextColor(mActivity.getResources().getColor(R.color.blue));
            mAcceptTv.setCompoundDrawables(mImgOff, null, null, null);
            mAcceptTv.setTextColor(mActivity.getResources().getColor(R.color.black));
        }
    }
}
