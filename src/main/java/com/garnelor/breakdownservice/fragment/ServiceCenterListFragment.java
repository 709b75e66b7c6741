/*
 * Lists workshops near the activity's breakdown location, page by page, in an adapter that
 * outlives the view. The first load starts in onResume, and later ones come from the endless
 * list's load-more callback. The loading and endReached flags keep requests from overlapping or
 * running past the last page. A ViewFlipper switches to its empty child when nothing came back. A
 * tap stores the workshop, passes it to the activity and goes back, and popBackStack reports to
 * the target fragment every time.
 */
package com.garnelor.breakdownservice.fragment;

import android.app.Activity;
import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ViewFlipper;

import androidx.recyclerview.widget.LinearLayoutManager;

import com.google.gson.Gson;
import com.garnelor.breakdownservice.R;
import com.garnelor.breakdownservice.adapter.ServiceCenterAdapter;
import com.garnelor.breakdownservice.model.ServiceCenter;
import com.garnelor.breakdownservice.model.ServiceCentersResponse;
import com.garnelor.breakdownservice.util.WebServiceUtils;
import com.garnelor.breakdownservice.view.EndlessRecyclerView;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * Pages through the recommended workshops nearest the breakdown place, ten at a time. Going back
 * hands the target fragment (request code 1) the chosen workshop as Gson JSON under
 * "ServiceCenter", or no workshop when none was chosen.
 */
public class ServiceCenterListFragment extends BaseFragment {

    /**
     * The zero-based page number sent with each request. It advances only on a 200 reply.
     */
    private int page = 0;
    /**
     * Becomes true once a 200 or 404 reply settles the list. After that, onResume stops loading,
     * and an empty adapter shows the empty child.
     */
    private boolean loaded = false;
    private boolean endReached = false;
    private boolean loading = false;
    private ServiceCenterAdapter adapter;
    private ViewFlipper flipper;
    private ServiceCenter selectedServiceCenter;

    public static ServiceCenterListFragment newInstance() {
        return new ServiceCenterListFragment();
    }

    private void loadServiceCenters() {
        // Repeated load-more calls during a request, or after the last page, do nothing.
        if (endReached || loading) {
            return;
        }
        loading = true;
        activity.showProgressBar(true);
        // The breakdown location is used directly, so it must be set before this fragment loads.
        Location location = activity.getBreakdownLocation();
        // Pages hold 10 workshops, the same 10 that the end-of-list check below uses.
        WebServiceUtils.getFleetWebService(getContext()).getWorkShopList(9, location.getLatitude(), location.getLongitude(), page, 10, new Callback<ServiceCentersResponse>() {
            @Override
            public void success(ServiceCentersResponse serviceCentersResponse, Response response) {
                // loading is cleared before the active check, so a reply that lands after the
                // fragment went inactive does not block later loads.
                loading = false;
                if (!isFragmentActive())
                    return;

                activity.showProgressBar(false);

                if (serviceCentersResponse.getReturnCode() == 200) {
                    if (serviceCentersResponse.List != null) {
                        adapter.addCenters(serviceCentersResponse.List);
                    }
                    loaded = true;
                    page++;

                    // Uses the server's own page number. With TotalCount 23, page 1 gives 23 <=
                    // 20, false, and page 2 gives 23 <= 30, so paging ends after page 2.
                    if (serviceCentersResponse.TotalCount <= (serviceCentersResponse.PageNumber + 1) * 10) {
                        endReached = true;
                    }
                    // The empty child shows only when no rows were loaded at all; an empty later
                    // page keeps the earlier rows.
                    if (adapter.getItemCount() == 0) {
                        flipper.setDisplayedChild(1);
                    }
                } else if (serviceCentersResponse.getReturnCode() == 404) {
                    // A 404 is treated as "no more workshops", not as an error.
                    loaded = true;
                    endReached = true;
                    if (adapter.getItemCount() == 0) {
                        flipper.setDisplayedChild(1);
                    }
                } else {
                    // Other codes leave page and endReached unchanged, so the next load-more asks
                    // for the same page again.
                    showLoadError();
                }
            }

            @Override
            public void failure(RetrofitError error) {
                loading = false;
                if (!isFragmentActive())
                    return;
                activity.showProgressBar(false);
                Log.e("ServiceCenterListFrag", "Error getting workshop list");
                showLoadError();
            }
        });
    }

    private void showLoadError() {
        AlertDialogFragment dialog = AlertDialogFragment.newInstance(null, getString(R.string.label_load_workshops_unsuccessful));
        dialog.show(activity.getSupportFragmentManager(), "serviceCenterListError");
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Created in onCreate so the loaded rows survive the view being rebuilt; onViewCreated
        // attaches the same adapter again.
        adapter = new ServiceCenterAdapter(new ServiceCenterAdapter.Listener() {
            @Override
            public void onCenterClick(ServiceCenter serviceCenter) {
                selectedServiceCenter = serviceCenter;
                // The towing destination takes the activity's selection when its map is ready.
                activity.setSelectedServiceCenter(serviceCenter);
                popBackStack();
            }
        });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_service_center_list, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        LinearLayoutManager layoutManager = new LinearLayoutManager(activity, LinearLayoutManager.VERTICAL, false);
        EndlessRecyclerView recyclerView = (EndlessRecyclerView) view.findViewById(R.id.recyclerView);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(adapter);
        recyclerView.setup(new EndlessRecyclerView.Listener() {
            @Override
            public void onLoadMore() {
                loadServiceCenters();
            }
        });

        flipper = (ViewFlipper) view.findViewById(R.id.viewFlipperServiceCenters);
        // Before the first reply the list child shows. The empty child appears only after a load
        // finished with no rows.
        flipper.setDisplayedChild(adapter.getItemCount() == 0 && loaded ? 1 : 0);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs on every resume. If the first load failed, it is retried on the next resume.
        if (!loaded) {
            loadServiceCenters();
        }
    }

    @Override
    protected boolean shouldShowToolbar() {
        return false;
    }

    @Override
    public boolean popBackStack() {
        // The target reads the extras of the result whether or not a workshop was chosen.
        Intent data = new Intent();
        // The chosen workshop is serialised with Gson. The extra is put even when it is null, so
        // the key is always present.
        data.putExtra("ServiceCenter", selectedServiceCenter != null ? new Gson().toJson(selectedServiceCenter) : null);
        // There is no null check, so a target fragment must be set before this fragment is shown.
        // The result is sent as RESULT_CANCELED whether or not a workshop was chosen.
        getTargetFragment().onActivityResult(getTargetRequestCode(), Activity.RESULT_CANCELED, data);
        return super.popBackStack();
    }
}
