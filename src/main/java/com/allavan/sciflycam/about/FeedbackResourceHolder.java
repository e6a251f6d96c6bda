/*
 * Keeps feedback history items in one list. The getter returns the live list, so callers see later
 * adds and clears.
 */
package com.allavan.sciflycam.about;

import java.util.ArrayList;

public class FeedbackResourceHolder {
	private ArrayList<Object> mListItem; // 历史反馈记录

	public FeedbackResourceHolder() {
		mListItem = new ArrayList<Object>();
	}

	// 添加一个新的历史反馈条目
	public void addResource(FeedbackHistoryItem content) {
		mListItem.add(content);
	}

	// 获取历史反馈条目
	public ArrayList<Object> getResourceListItem() {
		return mListItem;
	}

	// 清除历史反馈记录
	public void removeAllItem() {
		mListItem.clear();
	}
}
