/*
 * A list adapter for the settings popup, with one row per entry in names. A parallel flags array
 * holds each row's state: 0 is the default look, a higher value picks a selected icon from
 * imagePressIDs, and -1 hides the row. initView reloads every flag from CameraPreference, then
 * rebuilds flagPositions, the list of names indices for visible rows. getView and the popup's
 * click handler both use flagPositions to turn a list position into a names index.
 * SettingAdapterFlag takes a string resource id, not an index, and updates one flag. In video mode
 * the five toggle rows are still counted, but their contents are hidden.
 */
package com.allavan.sciflycam.ui;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.allavan.sciflycam.base.CameraPreference;
import com.ralrinia.RealFlashCamera.CameraActivity;
import com.ralrinia.RealFlashCamera.R;

import java.util.ArrayList;

public class PopupWidgetSettingAdapter extends BaseAdapter
{
	/**
	 * Kept as a string and parsed wherever flags are compared, so a flag of -1 marks a hidden row.
	 */
	private final String SETTING_NOT_SUPPORT = "-1";
	private boolean IsVideo = false;
	/**
	 * This order fixes the indexes shared by flags, imagePressIDs and flagPositions.
	 */
	private int names[] = {
		R.string.set_mute,
		R.string.set_timing,
		R.string.set_continuous,
		R.string.set_face_detection,
		R.string.set_communication,
		R.string.set_more,
		R.string.img_us
	};
	/**
	 * Row i gives the icons for names[i], indexed by flags[i]. For example, burst value
	 * DefaultBurstMode5 gives flag 2, which gives btn_set_brust_five. Only the first five names
	 * have rows, so set_more and img_us get no icon.
	 */
	private int imagePressIDs[][] = {
		{R.drawable.btn_set_cancle,R.drawable.btn_set_ok},
		{R.drawable.btn_set_cancle,R.drawable.btn_set_time_a_p,R.drawable.btn_set_time_b_p},
		{R.drawable.btn_set_cancle,R.drawable.btn_set_brust_three,R.drawable.btn_set_brust_five,R.drawable.btn_set_brust_ten},
		{R.drawable.btn_set_cancle,R.drawable.btn_set_ok},
		{R.drawable.btn_set_cancle,R.drawable.btn_set_ok},
	};
	private int flags[] = new int[names.length];
	private ArrayList<Integer> flagPositions = new ArrayList<Integer>();//计算哪些需要显示
	private Context mContext = null;

