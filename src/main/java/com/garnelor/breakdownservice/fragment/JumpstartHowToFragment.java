/*
 * Shows the jump-start how-to screen, whose one wired control opens the step-by-step
 * JumpstartGuideFragment through the activity.
 */
package com.garnelor.breakdownservice.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.garnelor.breakdownservice.R;

public class JumpstartHowToFragment extends BaseURIFragment {

    public static JumpstartHowToFragment newInstance() {
        return new JumpstartHowToFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_how_to_jumpstart, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        view.findViewById(R.id.btnViewGuide).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A fresh guide instance is made on each tap, so no guide state carries over from
                // an earlier visit.
                activity.showFragmentIfActive(JumpstartGuideFragment.newInstance(), true);
            }
        });
    }
}
