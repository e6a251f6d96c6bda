package com.allavan.sciflycam.listUtil;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.ArrayList;

/**
 * A list whose rows are built and filled by a BaseListItemHolder: each row gets its own copy of
 * the holder, kept as the row's tag.
 */
public class ListViewAdapter extends BaseAdapter {

	private LayoutInflater mInflater;
	private BaseListItemHolder mHolder;
	private ArrayList<Object> mListItem = new ArrayList<Object>();

	public ListViewAdapter(Context context, BaseListItemHolder holder) {
		mInflater = LayoutInflater.from(context);
		mHolder = holder;
	}

	/**
	 * Only swaps the list, since it may be called off the UI thread; the caller notifies the
	 * change on the UI thread.
	 */
	public void setListItem(ArrayList<Object> listItem) {
		mListItem = listItem;
	}

	@Override
	public int getCount() {
		return mListItem == null ? 0 : mListItem.size();
	}

	@Override
	public Object getItem(int position) {
		return mListItem.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		BaseListItemHolder holder;
		if (convertView == null) {
			holder = mHolder.createNewViewHolder();
			convertView = mInflater.inflate(holder.getLayoutId(), parent, false);
			holder.findView(convertView);
			convertView.setTag(holder);
		} else {
			holder = (BaseListItemHolder) convertView.getTag();
		}
		holder.setViewResource(mListItem.get(position));
		return convertView;
	}
}
