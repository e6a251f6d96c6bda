package com.allavan.sciflycam.dialog;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.ralrinia.RealFlashCamera.R;

import java.util.List;

/**
 * Spinner rows of plain strings (manufacturers, models, ISOs, resolutions).
 */
public class NewMobileInfoAdapter extends BaseAdapter {

	private LayoutInflater mInflater;
	private List<String> mMobileList;

	public NewMobileInfoAdapter(Context context, List<String> mobileList) {
		mInflater = LayoutInflater.from(context);
		mMobileList = mobileList;
	}

	public void setMobileList(List<String> mobileList) {
		mMobileList = mobileList;
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return mMobileList == null ? 0 : mMobileList.size();
	}

	@Override
	public Object getItem(int position) {
		return mMobileList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.new_mobile_info_adapter, parent, false);
		}
		TextView text = (TextView) convertView.findViewById(R.id.mobile_text_adp);
		text.setText(mMobileList.get(position));
		return convertView;
	}
}
