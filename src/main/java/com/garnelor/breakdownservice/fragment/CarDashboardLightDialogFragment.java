/*
 * Shows a title-less dialog on a transparent background that holds a ViewPager of dashboard
 * lights, opened at the page passed to newInstance. The host, cast to BaseActivity in onAttach, is
 * the dialog's context and also handles tracking and navigation. A request on any page logs the
 * action, dismisses the dialog and calls openChooseVehicle. However the dialog closes, onDismiss
 * passes it on to the listener if one is set.
 */
package com.garnelor.breakdownservice.fragment;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

import androidx.fragment.app.DialogFragment;
import androidx.viewpager.widget.ViewPager;

import com.garnelor.breakdownservice.BaseActivity;
import com.garnelor.breakdownservice.R;
import com.garnelor.breakdownservice.adapter.CarDashboardLightAdapter;

/**
 * Pages through the dashboard lights, starting at the one tapped. A light's request button opens
 * the request flow at the vehicle choice, as the other resource centre guides do.
 */
public class CarDashboardLightDialogFragment extends DialogFragment {

    /**
     * Set in onAttach, which runs before onCreateDialog and onViewCreated, so both can use it.
     */
    private BaseActivity activity;
    /**
     * A plain field, so it is lost when the dialog is recreated from its arguments.
     */
    private OnDismissListener dismissListener;

    public interface OnDismissListener {
        void onDismiss();
    }

    /**
     * ordinal is the CarDashboardLightModel constant's position, which is also its page.
     */
    public static CarDashboardLightDialogFragment newInstance(int ordinal) {
        CarDashboardLightDialogFragment fragment = new CarDashboardLightDialogFragment();
        Bundle args = new Bundle();
        // Kept in the arguments so that onViewCreated can read it back after the dialog is
        // recreated, unlike dismissListener.
        args.putInt("Ordinal", ordinal);
        fragment.setArguments(args);
        return fragment;
    }

    public void setOnDismissListener(OnDismissListener dismissListener) {
        this.dismissListener = dismissListener;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Only the first attach sets it. A host that is not a BaseActivity throws
        // ClassCastException here.
        if (activity == null) {
            activity = (BaseActivity) context;
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = new Dialog(activity, getTheme());
        // A window feature must be requested before any content is set, so this comes before
        // onCreateView's layout is attached.
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        return dialog;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.dialog_car_dashboard_light, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        ViewPager viewPager = view.findViewById(R.id.viewPager);
        viewPager.setAdapter(new CarDashboardLightAdapter(activity, new CarDashboardLightAdapter.Listener() {
            @Override
            public void onActionRequested(String action) {
                activity.trackEvent("Dashboard Warning Lights", action);
                dismiss();
                activity.openChooseVehicle();
            }
        }));
        // Must follow setAdapter, because the pager needs pages to move to. false jumps with no
        // scroll animation; for example, ordinal 2 opens on the third page.
        viewPager.setCurrentItem(getArguments().getInt("Ordinal"), false);

        view.findViewById(R.id.btnClose).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        // Null when no listener was set, or after the dialog was recreated.
        if (dismissListener != null) {
            dismissListener.onDismiss();
        }
    }
}
