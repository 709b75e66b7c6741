/*
 * Fills the inherited breakdown-service layout with the tyre heading and two choices, spare-tyre
 * change and towing, and wires the contact button to tracking and support. When a choice is made,
 * onServiceChosen swaps the activity's selected service for a second value. The spare-tyre choice
 * then goes straight to the breakdown confirmation, while the towing choice opens the towing
 * destination screen.
 */
package com.garnelor.breakdownservice.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.garnelor.breakdownservice.MainActivity;
import com.garnelor.breakdownservice.R;
import com.garnelor.breakdownservice.util.ImageUtils;

public class TyreServiceFragment extends BaseBreakdownServiceFragment {

    public static TyreServiceFragment newInstance() {
        return new TyreServiceFragment();
    }

    @Override
    protected void onServiceChosen() {
        if (activity.getSelectedBreakdownService().equals(MainActivity.BreakdownService.SPARE_TYRE_CHANGE)) {
            // The selection is replaced before the confirmation is shown, so the confirmation step
            // runs with CHANGE_MY_FLAT_TYRE selected.
            activity.setSelectedBreakdownService(MainActivity.BreakdownService.CHANGE_MY_FLAT_TYRE);
            activity.showBreakdownConfirmation();
        } else if (activity.getSelectedBreakdownService().equals(MainActivity.BreakdownService.I_WANT_TO_TOW_IT)) {
            activity.setSelectedBreakdownService(MainActivity.BreakdownService.I_NEED_TO_TOW_IT);
            addFragment(TowingDestinationFragment.newInstance(), "SelectTowServiceCenterFragment", true);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_breakdown_service, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // titleView, descView, iconView, typesLayout and contactUsButton are inherited, and they
        // are used only after super.onViewCreated has run.
        titleView.setText(R.string.label_tyres);
        descView.setText(R.string.label_tyres_desc);
        ImageUtils.setImageResource(iconView, R.drawable.tyres_dark);

        ViewGroup service1 = createServiceView(R.string.label_spare_tyre_change, R.string.label_change_my_flat_tyres_desc,
                MainActivity.BreakdownService.SPARE_TYRE_CHANGE);
        ViewGroup service2 = createServiceView(R.string.label_i_want_to_tow_it, R.string.label_i_need_to_tow_it_desc,
                MainActivity.BreakdownService.I_WANT_TO_TOW_IT);
        // Views are added in this order, so spare-tyre change comes before towing.
        typesLayout.addView(service1);
        typesLayout.addView(service2);

        contactUsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                activity.trackEvent("Service Selection - Tyre", "Contact Us");
                activity.openSupport();
            }
        });
    }
}
