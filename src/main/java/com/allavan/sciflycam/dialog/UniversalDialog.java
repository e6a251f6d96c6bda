/*
 * Builds one configurable message dialog from the universal_dialog layout. Each of the four
 * constructors fills a different mix of title text, title image, body text, conclusion text and
 * button labels, and init, run from onCreate, shows only the parts that were given. Each button
 * label that is set makes its button visible and wires it to a shared listener, which calls the
 * matching ClickListenerInterface method and then dismisses the dialog. The window width is fixed
 * at 90% of the screen, while the height follows mScreenRate.
 */
package com.allavan.sciflycam.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.ralrinia.RealFlashCamera.R;

public class UniversalDialog extends Dialog {

	private Context mContext = null;
	private String mTitleCenter = null;
	private String mTitleTop = null;
	private String mTitleBottom = null;
	/**
	 * Drawable resource ids; 0 means no image, so init leaves the matching ImageView unchanged.
	 */
	private int mTitleImageSrc = 0;
	private int mTitleImageSrcTop = 0;
	private String mContent = null;
	private String mConclusion = null;
	private String mConclusionImageButton = null;
	private String mCalibrationButton = null;
	private String mConclusionButton = null;
	private ClickListenerInterface clickListenerInterface;

	public interface ClickListenerInterface {
		public void setFlashInfoSuccess();
		public void selectFlashInformation();
		public void linkNetWork();
	}

	/**
	 * The fraction of the screen height the dialog takes. Only the exact value 0.9 also gets the
	 * vertical offset in init.
	 */
	private double mScreenRate = 0.9;

	public UniversalDialog(Context context, int titleImage,
			String titleBottom, String contentText, String conclusionText,
			double ScrrenRate) {
		super(context, R.style.DialogStyles);
		this.mContext = context;
		this.mTitleBottom = titleBottom;
		this.mTitleImageSrc = titleImage;
		this.mContent = contentText;
		this.mConclusion = conclusionText;
		// A caller-supplied rate applies only when there is no conclusion text; with conclusion
		// text the dialog keeps the 0.9 height.
		if (this.mConclusion == null) {
			this.mScreenRate = ScrrenRate;
		}
	}

	public UniversalDialog(Context context, String titleTop, int titleImage,
			String contentText, String conclusionImage) {
		super(context, R.style.DialogStyles);
		this.mContext = context;
		this.mTitleTop = titleTop;
		this.mTitleImageSrcTop = titleImage;
		this.mContent = contentText;
		this.mConclusionImageButton = conclusionImage;

	}

	public UniversalDialog(Context context, String title, String contentText,
			String conclusionText, double ScrrenRate) {
		super(context, R.style.DialogStyles);
		this.mContext = context;
		this.mTitleCenter = title;
		this.mContent = contentText;
		this.mConclusion = conclusionText;
		this.mScreenRate = ScrrenRate;
	}

	public UniversalDialog(Context context, String title, String contentText,
			String conclusionImage, String conclusionButton) {
		super(context, R.style.DialogStyles);
		this.mContext = context;
		this.mTitleCenter = title;
		this.mContent = contentText;
		// conclusionImage becomes the calibration button's label and conclusionButton the network
		// button's label.
		this.mCalibrationButton = conclusionImage;
		this.mConclusionButton = conclusionButton;

	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		init();
	}

