/*
 * A home fragment that repeats the secondary registration and returns false from
 * shouldShowToolbar, so onResume disables the navigation drawer.
 */
package com.garnelor.breakdownservice.fragment;

import android.os.Bundle;

public class BaseJobFragment extends BaseHomeFragment {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.activity.setSecondaryFragment(this);
    }

    @Override
    protected boolean shouldShowToolbar() {
        return false;
    }
}
