/*
 * Opens the problem feedback form from the About screen. Checks that a submission with gallery
 * pictures reaches the test server as fields plus a zip, how the form behaves offline, and that
 * the history lists this device's earlier submissions with their status and time. setUp builds a
 * host without the flash, and openFeedback goes through AboutScreenTest's helpers and keeps the
 * camera controller in the shared array. tearDown then closes host and camera the same way.
 */
package com.allavan.sciflycam.about;

import static com.allavan.sciflycam.about.AboutScreenTest.follow;
import static com.allavan.sciflycam.about.AboutScreenTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.allavan.sciflycam.base.crash.Device;
import com.ralrinia.RealFlashCamera.CameraActivity;
import com.ralrinia.RealFlashCamera.R;
import com.ralrinia.stubs.AppHost;
import com.ralrinia.stubs.server.FeedbackService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/** The problem feedback form and its history, opened from the About screen. */
@RunWith(RobolectricTestRunner.class)
public class FeedbackScreenTest {
	private AppHost host;
	@SuppressWarnings("unchecked")
	private final ActivityController<CameraActivity>[] camera = new ActivityController[1];

	@Before
	public void setUp() throws Exception {
		host = new AppHost(false);
	}

	@After
	public void tearDown() {
		AboutScreenTest.close(host, camera[0]);
	}

	private ProblemFeedbackActivity openFeedback() throws Exception {
		AboutUSActivity about = AboutScreenTest.openAbout(host, camera);
		about.findViewById(R.id.feedback).performClick();
		return follow(about, ProblemFeedbackActivity.class);
	}

