/*
 * Holds a horizontal strip of OptionItem buttons inside a LinearLayout that must be this scroll
 * view's first child. Items are added with a tag, and a map from tag to item lets a click find the
 * item that was current before it. A click only records the clicked and previous items and reports
 * the tag to the listener. The highlight moves only when updateSelectedItem is called afterwards.
 */
package com.allavan.sciflycam.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.DecelerateInterpolator;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;

import java.util.HashMap;
import java.util.Map;

public class HScrollView extends HorizontalScrollView implements View.OnClickListener {

    /**
     * Maps each item's tag to its view; a duplicate tag replaces the earlier entry while both
     * views stay in the container.
     */
    private Map<Object, OptionItem> mOptionMaps = null;
    private Context mContext = null;

    protected String mParameterKey = null;

    // item selected listener
    private OnClickItemListener mOnClickItemListener = null;

    /**
     * Tag of the item shown as current; it is used to find the previous item on the next click.
     */
    private Object mCurrentItemTag = null;
    /**
     * Set in onClick and applied only by updateSelectedItem.
     */
    private OptionItem mCurrentSelectedItem = null;
    private OptionItem mPreSelectedItem = null;

    /**
     ******************************************************************
     * The constructor function
     * 
     ******************************************************************
     */
    public HScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mOptionMaps = new HashMap<Object, OptionItem>();
        mContext = context;
    }

    /**
     ******************************************************************
     * Utility for item selected
     * 
     ******************************************************************
     */
    public interface OnClickItemListener {
        void onClickItem(Object itemObject);
    }

    /**
     ******************************************************************
     * public method: set OnClickItemListener
     * 
     * @param listener
     ******************************************************************
     */
    public void setOnClickItemListener(OnClickItemListener listener) {
        mOnClickItemListener = listener;
    }

    /**
     ******************************************************************
     * Remove all items from the container
     * 
     ******************************************************************
     */
    public void removeViewFromContainer() {
        // The first child must be a LinearLayout or the cast throws; clearing the current tag lets
        // the next item added with isCurrent become current.
        LinearLayout container = (LinearLayout) this.getChildAt(0);
        container.removeAllViews();
        mCurrentItemTag = null;
    }

    /**
     ******************************************************************
     * Add an option item for the container
     * 
     * @param normalImageSrc
     * @param pressImageSrc
     * @param text
     * @param tag
     * @param isCurrent
     * @return false if the view has no context or option map
     ******************************************************************
     */
    public Boolean addOptionItem(int normalImageSrc, int pressImageSrc, String text, Object tag,
            boolean isCurrent) {

        if (mContext == null || mOptionMaps == null) {
            return false;
        }

        LinearLayout container = (LinearLayout) this.getChildAt(0);
        OptionItem item = new OptionItem(mContext);

        item.setImageResource(normalImageSrc, pressImageSrc);
        item.setText(text);
        item.setTag(tag);
        item.setOnClickListener(this);

        // Only the first item added with isCurrent sets the current tag, but every item added with
        // isCurrent is drawn pressed.
        if (mCurrentItemTag == null && isCurrent) {
            mCurrentItemTag = tag;
        }

        if (isCurrent) {
            item.showImagePress();
        }
        mOptionMaps.put(tag, item);

        container.addView(item);

        return true;
    }

    public void onOrientationChanged(int orientation) {
        LinearLayout container = (LinearLayout) this.getChildAt(0);

        // Each item is rotated to the given absolute angle over 200 ms, not rotated by that
        // amount.
        for (int i = 0; i < container.getChildCount(); i++) {
            View childView = container.getChildAt(i);

            childView.animate().rotation(orientation).setDuration(200)
                    .setInterpolator(new DecelerateInterpolator()).start();

        }

    }

    @Override
    public void onClick(View view) {
        // The cast holds because this click listener is only attached to OptionItems in
        // addOptionItem.
        mCurrentSelectedItem = (OptionItem) view;
        // The previous item is looked up by tag and is null when no item is current yet.
        mPreSelectedItem = mOptionMaps.get(mCurrentItemTag);
        if (mOnClickItemListener != null) {
            mOnClickItemListener.onClickItem(view.getTag());
        }
    }

    public void updateSelectedItem() {
        // If the clicked item was already current, both references point to it, so it is set to
        // normal and then pressed again and stays highlighted.
        if (mPreSelectedItem != null) {
            mPreSelectedItem.showImageNormal();
        }

        if (mCurrentSelectedItem != null) {
            mCurrentSelectedItem.showImagePress();
            mCurrentItemTag = mCurrentSelectedItem.getTag();
        }
    }

}
