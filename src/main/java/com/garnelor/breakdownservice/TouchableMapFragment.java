package com.garnelor.breakdownservice;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.gms.maps.GoogleMapOptions;
import com.google.android.gms.maps.SupportMapFragment;
import com.garnelor.breakdownservice.view.TouchableWrapper;

/**
 * A map fragment whose view is wrapped in a TouchableWrapper, so that a screen learns when a finger
 * goes down on the map and when it is lifted.
 */
public class TouchableMapFragment extends SupportMapFragment {

    private TouchableWrapper touchView;
    private TouchableWrapper.CustomTouchListener touchListener;

    public static TouchableMapFragment newInstance(GoogleMapOptions options) {
        TouchableMapFragment fragment = new TouchableMapFragment();
        Bundle args = new Bundle();
        args.putParcelable("MapOptions", options);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View mapView = super.onCreateView(inflater, container, savedInstanceState);
        touchView = new TouchableWrapper(getActivity());
        touchView.addView(mapView);
        // The listener may be set before the view exists, right after the fragment is committed.
        touchView.setCustomTouchListener(touchListener);
        return touchView;
    }

    public void setTouchListener(TouchableWrapper.CustomTouchListener listener) {
        touchListener = listener;
        if (touchView != null) {
            touchView.setCustomTouchListener(listener);
        }
    }
}
