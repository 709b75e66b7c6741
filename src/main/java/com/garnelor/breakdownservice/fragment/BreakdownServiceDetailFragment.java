/*
 * Shows a read-only summary of the breakdown request held in MainActivity: vehicle, location,
 * breakdown type, requested service, battery or towing destination, discounts, remarks and the
 * payable total. onViewCreated binds the rows and the cancel button. Each onResume re-runs
 * updateViews, which reads the activity's current selections, decides which rows are visible and
 * asks the activity to fetch a service price. The public updateCosts fills the discount, promo,
 * total and remarks rows from activity state. Both the cancel button and back go to
 * activity.showBreakdownConfirmation instead of leaving the screen directly.
 */
package com.garnelor.breakdownservice.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.garnelor.breakdownservice.MainActivity;
import com.garnelor.breakdownservice.R;
import com.garnelor.breakdownservice.model.Battery;
import com.garnelor.breakdownservice.model.Vehicle;
import com.garnelor.breakdownservice.util.MiscUtils;
import com.garnelor.breakdownservice.view.CompoundTitleAndDescView;

import java.util.Locale;

public class BreakdownServiceDetailFragment extends BaseFragment {

    /**
     * Képernyőre kirajzolja az adatelemeket
     */
    private void updateViews() {
        // The cost text starts from getCosts(), which always returns 0.0, so it reads "0.0" until
        // updateCosts writes the formatted total.
        costsView.setText(String.valueOf(getCosts()));

        Vehicle selectedVehicle = activity.getSelectedVehicle();
        // The selected vehicle is dereferenced without a check, so a vehicle must be chosen before
        // this screen resumes.
        vehicleView.setDescription(selectedVehicle.getBrand() + " / " + selectedVehicle.getModel());

        serviceLocationView.setDescription(activity.getBreakdownLocationAddress());

        // Optional rows are hidden at the start of every pass because updateViews runs on each
        // resume. The switch below re-shows only the rows that fit the current type, so a row left
        // over from an earlier selection cannot linger. The remarks row is shown again only by
        // updateCosts.
        batteryView.setVisibility(View.GONE);
        towingDestinationView.setVisibility(View.GONE);
        breakdownServiceDescView.setVisibility(View.GONE);

        String breakdownType = MiscUtils.getTypeLabel(activity.getSelectedBreakdownType(), getActivity());
        breakdownTypeView.setDescription(breakdownType);

        // With a null type the switch is skipped, so the optional rows stay hidden and the request
        // row keeps its previous visibility.
        if(activity.getSelectedBreakdownType() != null) {
            switch (activity.getSelectedBreakdownType()) {
                case FUEL: {
                    requestServiceView.setVisibility(View.GONE);
                }
                break;
                case TOWING: {
                    requestServiceView.setVisibility(View.VISIBLE);
                    towingDestinationView.setVisibility(View.VISIBLE);
                    // Towing needs a selected service center, whose Address becomes the
                    // destination text.
                    towingDestinationView.setDescription(activity.getSelectedServiceCenter().Address);
                }
                break;
                case TYRES: {
                    // Tyres either needs a tow, which shows the destination as TOWING does, or an
                    // on-site service. For the on-site case the request row is hidden when the
                    // service label equals the type label ignoring case, because it would repeat
                    // what the breakdown-type row already shows.
                    if(activity.getSelectedBreakdownService().equals(MainActivity.BreakdownService.I_NEED_TO_TOW_IT)) {
                        requestServiceView.setVisibility(View.VISIBLE);
                        towingDestinationView.setVisibility(View.VISIBLE);
                        towingDestinationView.setDescription(activity.getSelectedServiceCenter().Address);
                    } else {
                        String breakdownTypeLabel = MiscUtils.getTypeLabel(activity.getSelectedBreakdownType(), activity);
                        String breakdownServiceLabel = MiscUtils.getServiceLabel(activity.getSelectedBreakdownService(), activity);
                        if(breakdownTypeLabel != null && breakdownTypeLabel.equalsIgnoreCase(breakdownServiceLabel)) {
                            requestServiceView.setVisibility(View.GONE);
                        } else {
                            requestServiceView.setVisibility(View.VISIBLE);
                        }
                    }
                }
                break;
                case BATTERY: {
                    requestServiceView.setVisibility(View.VISIBLE);

                    // The battery row appears only for NEW_BATTERY with a battery chosen. Its
                    // brand and model are joined as "Brand / Model" and then title-cased.
                    if(activity.getSelectedBreakdownService().equals(MainActivity.BreakdownService.NEW_BATTERY)) {
                        Battery battery = activity.getSelectedBattery();
                        if(battery != null) {
                            batteryView.setVisibility(View.VISIBLE);
                            batteryView.setDescription(MiscUtils.normalizeTitleCase(battery.Brand + " / " + battery.Model));
                        }
                    }
                }
                break;
            }
        }

        // The request row's text is set apart from its visibility. Towing and battery show the
        // title-cased service label. Tyres map two services to fixed strings and leave the text
        // unchanged for any other service. Fuel sets nothing here because its row is hidden.
        if(activity.getSelectedBreakdownType() == MainActivity.BreakdownType.TOWING || activity.getSelectedBreakdownType() == MainActivity.BreakdownType.BATTERY) {
            final MainActivity.BreakdownService breakdownService = activity.getSelectedBreakdownService();
            requestServiceView.setDescription(MiscUtils.normalizeTitleCase(MiscUtils.getServiceLabel(breakdownService, getActivity())));
        } else if(activity.getSelectedBreakdownType() == MainActivity.BreakdownType.TYRES) {
            String label = null;
            if(activity.getSelectedBreakdownService().equals(MainActivity.BreakdownService.CHANGE_MY_FLAT_TYRE)) {
                label = getString(R.string.label_flat_tyre);
            } else if (activity.getSelectedBreakdownService().equals(MainActivity.BreakdownService.I_NEED_TO_TOW_IT)) {
                label = getString(R.string.label_i_want_to_tow_it);
            }

            if (label != null) {
                requestServiceView.setDescription(label);
            }
        }


        // Only a new battery with a chosen battery passes a price, its Price; every other
        // combination calls fetchServicePrice(null).
        if (activity.getSelectedBreakdownType() == MainActivity.BreakdownType.BATTERY &&
                activity.getSelectedBreakdownService().equals(MainActivity.BreakdownService.NEW_BATTERY) &&
                activity.getSelectedBattery() != null) {

            final Battery selectedBattery = activity.getSelectedBattery();
            activity.fetchServicePrice(selectedBattery.Price);

        } else {
            activity.fetchServicePrice(null);
        }
    }