	public void init() {

		Window dialogWindow = getWindow();
		final WindowManager.LayoutParams lp = dialogWindow.getAttributes();
		dialogWindow.setGravity(Gravity.CENTER);
		DisplayMetrics d = mContext.getResources().getDisplayMetrics();

		View view = LayoutInflater.from(mContext).inflate(
				R.layout.universal_dialog, null);// 得到加载view

		setContentView(view);// 设置布局

		TextView tvContentText = (TextView) view.findViewById(R.id.content_text);
		TextView tvConclusionText = (TextView) view
				.findViewById(R.id.conclusion_text);

		tvContentText.setText(mContent);
		// The conclusion text is set even when null, while the optional title parts below are
		// filled only when given.
		tvConclusionText.setText(mConclusion);

		if (mTitleTop != null) {
			TextView tvTitleTop = (TextView) view.findViewById(R.id.title_top);
			tvTitleTop.setText(mTitleTop);
		}
		if (mTitleImageSrcTop != 0) {
			ImageView ivTitleImageView = (ImageView) view
					.findViewById(R.id.title_imageview_top);
			ivTitleImageView.setImageResource(mTitleImageSrcTop);
		}
		if (mTitleBottom != null) {
			TextView tvTitleBottom = (TextView) view
					.findViewById(R.id.title_bottom);
			tvTitleBottom.setText(mTitleBottom);
		}

		if (mTitleImageSrc != 0) {
			ImageView ivTitleImageView = (ImageView) view
					.findViewById(R.id.title_imageview);
			ivTitleImageView.setImageResource(mTitleImageSrc);
		}

		if (mTitleCenter != null) {
			TextView tvTitleCenter = (TextView) view
					.findViewById(R.id.title_center);
			tvTitleCenter.setText(mTitleCenter);
		}

		// Each button set here takes half of 90% of the screen width; for example, 1080 px gives
		// 486 px.
		if (mConclusionImageButton != null) {
			Button button = (Button) view.findViewById(R.id.conclusion_button);
			button.setText(mConclusionImageButton);
			button.setBackgroundResource(R.drawable.btn_press);
			button.setVisibility(View.VISIBLE);
			button.setWidth(((int) (d.widthPixels * 0.9)) / 2);
			button.setOnClickListener(new clickListener());
		}
		if (mCalibrationButton != null) {
			Button button = (Button) view.findViewById(R.id.calibration_button);
			button.setText(mCalibrationButton);
			button.setBackgroundResource(R.drawable.btn_press);
			button.setVisibility(View.VISIBLE);
			button.setWidth(((int) (d.widthPixels * 0.9)) / 2);
			button.setOnClickListener(new clickListener());
		}
		if (mConclusionButton != null) {
			Button button = (Button) view.findViewById(R.id.link_network_button);
			button.setText(mConclusionButton);
			button.setBackgroundResource(R.drawable.btn_press);
			button.setVisibility(View.VISIBLE);
			button.setWidth(((int) (d.widthPixels * 0.9)) / 2);
			button.setOnClickListener(new clickListener());
		}
		// The footer frame is hidden only when the conclusion button, the conclusion text and the
		// calibration button are all absent; the network button label plays no part in this check.
		if (mConclusionImageButton == null && mConclusion == null
				&& mCalibrationButton == null) {
			FrameLayout dialogEnd = (FrameLayout) (view.findViewById(R.id.dialog_end));
			dialogEnd.setVisibility(View.GONE);
		}

		lp.width = (int) (d.widthPixels * 0.9); // 宽度
		lp.height = (int) (d.heightPixels * mScreenRate);
		// This is an exact comparison, so only the default or an explicitly passed 0.9 gets an
		// offset of a third of the spare height; for example, 2000 px gives (int)(2000 × 0.1 / 3)
		// = 66 px. Other rates stay centred.
		if (mScreenRate == 0.9) {
			lp.y = (int) (d.heightPixels * (1 - mScreenRate) / 3);
		}

		dialogWindow.setAttributes(lp);

	}

	public void setClicklistener(ClickListenerInterface clickListenerInterface) {
		this.clickListenerInterface = clickListenerInterface;
	}

	/**
	 * Without a registered listener, a press still dismisses the dialog; unknown ids do nothing.
	 */
	private class clickListener implements View.OnClickListener {
		public void onClick(View v) {
			int id = v.getId();
			switch (id) {
			case R.id.calibration_button:
				if (null != clickListenerInterface) {
					clickListenerInterface.selectFlashInformation();
				}
				dismiss();
				break;
			case R.id.conclusion_button:
				if (null != clickListenerInterface) {
					clickListenerInterface.setFlashInfoSuccess();
				}
				dismiss();
				break;
			case R.id.link_network_button:
				if (null != clickListenerInterface) {
					clickListenerInterface.linkNetWork();
				}
				dismiss();
				break;
			default:
				break;
			}
		}
	}
}
