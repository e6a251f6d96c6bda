/*
 * Shows a centered dialog, built on the mobile-info layout, where the user picks one resolution
 * and one ISO value from two spinners. The constructor prepares the resolution list, and onCreate
 * inflates the layout and lets init wire the adapters, listeners and window size. Each spinner's
 * listener stores its current item as a string in a field. Pressing OK passes both stored strings
 * to the registered ClickListenerInterface and dismisses the dialog.
 */
package com.allavan.sciflycam.calibration;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.allavan.sciflycam.dialog.NewMobileInfoAdapter;
import com.allavan.sciflycam.utils.ImageTools;
import com.ralrinia.RealFlashCamera.R;

import java.util.ArrayList;
import java.util.List;

public class SelectVarDialog extends Dialog {

    private NewMobileInfoAdapter mISOAdapter = null;
    private Spinner mSpinnerISO = null;
    private Button mBtOK;
    private Context mContext = null;
    /**
     * Both selections stay null until the matching spinner's listener first reports an item, so
     * pressing OK before then passes null.
     */
    private String mSelectedResolution = null;
    private String mSelectedISO = null;

    private List<String> mResolution;
    private List<String> mISOs;

    public SelectVarDialog(Context context, List<String> re, List<String> isos) {
        super(context, R.style.DialogStyles);
        mContext = context;
        mResolution = new ArrayList<String>();
        // The resolution list starts empty and holds only what getMaxPicSizeOfDiffRatio writes
        // into it from the given sizes; the ISO list is used as passed.
        ImageTools.getMaxPicSizeOfDiffRatio(re, mResolution);
        mISOs = isos;
    }

    /**
     * Call this before the user can press OK, because onClick calls the stored interface without a
     * null check.
     */
    public void setClicklistener(ClickListenerInterface clickListenerInterface) {
        this.clickListenerInterface = clickListenerInterface;
    }

    private ClickListenerInterface clickListenerInterface;

    public interface ClickListenerInterface {
        public void onSelectResult(String resolution, String iso);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.new_mobile_info_dialog);
        init();
    }

    private void init() {

        if (mContext == null) {
            return;
        }

        Window dialogWindow = this.getWindow();
        WindowManager.LayoutParams params = dialogWindow.getAttributes();
        dialogWindow.setGravity(Gravity.CENTER);
        // These metrics are raw screen pixels, and both the OK button width and the window size
        // below are fractions of them.
        DisplayMetrics d = mContext.getResources().getDisplayMetrics();

        ((TextView) findViewById(R.id.content_text)).setText(R.string.select_var);
        ((LinearLayout) findViewById(R.id.model_layout)).setVisibility(View.INVISIBLE);
        ((TextView) findViewById(R.id.manufacturer_name)).setText(R.string.resolution);
        ((TextView) findViewById(R.id.series_name)).setText(R.string.widget_iso);

        ((TextView) findViewById(R.id.dialog_tip)).setVisibility(View.INVISIBLE);

        mBtOK = (Button) findViewById(R.id.flash_information_ok);
        mBtOK.setText(mContext.getResources().getString(R.string.dialog_mobile_info_button_ok));
        mBtOK.setBackgroundResource(R.drawable.btn_press);
        mBtOK.setVisibility(View.VISIBLE);
        // The 90% width is cast to int before halving, so a 1080 px wide screen gives 972 / 2 =
        // 486 px.
        mBtOK.setWidth((int) (d.widthPixels * 0.9) / 2);
        mBtOK.setOnClickListener(new clickListener());

        // The listener is attached after setSelection(0), so the stored value is set only when the
        // spinner later reports its selection.
        mSpinnerISO = (Spinner) findViewById(R.id.flash_information_series);
        mISOAdapter = new NewMobileInfoAdapter(mContext, mISOs);
        mSpinnerISO.setAdapter(mISOAdapter);
        mSpinnerISO.setSelection(0);
        mSpinnerISO.setOnItemSelectedListener(new ISOSelectedListener());

        Spinner spinnerResolution;
        spinnerResolution = (Spinner) findViewById(R.id.flash_information_manufacturer);
        NewMobileInfoAdapter resolutionAdapter = new NewMobileInfoAdapter(mContext, mResolution);
        spinnerResolution.setAdapter(resolutionAdapter);
        spinnerResolution.setSelection(0);
        spinnerResolution.setOnItemSelectedListener(new ResolutionSelectedListener());

        // The params read at the top of init take effect only through setAttributes; on a
        // 1080x1920 screen the window becomes 972x1728 with y = (int)(1920 * 0.1 / 5) = 38 px.
        params.width = (int) (d.widthPixels * 0.9);
        params.height = (int) (d.heightPixels * 0.9);
        params.y = (int) (d.heightPixels * (1 - 0.9) / 5);
        dialogWindow.setAttributes(params);
    }

    private class ResolutionSelectedListener implements AdapterView.OnItemSelectedListener {
        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int position,
                                   long id) {
            mSelectedResolution = parent.getItemAtPosition(position).toString();
        }

        @Override
        public void onNothingSelected(AdapterView<?> parent) {
            // Falls back to the first entry instead of clearing the stored value.
            mSelectedResolution = parent.getItemAtPosition(0).toString();
        }
    }

    private class ISOSelectedListener implements AdapterView.OnItemSelectedListener {
        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int position,
                                   long id) {
            mSelectedISO = parent.getItemAtPosition(position).toString();
        }

        @Override
        public void onNothingSelected(AdapterView<?> parent) {
            mSelectedISO = parent.getItemAtPosition(0).toString();
        }
    }

    private class clickListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            int id = v.getId();

            switch (id) {
                // Only the OK button registers this listener, and the callback runs before
                // dismiss.
                case R.id.flash_information_ok:
                    clickListenerInterface.onSelectResult(mSelectedResolution, mSelectedISO);
                    dismiss();
                    break;

            }
        }

    }
}
