package com.allavan.sciflycam.setting;

import android.app.ListActivity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.ralrinia.RealFlashCamera.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Folder picker for the save location. It starts at the storage root; below the root the list
 * begins with "root" and "up" rows, then the folders of the current one. Confirm returns the
 * current folder's absolute path under "file" with RESULT_OK; cancel returns nothing.
 */
public class LoadFileManager extends ListActivity {

	private TextView mPath;
	private String mRootPath;
	private String mCurrentPath;
	private List<String> mNames = new ArrayList<String>();
	private List<String> mPaths = new ArrayList<String>();
	private List<Integer> mIcons = new ArrayList<Integer>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.load_sava_select);
		mPath = (TextView) findViewById(R.id.mPath);

		Button confirm = (Button) findViewById(R.id.buttonConfirm);
		confirm.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent data = new Intent();
				data.putExtra("file", mCurrentPath);
				setResult(RESULT_OK, data);
				finish();
			}
		});
		Button cancel = (Button) findViewById(R.id.buttonCancle);
		cancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		mRootPath = Environment.getExternalStorageDirectory().getAbsolutePath();
		setListAdapter(new FileAdapter());
		getFileDir(mRootPath);
	}

	private void getFileDir(String filePath) {
		mCurrentPath = filePath;
		mPath.setText(filePath);
		mNames.clear();
		mPaths.clear();
		mIcons.clear();

		File folder = new File(filePath);
		if (!filePath.equals(mRootPath)) {
			addRow(getString(R.string.img_load_root), mRootPath, R.drawable.back_root);
			addRow(getString(R.string.img_load_back_diy), folder.getParent(), R.drawable.back_up_load);
		}
		File[] files = folder.listFiles();
		if (files != null) {
			Arrays.sort(files);
			for (File file : files) {
				if (file.isDirectory()) {
					addRow(file.getName(), file.getAbsolutePath(), R.drawable.back_folder);
				}
			}
		}
		((BaseAdapter) getListAdapter()).notifyDataSetChanged();
	}

	private void addRow(String name, String path, int icon) {
		mNames.add(name);
		mPaths.add(path);
		mIcons.add(icon);
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		File file = new File(mPaths.get(position));
		if (file.isDirectory() && file.canRead()) {
			getFileDir(file.getAbsolutePath());
		}
	}

	private class FileAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return mNames.size();
		}

		@Override
		public Object getItem(int position) {
			return mPaths.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				convertView = LayoutInflater.from(LoadFileManager.this).inflate(
						R.layout.load_sava_list, parent, false);
			}
			((ImageView) convertView.findViewById(R.id.icon)).setImageResource(mIcons.get(position));
			((TextView) convertView.findViewById(R.id.text)).setText(mNames.get(position));
			return convertView;
		}
	}
}
