/*
 * Checks LoadFileManager, the folder picker, on a real folder tree under external storage. Its
 * list rows are absolute paths, and a click on a folder row moves into that folder and updates the
 * mPath label. Confirm finishes with RESULT_OK and the current folder in the "file" extra. Cancel
 * finishes without a result intent.
 */
package com.allavan.sciflycam.setting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Environment;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.ralrinia.RealFlashCamera.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class LoadFileManagerTest {

	private static List<String> rows(LoadFileManager activity) {
		// Each adapter item is the path string of one row, so row order can be checked directly.
		ListAdapter adapter = activity.getListView().getAdapter();
		List<String> paths = new ArrayList<String>();
		for (int i = 0; i < adapter.getCount(); i++) {
			paths.add((String) adapter.getItem(i));
		}
		return paths;
	}

	private static void click(LoadFileManager activity, String path) {
		ListView list = activity.getListView();
		// The row is clicked by its position in the current list, so the path must be one of the
		// shown rows.
		int position = rows(activity).indexOf(path);
		list.performItemClick(null, position, position);
	}

	@Test
	public void walksFoldersAndReturnsTheChosenOne() throws Exception {
		String root = Environment.getExternalStorageDirectory().getAbsolutePath();
		File camera = new File(root, "DCIM/Camera");
		assertTrue(camera.mkdirs());
		// The file at the root checks that files are left out: the root lists only DCIM.
		assertTrue(new File(root, "note.txt").createNewFile());
		LoadFileManager activity = Robolectric.buildActivity(LoadFileManager.class).setup().get();

		// the root lists its folders only, with no root/up rows
		assertEquals(1, rows(activity).size());
		click(activity, root + "/DCIM");
		// The mPath label shows the folder just opened.
		assertEquals(root + "/DCIM", ((TextView) activity.findViewById(R.id.mPath)).getText().toString());
		// root, up, then the folders
		assertEquals(3, rows(activity).size());
		click(activity, camera.getAbsolutePath());
		// Inside Camera, row 1 is the up row, pointing at the parent DCIM.
		assertEquals(root + "/DCIM", rows(activity).get(1));
		// Going up to DCIM and back into Camera leaves Camera as the current folder when confirm
		// is pressed.
		click(activity, root + "/DCIM");
		click(activity, camera.getAbsolutePath());

		activity.findViewById(R.id.buttonConfirm).performClick();
		assertTrue(activity.isFinishing());
		// Confirm returns the current folder under the "file" extra with RESULT_OK.
		assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
		assertEquals(camera.getAbsolutePath(),
				shadowOf(activity).getResultIntent().getExtras().getString("file"));
	}

	@Test
	public void cancelReturnsNoData() {
		LoadFileManager activity = Robolectric.buildActivity(LoadFileManager.class).setup().get();
		// The button id is spelled buttonCancle in the layout; pressing it finishes with no result
		// intent set.
		activity.findViewById(R.id.buttonCancle).performClick();
		assertTrue(activity.isFinishing());
		assertNull(shadowOf(activity).getResultIntent());
	}
}
