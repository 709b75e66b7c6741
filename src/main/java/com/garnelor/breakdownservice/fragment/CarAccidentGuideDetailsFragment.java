/*
 * Shows one of three car accident guides as a vertical list of title and description string pairs.
 * newInstance stores the integer type in the arguments under "TYPE". onCreate reads it back to
 * build the item list and adapter, and onCreateView uses it again to choose the layout.
 * onViewCreated then attaches the prebuilt adapter to the layout's RecyclerView.
 */
package com.garnelor.breakdownservice.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.garnelor.breakdownservice.R;
import com.garnelor.breakdownservice.adapter.CarAccidentGuideDetailsAdapter;
import com.garnelor.breakdownservice.model.ResourceCenter.CarAccidentGuideModel;

import java.util.ArrayList;
import java.util.Collections;

public class CarAccidentGuideDetailsFragment extends BaseURIFragment {
    /**
     * Defaults to 0, so missing arguments give the first guide.
     */
    private int guideType;
    private CarAccidentGuideDetailsAdapter adapter;

    public static CarAccidentGuideDetailsFragment newInstance(int type) {
        final CarAccidentGuideDetailsFragment  fragment = new CarAccidentGuideDetailsFragment();
        final Bundle bundle= new Bundle();
        bundle.putInt("TYPE", type);
        fragment.setArguments(bundle);

        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle arguments = getArguments();
        if (arguments != null && arguments.containsKey("TYPE")) {
            guideType = arguments.getInt("TYPE");
        }

        final ArrayList<CarAccidentGuideModel> guideModels = new ArrayList<>();

        // Type 0 gives four items, type 1 five and type 2 seven. Types 0 and 1 pass true as a
        // third constructor argument, while type 2 uses the two-argument constructor. Any other
        // value leaves the list empty.
        if (guideType == 0) {
            Collections.addAll(guideModels,
                    new CarAccidentGuideModel(R.string.label_snap_a_pic,R.string.label_snap_a_pic_desc,true),
                    new CarAccidentGuideModel(R.string.label_exchange_details,R.string.label_exchange_details_desc,true),
                    new CarAccidentGuideModel(R.string.label_assess_damage,R.string.label_assess_damage_desc,true),
                    new CarAccidentGuideModel(R.string.label_inform_insurer,R.string.label_inform_insurer_desc,true)
            );
        } else if(guideType == 1) {
            Collections.addAll(guideModels,
                    new CarAccidentGuideModel(R.string.label_which_police_station,R.string.label_which_police_station_desc,true),
                    new CarAccidentGuideModel(R.string.label_make_full_report,R.string.label_make_full_report_desc,true),
                    new CarAccidentGuideModel(R.string.label_investigation,R.string.label_investigation_desc,true),
                    new CarAccidentGuideModel(R.string.label_photo_evidence,R.string.label_photo_evidence_desc,true),
                    new CarAccidentGuideModel(R.string.label_collect_report,R.string.label_collect_report_desc,true)
            );
        }else if(guideType == 2) {
            Collections.addAll(guideModels,
                    new CarAccidentGuideModel(R.string.label_other_driver_fault,R.string.label_other_driver_fault_desc),
                    new CarAccidentGuideModel(R.string.label_your_fault,R.string.label_your_fault_desc),
                    new CarAccidentGuideModel(R.string.label_dont_fix,R.string.label_dont_fix_desc),
                    new CarAccidentGuideModel(R.string.label_vehicle_inspection,R.string.label_vehicle_inspection_desc),
                    new CarAccidentGuideModel(R.string.label_damage_estimate,R.string.label_damage_estimate_desc),
                    new CarAccidentGuideModel(R.string.label_repair_workshop,R.string.label_repair_workshop_desc),
                    new CarAccidentGuideModel(R.string.label_repair_cost_payment,R.string.label_repair_cost_payment_desc)
            );
        }

        // The adapter is built in onCreate, before any view exists, so onViewCreated only has to
        // attach it.
        adapter = new CarAccidentGuideDetailsAdapter(guideModels);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        int layout = 0;

        // Every value other than 0 and 1 falls through to the workshop layout. For example, type 5
        // gets the workshop layout with an empty list.
        if(guideType == 0) {
            layout = R.layout.fragment_car_accident_guide_at_scene;
        } else if(guideType == 1) {
            layout = R.layout.fragment_car_accident_guide_at_police;
        } else {
            layout = R.layout.fragment_car_accident_guide_at_workshop;
        }

        return inflater.inflate(layout, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The list is laid out vertically, in normal order.
        final LinearLayoutManager manager = new LinearLayoutManager(activity, LinearLayoutManager.VERTICAL, false);

        final RecyclerView recyclerGuide = view.findViewById(R.id.recyclerView);
        recyclerGuide.setLayoutManager(manager);
        recyclerGuide.setAdapter(adapter);
        recyclerGuide.setNestedScrollingEnabled(false);

    }

}