	/** A picture in the phone's gallery, told apart by its width. */
	private static Uri galleryPicture(int width) throws Exception {
		File file = File.createTempFile("gallery", ".jpg");
		FileOutputStream out = new FileOutputStream(file);
		// The JPEG is written to a real file because the gallery row points to it by path in DATA.
		Bitmap.createBitmap(width, 60, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
		out.close();
		ContentValues values = new ContentValues();
		values.put(MediaStore.Images.Media.DATA, file.getPath());
		values.put(MediaStore.Images.Media.DISPLAY_NAME, file.getName());
		values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
		return RuntimeEnvironment.getApplication().getContentResolver()
				.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
	}

	private static String nameOf(Uri picture) throws Exception {
		android.database.Cursor c = RuntimeEnvironment.getApplication().getContentResolver()
				.query(picture, new String[] { MediaStore.Images.Media.DISPLAY_NAME }, null, null, null);
		c.moveToFirst();
		String name = c.getString(0);
		c.close();
		// Drops the extension, so gallery42.jpg gives gallery42, the stem the upload's zip entries
		// are expected to begin with.
		return name.substring(0, name.lastIndexOf('.'));
	}

	/** The grid cells that show a picture. */
	private static int picturesShown(GridView grid) {
		int shown = 0;
		for (int i = 0; i < grid.getChildCount(); i++) {
			ImageView image = (ImageView) grid.getChildAt(i).findViewById(R.id.item_grid_image);
			View delete = grid.getChildAt(i).findViewById(R.id.item_grid_delete);
			// A cell counts only when its delete button is visible and its image holds a
			// BitmapDrawable; waitFor polls this until loading is done.
			shown += delete.getVisibility() == View.VISIBLE && image.getDrawable() instanceof BitmapDrawable ? 1 : 0;
		}
		return shown;
	}

	/** Taps the grid's add cell and picks the picture in the gallery. */
	private static void attach(ProblemFeedbackActivity feedback, Uri picture) {
		GridView grid = (GridView) feedback.findViewById(R.id.gridview);
		// The last adapter position is taken to be the add cell, and after three pictures the
		// adapter holds no add cell, so attach is used at most three times.
		int add = grid.getAdapter().getCount() - 1;
		grid.performItemClick(grid.getChildAt(add), add, add);
		Intent pick = shadowOf(feedback).getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_PICK, pick.getAction());
		// The pick is answered as the gallery would answer it, with RESULT_OK and the picture's
		// content Uri as data.
		shadowOf(feedback).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(picture));
	}

	private static List<String> entries(byte[] zip) throws Exception {
		List<String> names = new ArrayList<String>();
		ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(zip));
		// Entry names come in the order the stream yields them; contents are not read.
		for (ZipEntry e; (e = in.getNextEntry()) != null;) {
			names.add(e.getName());
		}
		return names;
	}

	private void submit(ProblemFeedbackActivity feedback, int result) throws Exception {
		// Clearing earlier toasts keeps an old toast with the same text from ending the wait at
		// once.
		ShadowToast.reset();
		feedback.findViewById(R.id.feedback_okBtn).performClick();
		waitFor(() -> feedback.getString(result).equals(ShadowToast.getTextOfLatestToast()));
	}

	@Test
	public void feedbackWithPicturesReachesTheServer() throws Exception {
		ProblemFeedbackActivity feedback = openFeedback();
		GridView grid = (GridView) feedback.findViewById(R.id.gridview);
		Uri[] pictures = { galleryPicture(40), galleryPicture(50), galleryPicture(60) };
		for (int i = 0; i < 3; i++) {
			attach(feedback, pictures[i]);
			final int n = i + 1;
			// Each picture must be shown before the next attach, so the counts 1, 2, 3 come in
			// order.
			waitFor(() -> picturesShown(grid) == n);
		}
		assertEquals(3, grid.getAdapter().getCount()); // no add cell after three

		// the second one full screen
		grid.getChildAt(1).findViewById(R.id.item_grid_image).performClick();
		ImageZoomActivity zoom = follow(feedback, ImageZoomActivity.class);
		ViewPager pager = (ViewPager) zoom.findViewById(R.id.viewpager);
		assertEquals(3, pager.getAdapter().getCount());
		// The pager opens on the tapped picture, index 1.
		assertEquals(1, pager.getCurrentItem());
		zoom.findViewById(R.id.photo_bt_exit).performClick();

		// the first one removed
		grid.getChildAt(0).findViewById(R.id.item_grid_delete).performClick();
		// Removing picture 0 leaves pictures 1 and 2, which the upload's zip must hold.
		waitFor(() -> picturesShown(grid) == 2);

		((Spinner) feedback.findViewById(R.id.feedback_spinner)).setSelection(2);
		EditText text = (EditText) feedback.findViewById(R.id.feedback_edit);
		text.setText("no flash in the dark");
		submit(feedback, R.string.log_upload_success);
		// A successful send clears the text box.
		assertEquals("", text.getText().toString());
		// No thread of the activity's inner classes is left once the send has finished.
		assertTrue(AppHost.noThreadOf(ProblemFeedbackActivity.class.getName() + "$"));

		FeedbackService.Upload up = host.server.feedback.uploads.get(0);
		assertEquals("no flash in the dark", up.fields.get("text"));
		// Spinner position 2 is sent as back_type devDropOut.
		assertEquals("devDropOut", up.fields.get("back_type"));
		assertEquals(feedback.getPackageName(), up.fields.get("pkgName"));
		List<String> files = entries(up.file);
		assertTrue(files.contains(nameOf(pictures[1]) + "_capturelog.jpg"));
		assertTrue(files.contains(nameOf(pictures[2]) + "_capturelog.jpg"));
		// Exactly two capture entries, so the removed picture was not sent.
		assertEquals(2, files.stream().filter(f -> f.endsWith("_capturelog.jpg")).count());

		// an empty text sends the package name
		submit(feedback, R.string.log_upload_success);
		assertEquals(feedback.getPackageName(), host.server.feedback.uploads.get(1).fields.get("text"));

		// offline
		host.server.stop();
		text.setText("again");
		submit(feedback, R.string.log_upload_failure);
		// A failed send keeps the text and enables the button again so the user can retry.
		assertEquals("again", text.getText().toString());
		assertTrue(feedback.findViewById(R.id.feedback_okBtn).isEnabled());
		// nor is the history: the app says so, and the query's thread ends
		feedback.findViewById(R.id.feedback_hisBtn).performClick();
		waitFor(() -> feedback.getString(R.string.calibration_access_var_fail).equals(ShadowToast.getTextOfLatestToast()));
		AppHost.settle(6);
		assertTrue(AppHost.noThreadOf(FeedbackHistory.class.getName() + "$"));
	}

	/** A submission the server holds from before. */
	private void earlier(String device, String text, long time, String status) {
		// time is in seconds as a string; the history test turns 1500000000 into 1500000000000 ms
		// for the expected date.
		FeedbackService.Upload up = new FeedbackService.Upload();
		up.fields.put("devCode", device);
		up.fields.put("text", text);
		up.fields.put("time", String.valueOf(time));
		up.status = status;
		host.server.feedback.uploads.add(up);
	}

	@Test
	public void historyListsTheDevicesEarlierFeedback() throws Exception {
		ProblemFeedbackActivity feedback = openFeedback();
		// the phone goes online: the camera screen registers its number
		RuntimeEnvironment.getApplication().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		AppHost.settle(6);
		// The number is filled in asynchronously, so the test waits for it before tagging uploads
		// with it.
		waitFor(() -> Device.getBBNumber().length() > 0);
		String me = Device.getBBNumber();
		earlier(me, "flash too weak", 1500000000L, "2");
		// This upload carries another device's number and must not be listed.
		earlier("someone else", "not mine", 1500000100L, "0");
		earlier(me, "crash", 1500000200L, "0");
		earlier(me, "link lost", 1500000300L, "0");

		feedback.findViewById(R.id.feedback_hisBtn).performClick();
		ListView list = (ListView) feedback.findViewById(R.id.lv_his_message);
		// Only two rows are expected even though this device has three uploads, and the history
		// must be on show in place of the form.
		waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 2
				&& feedback.findViewById(R.id.feedback_history_r).getVisibility() == View.VISIBLE);
		assertEquals(View.GONE, feedback.findViewById(R.id.feedback_now_l).getVisibility());
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		// Newest first: 1500000300 s becomes 1500000300000 ms for the date, and status "0" is
		// expected as processing and "2" as resolve.
		String[][] rows = { { "link lost", feedback.getString(R.string.processing), format.format(new Date(1500000300000L)) },
				{ "flash too weak", feedback.getString(R.string.resolve), format.format(new Date(1500000000000L)) } };
		for (int i = 0; i < 2; i++) {
			View row = list.getAdapter().getView(i, null, list);
			// Text and status get two leading spaces and the time gets two trailing ones.
			assertEquals("  " + rows[i][0], ((TextView) row.findViewById(R.id.feed_text)).getText().toString());
			assertEquals("  " + rows[i][1], ((TextView) row.findViewById(R.id.feed_status)).getText().toString());
			assertEquals(rows[i][2] + "  ", ((TextView) row.findViewById(R.id.feed_time)).getText().toString());
		}

		// back to the form, by its button and by the back key
		feedback.findViewById(R.id.feedback_continueBtn).performClick();
		assertEquals(View.VISIBLE, feedback.findViewById(R.id.feedback_now_l).getVisibility());
		assertEquals(View.GONE, feedback.findViewById(R.id.feedback_history_r).getVisibility());
		feedback.findViewById(R.id.feedback_hisBtn).performClick();
		waitFor(() -> feedback.findViewById(R.id.feedback_history_r).getVisibility() == View.VISIBLE);
		// The back key on the history returns true and shows the form again instead of finishing
		// the activity.
		assertTrue(feedback.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
		assertEquals(View.VISIBLE, feedback.findViewById(R.id.feedback_now_l).getVisibility());
		assertFalse(feedback.isFinishing());
	}
}