	public PopupWidgetSettingAdapter(Context context)
	{
		super();
		mContext = context;
		// Calling initView here fills the flags, so the list has rows as soon as it is attached.
		initView();
	}
	public void initView() {
		// Resetting first means a row hidden earlier becomes visible again unless it is marked
		// unsupported once more.
		clearFlags();
		if (mContext != null) {
			SettingAdapterFlagNoUpdate(names[0],
					CameraPreference.getBooleanValue("CAMERA_PREFRENCES_ADV",
							CameraPreference.getMuteSoundPreferenceKey(), false), null);
			SettingAdapterFlagNoUpdate(names[1], true,
					CameraPreference.getStringValue("CAMERA_PREFRENCES_ADV",
							CameraPreference.getDelayTimerPreferenceKey(), "0"));
			SettingAdapterFlagNoUpdate(names[2], true,
					CameraPreference.getStringValue("CAMERA_PREFRENCES_ADV",
							CameraPreference.getBurstModePreferenceKey(), CameraPreference.DefaultBurstMode1));

			// mContext must be a CameraActivity here. When face detection is not supported, the
			// SETTING_NOT_SUPPORT value overrides the boolean and hides the row.
			if (((CameraActivity)mContext).getPreview() != null &&
					((CameraActivity)mContext).getPreview().supportsFaceDetection())
				SettingAdapterFlagNoUpdate(names[3], CameraPreference.getBooleanValue("CAMERA_PREFRENCES_ADV",
						CameraPreference.getFaceDetectionPreferenceKey(), false), null);
			else
				SettingAdapterFlagNoUpdate(names[3], CameraPreference.getBooleanValue("CAMERA_PREFRENCES_MAIN",
						CameraPreference.getFaceDetectionPreferenceKey(), false), SETTING_NOT_SUPPORT);
			
			// The communication row shows only when the lock key is false and the enable key is
			// true. Because the lock key defaults to true, the row is hidden when no lock value is
			// stored.
			if (!CameraPreference.getBooleanValue("CAMERA_PREFRENCES_ADV",
					CameraPreference.getOpticalCommunicationLockKey(), true) &&
					CameraPreference.getBooleanValue("CAMERA_PREFRENCES_MAIN",
					CameraPreference.getOpticalCommunicationEnableKey(), true))
				SettingAdapterFlagNoUpdate(names[4],
						CameraPreference.getBooleanValue("CAMERA_PREFRENCES_MAIN",
								CameraPreference.getOpticalCommunicationKey(), false), null);
			else
				SettingAdapterFlagNoUpdate(names[4],
						CameraPreference.getBooleanValue("CAMERA_PREFRENCES_MAIN",
								CameraPreference.getOpticalCommunicationKey(), false), SETTING_NOT_SUPPORT);
		}
		// Positions are rebuilt before notifying, so getView sees the new mapping.
		updateFlagPosotion();
		this.notifyDataSetChanged();
	}
	public ArrayList<Integer> getFlagPositions() {
		return flagPositions;
	}
	public int[] getNames()
	{
		return names;
	}

	private void set(int position, int flag)
	{
		flags[position] = flag;
	}
	/**
	 * posotion is a string resource id. Unlike the NoUpdate variant, this also rebuilds positions
	 * and refreshes the list.
	 */
	public void SettingAdapterFlag(int posotion,boolean flag,String value){
		SettingAdapterFlagNoUpdate(posotion,flag,value);
		updateFlagPosotion();
		this.notifyDataSetChanged();
	}
	/**
	 * This only writes flags. Callers must then call updateFlagPosotion and notifyDataSetChanged.
	 */
	public void SettingAdapterFlagNoUpdate(int posotion,boolean flag,String value){
		switch(posotion){
		case R.string.set_mute:
			if(flag)set(getPositionFromNamesArray(names,posotion),1);
			else set(getPositionFromNamesArray(names,posotion),0);
			break;
		case R.string.set_timing:
			// Timer values "0", "5" and "10" become flags 0, 1 and 2, matching the three icons in
			// imagePressIDs[1]. A null value leaves the flag unchanged.
			if (value != null)
				set(getPositionFromNamesArray(names,posotion),Integer.parseInt(value)/5);
			break;
		case R.string.set_face_detection:
			// A non-null value takes precedence over flag, so "-1" hides the row.
			if (value != null)
				set(getPositionFromNamesArray(names,posotion),Integer.parseInt(value));
			else
				set(getPositionFromNamesArray(names,posotion),flag?1:0);
			break;
		case R.string.set_continuous:
			if (value != null) {
				// Modes 3, 5 and 10 give flags 1, 2 and 3. Any other value, including
				// DefaultBurstMode1, gives 0.
				if (value.equals(CameraPreference.DefaultBurstMode3)) {
					set(getPositionFromNamesArray(names,posotion),1);
				} else if (value.equals(CameraPreference.DefaultBurstMode5)) {
					set(getPositionFromNamesArray(names,posotion),2);
				} else if (value.equals(CameraPreference.DefaultBurstMode10)) {
					set(getPositionFromNamesArray(names,posotion),3);
				} else {
					set(getPositionFromNamesArray(names,posotion),0);
				}
			}
			break;
		case R.string.set_communication:
			if (value != null)
				set(getPositionFromNamesArray(names,posotion),Integer.parseInt(value));
			else
				set(getPositionFromNamesArray(names,posotion),flag?1:0);
			break;
		// set_more, img_us and any other id leave the flags untouched.
		default:
			break;
		}
	}
	public void updateFlagPosotion(){
		if(!flagPositions.isEmpty()){
			flagPositions.clear();
		}
		int index=0;
		for (int flag : flags) {
			// For example, flags [1,0,0,-1,0,0,0] give positions [0,1,2,4,5,6].
			if(flag!=Integer.parseInt(SETTING_NOT_SUPPORT))flagPositions.add(index);
			index ++;
		}
	}
	
