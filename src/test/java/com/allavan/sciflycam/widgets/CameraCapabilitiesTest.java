package com.allavan.sciflycam.widgets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.hardware.Camera;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import com.ralrinia.RealFlashCamera.CameraActivity;
import com.ralrinia.RealFlashCamera.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class CameraCapabilitiesTest {

	private CameraActivity activity;
	private WidgetRenderer renderer;

	/** The camera screen's side bar with the widgets of the back camera's values. */
	private SideBar sideBar() {
		Camera.CameraInfo info = new Camera.CameraInfo();
		info.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
		ShadowCamera.addCameraInfo(0, info);
		activity = Robolectric.buildActivity(CameraActivity.class).setup().get();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));

		SideBar sideBar = (SideBar) activity.findViewById(R.id.sidebar_scroller);
		renderer = (WidgetRenderer) activity.findViewById(R.id.widgets_container);
		sideBar.checkCapabilities(activity, renderer, true);
		return sideBar;
	}

	@Test
	public void sideBarWidgetsOpenOneAtATime() {
		CameraCapabilities capabilities = sideBar().getCameraCapabilities();
		// the camera reports ISO, exposure, white balance, metering and focus values
		WidgetBase iso = capabilities.getWidgetBase(R.drawable.widget_iso);
		WidgetBase exposure = capabilities.getWidgetBase(R.drawable.widget_exposure);
		for (int sign : new int[] { R.drawable.widget_whilebalance, R.drawable.widget_metering,
				R.drawable.widget_face, R.drawable.widget_continuous }) {
			assertNotNull(capabilities.getWidgetBase(sign));
		}

		// a toggle opens its panel, another toggle replaces it, a second click closes it
		iso.getToggleButton().performClick();
		assertEquals(1, renderer.getWidgetsCount());
		assertTrue(capabilities.WidgetBaseIsOpen());
		exposure.getToggleButton().performClick();
		assertEquals(1, renderer.getWidgetsCount());
		assertFalse(iso.isOpen());
		exposure.getToggleButton().performClick();
		assertEquals(0, renderer.getWidgetsCount());
		assertFalse(capabilities.WidgetBaseIsOpen());

		// the external flash timing shows with the flash; outside expert mode the flash sets ISO
		WidgetBase flash = capabilities.getWidgetBase(R.drawable.widget_continuous);
		assertEquals(View.GONE, flash.getToggleButton().getVisibility());
		iso.getToggleButton().performClick();
		capabilities.ExternalFlashShow(false);
		assertEquals(View.VISIBLE, flash.getToggleButton().getVisibility());
		assertFalse(iso.isOpen());
		assertFalse(iso.getToggleButton().isEnabled());
		capabilities.ExternalFlashHide();
		assertEquals(View.GONE, flash.getToggleButton().getVisibility());
		assertTrue(iso.getToggleButton().isEnabled());
	}

	/** Opens the widget's panel and its help dialog, and lets the dialog show. */
	private static Dialog help(WidgetBase widget) {
		widget.getToggleButton().performClick();
		ViewGroup title = (ViewGroup) widget.getWidgetContainer().getChildAt(0);
		title.getChildAt(title.getChildCount() - 1).performClick();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		return ShadowDialog.getLatestDialog();
	}

	@Test
	public void helpOpenedAtAQuarterTurnIsTurnedAtItsLaidOutSize() {
		SideBar sideBar = sideBar();
		sideBar.notifyOrientationChanged(90);
		// white balance's rows make a tall dialog: its window keeps its size
		Dialog help = help(sideBar.getCameraCapabilities().getWidgetBase(R.drawable.widget_whilebalance));
		assertEquals(WindowManager.LayoutParams.WRAP_CONTENT, help.getWindow().getAttributes().width);
		assertEquals(WindowManager.LayoutParams.WRAP_CONTENT, help.getWindow().getAttributes().height);
		help.dismiss();

		// exposure's one row makes a wide one: its window is turned and its centre kept
		help = help(sideBar.getCameraCapabilities().getWidgetBase(R.drawable.widget_exposure));
		View root = help.findViewById(R.id.dialog);
		assertTrue(root.getWidth() > root.getHeight());
		assertEquals(90f, root.getRotation(), 0f);
		assertEquals(root.getHeight(), help.getWindow().getAttributes().width);
		assertEquals(root.getWidth(), help.getWindow().getAttributes().height);
		assertEquals((root.getHeight() - root.getWidth()) / 2, root.getTranslationX(), 0f);
	}
}
