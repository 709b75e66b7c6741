/*
 * Shows the referral terms and conditions from a static layout. Its single button calls
 * popBackStackIfNeeded from the base class, closing this screen after it was pushed, for example
 * from the reward screen.
 */
package com.garnelor.breakdownservice.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.garnelor.breakdownservice.R;

public class RewardTermsAndConditionsFragment extends BaseURIFragment {

    public static RewardTermsAndConditionsFragment newInstance() {
        return new RewardTermsAndConditionsFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // All content comes from the layout; there is no data loading or state here.
        return inflater.inflate(R.layout.fragment_reward_terms_and_conditions, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        Button btnGoBack = (Button) view.findViewById(R.id.btnGoBack);
        btnGoBack.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The base class decides whether a pop is needed, so the button does nothing
                // beyond delegating to it.
                popBackStackIfNeeded();
            }

        });
    }

}
