/*
 * Shows a menu of four resource tiles, and each tap first records analytics for the chosen topic
 * and then opens that topic's guide fragment through the hosting activity. onCreateView locks the
 * activity to portrait before inflating the layout. onViewCreated looks up each tile and attaches
 * a listener that passes a fixed topic label to recordCaptainCarput and then calls showFragment
 * with a new guide instance.
 */
package com.garnelor.breakdownservice.fragment;

import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.garnelor.breakdownservice.R;
import com.garnelor.breakdownservice.view.CompoundResourceCenterView;

import org.json.JSONException;
import org.json.JSONObject;

public class ResourceCenterFragment extends BaseURIFragment {

    public static ResourceCenterFragment newInstance() {
        return new ResourceCenterFragment();
    }

    /**
     * Sends the topic label as two events: a user event carrying it as a JSON property, then a
     * plain event. If putting the property into the JSONObject throws, neither event is sent and
     * the error is only logged.
     */
    private void recordCaptainCarput(String captainCarput) {
        try {
            JSONObject props = new JSONObject();
            props.put("CaptainCarput", captainCarput);
            activity.trackUserEventWithData("Select Captain Carput", props);

            activity.trackEvent("Captain Carput", captainCarput);
        } catch (JSONException e) {
            Log.e("ResourceCenterFragment", "Unable to add properties to JSONObject", e);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Runs on every view creation, so returning to this screen from a landscape screen
        // switches the activity back to portrait.
        activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        // Passes false for attachToRoot because the fragment's view is added to the container by
        // the fragment system, not by the inflater.
        return inflater.inflate(R.layout.fragment_resource_center, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The cast requires the layout entry to be a CompoundResourceCenterView; a missing id
        // would return null and fail at setOnClickListener.
        CompoundResourceCenterView layoutDashboardWarningLights = (CompoundResourceCenterView) view.findViewById(R.id.layoutDashboardWarningLights);
        layoutDashboardWarningLights.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The event is recorded before navigation, so the label sent always matches the
                // tile tapped, here "Dashboard Warning Lights".
                recordCaptainCarput("Dashboard Warning Lights");
                activity.showFragment(CarDashboardLightFragment.newInstance(), true, true);
            }

        });

        CompoundResourceCenterView layoutCarAccidentGuide = (CompoundResourceCenterView) view.findViewById(R.id.layoutCarAccidentGuide);
        layoutCarAccidentGuide.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                recordCaptainCarput("Car Accident Guide");
                activity.showFragment(CarAccidentGuideFragment.newInstance(), true, true);
            }

        });

        CompoundResourceCenterView layoutTyreMaintenance = (CompoundResourceCenterView) view.findViewById(R.id.layoutTyreMaintenance);
        layoutTyreMaintenance.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                recordCaptainCarput("Tyre Maintenance");
                activity.showFragment(TyreMaintenanceFragment.newInstance(), true, true);
            }

        });

        CompoundResourceCenterView layoutHowToJumpstart = (CompoundResourceCenterView) view.findViewById(R.id.layoutHowToJumpstart);
        layoutHowToJumpstart.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                recordCaptainCarput("How To Jumpstart A Car");
                activity.showFragment(JumpstartHowToFragment.newInstance(), true, true);
            }

        });
    }

}
