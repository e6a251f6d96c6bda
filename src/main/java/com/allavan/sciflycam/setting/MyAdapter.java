/*
 * Binds the general settings rows into the row layout; each row is a map holding a "name" string
 * resource id and an "attribute" value. getView points one shared CameraSettingHolder at the
 * current row's views, sets the name text, and picks either a check icon or a text-plus-more-icon
 * display from the attribute. The backing list can be swapped with updateShowList.
 */
package com.allavan.sciflycam.setting;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ralrinia.RealFlashCamera.R;

import java.util.ArrayList;
import java.util.Map;

public class MyAdapter extends BaseAdapter {

  /**
   * Rows keyed by "name" and "attribute"; getCount reads its size, so it has to be set before the
   * list view asks for rows.
   */
  ArrayList<Map<String, Object>> list;

  CameraSettingActivity mCameraSettingActivity;

  CameraSettingHolder holder;

  public MyAdapter(CameraSettingHolder holder, CameraSettingActivity cameraSettingActivity,
      ArrayList<Map<String, Object>> list) {
    this.mCameraSettingActivity = cameraSettingActivity;
    this.holder = holder;
    this.list = list;
  }

  /**
   * Replaces the backing list without notifying; notifyDataSetChanged has to follow for the rows
   * to redraw.
   */
  public void updateShowList(ArrayList<Map<String, Object>> list) {
    this.list = list;
  }

  @Override
  public int getCount() {
    return list.size();
  }

  @Override
  public Object getItem(int position) {
    return null;
  }

  @Override
  public long getItemId(int position) {
    return position;
  }

  @Override
  public View getView(int position, View convertView, ViewGroup parent) {

    if (convertView == null) {

      convertView = LinearLayout.inflate(mCameraSettingActivity, R.layout.setting_list, null);
      holder.setting_name = (TextView) (convertView.findViewById(R.id.setting_name));
      holder.setting_att = (TextView) (convertView.findViewById(R.id.setting_att));
      holder.setting_img = (ImageView) (convertView.findViewById(R.id.setting_img));

      // Every new row is tagged with the same holder object, so recycled rows get that object back
      // from the tag.
      convertView.setTag(holder);
    } else {
      holder = (CameraSettingHolder) convertView.getTag();
      // The holder is shared by every row, so it is pointed at this row's views before binding.
      holder.setting_name = (TextView) (convertView.findViewById(R.id.setting_name));
      holder.setting_att = (TextView) (convertView.findViewById(R.id.setting_att));
      holder.setting_img = (ImageView) (convertView.findViewById(R.id.setting_img));
    }

    // The "name" value has to be an Integer string id, or the cast fails.
    holder.setting_name.setText(mCameraSettingActivity.getString((Integer) list.get(position).get(
        "name")));

    // "true" and "false" show check icons and clear the text. Any other value is shown as text with
    // a "more" icon. A null attribute leaves the image and text untouched.
    if (list.get(position).get("attribute") != null) {

      if (list.get(position).get("attribute").toString().equals("true")) {
        holder.setting_att.setText("");
        holder.setting_img.setImageResource(R.drawable.setting_ic_true);
      } else if (list.get(position).get("attribute").toString().equals("false")) {
        holder.setting_att.setText("");
        holder.setting_img.setImageResource(R.drawable.setting_ic_false);
      } else {
        holder.setting_att.setText(list.get(position).get("attribute").toString());
        holder.setting_img.setImageResource(R.drawable.setting_more_ic);
      }
    }

    return convertView;
  }

}
