/*
 * Checks an EditText's content as email, password, digits or plain text and reports each result to
 * an EditTextCheckCallBack. beforeTextChanged stores the text in temp, afterTextChanged validates
 * it on every edit, and onFocusChange validates it again when the field loses focus, showing a
 * centered Toast for some empty or malformed entries. In text mode, prohibited characters are
 * colored red and the spanned text is written back into the field. afterTextChanged does nothing
 * unless the context, field and callback are all non-null.
 */
package com.allavan.sciflycam.utils;

import android.content.Context;
import android.graphics.Color;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnFocusChangeListener;
import android.widget.EditText;
import android.widget.Toast;

import com.ralrinia.RealFlashCamera.R;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 1.使用MyTextWatcher检测EditText长度和输入类型等
 * 
 * 2.支持email,password,普通文本输入类型的检测
 * 
 * 3.EditTextCheckCallBack回调
 * 
 *
 */
public class MyTextWatcher implements TextWatcher,OnFocusChangeListener{
	
	private static final String TAG = "MyTextWatcher";
	private static final String[] PROHIBITED_TEXT = {"%", "&"};
	//输入类型
	public static final int INPUT_TYPE_EMAIL = 1;
	public static final int INPUT_TYPE_PASSWORD = 2;
	public static final int INPUT_TYPE_TEXT = 3;
	public static final int INPUT_TYPE_NUMBER = 4;
	
	private Context mContext = null;
	private EditText mEditText = null;
	/**
	 * Text captured in beforeTextChanged and read by both handlers; it is null before the first
	 * edit, so a focus loss before any typing counts as empty.
	 */
	private CharSequence temp;
	/**
	 * Last spanned text written back into the field, kept so the pass caused by that write can be
	 * recognised and skipped; reset to null when a string with no prohibited characters arrives.
	 */
	private CharSequence tempInput;
	private String oldString;
	private int mType = INPUT_TYPE_EMAIL;
	/**
	 * Cursor end saved before setText and restored after it, because replacing the text moves the
	 * selection.
	 */
	private int mEditEnd;
	
	private EditTextCheckCallBack mCallBack = null;
	
	public interface EditTextCheckCallBack{
		public void onInputError(EditText editText);
		public void onInputOK(EditText editText);
	}
	
	public MyTextWatcher(Context mContext, EditText mEditText, int type,EditTextCheckCallBack callBack){
		
		this.mContext = mContext;
		this.mEditText = mEditText;
		this.mType = type;
		this.mCallBack = callBack;
	}
	
	@Override
	public void afterTextChanged(Editable s) {
		if(mEditText == null || mContext == null || mCallBack == null)
			return;
		switch (mType) {
		case INPUT_TYPE_EMAIL:
			if( temp!= null && isEmail(temp.toString())){
				mCallBack.onInputOK(mEditText);
			}else{
				mCallBack.onInputError(mEditText);
			}
			break;
		case INPUT_TYPE_NUMBER:
			// The length test is needed because isNumeric accepts the empty string: "" reports an
			// error here, while "042" reports OK.
			if( temp!= null && temp.length()>0 && isNumeric(temp.toString())){
				mCallBack.onInputOK(mEditText);
			}else{
				mCallBack.onInputError(mEditText);
			}
			break;
		case INPUT_TYPE_PASSWORD:
			// Bounds are inclusive: 5 characters report an error, 6 and 16 report OK, and 17
			// reports an error.
			if( temp!= null &&temp.length()>=6 && temp.length()<=16){
				mCallBack.onInputOK(mEditText);
			}else{
				mCallBack.onInputError(mEditText);
			}
			break;
		case INPUT_TYPE_TEXT:
			if( temp != null){
				Log.i(TAG, "temp: "+temp);
				checkProhiditedText(mEditText, temp);
			}
			break;
		default:
			break;
		}
		
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count,
			int after) {
		temp = s;
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
	}

