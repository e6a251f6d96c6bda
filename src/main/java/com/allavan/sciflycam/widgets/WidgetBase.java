package com.allavan.sciflycam.widgets;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ralrinia.RealFlashCamera.CameraActivity;
import com.ralrinia.RealFlashCamera.R;

/**
 * A side bar control: a toggle button in the side bar and a panel that the toggle opens in the
 * widgets container. Subclasses fill the panel when they are told the widget opens.
 */
public abstract class WidgetBase {

	/**
	 * Told when the toggle opens or closes the widget. WidgetBaseClose must call close().
	 */
	public interface WidgetBaseListener {
		void WidgetBaseOpen();

		void WidgetBaseClose();
	}

	/**
	 * One option of a widget, shown in its panel.
	 */
	public static class WidgetOptionButton extends ImageView {
		public WidgetOptionButton(int imageRes, Context context) {
			super(context);
			int size = context.getResources().getDimensionPixelSize(R.dimen.widget_option_button_size);
			int padding = context.getResources().getDimensionPixelSize(R.dimen.widget_option_button_padding);
			setLayoutParams(new LinearLayout.LayoutParams(size, size));
			setPadding(padding, padding, padding, padding);
			setScaleType(ScaleType.FIT_CENTER);
			setImageResource(imageRes);
		}
	}

	/**
	 * The side bar button. A disabled toggle shows its disabled image, if it has one, and keeps
	 * the last image asked for until it is enabled again.
	 */
	public static class WidgetToggleButton extends ImageView {
		private int mImageRes = 0;
		private int mDisabledImageRes = 0;

		public WidgetToggleButton(Context context) {
			super(context);
			int padding = context.getResources().getDimensionPixelSize(R.dimen.widget_toggle_button_padding);
			setPadding(padding, padding, padding, padding);
		}

		public void setBackground(int resId) {
			mImageRes = resId;
			refreshImage();
		}

		void setDisabledImage(int resId) {
			mDisabledImageRes = resId;
			refreshImage();
		}

		@Override
		public void setEnabled(boolean enabled) {
			super.setEnabled(enabled);
			refreshImage();
		}

		private void refreshImage() {
			int res = !isEnabled() && mDisabledImageRes != 0 ? mDisabledImageRes : mImageRes;
			if (res != 0) {
				setImageResource(res);
			}
		}
	}

	/**
	 * The panel: a title row with the help (pin) button above the widget's own views.
	 */
	public static class WidgetContainer extends LinearLayout {
		private LinearLayout mContent;
		private ImageButton mPinButton;

		WidgetContainer(Context context, int title, boolean scrollable, boolean withTitle) {
			super(context);
			setOrientation(VERTICAL);
			int padding = context.getResources().getDimensionPixelSize(R.dimen.widget_container_padding);
			setPadding(padding, padding, padding, padding);
			setBackgroundColor(context.getResources().getColor(R.color.widget_background));

			LinearLayout titleRow = new LinearLayout(context);
			titleRow.setGravity(Gravity.CENTER_VERTICAL);
			if (withTitle) {
				TextView titleView = new TextView(context);
				titleView.setText(title);
				titleView.setTextColor(0xFFFFFFFF);
				titleRow.addView(titleView, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
			} else {
				titleRow.setGravity(Gravity.END);
			}
			mPinButton = new ImageButton(context);
			mPinButton.setImageResource(R.drawable.widget_question_mark);
			mPinButton.setBackgroundColor(0);
			titleRow.addView(mPinButton);
			addView(titleRow, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

			mContent = new LinearLayout(context);
			mContent.setGravity(Gravity.CENTER_VERTICAL);
			if (scrollable) {
				HorizontalScrollView scroller = new HorizontalScrollView(context);
				scroller.addView(mContent);
				addView(scroller);
			} else {
				addView(mContent);
			}
		}

		/**
		 * Turns the options and the pin button to the screen orientation; the widget's other
		 * views (seek bars) stay as they are.
		 */
		public void notifyOrientationChanged(int orientation, boolean animate) {
			rotate(mPinButton, orientation, animate);
			for (int i = 0; i < mContent.getChildCount(); i++) {
				View child = mContent.getChildAt(i);
				if (child instanceof WidgetOptionButton) {
					rotate(child, orientation, animate);
				}
			}
		}

		private void rotate(View view, int orientation, boolean animate) {
			if (animate) {
				view.animate().rotation(orientation).setDuration(200).start();
			} else {
				view.setRotation(orientation);
			}
		}
	}

	private WidgetToggleButton mToggleButton;
	private WidgetContainer mWidgetContainer;
	private WidgetBaseListener mListener;
	private ViewGroup mRenderer;
	private boolean mOpen = false;

	/**
	 * scrollable lets a row of options scroll; withTitle shows the title above them.
	 */
	public WidgetBase(CameraActivity activity, int icon, int title, boolean scrollable,
			boolean withTitle) {
		mToggleButton = new WidgetToggleButton(activity);
		mToggleButton.setBackground(icon);
		mToggleButton.setContentDescription(activity.getString(title));
		mToggleButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mOpen) {
					closeWidget();
				} else {
					openWidget();
				}
			}
		});
		mWidgetContainer = new WidgetContainer(activity, title, scrollable, withTitle);
	}

	public abstract void notifyOrientationChanged(int orientation);

	/**
	 * The widget's icon, which also names it in CameraCapabilities.getWidgetBase.
	 */
	public abstract int widgetSign();

	public WidgetToggleButton getToggleButton() {
		return mToggleButton;
	}

	public WidgetContainer getWidgetContainer() {
		return mWidgetContainer;
	}

	public void setWidgetBaseListener(WidgetBaseListener listener) {
		mListener = listener;
	}

	public void setPinButtonClickListener(View.OnClickListener listener) {
		mWidgetContainer.mPinButton.setOnClickListener(listener);
	}

	/**
	 * A null view (nothing to show) is skipped.
	 */
	public void addViewToContainer(View view) {
		if (view != null) {
			if (view.getParent() != null) {
				((ViewGroup) view.getParent()).removeView(view);
			}
			mWidgetContainer.mContent.addView(view);
		}
	}

	public void removeAllViewFromContainer() {
		mWidgetContainer.mContent.removeAllViews();
	}

	/**
	 * Takes the panel off the screen.
	 */
	public void close() {
		mOpen = false;
		if (mWidgetContainer.getParent() != null) {
			((ViewGroup) mWidgetContainer.getParent()).removeView(mWidgetContainer);
		}
	}

	boolean isOpen() {
		return mOpen;
	}

	void setRenderer(ViewGroup renderer) {
		mRenderer = renderer;
	}

	/**
	 * The listener fills the panel first (and closes the other widgets), then the panel is shown.
	 */
	void openWidget() {
		if (mListener != null) {
			mListener.WidgetBaseOpen();
		}
		mOpen = true;
		if (mRenderer != null && mWidgetContainer.getParent() == null) {
			mRenderer.addView(mWidgetContainer);
		}
	}

	void closeWidget() {
		if (mListener != null) {
			mListener.WidgetBaseClose();
		} else {
			close();
		}
	}
}
