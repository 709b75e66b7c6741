/*
 * Shows a fixed page by inflating one layout, with no arguments, no state and no listeners;
 * newInstance only constructs the fragment, and onCreateView inflates without attaching to the
 * container so the fragment manager can attach it.
 */
package com.garnelor.breakdownservice.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.garnelor.breakdownservice.R;

/**
 * Static page with the terms and conditions of the service.
 */
public class TermsAndConditionsFragment extends BaseFragment {

    public static TermsAndConditionsFragment newInstance() {
        return new TermsAndConditionsFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_terms_and_conditions, container, false);
    }
}
