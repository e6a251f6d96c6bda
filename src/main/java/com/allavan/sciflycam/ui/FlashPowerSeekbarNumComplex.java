/*
 * Draws the number scale for the flash power SeekBar: whole-number ticks and the range end as
 * inactive labels, and the current power in the highlight color. Values are in tenths: setMax and
 * setMin give the range ends (48 and 10 by default), setInactiveNumber the count of SeekBar steps
 * across it, from which the tenths per step follow, and setCurrentNum stores the power as an
 * offset above the minimum. onDraw maps a step to x by dividing the usable width, the view width
 * less a margin at each end, by the step count. setMax and setMin must precede setInactiveNumber,
 * and only setCurrentNum redraws.
 */
package com.allavan.sciflycam.ui;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

import com.ralrinia.RealFlashCamera.R;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

/**
 * onDraw builds a DecimalFormat through convertNumFormat on every call; the annotation silences
 * the lint warning about that.
 */
@SuppressLint("DrawAllocation")
public class FlashPowerSeekbarNumComplex extends View{
	private float mHeadReserveWidth;
	private float mTailReserveWidth;
	private float mHeadReserveWidthRadio = 0.0952380952f;
	private float mTailReserveWidthRadio = 0.0952380952f;
	/**
	 * Offset in tenths above mSeekbarNumMin; setCurrentNum(3.5) stores 25.
	 */
	private float mSeekbarCurrent = FlashPowerSeekbarComplex.OTG_FLASH_POWER_NUMBER_DEFAULT_VALUE;
	private int mWidth;
	private float mSeekbarNumMax = FlashPowerSeekbarComplex.OTG_FLASH_POWER_NUMBER_END*FlashPowerSeekbarComplex.FLASH_POWER_NUMBER_AND_PROGRESS_CONVERT_RADIO;
	private float mSeekbarNumMin = FlashPowerSeekbarComplex.OTG_FLASH_POWER_NUMBER_START*FlashPowerSeekbarComplex.FLASH_POWER_NUMBER_AND_PROGRESS_CONVERT_RADIO;
	private float mInactiveNumber = FlashPowerSeekbarComplex.OTG_FLASH_POWER_NUMBER_DEFAULT_INACTIVE_NUM;
	/**
	 * Tenths per SeekBar step: (48 - 10) / 38 = 1 by default, and (65 - 10) / 55 = 1 for type 2.
	 */
	private float mProgressNum = (mSeekbarNumMax-mSeekbarNumMin)/mInactiveNumber;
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
	/**
	 * For operands from 10 to 65 any nonzero difference between two floats exceeds this, so
	 * equality there means exact equality.
	 */
	private final double EUQAL_PRECISION_RANGE = 0.0000001;//EPS precision
	public FlashPowerSeekbarNumComplex(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	public FlashPowerSeekbarNumComplex(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public FlashPowerSeekbarNumComplex(Context context) {
		super(context);
		init();
	}
		
	public void init(){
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
		mWidth = (int) (mWidth - mHeadReserveWidth - mTailReserveWidth);
		// Text size is 20 * w / 320, so a 320 px wide view uses 20.
		mRate = ((float)w) / 320;
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		final float textBaseHeight = mRate * 20;
		mPaint.setTextSize(textBaseHeight);
		canvas.translate(mHeadReserveWidth, 0);//初始地始于横坐标增加headReserveWidth的位置
		//把所有的inactive画出来
		for(int i = 0;i <= mSeekbarNumMax-mSeekbarNumMin;i+=mProgressNum){
			// Keeps only whole numbers (10, 20, 30, 40 tenths) and the range end, so type 0 shows
			// 1, 2, 3, 4 and 4.8.
			if((floatCompareEqual((mSeekbarNumMin+i)%10,0.0f))
					||(floatCompareEqual(mSeekbarNumMin+i, mSeekbarNumMax))){
				String inactiveNum = convertNumFormat((mSeekbarNumMin+i)/10);
				canvas.save();							
				mPaint.setColor(mInactiveColor);
				mPaint.setShadowLayer(mTextNormalShadowRadius , mTextNormalShadowDx, mTextNormalShadowDy, mShadowColor);
				// Step i lands at mWidth / 38 * i for type 0, so the end label starts at the right
				// margin edge.
				canvas.translate(mWidth / mInactiveNumber * (i/mProgressNum),0);
				// Whole values drop their ".0" and are centered on the tick; the end value, such
				// as 4.8, keeps its decimal and starts at the tick.
				if(inactiveNum.contains(".0")){
					mPaint.getTextBounds(inactiveNum.substring(0,inactiveNum.lastIndexOf('.')), 0,
							inactiveNum.substring(0,inactiveNum.lastIndexOf('.')).length(), mTextRect);
					canvas.drawText(inactiveNum.substring(0,inactiveNum.lastIndexOf('.')), -mTextRect.width() / 2,
							textBaseHeight, mPaint);
				}else{
					mPaint.getTextBounds(inactiveNum, 0, inactiveNum.length(), mTextRect);
					canvas.drawText(inactiveNum, 0, textBaseHeight, mPaint);
				}
				canvas.restore();
			}
		}
		
		canvas.save();
		//把当前的值画出来
		mPaint.setColor(mCurrentNumColor);
		mPaint.setShadowLayer(mTextSelectedShadowRadius , mTextSelectedShadowDx, mTextSelectedShadowDy, mShadowColor);
		// Offset 25 above min 10 gives 35 tenths, shown as "3.5".
		String curNum = convertNumFormat((mSeekbarNumMin+mSeekbarCurrent)/10);
		// The pattern always yields a dot, so this branch takes every value but the range end: it
		// floors the offset to whole tens, (int)25/10*10 = 20, and draws the integer part "3" in
		// the highlight color over the inactive "3".
		if((!floatCompareEqual(mSeekbarNumMin+mSeekbarCurrent, mSeekbarNumMax))&&(curNum.lastIndexOf('.') !=-1)){
			canvas.translate(mWidth /mInactiveNumber * ( (int)mSeekbarCurrent/10*10/mProgressNum),0);
			mPaint.getTextBounds(curNum.substring(0,curNum.lastIndexOf('.')), 0,
					curNum.substring(0,curNum.lastIndexOf('.')).length(), mTextRect);
			canvas.drawText(curNum.substring(0,curNum.lastIndexOf('.')), -mTextRect.width() / 2,
					textBaseHeight, mPaint);
		}else if(floatCompareEqual(mSeekbarNumMin+mSeekbarCurrent, mSeekbarNumMax)){
			// the maximum value is drawn in full at its exact position
			canvas.translate(mWidth /mInactiveNumber * (mSeekbarCurrent/mProgressNum),0);
			// The range end is drawn in full at step 38 for type 0, left-aligned like the inactive
			// end label.
			mPaint.getTextBounds(curNum, 0, curNum.length(), mTextRect);
			canvas.drawText(curNum, 0, textBaseHeight, mPaint);
		}	
		canvas.restore();
				
		super.onDraw(canvas);
	}
	
	/**
	 * The result has one decimal and a dot in every locale, so 48/10 gives "4.8" and 20/10 gives
	 * "2.0".
	 */
	private String convertNumFormat(float oriNum){
		DecimalFormat df = new DecimalFormat("0.0", new DecimalFormatSymbols(Locale.US));
		return df.format(oriNum);
	}
	
	/**
	 * floatCompareEqual judge whether the float x and float y is absolutely equal in EPS
	 * 以EPS判定x y的值是否绝对相等
	 *@param x
	 *@param y
	 */	
	private boolean floatCompareEqual(float x,float y) {
		return (java.lang.Math.abs(x - y) < EUQAL_PRECISION_RANGE);
	}
	
	/**
	 * Takes tenths (48 for type 0); it neither recomputes the step nor redraws, so
	 * setInactiveNumber must follow.
	 */
	public void setMax(float mMax){
		mSeekbarNumMax = mMax;
	}
	
	public void setMin(float mMin){
		mSeekbarNumMin = mMin;
	}

	public void setInactiveNumber(float inactive){
		mInactiveNumber = inactive;
		mProgressNum = (mSeekbarNumMax-mSeekbarNumMin)/mInactiveNumber;
	}
	
	public void setCurrentNum(float currentNum){
		// Takes power in whole units: 3.5 becomes 35 tenths, minus min 10, an offset of 25.
		mSeekbarCurrent = currentNum*10-mSeekbarNumMin;
		this.invalidate();
	}
	
}
