/*
 * Loads this week's fuel prices from the fleet web service when created and fills a layout with
 * one inflated row per item. The effective date is taken from the first item. A progress bar
 * covers the request. A non-200 return code, a null list or a network failure ends in an error
 * dialog. Both callbacks return early once the activity is destroyed, so a late reply touches no
 * views. The toolbar's home item follows back to the main screen, and the call-us item asks for
 * help tagged "Petrol Index".
 */
package com.garnelor.breakdownservice;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.garnelor.breakdownservice.fragment.AlertDialogFragment;
import com.garnelor.breakdownservice.model.PetrolPrice.SelectPetrolPriceListItem;
import com.garnelor.breakdownservice.model.PetrolPrice.SelectPetrolPriceResponse;
import com.garnelor.breakdownservice.util.MiscUtils;
import com.garnelor.breakdownservice.util.WebServiceUtils;

import java.text.SimpleDateFormat;
import java.util.Locale;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * This week's petrol prices: one row per fuel grade with its price and the change from last week,
 * and the date the prices take effect.
 */
public class PetrolIndexActivity extends BaseActivity {

    private ViewGroup petrolPriceLayout;
    private TextView effectiveDateText;

    @Override
    public void onBackPressed() {
        // The screen that opened this one has finished, so back opens the main screen.
        openMain();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_petrol_index);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(false);

        petrolPriceLayout = (ViewGroup) findViewById(R.id.layoutPetrolPrices);
        effectiveDateText = (TextView) findViewById(R.id.textViewEffectiveDate);

        loadPetrolPrices();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        final int id = item.getItemId();
        if (id == android.R.id.home) {
            onBackPressed();
            return true;
        } else if (id == R.id.action_call_us) {
            callForHelp("Petrol Index");
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private void loadPetrolPrices() {
        showProgressBar(true);
        WebServiceUtils.getFleetWebService(this).getSelectPetrolPrice(9, new Callback<SelectPetrolPriceResponse>() {
            @Override
            public void success(SelectPetrolPriceResponse petrolPriceResponse, Response response) {
                // A reply that arrives after the activity is destroyed is ignored, so it never
                // updates views or shows a dialog on a dead activity.
                if (isDestroyed()) return;
                showProgressBar(false);
                // Both checks are needed: showPetrolPrices iterates List, so a 200 reply with a
                // null list takes the error path instead of throwing.
                if (petrolPriceResponse.getReturnCode() == 200 && petrolPriceResponse.List != null) {
                    showPetrolPrices(petrolPriceResponse);
                } else {
                    showLoadError();
                }
            }

            @Override
            public void failure(RetrofitError error) {
                if (isDestroyed()) return;
                showProgressBar(false);
                Log.e("PetrolIndex", "Error getting petrol prices");
                showLoadError();
            }
        });
    }

    private void showPetrolPrices(SelectPetrolPriceResponse petrolPriceResponse) {
        // Clearing first keeps rows from doubling if prices are shown again into the same layout.
        petrolPriceLayout.removeAllViews();
        LayoutInflater inflater = LayoutInflater.from(this);
        for (SelectPetrolPriceListItem item : petrolPriceResponse.List) {
            View view = inflater.inflate(R.layout.layout_list_item_petrol_price, petrolPriceLayout, false);
            ((TextView) view.findViewById(R.id.textViewPetrol)).setText(item.Petrol);
            TextView priceView = (TextView) view.findViewById(R.id.textViewPrice);
            TextView differenceView = (TextView) view.findViewById(R.id.textViewDifference);
            // The price text is the label_rm string, a space, and MiscUtils.formatTwoDecimals of
            // the price. A null price leaves the text as the layout inflates it.
            if (item.Price != null) {
                priceView.setText(getString(R.string.label_rm) + " " + MiscUtils.formatTwoDecimals(item.Price));
            }
            // No difference, or none at all, reads as unchanged.
            if (item.Difference == null || item.Difference == 0) {
                differenceView.setText(R.string.label_petrol_price_unchanged);
            } else {
                // "%+.2f" always prints a sign and two decimals: 0.05 becomes "+0.05" and -0.1
                // becomes "-0.10". Locale.ENGLISH keeps a dot as the decimal separator.
                differenceView.setText(String.format(Locale.ENGLISH, "%+.2f", item.Difference));
            }
            petrolPriceLayout.addView(view);
        }

        // Only the first item's date is shown, as a two-digit day, English short month and
        // four-digit year. An empty list or a null date leaves the text as laid out.
        if (!petrolPriceResponse.List.isEmpty() && petrolPriceResponse.List.get(0).EffectiveDate != null) {
            String date = new SimpleDateFormat("dd MMM yyyy", Locale.ENGLISH).format(petrolPriceResponse.List.get(0).EffectiveDate);
            effectiveDateText.setText(getString(R.string.label_petrol_price_effective_date, date));
        }
    }

    private void showLoadError() {
        // While the activity is paused the error is dropped: no dialog is shown and nothing
        // retries the load.
        if (paused) return;
        AlertDialogFragment.newInstance(null, getString(R.string.label_load_petrol_price_unsuccessful))
                .show(getSupportFragmentManager(), "petrolPriceError");
    }
}
