/*
 * A compound view that inflates the option_item layout into itself and holds an image and a text
 * label. Callers give it a pair of image resources and then switch between a normal and a pressed
 * look, each of which swaps both the image and the text style.
 */
package com.allavan.sciflycam.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ralrinia.RealFlashCamera.R;

public class OptionItem extends LinearLayout {
	
	private Context mContext;	
	private ImageView mImgView = null;
	private TextView  mTextView = null;
	private int mNormalImageRes = 0;
	private int mPressImageRes = 0;
	
	public OptionItem(Context context) {
		super(context);
		
		mContext = context;
		LayoutInflater.from(context).inflate(R.layout.option_item, this, true);
		
		mImgView = (ImageView)findViewById(R.id.img);
		mTextView = (TextView)findViewById(R.id.text);
		mTextView.setTextColor(getResources().getColor(R.color.clock_white));
	}	
	
	/**
	 * Both ids are kept so the show methods can swap between them later. Those methods depend on
	 * this having been called first, since both ids start at 0.
	 */
	public void setImageResource(int resNormalId, int resPressId) {
		mNormalImageRes = resNormalId;
		mPressImageRes = resPressId;
		
		mImgView.setImageResource(mNormalImageRes);
	}
	
	public void setText(String str) {
		mTextView.setText(str);
	}
	
	public void setTextSize(float size) {
		mTextView.setTextSize(size);
	}
	
	public void showImageNormal() {
		mTextView.setTextAppearance(mContext, R.style.TextStyleNormalWhite);
		mImgView.setImageResource(mNormalImageRes);
	}
	public void showImagePress() {
		mTextView.setTextAppearance(mContext, R.style.TextStyleSelected);		
		mImgView.setImageResource(mPressImageRes);
	}
}
