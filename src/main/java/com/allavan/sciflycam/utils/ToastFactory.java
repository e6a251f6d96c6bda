/*
 * Keeps one shared Toast and cancels the previous one before building a new one. getToast returns
 * the toast unshown; showToast builds it from a string resource and shows it.
 */
package com.allavan.sciflycam.utils;

import android.annotation.SuppressLint;
import android.content.Context;
import android.widget.Toast;

public class ToastFactory {

	private static Toast toast = null;
	private static String toastString = null;
	private static String oldString = null;
	@SuppressLint("ShowToast")
	public static Toast getToast(Context context, String text, int duration) {

		// Cancels only when the text equals the last text recorded.
		if (toastString != null && toastString.equals(text) && toast != null) {
			toast.cancel();
		} else {
			toastString = text;
		}

		toast = Toast.makeText(context, text, duration);
		return toast;
	}

	public static void hideToast() {
		if (toast != null) {
			toast.cancel();
		}
	}
	
    public static void showToast(Context ctx, int txtId, int duration) {
    	if(ctx!=null){
        	String str = ctx.getResources().getString(txtId);
        	// Once showToast has run, any earlier toast is cancelled, whatever its text.
        	if (oldString != null && toast != null) {
                toast.cancel();
        	}else{
        		toastString = str;
        	}
        	oldString = str;
        	toast = Toast.makeText(ctx, str, duration);
            toast.show();
    	}
    }
}
