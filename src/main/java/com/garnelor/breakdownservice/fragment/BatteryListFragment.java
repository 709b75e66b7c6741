/*
 * Shows the batteries that fit the vehicle chosen on the host activity, and lets the user open a
 * battery's specs or pick one for the breakdown request. The adapter and its click handlers are
 * built in onCreate. The list view is wired to that adapter in onViewCreated. onResume starts the
 * fetch until a non-empty list has been added. The listLoaded and errorShown flags keep the list
 * from being filled twice and keep error dialogs from stacking.
 */
package com.garnelor.breakdownservice.fragment;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.garnelor.breakdownservice.R;
import com.garnelor.breakdownservice.adapter.BatteryListAdapter;
import com.garnelor.breakdownservice.model.Battery;
import com.garnelor.breakdownservice.model.BatteryListResponse;
import com.garnelor.breakdownservice.util.WebServiceUtils;
import com.garnelor.breakdownservice.view.EndlessRecyclerView;

import java.util.List;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class BatteryListFragment extends BaseFragment
{
    /**
     * Created once in onCreate, so batteries already added stay in it when the view of the same
     * fragment instance is rebuilt.
     */
    private BatteryListAdapter adapter;
    /**
     * Set only after a non-empty list is added. While it is false, every onResume sends a new
     * request, so an empty reply is retried on the next resume.
     */
    private boolean listLoaded = false;
    /**
     * Never reset here, so one instance shows at most one load-error dialog, whether the cause was
     * a non-200 code or a network failure.
     */
    private boolean errorShown = false;

    public BatteryListFragment()
    {
        // Required empty public constructor
    }

    public static BatteryListFragment newInstance()
    {
        return new BatteryListFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        adapter = new BatteryListAdapter(new BatteryListAdapter.Listener()
        {
            @Override
            public void onSpecsClicked(Battery battery)
            {
                // The battery object is handed over directly; the dialog serializes it into its
                // own arguments.
                BatterySpecsDialogFragment fragment = BatterySpecsDialogFragment.newInstance(battery);
                fragment.show(activity.getSupportFragmentManager(), "BatterySpecsDialog");
            }

            @Override
            public void onBatterySelected(Battery battery, int position)
            {
                // The selection is stored on the activity first, ahead of the confirmation step.
                activity.setSelectedBattery(battery);
                activity.showBreakdownConfirmation();
            }
        });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        return inflater.inflate(R.layout.fragment_battery_list, container, false);
    }

    @Override
    protected boolean shouldShowToolbar()
    {
        return false;
    }

    @Override
    public void onResume()
    {
        super.onResume();

        if (listLoaded == false)
        {
            loadBatteries();
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);

        LinearLayoutManager layoutman = new LinearLayoutManager(activity, LinearLayoutManager.VERTICAL, false);

        // The cast throws ClassCastException if the layout's recyclerView is not an
        // EndlessRecyclerView; only RecyclerView methods are used afterwards.
        RecyclerView v = (EndlessRecyclerView) view.findViewById(R.id.recyclerView);
        v.setLayoutManager(layoutman);
        v.setAdapter(adapter);

        v.setNestedScrollingEnabled(false);

        Button buttonContactUs = view.findViewById(R.id.buttonContactUs);
        buttonContactUs.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                activity.trackEvent("Battery List", "Contact Us");
                activity.openSupport();
            }
        });
    }

    /**
     * Needs a selected vehicle on the activity; with none, getSelectedVehicle().getBrand() throws
     * after the progress bar is shown and before any request is sent.
     */
    private void loadBatteries()
    {
        activity.showProgressBar(true);

        String brand = activity.getSelectedVehicle().getBrand();
        String model = activity.getSelectedVehicle().getModel();

        WebServiceUtils.getFleetWebService(getContext())
                .getBatteryList(9, brand, model, new Callback<BatteryListResponse>()
                {
                    @Override
                    public void success(BatteryListResponse batteryListResponse, Response response)
                    {
                        // The progress bar is hidden before the activity check, so it is cleared
                        // even when the reply arrives after the fragment stops being active.
                        activity.showProgressBar(false);

                        if (!isFragmentActive())
                        {
                            return;
                        }

                        // Any return code other than 200 in the body counts as a load error, even
                        // though the HTTP call itself succeeded.
                        if (batteryListResponse.getReturnCode() == 200)
                        {
                            if (batteryListResponse.getReturnCode() == 200)
                            {
                                List<Battery> batteries = batteryListResponse.List;
                                // A 200 response with a null or empty list shows no error and
                                // leaves listLoaded false. A second reply after a list has
                                // loaded adds nothing.
                                if (batteries != null && batteries.size() > 0 && !listLoaded)
                                {
                                    adapter.addBatteries(batteryListResponse.List);
                                    listLoaded = true;
                                }
                            }
                        }
                        else
                        {
                            showLoadError();
                        }
                    }

                    @Override
                    public void failure(RetrofitError error)
                    {
                        activity.showProgressBar(false);

                        if (!isFragmentActive())
                        {
                            return;
                        }

                        Log.e("BatteryListFrag", "Error getting battery list");
                        showLoadError();
                    }
                });
    }

    private void showLoadError()
    {
        if (!errorShown)
        {
            // The dialog has no title, only the load-failure message.
            final AlertDialogFragment alertDialog = AlertDialogFragment.newInstance(null, getString(R.string.toast_load_battery_unsuccessful));
            alertDialog.setOkClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    // OK pops the back stack at once, leaving this list, and then closes the
                    // dialog.
                    activity.getSupportFragmentManager().popBackStackImmediate();
                    alertDialog.dismiss();
                }
            });
            alertDialog.show(activity.getSupportFragmentManager(), "batteryListListener");
            errorShown = true;
        }
    }
}
