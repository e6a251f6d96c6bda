/*
 * Builds and shows a help dialog that lists rows of an icon or symbol beside a caption, and can
 * rotate that dialog's content to follow the device orientation. Both viewDialog overloads load
 * the same layout, copy the paired inputs into listItems maps keyed "img" and "text", bind an
 * adapter that builds each row from those maps, make the close button dismiss, then show the
 * dialog. The dialog, row data and root view are held in fields that each call replaces, so
 * rotateDialog acts on the most recently opened dialog and does nothing before one has been
 * opened.
 */
package com.allavan.sciflycam.widgets;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.DecelerateInterpolator;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.ralrinia.RealFlashCamera.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class WidgetHelp {

	Dialog dialog;
	/**
	 * Each entry maps "img" to a drawable resource Integer (first overload) or a String (second
	 * overload), and "text" to the caption.
	 */
	List<Map<String, Object>> listItems;
	/**
	 * Stays null until viewDialog runs; rotateDialog relies on that null check.
	 */
	View rootView;
	/**
	 * Top padding for captions, read from resources only by the drawable overload.
	 */
	int textPading = 0;

	public void viewDialog(final Context context, String title,
			List<Integer> imgs, List<String> texts) {
		dialog = new Dialog(context, R.style.Dialog);
		dialog.setContentView(R.layout.widget_dialog_land);

		listItems = new ArrayList<Map<String, Object>>();
		textPading = context.getResources().getDimensionPixelSize(
				R.dimen.help_pading);

		// The loop runs over imgs, so texts needs at least as many entries or get(i) throws; any
		// extra texts are ignored.
		for (int i = 0; i < imgs.size(); i++) {
			Map<String, Object> listItem = new HashMap<String, Object>();
			listItem.put("img", imgs.get(i));
			listItem.put("text", texts.get(i));
			listItems.add(listItem);
		}

		rootView = dialog.findViewById(R.id.dialog);
		TextView dialog_title = (TextView) dialog.findViewById(R.id.title);
		dialog_title.setText(title);

		ListView list = (ListView) dialog.findViewById(R.id.list_dialog);
		BaseAdapter adapter = new BaseAdapter() {

			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				// A new row is built on every call and convertView is never reused.
				LinearLayout linear = new LinearLayout(context);
				linear.setOrientation(LinearLayout.HORIZONTAL);

				ImageView img = new ImageView(context);
				TextView text = new TextView(context);
				text.setPadding(0, textPading, 0, 0);

				// The Integer cast matches what the first loop stored under "img".
				img.setImageResource((Integer) listItems.get(position).get(
						"img"));
				text.setText((String) listItems.get(position).get("text"));
				text.setTextSize(18);
				text.setTextColor(Color.WHITE);

				linear.addView(img);
				linear.addView(text);

				return linear;
			}

			@Override
			public long getItemId(int position) {
				return position;
			}

			@Override
			public Object getItem(int position) {
				// Rows read listItems by position directly, so getItem is not used here.
				return null;
			}

			@Override
			public int getCount() {
				return listItems.size();
			}
		};

		list.setAdapter(adapter);

		Button btn_close = (Button) dialog.findViewById(R.id.btn_close);
		btn_close.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});

		dialog.show();
	}

	/**
	 * Shows each "img" string as 20sp white text rather than a drawable, with no caption padding.
	 */
	public void viewDialog(final Context context, String title, String[] imgs,
			String[] texts) {
		dialog = new Dialog(context, R.style.Dialog);
		dialog.setContentView(R.layout.widget_dialog_land);

		listItems = new ArrayList<Map<String, Object>>();
		// Same pairing rule: a texts array shorter than imgs throws
		// ArrayIndexOutOfBoundsException.
		for (int i = 0; i < imgs.length; i++) {
			Map<String, Object> listItem = new HashMap<String, Object>();
			listItem.put("img", imgs[i]);
			listItem.put("text", texts[i]);
			listItems.add(listItem);
		}

		rootView = dialog.findViewById(R.id.dialog);
		TextView dialog_title = (TextView) dialog.findViewById(R.id.title);
		dialog_title.setText(title);

		ListView list = (ListView) dialog.findViewById(R.id.list_dialog);
		BaseAdapter adapter = new BaseAdapter() {

			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				LinearLayout linear = new LinearLayout(context);
				linear.setOrientation(LinearLayout.HORIZONTAL);

				TextView img = new TextView(context);
				TextView text = new TextView(context);

				img.setText((String) listItems.get(position).get("img"));
				img.setTextColor(Color.WHITE);
				img.setTextSize(20);
				
				text.setText((String) listItems.get(position).get("text"));
				text.setTextSize(18);
				text.setTextColor(Color.WHITE);

				linear.addView(img);
				linear.addView(text);

				return linear;
			}

			@Override
			public long getItemId(int position) {
				return position;
			}

			@Override
			public Object getItem(int position) {
				return null;
			}

			@Override
			public int getCount() {
				return listItems.size();
			}
		};

		list.setAdapter(adapter);

		Button btn_close = (Button) dialog.findViewById(R.id.btn_close);
		btn_close.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});

		dialog.show();
	}
	
	
	/**
	 * Acts only when the root view is at least as wide as it is tall; a taller view is left
	 * unchanged. Adding 360 keeps the division non-negative for rotation values down to -359, so
	 * -90 gives 270/90 = 3, which is odd and takes the swapped branch, while 180 gives 540/90 = 6,
	 * which is even.
	 */
	public void rotateDialog(int rotation) {

		if (rootView != null) {
			// For an 800x480 view, tmp is 320; at 90 degrees the view is shifted by -160 on x and
			// +160 on y, which moves the center of the turned view to the center of a 480x800
			// area.
			int tmp = rootView.getWidth() - rootView.getHeight();
			if (tmp >= 0) {
				// The width and height below are written into this window attribute object.
				WindowManager.LayoutParams lp = dialog.getWindow().getAttributes();
				// Width and height are swapped when rotated by 90 or 270 degrees
				if ((rotation + 360) / 90 % 2 == 0) {
					lp.width = rootView.getWidth();
					lp.height = rootView.getHeight();
					rootView.animate().rotation(rotation).translationX(0)
							.translationY(0).setDuration(200)
							.setInterpolator(new DecelerateInterpolator())
							.start();
				} else {
					lp.width = rootView.getHeight();
					lp.height = rootView.getWidth();
					rootView.animate().rotation(rotation).translationX(-tmp / 2)
							.translationY(tmp / 2).setDuration(200)
							.setInterpolator(new DecelerateInterpolator())
							.start();
				}
			}
		}

	}
}
