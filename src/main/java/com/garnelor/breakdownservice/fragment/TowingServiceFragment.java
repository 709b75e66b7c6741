/*
 * Builds the towing version of the shared breakdown-service screen. Once the base setup has run,
 * onViewCreated fills the title, description and icon and adds four reason rows, each bound to a
 * BreakdownService value. The onServiceChosen hook ignores which reason was picked and always
 * pushes the towing destination screen. The contact button logs an analytics event and then opens
 * support.
 */
package com.garnelor.breakdownservice.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.garnelor.breakdownservice.MainActivity;
import com.garnelor.breakdownservice.R;
import com.garnelor.breakdownservice.util.ImageUtils;

/**
 * Towing screen listing the reasons for a tow. Every reason goes on to the towing destination.
 */
public class TowingServiceFragment extends BaseBreakdownServiceFragment {

    public static TowingServiceFragment newInstance() {
        return new TowingServiceFragment();
    }

    @Override
    protected void onServiceChosen() {
        // The chosen reason is never read here, so a new reason needs no change in this method to
        // reach the destination screen.
        addFragment(TowingDestinationFragment.newInstance(), "SelectTowServiceCenterFragment", true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_breakdown_service, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // Runs the base setup before any of the inherited view fields below are used.
        super.onViewCreated(view, savedInstanceState);
        titleView.setText(R.string.label_towing);
        descView.setText(R.string.label_towing_desc);
        ImageUtils.setImageResource(iconView, R.drawable.car_map);

        // Rows appear in the order added: accident, engine related, just tow it, tyres. The tyres
        // row uses a towing-specific description string rather than the plain tyres one.
        typesLayout.addView(createServiceView(R.string.label_accident, R.string.label_accident_desc,
                MainActivity.BreakdownService.ACCIDENT));
        typesLayout.addView(createServiceView(R.string.label_engine_related, R.string.label_engine_related_desc,
                MainActivity.BreakdownService.ENGINE_RELATED));
        typesLayout.addView(createServiceView(R.string.label_want_tow_it, R.string.label_want_tow_it_desc,
                MainActivity.BreakdownService.I_JUST_WANT_TO_TOW_IT));
        typesLayout.addView(createServiceView(R.string.label_tyres, R.string.label_tyres_tow_desc,
                MainActivity.BreakdownService.TYRES));

        contactUsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The event is logged before support opens, so the tap is recorded even though the
                // screen changes.
                activity.trackEvent("Service Selection - Towing", "Contact Us");
                activity.openSupport();
            }
        });
    }
}
