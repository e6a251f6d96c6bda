/*
 * Layout that hosts the secondary option list. initView finds the list view among the inflated
 * children and has to run before either setList, which otherwise has no list to bind. Both setList
 * forms wrap each string in a map under "att" and bind it through a new SimpleAdapter to the text
 * view of the updatesetting row, replacing whatever options were shown.
 */
package com.allavan.sciflycam.setting;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import com.ralrinia.RealFlashCamera.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class UpdataSetting extends LinearLayout {
    public ListView Updatalistview;

    public UpdataSetting(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public UpdataSetting(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public UpdataSetting(Context context) {
        super(context);
    }

    public void initView() {
        Updatalistview = (ListView) findViewById(R.id.updatesetting_list);
    }

    /**
     * Needs a non-null array; each call builds a new adapter rather than updating the old one.
     */
    public void setList(String[] list_imgload) {
        ArrayList<Map<String, Object>> listItems_set = new ArrayList<Map<String, Object>>();
        for (int i = 0; i < list_imgload.length; i++) {
            Map<String, Object> listItem_set = new HashMap<String, Object>();
            listItem_set.put("att", list_imgload[i]);
            listItems_set.add(listItem_set);
        }
        SimpleAdapter simpleAdapter_set = new SimpleAdapter(getContext(), listItems_set,
                R.layout.updatesetting, new String[]{"att"}, new int[]{R.id.updateseting_text});
        Updatalistview.setAdapter(simpleAdapter_set);
    }

    public void setList(ArrayList<String> picture_static_time) {
        // A null list leaves the previous adapter and options in place.
        if(picture_static_time != null) {
            ArrayList<Map<String, Object>> listItems_set = new ArrayList<Map<String, Object>>();
            for (int i = 0; i < picture_static_time.size(); i++) {
                Map<String, Object> listItem_set = new HashMap<String, Object>();
                listItem_set.put("att", picture_static_time.get(i));
                listItems_set.add(listItem_set);
            }
            SimpleAdapter simpleAdapter_set = new SimpleAdapter(getContext(), listItems_set,
                    R.layout.updatesetting, new String[]{"att"}, new int[]{R.id.updateseting_text});
            Updatalistview.setAdapter(simpleAdapter_set);
        }
    }
}
