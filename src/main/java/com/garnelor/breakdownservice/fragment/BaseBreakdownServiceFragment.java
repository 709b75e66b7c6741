/*
 * Base for screens that list breakdown services as tappable items. onViewCreated binds the shared
 * header views and empties the types container, and subclasses then build items with
 * createServiceView or createServiceItem and add them. Tapping an item records the service on the
 * hosting MainActivity, clears selections that depend on it, logs analytics and then calls
 * onServiceChosen.
 */
package com.garnelor.breakdownservice.fragment;

import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.garnelor.breakdownservice.MainActivity;
import com.garnelor.breakdownservice.R;
import com.garnelor.breakdownservice.util.MiscUtils;
import com.garnelor.breakdownservice.view.CompoundBreakdownServiceView;

import org.json.JSONException;
import org.json.JSONObject;

public class BaseBreakdownServiceFragment extends BaseFragment {
    protected Button contactUsButton;
    protected TextView descView;
    protected ImageView iconView;
    protected TextView titleView;
    protected LinearLayout typesLayout;

    /**
     * Dependent choices are reset in this order: the battery always, the service center unless the
     * current breakdown type is TOWING, the remarks unless it is FUEL, and the promo code always.
     * For example, with type FUEL the service center is cleared and the remarks are kept.
     */
    private void handleServiceSelected(MainActivity.BreakdownService service) {
        String serviceText = MiscUtils.serviceToText(service);
        this.activity.setSelectedBreakdownService(service);
        this.activity.setSelectedBattery(null);
        if (this.activity.getSelectedBreakdownType() != MainActivity.BreakdownType.TOWING) {
            this.activity.setSelectedServiceCenter(null);
        }
        if (this.activity.getSelectedBreakdownType() != MainActivity.BreakdownType.FUEL) {
            this.activity.setServiceRemarks(null);
        }
        // A JSONException can come only from put. It skips both tracking calls, but the promo
        // reset and onServiceChosen still run.
        try {
            JSONObject properties = new JSONObject();
            properties.put("Breakdown Service", serviceText);
            this.activity.trackUserEventWithData("Select breakdown service", properties);
            this.activity.trackEvent("Breakdown Services", serviceText);
        } catch (JSONException e) {
            Log.e("BaseBreakdownService", "Unable to add properties to JSONObject", e);
        }
        this.activity.setPromoCode(null);
        onServiceChosen();
    }

    protected ViewGroup createServiceView(int resIdTitle, int resIdDesc, final MainActivity.BreakdownService service) {
        return createServiceItem(getResources().getString(resIdTitle), getResources().getString(resIdDesc), service);
    }

    /**
     * The item's own textViewTitle and textViewDesc children are filled. The click listener
     * captures service, so each item reports its own service.
     */
    protected CompoundBreakdownServiceView createServiceItem(String title, String desc, final MainActivity.BreakdownService service) {
        CompoundBreakdownServiceView container = new CompoundBreakdownServiceView(getContext(), null);
        TextView itemTitleView = (TextView) container.findViewById(R.id.textViewTitle);
        TextView itemDescView = (TextView) container.findViewById(R.id.textViewDesc);
        itemTitleView.setText(title);
        itemDescView.setText(desc);
        container.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                BaseBreakdownServiceFragment.this.handleServiceSelected(service);
            }
        });
        return container;
    }

    protected void onServiceChosen() {
        throw null;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        this.titleView = (TextView) view.findViewById(R.id.textViewTitle);
        this.descView = (TextView) view.findViewById(R.id.textViewDesc);
        this.iconView = (ImageView) view.findViewById(R.id.imageViewIcon);
        this.contactUsButton = (Button) view.findViewById(R.id.buttonContactUs);
        this.typesLayout = (LinearLayout) view.findViewById(R.id.layoutTypes);
        // Clears whatever children the layout brings, so only items added afterwards appear.
        this.typesLayout.removeAllViewsInLayout();
    }

    @Override
    protected boolean shouldShowToolbar() {
        return false;
    }
}
