/*
 * Service-choice screen for battery trouble. It fills the shared breakdown-service layout from its
 * base class with a battery title, icon and two options: new battery and jump start. When an
 * option is chosen, onServiceChosen sends a new-battery choice on to the battery list and any
 * other choice straight to the breakdown confirmation.
 */
package com.garnelor.breakdownservice.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.garnelor.breakdownservice.MainActivity;
import com.garnelor.breakdownservice.R;
import com.garnelor.breakdownservice.util.ImageUtils;

public class BatteryServiceFragment extends BaseBreakdownServiceFragment
{
    public static BatteryServiceFragment newInstance()
    {
        return new BatteryServiceFragment();
    }

    @Override
    protected void onServiceChosen()
    {
        // Needs a selected service on the activity, since a null one throws here. JUMPSTART goes
        // to confirmation, while NEW_BATTERY pushes the list under the tag
        // "SelectBatteryFragment".
        if (!activity.getSelectedBreakdownService().equals(MainActivity.BreakdownService.NEW_BATTERY))
        {
            activity.showBreakdownConfirmation();
        }
        else
        {
            addFragment(BatteryListFragment.newInstance(), "SelectBatteryFragment", true);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        return inflater.inflate(R.layout.fragment_breakdown_service, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);

        titleView.setText(R.string.label_battery);
        descView.setText(R.string.label_battery_sub_title);

        ImageUtils.setImageResource(iconView, R.drawable.battery_dark);

        // Each row is tied to the MainActivity.BreakdownService value it stands for. Rows appear
        // in the order added, with new battery above jump start.
        ViewGroup newBattery = createServiceView(R.string.label_need_new_battery, R.string.label_need_new_battery_desc, MainActivity.BreakdownService.NEW_BATTERY);
        ViewGroup jumpStart = createServiceView(R.string.label_need_jump_start, R.string.label_need_jump_start_desc, MainActivity.BreakdownService.JUMPSTART);

        typesLayout.addView(newBattery);
        typesLayout.addView(jumpStart);

        contactUsButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // The event category differs from the battery list's "Battery List", so the two
                // contact buttons are tracked separately.
                activity.trackEvent("Service Selection - Battery", "Contact Us");
                activity.openSupport();
            }
        });
    }
}
