/*
 * Holds one feedback record as public fields that a JSON parser can fill by name, and print writes
 * each field to the debug log under the tag ITS. The fixed serialVersionUID keeps serialized
 * copies compatible as long as the fields stay the same.
 */
package com.allavan.sciflycam.about;

import android.util.Log;

import java.io.Serializable;

public class FeedbackHistoryItem implements Serializable {
	private static final long serialVersionUID = -3019454420788651214L;
	public String submitContent; // 反馈问题内容
	public String status; // 问题状态
	public String result; // 问题处理返回内容
	public String submitTime; // 提交时间
	public String processTime; // 问题处理时间
	public String publishVersion; // 外发版本
	public String innerVersion; // 内部版本
	public String mantisID; // 问题Id

	public void print() {
		Log.d("ITS", "submitContent = " + submitContent);
		Log.d("ITS", "status = " + status);
		Log.d("ITS", "result = " + result);
		Log.d("ITS", "submitTime = " + submitTime);
		Log.d("ITS", "processTime = " + processTime);
		Log.d("ITS", "publishVersion = " + publishVersion);
		Log.d("ITS", "innerVersion = " + innerVersion);
		Log.d("ITS", "mantisID = " + mantisID);
	}
}
