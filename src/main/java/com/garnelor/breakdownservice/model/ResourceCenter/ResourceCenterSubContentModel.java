/*
 * Holds the resource ids for one resource centre entry: its title, its image, and a grey variant
 * of that image.
 */
package com.garnelor.breakdownservice.model.ResourceCenter;

public class ResourceCenterSubContentModel {
    private int mTitleResId;
    private int mImageResId;
    private int mImageGreyResId;

    /**
     * Ids are stored unchecked and cannot be changed afterwards.
     */
    public ResourceCenterSubContentModel(int titleResId, int imageResId, int imageGreyResId) {
        this.mTitleResId = titleResId;
        this.mImageResId = imageResId;
        this.mImageGreyResId = imageGreyResId;
    }

    public int getImageGreyResId() {
        return mImageGreyResId;
    }

    public int getImageResId() {
        return mImageResId;
    }

    public int getTitleResId() {
        return mTitleResId;
    }
}
