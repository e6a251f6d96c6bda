/*
 * Shows a list of strings in an AdapterView such as the feedback type spinner, one text row per
 * string. A row's id is its position. A recycled row is reused, so only its text is set again.
 */
package com.allavan.sciflycam.about;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.ralrinia.RealFlashCamera.R;

import java.util.List;

/**
 * Rows of the feedback type spinner. The position is the index into
 * SciflycamUpload.TYPE_FEEDBACK_LOG.
 */
public class FeedbackInfoAdapter extends BaseAdapter {

	private LayoutInflater mInflater;
	/**
	 * The caller's list is kept as given, so a change to it shows up on the next redraw after
	 * notifyDataSetChanged.
	 */
	private List<String> mTypeList;

	public FeedbackInfoAdapter(Context context, List<String> typeList) {
		mInflater = LayoutInflater.from(context);
		mTypeList = typeList;
	}

	@Override
	public int getCount() {
		return mTypeList.size();
	}

	@Override
	public Object getItem(int position) {
		return mTypeList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// attachToRoot is false because the spinner adds the row itself; a recycled row already
		// holds this layout.
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.feedback_info_adapter, parent, false);
		}
		TextView text = (TextView) convertView.findViewById(R.id.feedback_text_adp);
		text.setText(mTypeList.get(position));
		return convertView;
	}
}
