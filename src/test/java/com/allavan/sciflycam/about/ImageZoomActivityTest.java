/*
 * Checks that ImageZoomActivity pages through the picture list passed in its intent, and that
 * showing a picture leaves no file open. Each test writes small JPEGs to temp files and wraps
 * their paths in ImageItem objects. It then launches the activity through Robolectric with the
 * list under "feed_back_image_list"; the first test also gives a start index under
 * "feed_back_current_img_position". The assertions read the ViewPager, the exit button and the
 * process's table of open files.
 */
package com.allavan.sciflycam.about;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.support.v4.view.ViewPager;
import android.widget.ImageView;

import com.ralrinia.RealFlashCamera.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.Serializable;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.stream.Stream;

@RunWith(RobolectricTestRunner.class)
public class ImageZoomActivityTest {

	@Test
	public void showsThePicturesFromTheGivenOne() throws Exception {
		// Three pictures, 10, 20 and 30 pixels wide and all 8 high, so a decoded bitmap's width
		// alone shows which file a page holds.
		ArrayList<ImageItem> items = new ArrayList<ImageItem>();
		for (int i = 0; i < 3; i++) {
			// each picture is told apart by its width
			File file = File.createTempFile("zoom", ".jpg");
			FileOutputStream out = new FileOutputStream(file);
			Bitmap.createBitmap(10 * (i + 1), 8, Bitmap.Config.ARGB_8888)
					.compress(Bitmap.CompressFormat.JPEG, 90, out);
			out.close();
			ImageItem item = new ImageItem();
			item.sourcePath = file.getAbsolutePath();
			items.add(item);
		}
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), ImageZoomActivity.class);
		// Index 2 is the third item, the 30-pixel-wide one, so the pager must open on the last
		// page.
		intent.putExtra("feed_back_current_img_position", 2);
		// The cast selects the Serializable overload of putExtra, so the whole list travels as one
		// extra.
		intent.putExtra("feed_back_image_list", (Serializable) items);
		ImageZoomActivity activity = Robolectric.buildActivity(ImageZoomActivity.class, intent)
				.setup().get();

		ViewPager pager = (ViewPager) activity.findViewById(R.id.viewpager);
		assertEquals(3, pager.getAdapter().getCount());
		assertEquals(2, pager.getCurrentItem());
		boolean shown = false;
		// The pager keeps only some pages as children, so every child is searched for the 30-wide
		// bitmap rather than assuming which child index holds the current page.
		for (int i = 0; i < pager.getChildCount(); i++) {
			ImageView page = (ImageView) pager.getChildAt(i);
			shown |= ((BitmapDrawable) page.getDrawable()).getBitmap().getWidth() == 30;
		}
		assertTrue(shown);

		// Pressing the exit button must start finishing the activity.
		activity.findViewById(R.id.photo_bt_exit).performClick();
		assertTrue(activity.isFinishing());
	}

	@Test
	public void aShownPictureLeavesNoFileOpen() throws Exception {
		File file = File.createTempFile("zoom", ".jpg");
		FileOutputStream out = new FileOutputStream(file);
		Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
		out.close();
		ImageItem item = new ImageItem();
		item.sourcePath = file.getAbsolutePath();
		ArrayList<ImageItem> items = new ArrayList<ImageItem>();
		items.add(item);
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), ImageZoomActivity.class);
		// No start index is given here, so the activity's default position is used with a single
		// item.
		intent.putExtra("feed_back_image_list", (Serializable) items);
		Robolectric.buildActivity(ImageZoomActivity.class, intent).setup();

		// the process's open files: none is the picture
		long open;
		// Each entry in /proc/self/fd is a symbolic link to what that descriptor opened, so
		// counting links that resolve to the picture's path shows whether a stream stayed open
		// after decoding. An entry that vanishes or cannot be read counts as no match. The
		// try-with-resources closes the directory listing.
		try (Stream<Path> fds = Files.list(Paths.get("/proc/self/fd"))) {
			open = fds.filter(fd -> {
				try {
					return Files.readSymbolicLink(fd).toString().equals(file.getAbsolutePath());
				} catch (Exception e) {
					return false;
				}
			}).count();
		}
		assertEquals(0, open);
	}
}
