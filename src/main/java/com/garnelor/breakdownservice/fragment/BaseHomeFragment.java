/*
 * Registers itself as the activity's secondary fragment on creation, in addition to BaseFragment's
 * current-fragment registration.
 */
package com.garnelor.breakdownservice.fragment;

import android.os.Bundle;

public class BaseHomeFragment extends BaseMenuFragment {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.activity.setSecondaryFragment(this);
    }
}
