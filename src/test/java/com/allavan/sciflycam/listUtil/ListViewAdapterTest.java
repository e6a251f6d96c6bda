/*
 * Checks that ListViewAdapter hands row building and filling to a FeedBackItemHolder. The adapter
 * starts empty and takes its FeedbackHistoryItem list through setListItem. getView then inflates a
 * row from the holder's layout when no row is given, and refills a row that is passed back in for
 * another position.
 */
package com.allavan.sciflycam.listUtil;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.app.Activity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.allavan.sciflycam.about.FeedbackHistoryItem;
import com.ralrinia.RealFlashCamera.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class ListViewAdapterTest {

	@Test
	public void rowsAreBuiltAndFilledByTheHolder() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		// The holder is given the feedback_item layout and the activity, so the rows this adapter
		// returns come from that layout and have a feed_text view.
		ListViewAdapter adapter = new ListViewAdapter(activity,
				new FeedBackItemHolder(R.layout.feedback_item, activity));
		assertEquals(0, adapter.getCount());
		ArrayList<Object> items = new ArrayList<Object>();
		for (String text : new String[] { "first", "second" }) {
			FeedbackHistoryItem item = new FeedbackHistoryItem();
			item.submitContent = text;
			item.status = "1";
			item.submitTime = "90";
			items.add(item);
		}
		// The count follows the list handed to setListItem, so it goes from 0 to the two items
		// built above.
		adapter.setListItem(items);
		assertEquals(2, adapter.getCount());

		FrameLayout parent = new FrameLayout(activity);
		// A null convertView makes the adapter build a new row; the text view then shows the
		// submitted content after two leading spaces.
		View row = adapter.getView(0, null, parent);
		assertEquals("  first", ((TextView) row.findViewById(R.id.feed_text)).getText().toString());
		// a recycled row keeps its holder and shows the new item
		assertSame(row, adapter.getView(1, row, parent));
		assertEquals("  second", ((TextView) row.findViewById(R.id.feed_text)).getText().toString());
	}
}