    public static BreakdownServiceDetailFragment newInstance() {
        return new BreakdownServiceDetailFragment();
    }

    /**
     * These rows are bound in onViewCreated. updateViews and updateCosts both assume they are set,
     * so neither may run before the view exists.
     */
    private CompoundTitleAndDescView vehicleView;
    private CompoundTitleAndDescView serviceLocationView;
    private CompoundTitleAndDescView breakdownTypeView;
    private CompoundTitleAndDescView requestServiceView;
    private CompoundTitleAndDescView batteryView;
    private CompoundTitleAndDescView towingDestinationView;
    private CompoundTitleAndDescView breakdownServiceDescView;

    private CompoundTitleAndDescView promoDeductView;
    private CompoundTitleAndDescView discountView;
    private TextView costsView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_service_detail, container, false);
    }


    @Override
    public void onResume() {
        super.onResume();

        // Rebuilding on every resume picks up selections that other screens changed while this one
        // was in the back stack.
        updateViews();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        vehicleView = view.findViewById(R.id.layoutVehicle);
        serviceLocationView = view.findViewById(R.id.layoutServiceLocation);
        breakdownTypeView = view.findViewById(R.id.layoutBreakdownType);
        requestServiceView = view.findViewById(R.id.layoutRequestService);
        batteryView = view.findViewById(R.id.layoutBattery);
        towingDestinationView = view.findViewById(R.id.layoutTowingDestination);
        discountView = view.findViewById(R.id.textViewDiscount);
        promoDeductView = view.findViewById(R.id.textViewPromoDeduct);
        costsView = view.findViewById(R.id.textViewCosts);

        final Button cancelButton = view.findViewById(R.id.btnCancel);
        breakdownServiceDescView = view.findViewById(R.id.layoutBreakdownServiceDesc);

        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Cancel is first tracked and then handed to the activity's confirmation; the
                // fragment does not close itself here.
                activity.trackEvent("Service Summary", "Cancel");
                activity.showBreakdownConfirmation();
            }
        });
    }

    @Override
    public boolean popBackStack() {
        // Back is routed to the same confirmation as the cancel button.
        activity.showBreakdownConfirmation();
        return true;
    }

    /**
     * The discount and promo strings go through Double.parseDouble, so they must be numeric. For
     * example, a discount of "5" with a promo value of "10" shows "- 5.00" and "- 10.00", but
     * calculatePayableAmount receives 10.0.
     */
    public void updateCosts() {

        double discount = 0d;
        if(activity.getDiscount() != null) {
            discount = Double.parseDouble(activity.getDiscount());
            discountView.setVisibility(View.VISIBLE);
            discountView.setDescription(String.format(Locale.ENGLISH, "- %.2f", Double.parseDouble(activity.getDiscount())));
        } else {
            discountView.setVisibility(View.GONE);
        }

        if(activity.getPromoCode() != null) {
            // a promo value takes the place of the discount
            discount = Double.parseDouble(activity.getPromoCodeValue());
            promoDeductView.setVisibility(View.VISIBLE);
            promoDeductView.setDescription(String.format(Locale.ENGLISH, "- %.2f", Double.parseDouble(activity.getPromoCodeValue())));
        } else {
            promoDeductView.setVisibility(View.GONE);
        }

        double total = activity.calculatePayableAmount(discount);
        costsView.setText(MiscUtils.formatTwoDecimals(total));

        // The remarks row is shown only for non-empty text; both null and "" hide it.
        if (activity.getServiceRemarks() != null && !activity.getServiceRemarks().isEmpty()) {
            breakdownServiceDescView.setDescription(activity.getServiceRemarks());
            breakdownServiceDescView.setVisibility(View.VISIBLE);
        } else {
            breakdownServiceDescView.setVisibility(View.GONE);
        }
    }

    private double getCosts() {
        return 0.0d;
    }


    @Override
    protected boolean shouldShowToolbar() {
        return false;
    }

}
