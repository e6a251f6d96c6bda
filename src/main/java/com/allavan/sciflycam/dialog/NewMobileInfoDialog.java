/*
 * Presents a dialog covering most of the screen, in which the user picks a device manufacturer and
 * a model series from two spinners and confirms with an OK button. The spinners start from the
 * lists passed to the constructor. Views are built in onCreate, so they exist only once the dialog
 * has been created. Picking a manufacturer asks the owning CameraActivity for that manufacturer's
 * series and reloads the second spinner through changeMobileSeries. Each spinner also records
 * whether its choice equals the dialog_mobile_info_verify string, and OK hands both selections and
 * both flags to the registered ClickListenerInterface.
 */
package com.allavan.sciflycam.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.TextView;

import com.ralrinia.RealFlashCamera.CameraActivity;
import com.ralrinia.RealFlashCamera.R;

import java.util.List;

public class NewMobileInfoDialog extends Dialog {

	private Context mContext = null;
	private String mFlashModel = null;
	private String mFlashManufacturer = null;
	private String mFlashSeries = null;

	private NewMobileInfoAdapter mMobileAdapterSeries = null;

	private Button mBtOK;
	private Spinner mSpinnerSeries = null;

	private ClickListenerInterface clickListenerInterface;

	/**
	 * Set when the chosen manufacturer text equals the dialog_mobile_info_verify string; it is
	 * passed unchanged to beginPhotograph.
	 */
	private boolean mManufacturerIsOther = false;
	private boolean mDevicenameIsOther = false;
	private List<String> mDevicemanufacturer;
	private List<String> mDevicename;

	public interface ClickListenerInterface {
		public void beginPhotograph(String flashManufacturer, String flashSeries,
				boolean manufacturerIsOther, boolean devicenameIsOther);
	}

	public NewMobileInfoDialog(Context context, String FlashModel,
			List<String> devicemanufacturer, List<String> devicename) {
		super(context, R.style.DialogStyles);
		this.mContext = context;
		this.mFlashModel = FlashModel;
		this.mDevicemanufacturer = devicemanufacturer;
		this.mDevicename = devicename;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		init();
	}

	private void init() {
		Window dialogWindow = getWindow();
		final WindowManager.LayoutParams lp = dialogWindow.getAttributes();
		dialogWindow.setGravity(Gravity.CENTER);
		DisplayMetrics d = mContext.getResources().getDisplayMetrics();

		View view = LayoutInflater.from(mContext).inflate(
				R.layout.new_mobile_info_dialog, null);// 得到加载view

		setContentView(view);// 设置布局
		TextView tvConclusionText = (TextView) view
				.findViewById(R.id.flash_information_model);
		tvConclusionText.setText(mFlashModel);
		mBtOK = (Button) view.findViewById(R.id.flash_information_ok);
		mBtOK.setText(mContext.getResources().getString(
				R.string.dialog_mobile_info_button_ok));
		mBtOK.setBackgroundResource(R.drawable.btn_press);
		mBtOK.setVisibility(View.VISIBLE);
		// The width is half of 90% of the screen width, so the two buttons together span the
		// dialog; for example, 1080 px gives 972 / 2 = 486 px each.
		mBtOK.setWidth(((int) (d.widthPixels * 0.9)) / 2);

		mBtOK.setOnClickListener(new clickListener());
		Button btFlashInformation = (Button) view
				.findViewById(R.id.flash_information_checkout);
		btFlashInformation.setText(mContext.getResources().getString(
				R.string.dialog_mobile_info_button_verify));
		btFlashInformation.setBackgroundResource(R.drawable.btn_press);
		btFlashInformation.setWidth(((int) (d.widthPixels * 0.9)) / 2);

		btFlashInformation.setOnClickListener(new clickListener());

		mSpinnerSeries = (Spinner) findViewById(R.id.flash_information_series);
		// The series spinner starts with the constructor's list, and its contents are replaced
		// each time a manufacturer is chosen.
		mMobileAdapterSeries = new NewMobileInfoAdapter(mContext, mDevicename);
		mSpinnerSeries.setAdapter(mMobileAdapterSeries);
		mSpinnerSeries.setSelection(0);
		mSpinnerSeries
				.setOnItemSelectedListener(new clickListViewListenerSeries());

		Spinner mSpinnerManufacturer = (Spinner) findViewById(R.id.flash_information_manufacturer);
		NewMobileInfoAdapter mobileAdapter = new NewMobileInfoAdapter(
				mContext, mDevicemanufacturer);
		mSpinnerManufacturer.setAdapter(mobileAdapter);
		// A Spinner also reports its initial selection, so onItemSelected runs at startup and
		// loads the series list for the first manufacturer.
		mSpinnerManufacturer.setSelection(0);
		mSpinnerManufacturer
				.setOnItemSelectedListener(new clickListViewListener());

		lp.width = (int) (d.widthPixels * 0.9); // 宽度
		lp.height = (int) (d.heightPixels * 0.9); // 高度
		// The offset is one fifth of the remaining 10% of the screen height; for example, a 2340
		// px screen gives (int)(2340 × 0.1 / 5) = 46 px from the centred position.
		lp.y = (int) (d.heightPixels * (1-0.9) / 5);
		dialogWindow.setAttributes(lp);

	}