	@Override
	public void onFocusChange(View v, boolean hasFocus) {
		// Validation runs only after the field has lost focus; while it still holds focus the
		// handler returns without any callback.
		if(mEditText == null || mEditText.isFocused() || mCallBack == null){
			return;
		}
		switch (mType) {
		case INPUT_TYPE_EMAIL:
			if( temp== null || temp.length()==0){
				Toast toast = Toast.makeText(mContext, (mContext.getResources().getString(R.string.dialog_user_info_not_null)), Toast.LENGTH_SHORT);
				toast.setGravity(Gravity.CENTER, 0, 0);
				toast.show();
				mCallBack.onInputError(mEditText);
				return;
			}
			if(!isEmail(temp.toString()) ){
				Toast toast = Toast.makeText(mContext, (mContext.getResources().getString(R.string.dialog_user_info_email_error)), Toast.LENGTH_SHORT);
				toast.setGravity(Gravity.CENTER, 0, 0);
				toast.show();
				mCallBack.onInputError(mEditText);
			}else{
				mCallBack.onInputOK(mEditText);
			}
			break;
		case INPUT_TYPE_NUMBER:
			if( temp== null || temp.length()==0){
				Toast toast = Toast.makeText(mContext, (mContext.getResources().getString(R.string.dialog_user_info_not_null)), Toast.LENGTH_SHORT);
				toast.setGravity(Gravity.CENTER, 0, 0);
				toast.show();
				mCallBack.onInputError(mEditText);
				return;
			}
			if(!isNumeric(temp.toString()) ){
				Toast toast = Toast.makeText(mContext, (mContext.getResources().getString(R.string.dialog_user_info_number_error)), Toast.LENGTH_SHORT);
				toast.setGravity(Gravity.CENTER, 0, 0);
				toast.show();
				mCallBack.onInputError(mEditText);
			}else{
				mCallBack.onInputOK(mEditText);
			}
			break;
		case INPUT_TYPE_PASSWORD:
			// A null temp fails this test and lands in the next branch, so it reports an error; no
			// password case shows a Toast.
			if(temp != null &&  temp.length()<6){
				//password too short
				mCallBack.onInputError(mEditText);
			}else if(temp== null || temp.length()>16){
				//password too long
				mCallBack.onInputError(mEditText);
			}else{
				mCallBack.onInputOK(mEditText);
			}
			break;
		case INPUT_TYPE_TEXT:
			if( temp== null || temp.length()<=0){
				Toast toast = Toast.makeText(mContext, (mContext.getResources().getString(R.string.dialog_user_info_not_null)), Toast.LENGTH_SHORT);
				toast.setGravity(Gravity.CENTER, 0, 0);
				toast.show();
				mCallBack.onInputError(mEditText);
				return;
			}else{
				mCallBack.onInputOK(mEditText);
			}
			break;
		default:
			break;
		}
		
	}

	private void checkProhiditedText(EditText editText, CharSequence str){
		
		// If this watcher is attached to the same field, setText below re-enters afterTextChanged
		// with the spanned text; matching tempInput or oldString then returns early, so there is
		// no second scan or callback.
		if( str== null || editText== null || tempInput != null && str.toString().equals(tempInput.toString()) || str.toString().equals(oldString)){
			return;
		}
		oldString = str.toString();
		mEditEnd = mEditText.getSelectionEnd();
		int count = 0;
        SpannableString ss=new SpannableString(str);
		// indexOf finds only the first occurrence of each entry: for "a%b%" only index 1 turns
		// red. count tallies the distinct entries found, not the occurrences.
		for (int i=0; i<PROHIBITED_TEXT.length; i++) {
			int c = str.toString().indexOf(PROHIBITED_TEXT[i]);
			if (c >= 0) {
				ss.setSpan(new ForegroundColorSpan(Color.RED), c, c + 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
				count++;
			}
		}
		if (count>0) {
			tempInput = ss;
			mEditText.setText(ss);  
			mEditText.setSelection(mEditEnd);  
	    	mCallBack.onInputError(mEditText);
		}else{
			tempInput = null;
			mCallBack.onInputOK(mEditText);
		}
	}
	
    public boolean isEmail(String mails) {
    	String str ="^([a-zA-Z0-9_\\-\\.]+)@((\\[[0-9]{1,3}\\.[0-9]{1,3}\\.[0-9]{1,3}\\.)|(([a-zA-Z0-9\\-]+\\.)+))([a-zA-Z]{2,4}|[0-9]{1,3})(\\]?)$";        
    	Pattern p = Pattern.compile(str);      
    	Matcher m = p.matcher(mails);                
    	return m.matches();
    }

    public boolean isNumeric(String str){  
       // Matches zero or more ASCII digits, so the empty string returns true; callers test the
       // length separately.
       Pattern pattern = Pattern.compile("[0-9]*");  
       Matcher isNum = pattern.matcher(str);
       return isNum.matches();
    }
}
