/*
 * Drives the problem-feedback screen for ProblemFeedbackActivity. initView looks up the views,
 * fills the type spinner from a string array and builds the history list adapter and upload
 * dialog, so it must run before any other method. Button clicks hand off to the activity's
 * feedBack and getFeedbackHistory. The activity later passes the fetched items back into
 * initFeedbackHistoryHolder, which filters them, feeds the list adapter and posts to mHandler to
 * switch from the entry panel to the history panel. The two RelativeLayouts act as a toggle: while
 * one is VISIBLE the other is GONE.
 */
package com.allavan.sciflycam.about;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.Toast;

import com.allavan.sciflycam.calibration.UpLoadDialog;
import com.allavan.sciflycam.listUtil.FeedBackItemHolder;
import com.allavan.sciflycam.listUtil.ListViewAdapter;
import com.ralrinia.RealFlashCamera.R;

import java.util.ArrayList;
import java.util.List;

public class FeedbackViewHolder implements View.OnClickListener, AdapterView.OnItemSelectedListener, View.OnTouchListener{

	private ProblemFeedbackActivity mActivity= null;
	
	public FeedbackViewHolder(ProblemFeedbackActivity activity){
		mActivity= activity;
	}
	
	public GridView mGridView = null;
	public Button mBtnCommit = null;
	public Button mBtnHistory = null;
	// 历史反馈
	public Button mBtnContinue = null;
	public ListView mHisLv = null;
	// 当前反馈
	public RelativeLayout mFeedNowRel = null;
	// 反馈历史
	RelativeLayout mFeedHisRel = null;
	// 问题文本框
	public EditText mFeedbackEdit = null;

	public Spinner mSpinnerFeedback = null;
	private FeedbackInfoAdapter mAdapterFeedback = null;
	
	private FeedBackItemHolder mFeedBackItemHolder = null;
	private FeedbackResourceHolder mFeedbackResourceHolder = null;
	private ListViewAdapter mListViewAdapter = null;
	private UpLoadDialog mUpLoadDialog = null;
		
