/*
 * Fills the three text views of a feedback list row from a FeedbackHistoryItem. Each holder keeps
 * a layout id and context and copies itself for new rows; findView must run on the inflated row
 * before setViewResource, since the text views start unset. The submit time is formatted as a date
 * and the status code is mapped to a localized string.
 */
package com.allavan.sciflycam.listUtil;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.allavan.sciflycam.about.FeedbackHistoryItem;
import com.ralrinia.RealFlashCamera.R;

import java.text.SimpleDateFormat;
import java.util.Date;

public class FeedBackItemHolder extends BaseListItemHolder {

  private int mLayout = 0;
  public Context mContext = null;
  public TextView mStatusTv;
  public TextView mTimeTv;
  public TextView mTextTv;
  
  public FeedBackItemHolder(int layout, Context context) {
    mContext = context;
    mLayout = layout;
  }
  
  @Override
  public BaseListItemHolder createNewViewHolder() {
    return new FeedBackItemHolder(mLayout, mContext);
  }
  
  @Override
  public int getLayoutId() {
    return mLayout;
  }
  
  @Override
  public void findView(View convertView) {
    mStatusTv = (TextView)convertView.findViewById(R.id.feed_status);
    mTimeTv = (TextView)convertView.findViewById(R.id.feed_time);
    mTextTv = (TextView)convertView.findViewById(R.id.feed_text);
  }

  @Override
  public void setViewResource(Object data) {
    // Data of any other type leaves the views as they were.
    if (data instanceof FeedbackHistoryItem) {
      StringBuilder sb = new StringBuilder();
      mStatusTv.setText("  " + getStatus(((FeedbackHistoryItem)data).status));
      sb.append(longParseDate(((FeedbackHistoryItem)data).submitTime));
      sb.append("  ");
      mTimeTv.setText(sb.toString());
      
      mTextTv.setText("  " + ((FeedbackHistoryItem)data).submitContent);
    }
  }
  
  /**
   * Reads value as seconds since the epoch, so "60" becomes 60000 ms. The text is formatted in the
   * device's default time zone.
   */
  public String longParseDate (String value) {
    long dateVaule = -1;
    try {
      dateVaule = Long.parseLong(value);
    } catch(Exception ex) {
      ex.printStackTrace();
      // Text that is not a number is shown unchanged.
      return value;
    }
    Date mCurrentDate = null;
    //时间转换 
    //SimpleDateFormat对象
    SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    mCurrentDate = new Date(dateVaule * 1000);
    value = formatter.format(mCurrentDate);
    return value;
  }
  
  /**
   * Maps status codes "0" to "4" to string resources. Any other code, or a null context, gives
   * null. The tag must not be null.
   */
  public String getStatus(String tag) {
    String result = null;
    if (mContext == null) return result;
    if (tag.equals("0")){
      result = mContext.getString(R.string.processing);
    } else if (tag.equals("1")){
      result = mContext.getString(R.string.accepted);
    } else if (tag.equals("2")) {
      result = mContext.getString(R.string.resolve);
    } else if(tag.equals("3")) {
      result = mContext.getString(R.string.thanks);
    } else if(tag.equals("4")) {
      result = mContext.getString(R.string.Released);
    }
    return result;
  }
}
