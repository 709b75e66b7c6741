/*
 * Shows the two tyre guides as tiles in a grid and opens the matching guide screen on a tap.
 * onViewCreated builds the models, each a label with a dark and a grey icon, and hands them to the
 * adapter together with a click listener. The listener maps adapter positions to screens, so the
 * order in the list and the position checks must stay in step.
 */
package com.garnelor.breakdownservice.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.garnelor.breakdownservice.R;
import com.garnelor.breakdownservice.adapter.ResourceCenterSubContentAdapter;
import com.garnelor.breakdownservice.model.ResourceCenter.ResourceCenterSubContentModel;

import java.util.ArrayList;
import java.util.Collections;

/**
 * Grid of the two tyre guides: rotating and replacing tyres.
 */
public class TyreMaintenanceFragment extends BaseURIFragment {

    public static TyreMaintenanceFragment newInstance() {
        return new TyreMaintenanceFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_tyre_maintenance, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        final ArrayList<ResourceCenterSubContentModel> models = new ArrayList<>();
        Collections.addAll(models,
                new ResourceCenterSubContentModel(R.string.label_rotate_tyres, R.drawable.tyres_dark, R.drawable.tyres_dark_grey),
                new ResourceCenterSubContentModel(R.string.label_replace_tyres, R.drawable.ic_info_tyre, R.drawable.ic_info_tyre_grey)
        );

        RecyclerView recyclerView = view.findViewById(R.id.recyclerView);
        // Two columns put both tiles side by side on one row.
        recyclerView.setLayoutManager(new GridLayoutManager(activity, 2));
        recyclerView.setAdapter(new ResourceCenterSubContentAdapter(models, new ResourceCenterSubContentAdapter.Listener() {
            @Override
            public void onItemClick(int position) {
                // When isFragmentActive reports false, the tap is ignored and no screen is shown.
                if (!isFragmentActive()) {
                    return;
                }
                // Position 0 is the rotate guide and 1 the replace guide, matching the addAll
                // order above. Any other position does nothing.
                if (position == 0) {
                    activity.showFragment(TyreRotateFragment.newInstance(), true, true);
                } else if (position == 1) {
                    activity.showFragment(TyreReplaceFragment.newInstance(), true, true);
                }
            }
        }));
    }

}
