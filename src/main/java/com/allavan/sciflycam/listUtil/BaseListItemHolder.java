package com.allavan.sciflycam.listUtil;

import android.view.View;

/**
 * provides a general buffer of ListView for each item.
 * 
 */
public abstract class BaseListItemHolder {
  /**
   * create a new view holder of this holder, used to create extra
   * same view holders.
   */
  public abstract BaseListItemHolder createNewViewHolder();
  
  /**
   * get current holder's layout id
   */
  public abstract int getLayoutId();
  
  /**
   * find all subviews indicated by R.id
   * @param convertView
   */
  public abstract void findView(View convertView);
  /**
   * set resource to views
   */
  public abstract void setViewResource(Object data);
}
