/*
 * Holds one promoted app immutably: its package name, the texts shown in the dialog, an icon
 * drawable, and a resource that PromoteDialog passes to its video view when it is nonzero.
 */
package com.velritia.collage.promote;

import androidx.annotation.DrawableRes;

/**
 * 推荐的app的bean
 */
public class PromoteItem {
    public final String packageName;
    public final String title;
    public final String description;
    public final String buttonText;
    @DrawableRes
    public final int iconRes;
    public final int bigImageRes;

    /**
     * Leaves every text empty and both resources at 0, so the dialog shows blank text and stops
     * the video for such an item.
     */
    public PromoteItem(String packageName) {
        this.packageName = packageName;
        title = "";
        description = "";
        buttonText = "";
        iconRes = 0;
        bigImageRes = 0;
    }

    public PromoteItem(String packageName, String title, String desc, String buttonText, int adIcon, int adBigImage) {
        this.packageName = packageName;
        this.title = title;
        description = desc;
        this.buttonText = buttonText;
        iconRes = adIcon;
        bigImageRes = adBigImage;
    }

}
