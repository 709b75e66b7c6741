/*
 * Lets the user pick a breakdown type from four tiles, stores the choice in MainActivity, records
 * it for analytics and then opens the location screen. Each tile click goes through the static
 * helpers trackBreakdownSelection and openLocation, which forward to recordBreakdownType and
 * openLocationScreen. Back closes the navigation drawer, whether it arrives as a key event on the
 * root view or through popBackStack. A separate button tracks its click and opens support.
 */
package com.garnelor.breakdownservice.fragment;

import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.garnelor.breakdownservice.MainActivity;
import com.garnelor.breakdownservice.R;
import com.garnelor.breakdownservice.view.CompoundBreakdownTypeView;

import org.json.JSONException;
import org.json.JSONObject;

public class BreakdownTypeFragment extends BaseFragment {

    private void openLocationScreen() {
        // The stored breakdown location is cleared before the location screen opens, so that
        // screen starts without an earlier choice.
        activity.setBreakdownLocation(null);
        activity.showFragmentIfActive(BreakdownLocationFragment.newInstance(),
                true);
    }

    public static BreakdownTypeFragment newInstance() {
        return new BreakdownTypeFragment();
    }



    /**
     * The label is sent twice, as a user event with a BreakdownType property and as a plain event.
     * If building the JSON fails, neither event is sent and the error is only logged.
     */
    private void recordBreakdownType(String breakdownType) {
        try {
            JSONObject properties = new JSONObject();
            properties.put("BreakdownType", breakdownType);
            activity.trackUserEventWithData("Select breakdown type", properties);
            activity.trackEvent("Breakdown Type Selection", breakdownType);
        } catch(JSONException e) {
            Log.e("BreakdownTypeFragment", "Unable to add properties to JSONObject", e);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_breakdown_type, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Back key events are consumed in both directions, but the drawer is closed only on
        // ACTION_DOWN, so one press acts once. Other keys return false and pass through.
        view.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    if (event.getAction() != KeyEvent.ACTION_DOWN)
                        return true;

                    activity.closeNavigationDrawer();

                    return true;
                } else {
                    return false;
                }
            }
        });
        final CompoundBreakdownTypeView notSureFuel = view.findViewById(R.id.layoutNotSure);
        final CompoundBreakdownTypeView batteryService = view.findViewById(R.id.layoutBattery);
        final CompoundBreakdownTypeView towingService = view.findViewById(R.id.layoutTowing);
        final CompoundBreakdownTypeView tyreService = view.findViewById(R.id.layoutTyre);
        final Button contactUsForFuel = view.findViewById(R.id.buttonContactUs);



        notSureFuel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Fuel fixes both type and service, and it clears the service center, battery and
                // promo code. Values from an earlier battery or towing selection therefore do not
                // carry into this request.
                activity.setSelectedBreakdownType(MainActivity.BreakdownType.FUEL);
                activity.setSelectedBreakdownService(MainActivity.BreakdownService.FUEL);
                activity.setSelectedServiceCenter(null);
                activity.setSelectedBattery(null);
                activity.setPromoCode(null);

                trackBreakdownSelection(BreakdownTypeFragment.this, "Add Fuel");

                openLocation(BreakdownTypeFragment.this);
            }
        });

        batteryService.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Battery, tyre and towing set only the type. The previous service, center,
                // battery and promo values stay in the activity as they were.
                activity.setSelectedBreakdownType(MainActivity.BreakdownType.BATTERY);

                trackBreakdownSelection(BreakdownTypeFragment.this, "Battery");

                openLocation(BreakdownTypeFragment.this);
            }
        });

        tyreService.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                activity.setSelectedBreakdownType(MainActivity.BreakdownType.TYRES);

                trackBreakdownSelection(BreakdownTypeFragment.this, "Flat Tyre");

                openLocation(BreakdownTypeFragment.this);
            }
        });

        towingService.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                activity.setSelectedBreakdownType(MainActivity.BreakdownType.TOWING);

                trackBreakdownSelection(BreakdownTypeFragment.this, "Towing");

                openLocation(BreakdownTypeFragment.this);
            }
        });

        contactUsForFuel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                activity.trackEvent("Breakdown Type Selection",
                        "Contact Us");
                activity.openSupport();
            }
        });

    }

    @Override
    public boolean popBackStack() {
        // The drawer is closed before the base class decides the result.
        activity.closeNavigationDrawer();
        return super.popBackStack();
    }

    /**
     * Both static helpers take the fragment explicitly and call its private instance methods.
     */
    static void trackBreakdownSelection(BreakdownTypeFragment fragment, String label) {
        fragment.recordBreakdownType(label);
    }

    static void openLocation(BreakdownTypeFragment fragment) {
        fragment.openLocationScreen();
    }

    @Override
    protected boolean shouldShowToolbar() {
        return false;
    }
}