	public void clearFlags() {
		for (int index = 0; index < flags.length; index ++) {
			flags[index] = 0;
		}
	}
	public void setIsVideo(boolean b) {
		IsVideo = b;
		this.notifyDataSetChanged();
	}
	@Override
	public int getCount()
	{
		// This counts from flags directly, so it matches flagPositions only after
		// updateFlagPosotion has run since the last flag change.
		int flagNum=0;
		for (int flag : flags) {
			if(flag!=Integer.parseInt(SETTING_NOT_SUPPORT))flagNum++;
		}
		return flagNum;
	}

	@Override
	public Object getItem(int arg0)
	{
		return null;
	}

	@Override
	public long getItemId(int arg0)
	{
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		ViewHolder holder;		
		// A row view is inflated once and then reused through its tag.
		if (convertView == null) {
			convertView = LinearLayout.inflate(mContext,R.layout.settingadapter, null);
			holder = new ViewHolder();

			holder.img = (ImageView)convertView.findViewById(R.id.set_img);
			holder.textItem = (TextView)convertView.findViewById(R.id.set_title);
			holder.lineView = convertView.findViewById(R.id.set_line);

			convertView.setTag(holder);

		} else {
			holder = (ViewHolder)convertView.getTag();
		}
		// Visibility is reset on each bind because a recycled view may have been set to GONE by an
		// earlier video-mode bind.
		holder.textItem.setVisibility(View.VISIBLE);
		holder.img.setVisibility(View.VISIBLE);
		holder.lineView.setVisibility(View.VISIBLE);

		int myPosition = flagPositions.get(position);//将实际的第position个未一个条目的值，也就是会跳过隐藏，调整为跳过隐藏
		holder.textItem.setText(names[myPosition]);
		holder.textItem.setTextAppearance(mContext, R.style.TextStyleNormalBlack);
		// Only indices with an icon row are looked up, and the flag picks the icon within that
		// row.
		if(myPosition < imagePressIDs.length){
			holder.img.setImageResource(imagePressIDs[myPosition][flags[myPosition]]);
			if (flags[myPosition]==0) {
				holder.textItem.setTextAppearance(mContext, R.style.TextStyleNormalBlack);
			} else {
				holder.textItem.setTextAppearance(mContext, R.style.TextStyleSelected);
			}
		}
		else{
			holder.img.setImageBitmap(null);//将不存在的图像清除掉
		}
		
		// In video mode these rows' views are collapsed, leaving set_more and img_us visible.
		if (IsVideo && ((names[myPosition] == R.string.set_timing) ||
				        (names[myPosition] == R.string.set_continuous) ||
				        (names[myPosition] == R.string.set_mute) ||
				        (names[myPosition] == R.string.set_face_detection) ||
				        (names[myPosition] == R.string.set_communication))) {
			holder.textItem.setVisibility(View.GONE);
			holder.img.setVisibility(View.GONE);
			holder.lineView.setVisibility(View.GONE);
		}

		return convertView;
	}

	/**
	 * A linear search for the id. If the id is absent it returns namesArray.length.
	 */
	private int getPositionFromNamesArray(int[] namesArray, int names) {
		int position = 0;
		for (int n : namesArray) {
			if (n == names) {
				break;
			}
			position ++;
		}

		return position;
	}

	private final class ViewHolder
	{
		public ImageView img;
		public TextView textItem;
		public View lineView;

	}
}
