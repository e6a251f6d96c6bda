/*
 * Finds and holds the views of the settings screen, and registers the caller's click listeners on
 * them. The constructor runs findView once, so the activity must already have its layout set. The
 * public fields are then read and changed directly by CameraSettingListener and
 * CameraSettingTitleListenr. The int arrays hold string resource ids that name settings rows and
 * option labels.
 */
package com.allavan.sciflycam.setting;

import android.app.Activity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;

import com.ralrinia.RealFlashCamera.R;

public class CameraSettingHolder {

    private Activity mActivity = null;

    public ListView generalsetting;
    public ListView camerasetting;
    public ScrollView setting_scrollview;
    public UpdataSetting updatasetting;
    public TextView setting_title_text;
    public ImageView setting_title_image;
    public TextView setting_name;
    public TextView setting_att;
    public ImageView setting_img;

    /**
     * Each entry is a string resource id, not text; callers turn ids into strings before display,
     * and CameraSettingListener switches on these same ids to tell which row was tapped.
     */
    public int[] camera_setting = new int[]{
            R.string.img_qua,
            R.string.img_pop,
            R.string.img_videoqua,
            R.string.img_line,
            R.string.img_flashexp,
            R.string.ois_mode,
            R.string.img_clean_extflash_parameter
    };

    public int[] general_setting = new int[]{
            R.string.img_load,
            R.string.img_preview,
            R.string.colour_temperature_preview,
            R.string.img_key,
            R.string.img_nofocus,
            R.string.time_watermark,
            R.string.logo_watermark,
            R.string.expert_mode,
            R.string.img_reset

    };

    /**
     * CameraSettingListener keeps its own copies of the image quality, grid and flash arrays and
     * indexes those by click position, so reordering only this copy does not change which value a
     * click stores.
     */
    final int[] list_imgqua = new int[]{
            R.string.img_qua_1m,
            R.string.img_qua_2m,
            R.string.img_qua_3m
    };
    final int[] list_imgpop = new int[]{
            R.string.img_pop_169,
            R.string.img_pop_43

    };
    final int[] list_imgload = new int[]{
            R.string.img_load_default,
            R.string.img_load_diy
    };
    final int[] list_img_exposure = new int[]{
            R.string.distance,
            R.string.exp_time
    };
    final int[] img_sup_int = new int[]{
            R.string.close,
            R.string.gold,
            R.string.Sudoku
    };
    final int[] img_preview_int = new int[]{
            R.string.img_preview_return,
            R.string.img_preview_time
    };
    final int[] img_flashexp_int = new int[]{
            R.string.img_flashexp_auto,
            R.string.img_flashexp_50,
            R.string.img_flashexp_100,
            R.string.img_flashexp_pli
    };
    final int[] img_key_int = new int[]{
            R.string.img_key_close,
            R.string.img_key_shutter,
    };
    final int[] img_highiso_int = new int[]{
            R.string.img_highiso_auto,
            R.string.img_highiso_weak,
    };

    /**
     * A null activity leaves every view field null, and the later register and title methods then
     * throw NullPointerException.
     */
    public CameraSettingHolder(Activity act) {
        mActivity = act;
        findView();
    }

    /**
     * updatasetting.initView() runs right after the lookup, so R.id.updatesetting must exist in
     * the layout or this throws before the title views are found.
     */
    private void findView() {
        if (mActivity != null) {
            generalsetting = (ListView)mActivity.findViewById(R.id.generalsetting);
            camerasetting = (ListView)mActivity.findViewById(R.id.camerasetting);
            setting_scrollview = (ScrollView)mActivity.findViewById(R.id.setting_scrollview);
            updatasetting = (UpdataSetting)mActivity.findViewById(R.id.updatesetting);
            updatasetting.initView();
            setting_title_text = (TextView)mActivity.findViewById(R.id.setting_title_text);
            setting_title_image = (ImageView)mActivity.findViewById(R.id.setting_title_image);
        }
    }

    /**
     * One listener goes on both the title text and the title image, so a tap on either acts the
     * same.
     */
    public void TitleOnClick(View.OnClickListener listener) {
        setting_title_text.setOnClickListener(listener);
        setting_title_image.setOnClickListener(listener);
    }

    public void registerCameraListener(AdapterView.OnItemClickListener listener) {
        camerasetting.setOnItemClickListener(listener);
    }

    public void registerGeneralListener(AdapterView.OnItemClickListener listener) {
        generalsetting.setOnItemClickListener(listener);
    }

    /**
     * The listener goes on the inner Updatalistview of updatasetting, which shows the options of
     * the chosen setting; calling this again replaces the previous listener.
     */
    public void registerUpdataSettingListener(AdapterView.OnItemClickListener listener) {
        updatasetting.Updatalistview.setOnItemClickListener(listener);
    }

}
