/*
 * Draws a row of whole-number labels 1 to N, with N set by setListLengthForShow, spaced evenly
 * across the view with an empty margin at each end, and highlights the label at the index from
 * setCurrentNumIndex. The layout callbacks compute the usable width and a text scale from the view
 * width, and onDraw uses them to center each label on its tick. Nothing is drawn while the length
 * is 0, and setListLengthForShow does not redraw, so a new length shows on the next invalidate,
 * such as the one setCurrentNumIndex makes.
 */
package com.allavan.sciflycam.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

import com.ralrinia.RealFlashCamera.R;

public class FlashPowerSeekbarNum extends View{
	
	private float mHeadReserveWidth;
	private float mTailReserveWidth;
	/**
	 * Share of the view width left empty at the left, and with the next field at the right; the
	 * first label is centered on the left margin edge, the last on the right one.
	 */
	private float mHeadReserveWidthRadio = 0.0952380952f;
	private float mTailReserveWidthRadio = 0.0952380952f;

	private int mWidth;
	/**
	 * Text scale, view width over 320, so a 640 px view draws text at size 40.
	 */
	private float mRate = 1.0f;
	
	private Paint mPaint;
	private Rect mTextRect = new Rect();
	private int mInactiveColor;
	private int mShadowColor;
	private int mCurrentNumColor;
	private int mTextSelectedShadowDx;
	private int mTextSelectedShadowDy;
	private int mTextSelectedShadowRadius;
	private int mTextNormalShadowDx;
	private int mTextNormalShadowDy;
	private int mTextNormalShadowRadius;

	private int mNumListLength = 0;
	/**
	 * 0-based while labels start at 1: index 2 highlights "3".
	 */
	private float mCurrentNumIndex = 0;
	
	public FlashPowerSeekbarNum(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initPaintStyle();
	}
	
	public FlashPowerSeekbarNum(Context context, AttributeSet attrs) {
		super(context, attrs);
		initPaintStyle();
	}

	public FlashPowerSeekbarNum(Context context) {
		super(context);
		initPaintStyle();
	}
	
	private void initPaintStyle(){
		mPaint = new Paint();
		mPaint.setAntiAlias(true);
		mPaint.setStyle(Paint.Style.FILL);
		mCurrentNumColor = this.getResources().getColor(R.color.text_select_color);
		mInactiveColor = Color.WHITE;
		mShadowColor = Color.WHITE;
		
		mTextSelectedShadowDx = this.getResources().getInteger(R.integer.text_selected_shadowDx);
		mTextSelectedShadowDy = this.getResources().getInteger(R.integer.text_selected_shadowDy);
		mTextSelectedShadowRadius = this.getResources().getInteger(R.integer.text_selected_shadowRadius);
		mTextNormalShadowDx = this.getResources().getInteger(R.integer.text_normal_shadowDx);
		mTextNormalShadowDy = this.getResources().getInteger(R.integer.text_normal_shadowDy);
		mTextNormalShadowRadius = this.getResources().getInteger(R.integer.text_normal_shadowRadius);
		
		mPaint.setColor(mInactiveColor);
	}
	
	@Override
	protected synchronized void onMeasure(int widthMeasureSpec, int heightMeasureSpec){
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		// getWidth reports the size from the last layout (0 before the first), so onSizeChanged
		// repeats this with the new width.
		mWidth = getWidth();
		mHeadReserveWidth = mWidth * mHeadReserveWidthRadio;
		mTailReserveWidth = mWidth * mTailReserveWidthRadio;
		mWidth = (int) (mWidth - mHeadReserveWidth - mTailReserveWidth);
	}
	
	@Override
	protected void onSizeChanged(int w,int h,int oldw,int oldh){
		super.onSizeChanged(w, h, oldw, oldh);
		mWidth = w;
		mHeadReserveWidth = mWidth * mHeadReserveWidthRadio;
		mTailReserveWidth = mWidth * mTailReserveWidthRadio;
		// Example: w = 640 leaves margins of about 61 px each and mWidth = 518.
		mWidth = (int) (mWidth - mHeadReserveWidth - mTailReserveWidth);
		mRate = ((float)w) / 320;
	}
	
	@Override
	protected void onDraw(Canvas canvas) {		
		if(mNumListLength == 0){
			return;
		}
		
		final float textBaseHeight = mRate * 20;
		
		mPaint.setTextSize(textBaseHeight);
		canvas.translate(mHeadReserveWidth, 0);
		
		mPaint.setColor(mInactiveColor);
		mPaint.setShadowLayer(mTextNormalShadowRadius, mTextNormalShadowDx, mTextNormalShadowDy, mShadowColor);
		for(int i = 0; i < mNumListLength; i++){
			int num = i+1;
			String inactiveNum = Integer.toString(num);
			canvas.save();
			// The step is integer-divided before multiplying by i: mWidth 518 with 5 labels gives
			// a step of 129, so the last label lands at 516.
			canvas.translate(mWidth / (mNumListLength - 1) * i,0);
			mPaint.getTextBounds(inactiveNum, 0, inactiveNum.length(), mTextRect);
			if(i == mCurrentNumIndex){
				mPaint.setColor(mCurrentNumColor);
				mPaint.setShadowLayer(mTextSelectedShadowRadius , mTextSelectedShadowDx, mTextSelectedShadowDy, mShadowColor);
			}else{
				mPaint.setColor(mInactiveColor);
				mPaint.setShadowLayer(mTextNormalShadowRadius, mTextNormalShadowDx, mTextNormalShadowDy, mShadowColor);
			}
			// Shifting left by half the text width centers the label on its tick; y is the
			// baseline, one text size down.
			canvas.drawText(inactiveNum, -mTextRect.width() / 2, textBaseHeight, mPaint);
			canvas.restore();
		}
		
		super.onDraw(canvas);
	}
	
	public void setListLengthForShow(int len){
		mNumListLength = len;
	}
	
	public void setCurrentNumIndex(int index){
		mCurrentNumIndex = index;
		this.invalidate();
	}
}