	/**
	 * The handler is created when the holder is constructed, so with the default constructor it
	 * runs on that thread's Looper. Each message, whatever its what, hides the entry panel, shows
	 * the history panel and rebinds the list adapter.
	 */
	@SuppressLint("HandlerLeak")
	Handler mHandler= new Handler(){
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			
			mFeedNowRel.setVisibility(View.GONE);
			mFeedHisRel.setVisibility(View.VISIBLE);
			mHisLv.setAdapter(mListViewAdapter);
			mListViewAdapter.notifyDataSetChanged();
		}
	};

	// FeedBack item回调
	public int mUserChoice = 0;

	
	public void initView(){
		// 当前反馈
		mFeedNowRel= (RelativeLayout) mActivity.findViewById(R.id.feedback_now_l);
		mFeedNowRel.setVisibility(View.VISIBLE);
		// 当前反馈 “确定” 按钮
		mBtnCommit= (Button) mActivity.findViewById(R.id.feedback_okBtn);
		mBtnCommit.setOnClickListener(this);
		// “反馈历史” 按钮
		mBtnHistory= (Button) mActivity.findViewById(R.id.feedback_hisBtn);
		mBtnHistory.setOnClickListener(this);
		// 文本反馈框
		mFeedbackEdit= (EditText) mActivity.findViewById(R.id.feedback_edit);
		// 图像反馈框
		mGridView= (GridView) mActivity.findViewById(R.id.gridview);
		// 反馈 Spinner
		mSpinnerFeedback = (Spinner) mActivity.findViewById(R.id.feedback_spinner);
		// Spinner entries come from getData in array order, so position 0 is the first entry of
		// R.array.feedback_type; setSelection(0) matches the initial mUserChoice of 0.
		mAdapterFeedback= new FeedbackInfoAdapter(mActivity, getData());
		mSpinnerFeedback.setAdapter(mAdapterFeedback);
		mSpinnerFeedback.setSelection(0);
		mSpinnerFeedback.setOnItemSelectedListener(this);
		mSpinnerFeedback.setOnTouchListener(this);
		
		// 反馈历史
		mFeedHisRel= (RelativeLayout) mActivity.findViewById(R.id.feedback_history_r);
		// The history panel starts hidden, so the entry panel made VISIBLE above is the one shown
		// first.
		mFeedHisRel.setVisibility(View.GONE);
		
		// “我要提问” 按钮
		mBtnContinue= (Button) mActivity.findViewById(R.id.feedback_continueBtn);
		mBtnContinue.setOnClickListener(this);
		// 反馈历史列表
		mHisLv= (ListView) mActivity.findViewById(R.id.lv_his_message);
		mFeedBackItemHolder= new FeedBackItemHolder(R.layout.feedback_item, mActivity);
		mFeedbackResourceHolder= new FeedbackResourceHolder();
		mListViewAdapter = new ListViewAdapter(mActivity, mFeedBackItemHolder);
		mHisLv.setAdapter(mListViewAdapter);
		// The dialog cannot be cancelled by the user, so it stays up until dismissUpLoadDialog is
		// called, for example at the end of initFeedbackHistoryHolder.
		mUpLoadDialog= new UpLoadDialog(mActivity);
		mUpLoadDialog.setCancelable(false);
		mUpLoadDialog.updateTheme(R.string.calibration_uploading);
	}
	
	public void showUpLoadDialog(){
		// The isShowing check keeps a second call from showing a dialog that is already visible.
		if (mUpLoadDialog != null && !mUpLoadDialog.isShowing()){
			mUpLoadDialog.show();
		}
	}
	
	public void dismissUpLoadDialog(){
		if (mUpLoadDialog != null){
			mUpLoadDialog.dismiss();
		}
	}
	
	/**
	 * Clears earlier results first so that repeated fetches don't stack items. A null or empty
	 * list shows the access-failure toast and leaves the panels as they are. A non-empty list
	 * switches to the history panel even if the filter drops every item, which leaves the list
	 * empty. The upload dialog is dismissed on both paths.
	 */
	public void initFeedbackHistoryHolder(List<FeedbackHistoryItem> feedbackHistoryList){
		mFeedbackResourceHolder.removeAllItem();
		if (feedbackHistoryList != null && feedbackHistoryList.size() > 0){
			for (int i = 0; i < feedbackHistoryList.size(); i++){
				if (feedbackHistoryfilter(feedbackHistoryList.get(i)))
					mFeedbackResourceHolder.addResource(feedbackHistoryList.get(i));
			}
			mListViewAdapter.setListItem(mFeedbackResourceHolder.getResourceListItem());
			mHandler.sendEmptyMessage(0);
		}else{
			Toast.makeText(mActivity, mActivity.getResources().getString(R.string.calibration_access_var_fail), Toast.LENGTH_LONG).show();
		}
		dismissUpLoadDialog();
	}
	
	/**
	 * Keeps an item unless its submitContent contains "calibrationMode" (which also passes the
	 * "calibration" check) or equals exactly "crash"; submitContent must be non-null, or contains
	 * throws.
	 */
	private boolean feedbackHistoryfilter(FeedbackHistoryItem item){
		if (item.submitContent.contains("calibration") && item.submitContent.contains("calibrationMode")){
			return false;
		}else if(item.submitContent.equals("crash")){
			return false;
		}
		return true;
	}
	
	private List<String> getData(){
		List<String> dataList = new ArrayList<String>();
        String[] array = mActivity.getResources().getStringArray(R.array.feedback_type);
        for(int i =0 ;i< array.length;i++){
        	dataList.add(array[i]);
        }
        return dataList;
	}
	
	@SuppressLint("ClickableViewAccessibility")
	@Override
	public boolean onTouch(View view, MotionEvent event) {
		final int id= view.getId();
		switch (id) {
		case R.id.feedback_spinner:
			hideSoftInput(view);
			break;

		default:
			break;
		}
		// Returning false leaves the touch unconsumed, so the spinner still opens after the
		// keyboard is hidden.
		return false;
	}
	
	@Override
	public void onClick(View v) {
		final int id= v.getId();
		switch (id) {
		case R.id.feedback_continueBtn:
			mFeedNowRel.setVisibility(View.VISIBLE);
			mFeedHisRel.setVisibility(View.GONE); 
			break;
        case R.id.feedback_now:
        	hideSoftInput(v);
			break;
        case R.id.feedback_okBtn:
        	mActivity.feedBack();
			break;
        case R.id.feedback_hisBtn:
        	mActivity.getFeedbackHistory();
			break;
		default:
			break;
		}
	}
	
	@Override
	public void onNothingSelected(AdapterView<?> parent) {
	}

	/**
	 * Stores the selected spinner position in mUserChoice; for example, picking the third entry
	 * sets it to 2.
	 */
	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int position,
			long id) {
		parent.getItemAtPosition(position).toString();
		mUserChoice= position;
	}
	
	private void hideSoftInput(View v) {
		InputMethodManager imm = (InputMethodManager) mActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
	}
	
	/**
	 * Starts the system image picker with request code 0; the chosen image is delivered to
	 * mActivity's onActivityResult, not here.
	 */
	public void openGallery(){
		Intent getAlbum = new Intent(Intent.ACTION_PICK,MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
		getAlbum.setType("image/*");
		mActivity.startActivityForResult(getAlbum, 0);
	}
	
	/**
	 * Passing false only disables the text box; the commit button's text and background are reset
	 * only when value is true.
	 */
	public void setEnable(boolean value){
		mFeedbackEdit.setEnabled(value);
		if (value){
			mBtnCommit.setText(mActivity.getString(R.string.upload_sure));
			mBtnCommit.setBackgroundResource(R.drawable.btn_feedback);
		}
	}
}
