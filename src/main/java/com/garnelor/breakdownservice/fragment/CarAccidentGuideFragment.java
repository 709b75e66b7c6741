/*
 * Shows the accident guide entries in a three-column grid. Each entry is a title string with a
 * coloured and a grey drawable, and the entries are built in onViewCreated and handed to
 * ResourceCenterSubContentAdapter. A tap opens the details fragment for the tapped position
 * through the host activity.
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
 * Grid of the three accident guides; the tapped position is the guide type that
 * CarAccidentGuideDetailsFragment shows (0 at the scene, 1 at the police station, 2 at the
 * workshop).
 */
public class CarAccidentGuideFragment extends BaseURIFragment {

    public static CarAccidentGuideFragment newInstance() {
        return new CarAccidentGuideFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_car_accident_guide, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        final ArrayList<ResourceCenterSubContentModel> models = new ArrayList<>();
        // Declared in guide type order, so the adapter position is the type.
        Collections.addAll(models,
                new ResourceCenterSubContentModel(R.string.accident_guide_at_scene_title, R.drawable.car_map, R.drawable.car_map_grey),
                new ResourceCenterSubContentModel(R.string.accident_guide_at_police_title, R.drawable.location_map, R.drawable.location_map_grey),
                new ResourceCenterSubContentModel(R.string.accident_guide_at_workshop_title, R.drawable.location_wrench, R.drawable.location_wrench_grey)
        );

        RecyclerView recyclerView = view.findViewById(R.id.recyclerView);
        // A span count of 3 matches the three entries, so they sit in one row.
        recyclerView.setLayoutManager(new GridLayoutManager(activity, 3));
        recyclerView.setAdapter(new ResourceCenterSubContentAdapter(models, new ResourceCenterSubContentAdapter.Listener() {
            @Override
            public void onItemClick(int position) {
                // Taps are ignored unless isFragmentActive() returns true.
                if (isFragmentActive()) {
                    // The position, 0 to 2, is passed on unchanged. Inserting or reordering
                    // entries therefore shifts which guide each later tile opens.
                    activity.showFragment(CarAccidentGuideDetailsFragment.newInstance(position), true, true);
                }
            }
        }));
    }

}
