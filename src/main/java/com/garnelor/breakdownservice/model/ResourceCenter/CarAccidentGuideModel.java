/*
 * Describes one car accident guide entry by the resource ids of its title and description text,
 * with a flag that says whether a step number is shown beside it.
 */
package com.garnelor.breakdownservice.model.ResourceCenter;

public class CarAccidentGuideModel {

    private int mTitleResId;
    private int mDescResId;
    private boolean mShowStepNumber;

    /**
     * This form leaves the step-number flag false.
     */
    public CarAccidentGuideModel(int titleResId, int descResId) {
        this.mTitleResId = titleResId;
        this.mDescResId = descResId;
        this.mShowStepNumber = false;
    }

    public int getDescResId() {
        return mDescResId;
    }

    public int getTitleResId() {
        return mTitleResId;
    }

    public boolean isShowStepNumber() {
        return mShowStepNumber;
    }

    public CarAccidentGuideModel(int titleResId, int descResId, boolean showStepNumber) {
        this.mTitleResId = titleResId;
        this.mDescResId = descResId;
        this.mShowStepNumber = showStepNumber;
    }
}
