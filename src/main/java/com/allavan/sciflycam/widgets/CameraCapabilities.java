/*
 * Builds the side bar widgets from what the camera reports and wires each to its toggle and panel
 * container. The constructor adds one widget per nonempty supported list, always appends the
 * external flash widget last, then hands every widget the panel container and puts its toggle in
 * the side bar. ExternalFlashShow and ExternalFlashHide switch the flash toggle's visibility and
 * lock or unlock the ISO, exposure and white balance toggles, found by icon id through
 * getWidgetBase. The remaining methods walk the same list to test, close or rotate every widget.
 */
package com.allavan.sciflycam.widgets;

import android.view.View;
import android.view.ViewGroup;

import com.allavan.sciflycam.base.CameraPreference;
import com.allavan.sciflycam.base.Preview;
import com.ralrinia.RealFlashCamera.CameraActivity;
import com.ralrinia.RealFlashCamera.R;

import java.util.ArrayList;
import java.util.List;

/**
 * The side bar widgets the current camera supports, built from what the preview reports, plus the
 * external flash timing widget, which shows only while the external flash is in use.
 */
public class CameraCapabilities {

	private List<WidgetBase> mWidgets = new ArrayList<WidgetBase>();
	private ExternalFlashWidget mExternalFlashWidget;

	/**
	 * The toggles go into toggleContainer, and the panels open in widgetsContainer.
	 */
	public CameraCapabilities(CameraActivity activity, ViewGroup toggleContainer,
			ViewGroup widgetsContainer) {
		// Without a preview no camera widgets are built, but the external flash widget is still
		// added below, so the list is never empty.
		Preview preview = activity.getPreview();
		if (preview != null) {
			// ISO support is asked of the activity and the other lists of the preview; a null or
			// empty list leaves that widget out, and getWidgetBase then returns null for it.
			if (hasValues(activity.getSupportedISOs())) {
				mWidgets.add(new ISOWidget(activity, this, CameraPreference.getStringValue(
						"CAMERA_PREFRENCES_MAIN", CameraPreference.getISOPreferenceKey(), "auto")));
			}
			if (hasValues(preview.getSupportedExposures())) {
				mWidgets.add(new ExposureWidget(activity, this, CameraPreference.getStringValue(
						"CAMERA_PREFRENCES_MAIN", CameraPreference.getExposurePreferenceKey(), "0")));
			}
			if (hasValues(preview.getSupportedWhiteBalances())) {
				mWidgets.add(new WhiteBalanceWidget(activity, this, CameraPreference.getStringValue(
						"CAMERA_PREFRENCES_MAIN", CameraPreference.getWhiteBalancePreferenceKey(),
						"auto")));
			}
			if (hasValues(preview.getSupportedMeteringModes())) {
				// Metering and focus start at "auto" instead of a stored preference.
				mWidgets.add(new MeteringWidget(activity, this, "auto"));
			}
			if (hasValues(preview.getSupportedFocusValues())) {
				mWidgets.add(new FocusingWidget(activity, this, "auto"));
			}
		}
		// Added last, so its toggle ends up at the bottom of the side bar; it stays hidden until
		// ExternalFlashShow.
		mExternalFlashWidget = new ExternalFlashWidget(activity, this, "0");
		mExternalFlashWidget.getToggleButton().setVisibility(View.GONE);
		mWidgets.add(mExternalFlashWidget);

		for (WidgetBase widget : mWidgets) {
			widget.setRenderer(widgetsContainer);
			toggleContainer.addView(widget.getToggleButton());
		}
	}

	private boolean hasValues(List<String> values) {
		return values != null && !values.isEmpty();
	}

	/**
	 * Shows the external flash timing. Unless expert is set the flash chooses ISO, exposure and
	 * white balance itself, so those widgets are closed and disabled.
	 */
	public void ExternalFlashShow(boolean expert) {
		mExternalFlashWidget.getToggleButton().setVisibility(View.VISIBLE);
		// With expert false, controlled is true, so these three toggles are closed and disabled;
		// with expert true they stay enabled.
		setFlashControlled(R.drawable.widget_iso, R.drawable.widget_iso_un, !expert);
		setFlashControlled(R.drawable.widget_exposure, R.drawable.widget_exposure_un, !expert);
		setFlashControlled(R.drawable.widget_whilebalance, R.drawable.widget_whilebalance_un, !expert);
	}

	public void ExternalFlashHide() {
		// Closing through closeWidget lets the widget's listener hear of it before the toggle is
		// hidden.
		if (mExternalFlashWidget.isOpen()) {
			mExternalFlashWidget.closeWidget();
		}
		mExternalFlashWidget.getToggleButton().setVisibility(View.GONE);
		// Passing false re-enables the toggles; their disabled images stay set but show only while
		// disabled.
		setFlashControlled(R.drawable.widget_iso, R.drawable.widget_iso_un, false);
		setFlashControlled(R.drawable.widget_exposure, R.drawable.widget_exposure_un, false);
		setFlashControlled(R.drawable.widget_whilebalance, R.drawable.widget_whilebalance_un, false);
	}

	private void setFlashControlled(int widgetSign, int disabledImage, boolean controlled) {
		// A widget the constructor left out yields null, and the call then does nothing.
		WidgetBase widget = getWidgetBase(widgetSign);
		if (widget != null) {
			// The panel is closed before the toggle is disabled, because a disabled toggle gets no
			// clicks and could not close it.
			if (controlled && widget.isOpen()) {
				widget.closeWidget();
			}
			widget.getToggleButton().setDisabledImage(disabledImage);
			widget.getToggleButton().setEnabled(!controlled);
		}
	}

	public boolean WidgetBaseIsOpen() {
		for (WidgetBase widget : mWidgets) {
			if (widget.isOpen()) {
				return true;
			}
		}
		return false;
	}

	public void WidgetBaseCloseAll() {
		for (WidgetBase widget : mWidgets) {
			if (widget.isOpen()) {
				widget.closeWidget();
			}
		}
	}

	/**
	 * The widget whose widgetSign() is the given icon, or null when the camera has none.
	 */
	public WidgetBase getWidgetBase(int widgetSign) {
		// The first match wins, so a second widget with the same icon could never be found.
		for (WidgetBase widget : mWidgets) {
			if (widget.widgetSign() == widgetSign) {
				return widget;
			}
		}
		return null;
	}

	public int getExternalFlashWidgetAdjustTiming() {
		return mExternalFlashWidget.getAdjustTiming();
	}

	void notifyOrientationChanged(int orientation) {
		for (WidgetBase widget : mWidgets) {
			// The toggle is rotated here, while each widget turns its own panel views.
			widget.getToggleButton().setRotation(orientation);
			widget.notifyOrientationChanged(orientation);
		}
	}
}
