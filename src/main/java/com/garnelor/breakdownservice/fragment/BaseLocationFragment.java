/*
 * Holds a delayed auto-complete address field and a Location for subclasses to fill, and adds no
 * behaviour of its own.
 */
package com.garnelor.breakdownservice.fragment;

import android.location.Location;

import com.garnelor.breakdownservice.view.DelayAutoCompleteTextView;

public class BaseLocationFragment extends BaseFragment {
    protected DelayAutoCompleteTextView addressField;
    protected Location location;
}
