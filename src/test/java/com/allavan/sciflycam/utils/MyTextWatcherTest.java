/*
 * Checks that MyTextWatcher calls onInputOK or onInputError after each change to an EditText's
 * text, using the check chosen by the input type, with the results logged in call order.
 */
package com.allavan.sciflycam.utils;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The calibration user-info form checks the email and phone fields as they are typed. */
@RunWith(RobolectricTestRunner.class)
public class MyTextWatcherTest {

	/**
	 * One log of callback results, in call order, shared by both fields; the test clears it before
	 * switching to the second field.
	 */
	private final StringBuilder results = new StringBuilder();

	/**
	 * Each call builds a fresh activity and field, and every field writes into the same results.
	 */
	private EditText field(int type) {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		EditText edit = new EditText(activity);
		edit.addTextChangedListener(new MyTextWatcher(activity, edit, type, new MyTextWatcher.EditTextCheckCallBack() {
			@Override
			public void onInputOK(EditText editText) {
				results.append("ok;");
			}

			@Override
			public void onInputError(EditText editText) {
				results.append("error;");
			}
		}));
		return edit;
	}

	@Test
	public void emailAndNumberAreCheckedAsTyped() {
		EditText email = field(MyTextWatcher.INPUT_TYPE_EMAIL);
		// Each append is one text change checked on its own: "user@mail" fails, and adding ".com"
		// makes the whole text pass.
		email.append("user@mail");
		email.append(".com");
		assertEquals("error;ok;", results.toString());

		results.setLength(0);
		EditText phone = field(MyTextWatcher.INPUT_TYPE_NUMBER);
		// Eleven digits pass; appending a letter makes the field fail.
		phone.append("13800138000");
		phone.append("a");
		assertEquals("ok;error;", results.toString());
	}
}
