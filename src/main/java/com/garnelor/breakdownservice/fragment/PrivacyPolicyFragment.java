/*
 * Shows the privacy policy by inflating a fixed layout. It has no arguments, state or callbacks,
 * so newInstance does nothing beyond the constructor.
 */
package com.garnelor.breakdownservice.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.garnelor.breakdownservice.R;

/**
 * Static page with the privacy policy.
 */
public class PrivacyPolicyFragment extends BaseFragment {

    public static PrivacyPolicyFragment newInstance() {
        return new PrivacyPolicyFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_privacy_policy, container, false);
    }
}
