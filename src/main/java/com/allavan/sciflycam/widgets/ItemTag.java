/*
 * Pairs an option string with its index into a widget's icon tables.
 */
package com.allavan.sciflycam.widgets;

public class ItemTag {
    public String option;
    public int index;

    public ItemTag(String option, int index) {
        this.option = option;
        this.index = index;
    }
}
