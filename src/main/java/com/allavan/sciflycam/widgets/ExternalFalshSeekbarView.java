/*
 * Custom view that draws the numeric scale of a slider. The min, zero and max labels use the
 * normal colour and shadow, and the current value uses the selected colour at a position
 * proportional to it. The current number runs from 0 at the left end to twice max at the right,
 * and the shown text is current minus max, so the layout matches a scale whose min is minus max.
 * Size callbacks compute the usable width and a text scale factor that onDraw reads. setMax and
 * setMin only store values and take effect on the next setCurrentNum, which also requests the
 * redraw.
 */
package com.allavan.sciflycam.widgets;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.ralrinia.RealFlashCamera.R;

import java.text.DecimalFormat;

@SuppressLint("DrawAllocation")
public class ExternalFalshSeekbarView extends View {

	private int mSeekbarMax = 3;//Recent Max Value
	private int mSeekbarMin = -3;//Recent Min Value
	/**
	 * Recomputed only in setCurrentNum, so it stays stale after setMax or setMin until that is
	 * called.
	 */
	private int mSeekbarTotal = mSeekbarMax - mSeekbarMin;
	/**
	 * With max 3, this default places the current label at the centre, showing 0.
	 */
	private float mSeekbarCurrent = 3;
	private int mCurrentNumColor; 
	private Paint mPaint;
	private int mWidth;
	private float rate = 1;//Zoom Scal
	private int mShadowColor;
	private int mTextSelectedShadowDx;//Dx, Dy, Radius as a group
	private int mTextSelectedShadowDy;
	private int mTextSelectedShadowRadius;
	private int mTextNormalShadowDx;
	private int mTextNormalShadowDy;
	private int mTextNormalShadowRadius;
	private int mInactiveColor;//Text normal color
	private float mInactiveTextWidth;
	private float mHeadTailReserveWidth;//leave some place for min & max number of both sides
	private float mTextWidthRadio = 0.03f;//times screen width to divid the text
	private float mReserveWidthRadio = 0.05f;
	public ExternalFalshSeekbarView(Context context) {
		super(context);
		init();
	}

	public ExternalFalshSeekbarView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public ExternalFalshSeekbarView(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	public void init() {
		mPaint = new Paint();
		mPaint.setAntiAlias(true);
		mPaint.setStyle(Paint.Style.FILL);
		mCurrentNumColor = getResources().getColor(R.color.text_select_color);
		mInactiveColor = Color.WHITE;
		mShadowColor = Color.WHITE;
		mTextSelectedShadowDx = getResources().getInteger(R.integer.text_selected_shadowDx);
		mTextSelectedShadowDy = getResources().getInteger(R.integer.text_selected_shadowDy);
		mTextSelectedShadowRadius = getResources().getInteger(R.integer.text_selected_shadowRadius);
		mTextNormalShadowDx = getResources().getInteger(R.integer.text_normal_shadowDx);
		mTextNormalShadowDy = getResources().getInteger(R.integer.text_normal_shadowDy);
		mTextNormalShadowRadius = getResources().getInteger(R.integer.text_normal_shadowRadius);
		mPaint.setColor(mInactiveColor);
	}

	@Override
	protected synchronized void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Uses the width from the last layout, which is 0 before the first one; onSizeChanged
		// recomputes the same values from the new width.
		mWidth = getWidth();
		mInactiveTextWidth = mWidth*mTextWidthRadio;
		mHeadTailReserveWidth = mWidth*mReserveWidthRadio;
		mWidth = (int) (mWidth-2*mHeadTailReserveWidth);
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {		
		mWidth = w;
		mInactiveTextWidth = mWidth*mTextWidthRadio;
		mHeadTailReserveWidth = mWidth*mReserveWidthRadio;
		// The usable width is 90% of the view: for w 640 the text width is 19.2 and each side
		// reserves 32, leaving 576.
		mWidth = (int) (mWidth-2*mHeadTailReserveWidth);
		// Text scales against a 320px reference width: w 640 gives rate 2 and 40px text.
		rate = w/320f;
		
		super.onSizeChanged(w, h, oldw, oldh);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		float rateNum = 20 * rate;
		mPaint.setTextSize(20 * rate);
		// Applied outside save/restore, so every label below is drawn relative to the reserved
		// left margin, while each label's own translate is undone by its restore.
		canvas.translate(mHeadTailReserveWidth, 0);
		mPaint.setColor(mInactiveColor);
        mPaint.setShadowLayer(mTextNormalShadowRadius, mTextNormalShadowDx, mTextNormalShadowDy, mShadowColor);
		canvas.save();
		canvas.translate(0, 0);
		canvas.drawText(Integer.toString(mSeekbarMin), - mInactiveTextWidth / 2.f, rateNum, mPaint);		
		canvas.restore();
		     
		canvas.save();
		canvas.translate(mWidth / 2, 0);
		// Shifted left by half the text width plus a quarter of the text size: 9.6 + 10 = 19.6px
		// at w 640.
		canvas.drawText(Integer.toString(0),-(mInactiveTextWidth / 2.f + (rateNum / 2.f)*0.5f), rateNum, mPaint);
		canvas.restore();
		     
		canvas.save();
		canvas.translate(mWidth, 0);
		// Shifted left by half the text width plus half the text size: 9.6 + 20 = 29.6px at w 640.
		canvas.drawText(Integer.toString(mSeekbarMax),-(mInactiveTextWidth / 2.f + (rateNum / 2.f)), rateNum, mPaint);	
		canvas.restore();

		canvas.save();
		mPaint.setColor(mCurrentNumColor);
        mPaint.setShadowLayer(mTextSelectedShadowRadius, mTextSelectedShadowDx, mTextSelectedShadowDy, mShadowColor);
		// Maps current 0..2*max onto 0..mWidth: with max 3 and mWidth 576, current 3 lands at 288
		// and current 6 at 576. The cast applies before the division, so the division is in float.
		canvas.translate((float)mWidth/mSeekbarMax/2.f*mSeekbarCurrent, 0);
        float num = mSeekbarCurrent-mSeekbarMax;
	    DecimalFormat df = new DecimalFormat("##0.0");//(Keep 0.0 to 0)
	    String curNum = df.format(num);
	    // Strips a trailing .0: num 2 formats as 2.0 and is shown as 2, while -1.5 stays -1.5.
	    if(curNum.contains(".0")){
	    	curNum = curNum.substring(0, curNum.lastIndexOf('.'));
	    }
		// The leftward shift grows from half the text width at current 0 to that plus half the
		// text size when current equals total. Current 3 of total 6 gives the same quarter-size
		// shift as the zero label.
		canvas.drawText(curNum,-(mInactiveTextWidth / 2.f + (rateNum / 2.f)*(mSeekbarCurrent/mSeekbarTotal)),rateNum, mPaint);	
		canvas.restore();
		super.onDraw(canvas);
	} 

	/**
	 * Does not redraw. Call setCurrentNum afterwards so the total and the view are updated.
	 */
	public void setMax(int max) {
		mSeekbarMax = max;
	}

	public void setMin(int min) {
		mSeekbarMin = min;
	}


	public void setCurrentNum(float currentNum) {
		mSeekbarCurrent = currentNum;
		mSeekbarTotal = mSeekbarMax - mSeekbarMin;
		invalidate();
	}
	
	//dp to pixel
	public static int dip2px(Context context, float dpValue) {
		final  float scale = context.getResources().getDisplayMetrics().density;
		// Rounds to the nearest pixel for positive values: 15dp at density 1.5 is 22.5 + 0.5 = 23.
		return (int) (dpValue * scale + 0.5f);
	}


}
