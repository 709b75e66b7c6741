package com.garnelor.breakdownservice.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.garnelor.breakdownservice.R;

/**
 * Home screen of a registered user with no job. Its button starts a request by choosing a car.
 */
public class RescueMeFragment extends BaseHomeFragment {

    public static RescueMeFragment newInstance() {
        return new RescueMeFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The home screen keeps its own light background.
        setBackgroundEnabled(false);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_rescue_me, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        Button btnRescueMe = (Button) view.findViewById(R.id.btnRescueMe);
        btnRescueMe.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.trackEvent("Rescue Me", "Rescue Me");
                activity.showChooseVehicle();
            }
        });
    }
}
