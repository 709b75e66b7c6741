/*
 * Supplies the map's marker info window from one layout inflated once in the constructor. Each
 * time a window is shown, getInfoWindow writes the marker's title into that same view and returns
 * it, so all markers share a single view. getInfoContents returns null, and it is only consulted
 * when getInfoWindow returns null.
 */
package com.garnelor.breakdownservice.webservice;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;
import com.garnelor.breakdownservice.R;

public class MapInfoWindowAdapter implements GoogleMap.InfoWindowAdapter {
    private final View infoView;

    public MapInfoWindowAdapter(Context context){
        infoView = ((LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE))
                .inflate(R.layout.layout_marker_infowindow, null);
    }

    @Override
    public View getInfoContents(Marker marker) {
        return null;
    }

    @Override
    public View getInfoWindow(Marker marker) {
        // Sets textViewTitle from marker.getTitle(), then returns the shared view.
        TextView textViewTitle = (TextView)infoView.findViewById(R.id.textViewTitle);
        textViewTitle.setText(marker.getTitle());

        return infoView;
    }
}
