/*
 * Draws a row of number labels for a seek bar: the minimum at the left, 0 in the centre and the
 * maximum near the right edge, all in white. It also draws the current value in green, placed
 * along the width in proportion to its position. The current value is a position from 0 to twice
 * the maximum, and the label shows that position minus the maximum, so the scale is centred on 0.
 * Text size and offsets scale with the view width through rate, which is set in onSizeChanged.
 * setCurrentMum redraws the view, but setMax and setMin only store their values until the next
 * draw.
 */
package com.allavan.sciflycam.widgets;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

@SuppressLint("DrawAllocation")
public class SeekbarNumView extends View {

	 private Paint mPaint;
	    
	    private int mSeekbarMax = 3;
	    private int mSeekbarMin = -3;
	    /**
	     * This is a position on the bar, not the shown value: the default 3 with a maximum of 3
	     * displays 0.
	     */
	    private float mSeekbarCurrent = 3;

	    private int mCurrentNumColor;
	    private int mWidth;
	    
	    private int mInactiveColor;
        /**
         * Width divided by 320, so a view 320 px wide draws 20 px text.
         */
        private float rate=1f;

	    
		
	    
	    public SeekbarNumView(Context context) {
			super(context);
			init();
		}

	    public SeekbarNumView(Context context, AttributeSet attrs) {
	        super(context, attrs);
	        init();
	    }


	    public SeekbarNumView(Context context, AttributeSet attrs, int defStyleAttr) {
	        super(context, attrs, defStyleAttr);
	        init();
	    }


    public void init() {
        mPaint = new Paint();
        mPaint.setAntiAlias(true);
        mPaint.setStyle(Paint.Style.FILL);

        mCurrentNumColor =  Color.parseColor("#ff00FF7F");
        mInactiveColor =  Color.parseColor("white");
        mPaint.setColor(mInactiveColor);
    }


    @Override
    protected synchronized void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
       
        // getWidth here returns the size from the last layout; onSizeChanged sets the width
        // whenever it changes.
        mWidth = getWidth();
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        mWidth = w;
        rate=w/320f;
        super.onSizeChanged(w, h, oldw, oldh);
    }

    @Override
    protected void onDraw(Canvas canvas) {
    	float rateNum=20f*rate; 
        mPaint.setTextSize(20f * rate);
        canvas.save();
        //画最小值
        mPaint.setColor(mInactiveColor);
        canvas.translate(rateNum / 2, 0);
        canvas.drawText(Integer.toString(mSeekbarMin), 10, rateNum, mPaint);
        canvas.restore();

        //画中间值
        canvas.save();
        mPaint.setColor(mInactiveColor);
        canvas.translate((mWidth / 2) - (rateNum / 2), 0);
        canvas.drawText(Integer.toString(0), 10, rateNum, mPaint);
        canvas.restore();
        
        //画最大值
        canvas.save();
        mPaint.setColor(mInactiveColor);
        canvas.translate(mWidth - (2 *rateNum) + (rateNum / 4), 0);
        canvas.drawText(Integer.toString(mSeekbarMax), 10, rateNum, mPaint);
        canvas.restore();

        //画当前值
        canvas.save();
        mPaint.setColor(mCurrentNumColor);
        // tranX maps the position onto the width, and tran subtracts up to two text heights so the
        // label stays inside the view at the right end. For example, width 320, max 3 and position
        // 3 give tranX 160, tran 20 and text 0, so the shift is 160 - 20 + 10 = 150, the same as
        // the centre 0 label.
        float tranX= (mWidth*mSeekbarCurrent) /(mSeekbarMax*2);
        float tran= ((2*rateNum) *mSeekbarCurrent) / (mSeekbarMax * 2);
        
        float num=mSeekbarCurrent-mSeekbarMax;
        // '.' as decimal separator, so the text can be parsed back below
        DecimalFormat df = new DecimalFormat("##0.0", DecimalFormatSymbols.getInstance(Locale.US));
    	String   CurNum=df.format(num);
    	// One decimal place is kept unless it is a zero. With max 3, position 4 gives 1.0, which
    	// is shown as 1, and position 4.5 gives 1.5.
    	if (CurNum.contains(".0")) {  
    		CurNum = CurNum.substring(0, CurNum.lastIndexOf('.'));  
    	}  
        // Positive values are shifted right by a quarter of the text height, and zero or negative
        // values by half.
        if(Float.parseFloat(CurNum)>0){
        	  canvas.translate(tranX-tran + rateNum / 4, 0);
        }
        else{
	        canvas.translate(tranX-tran + rateNum / 2, 0);
        }
        canvas.drawText(CurNum, 10, rateNum, mPaint);
        canvas.restore();

        super.onDraw(canvas);
     
    }

    //设置值
    public void setMax(int max) {
        mSeekbarMax = max;
    }

    public void setMin(int min) {
    	mSeekbarMin = min;
    }

    public void setCurrentMum(float Currentnum) {
    	mSeekbarCurrent = Currentnum;
         invalidate();
    }

    /**
     * Converts dp to pixels using the screen density, rounding to nearest by adding 0.5 before
     * truncating.
     */
    public static int dip2px(Context context, float dpValue) {
        final float scale = context.getResources().getDisplayMetrics().density;
        return (int) (dpValue * scale + 0.5f);
    }
}