	public void setClicklistener(ClickListenerInterface clickListenerInterface) {
		this.clickListenerInterface = clickListenerInterface;
	}

	/**
	 * Requires the dialog to have been created, because the adapter and spinner are built in init.
	 * The list must also be non-empty, because its first entry becomes the default series before
	 * the spinner is reset to position 0.
	 */
	public void changeMobileSeries(List<String> data) {
		mMobileAdapterSeries.setMobileList(data);
		mFlashSeries = data.get(0);

		mSpinnerSeries.setSelection(0);
	}

	private class clickListViewListener implements AdapterView.OnItemSelectedListener {

		@Override
		public void onItemSelected(AdapterView<?> parent, View view,
				int position, long id) {
			mFlashManufacturer = parent.getItemAtPosition(position).toString();
			if (mFlashManufacturer.equals(mContext.getResources().getString(
					R.string.dialog_mobile_info_verify))) {
				mManufacturerIsOther = true;
			} else {
				mManufacturerIsOther = false;
			}

			// getOwnerActivity must return a CameraActivity, or this cast throws
			// ClassCastException. A new manufacturer always resets the series selection to its
			// first entry.
			changeMobileSeries(((CameraActivity) getOwnerActivity())
					.getChangeMobileSeries(NewMobileInfoDialog.this.mFlashManufacturer));

		}

		@Override
		public void onNothingSelected(AdapterView<?> parent) {
			// Falls back to the first item's text; mManufacturerIsOther keeps its last value here.
			mFlashManufacturer = parent.getItemAtPosition(0).toString();

		}
	}

	private class clickListViewListenerSeries implements AdapterView.OnItemSelectedListener {

		@Override
		public void onItemSelected(AdapterView<?> parent, View view,
				int position, long id) {

			mFlashSeries = parent.getItemAtPosition(position).toString();
			if (mFlashSeries.equals(mContext.getResources().getString(
					R.string.dialog_mobile_info_verify))) {
				mDevicenameIsOther = true;
			} else {
				mDevicenameIsOther = false;
			}
		}

		@Override
		public void onNothingSelected(AdapterView<?> parent) {
			mFlashSeries = parent.getItemAtPosition(0).toString();

		}
	}

	private class clickListener implements View.OnClickListener {
		public void onClick(View v) {
			// Both buttons share this listener, but only the OK id triggers an action. The dialog
			// stays open after OK, because nothing here dismisses it.
			int id = v.getId();

			switch (id) {
			case R.id.flash_information_ok:
				// There is no null check, so setClicklistener must be called before OK is pressed.
				// The values passed come from the latest spinner selections.
				clickListenerInterface.beginPhotograph(
						NewMobileInfoDialog.this.mFlashManufacturer,
						NewMobileInfoDialog.this.mFlashSeries,
						NewMobileInfoDialog.this.mManufacturerIsOther,
						NewMobileInfoDialog.this.mDevicenameIsOther);

				break;

			default:
				break;
			}
		}
	}

}
