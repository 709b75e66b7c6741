/*
 * Screen that inflates the tyre-replacement layout and offers a reminder: its button calls the
 * inherited addCalendarEvent with the replace-tyres label and 24, and shows a long toast when that
 * call returns false.
 */
package com.garnelor.breakdownservice.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.Toast;

import com.garnelor.breakdownservice.R;

public class TyreReplaceFragment extends BaseURIFragment {
    /**
     * Factory that returns a new instance with no arguments bundle.
     */
    public static TyreReplaceFragment newInstance() {
        TyreReplaceFragment fragment = new TyreReplaceFragment();

        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_replace_tyre, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Button
        Button btnSetReminder = view.findViewById(R.id.btnSetReminder);
        btnSetReminder.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // A false result from addCalendarEvent means no event was added, so the toast
                // tells the user, using the inherited activity as its context.
                if (!addCalendarEvent(getString(R.string.label_replace_tyres), 24)) {
                    Toast.makeText(activity, getString(R.string.toast_no_calendar_app), Toast.LENGTH_LONG).show();
                }
            }
        });
    }
}
