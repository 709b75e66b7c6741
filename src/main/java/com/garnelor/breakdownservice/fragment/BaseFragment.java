/*
 * Shared base for screens hosted by MainActivity. It casts the activity in onAttach, registers
 * itself as the activity's current fragment in onCreate and caches the action bar in
 * onActivityCreated. onResume then reapplies the drawer state, the action-bar styling and the
 * opaque bar layout. It also supplies a single tagged dialog slot, back-stack helpers, a
 * call-for-help menu action gated by operating hours, and a map embedded in a child fragment that
 * onPause removes.
 */
package com.garnelor.breakdownservice.fragment;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.gms.maps.GoogleMapOptions;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.garnelor.breakdownservice.MainActivity;
import com.garnelor.breakdownservice.MyApplication;
import com.garnelor.breakdownservice.R;
import com.garnelor.breakdownservice.TouchableMapFragment;
import com.garnelor.breakdownservice.model.OperatingHours;
import com.garnelor.breakdownservice.util.MiscUtils;

import java.util.Calendar;
import java.util.TimeZone;

public class BaseFragment extends Fragment {
    /**
     * Cached in onActivityCreated and null before that, so setTransparentActionBar must not run
     * earlier.
     */
    public ActionBar actionBar;
    /**
     * Set by casting the context in onAttach, so the host must be a MainActivity. onCreate falls
     * back to getActivity if it is still null.
     */
    public MainActivity activity;
    /**
     * Read in onViewCreated, so setBackgroundEnabled has an effect only when called before the
     * view is created.
     */
    private boolean backgroundEnabled = true;
    /**
     * Created only on updateWindowBackground's delayed path. onDetach clears its pending
     * callbacks.
     */
    protected Handler handler;
    protected Drawable homeIcon;
    /**
     * Created by showMap and removed again in onPause, so the map has to be shown again after a
     * pause.
     */
    protected TouchableMapFragment mapFragment;
    /**
     * This fragment's own pause flag, separate from the activity's isPaused that isFragmentActive
     * and showMap read.
     */
    protected boolean paused;

    /**
     * The choice depends on the activity's current fragment, which is the most recently created
     * BaseFragment and not necessarily this one. Four screens get the background after 250 ms,
     * rechecking isFragmentActive when the delay ends. RescueMeFragment never gets it here, and
     * the rest get it at once if active.
     */
    private void updateWindowBackground() {
        Fragment currentFragment = this.activity.getCurrentFragment();
        if ((currentFragment instanceof ChooseVehicleFragment) || (currentFragment instanceof AboutUsFragment) || (currentFragment instanceof EditProfileFragment) || (currentFragment instanceof AddCarFragment)) {
            this.handler = new Handler();
            this.handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (BaseFragment.this.isFragmentActive()) {
                        MiscUtils.setDecorViewBackground(BaseFragment.this.activity, BaseFragment.this.activity.getWindowBackground());
                    }
                }
            }, 250);
        } else if (!(currentFragment instanceof RescueMeFragment) && isFragmentActive()) {
            MiscUtils.setDecorViewBackground(this.activity, this.activity.getWindowBackground());
        }
    }

    /**
     * This only disables the navigation drawer through the activity and leaves the actionBar
     * object untouched.
     */
    public void hideActionBar() {
        this.activity.setNavigationDrawerEnabled(false);
    }

    /**
     * Resolves the theme's actionBarSize to pixels, or returns 0 if the theme lacks it. The result
     * becomes the container's top padding when the bar is opaque.
     */
    protected int getActionBarHeight() {
        TypedValue tv = new TypedValue();
        if (this.activity.getTheme().resolveAttribute(android.R.attr.actionBarSize, tv, true)) {
            return TypedValue.complexToDimensionPixelSize(tv.data, getResources().getDisplayMetrics());
        }
        return 0;
    }

    /**
     * Does nothing until actionBar is cached. Otherwise it sets the opaque bar colour and
     * home-as-up, unhides the bar through the MainActivity cast of oldActivity and tints the
     * navigation button grey.
     */
    protected void applyActionBarStyle(AppCompatActivity oldActivity, ActionBar oldActionBar) {
        if (this.actionBar != null) {
            this.actionBar.setBackgroundDrawable(new ColorDrawable(ContextCompat.getColor(this.activity, R.color.actionbar_color)));
            this.actionBar.setDisplayOptions(ActionBar.DISPLAY_HOME_AS_UP);
            ((MainActivity) oldActivity).setActionBarHidden(false);
            this.homeIcon = this.activity.navigationButton.getDrawable();
            if (this.homeIcon != null) {
                this.homeIcon.setColorFilter(ContextCompat.getColor(this.activity, R.color.theme_color_grey_dark), PorterDuff.Mode.SRC_ATOP);
            }
        }
    }

    /**
     * True only for a visible fragment under the shared "dialog" tag that showDialog uses.
     */
    public boolean isDialogShowing() {
        Fragment fragment = this.activity.getSupportFragmentManager().findFragmentByTag("dialog");
        return fragment != null && fragment.isVisible();
    }

    /**
     * True only while the fragment is added, not removing or detached, has a view, and the
     * activity's isPaused flag is clear. Check it before touching views from delayed work.
     */
    public boolean isFragmentActive() {
        return !isRemoving() && getActivity() != null && !isDetached() && isAdded() && getView() != null && !this.activity.isPaused;
    }

    /**
     * Any earlier fragment under the "dialog" tag is removed in the same transaction that show
     * commits, so dialogs shown this way replace each other rather than stack.
     */
    public void showDialog(DialogFragment dialogFragment) {
        FragmentManager fragmentManager = this.activity.getSupportFragmentManager();
        FragmentTransaction ft = fragmentManager.beginTransaction();
        ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
        Fragment prev = fragmentManager.findFragmentByTag("dialog");
        if (prev != null) {
            ft.remove(prev);
        }
        dialogFragment.show(ft, "dialog");
        MiscUtils.hideKeyboard(this.activity);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        setHasOptionsMenu(true);
        this.actionBar = this.activity.getSupportActionBar();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        this.activity = (MainActivity) context;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (this.activity == null) {
            this.activity = (MainActivity) getActivity();
        }
        // Registering here makes this the fragment that getCurrentFragment returns for
        // updateWindowBackground and for call-us tracking.
        this.activity.setCurrentFragment(this);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.main, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Drops any pending background update so it cannot run after the fragment has detached.
        if (this.handler != null) {
            this.handler.removeCallbacksAndMessages(null);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only the call-us item is handled here, and other items go to the default handling.
        if (item.getItemId() != R.id.action_call_us) {
            return super.onOptionsItemSelected(item);
        }
        this.activity.saveMapStateSetting(true);
        String activityName = "";
        // The screen name used for tracking comes from the current fragment's class. Unlisted
        // screens are tracked as "-".
        Fragment fragment = this.activity.getCurrentFragment();
        if (fragment instanceof RescueMeFragment) {
            activityName = "Rescue Me";
        } else if (fragment instanceof ChooseVehicleFragment) {
            activityName = "Choose Vehicle";
        } else if (fragment instanceof BreakdownLocationFragment) {
            activityName = "Service Location";
        } else if (fragment instanceof BreakdownTypeFragment) {
            activityName = "Breakdown Type Selection";
        } else if (fragment instanceof BreakdownServiceDetailFragment) {
            activityName = "Service Summary";
        } else if (fragment instanceof MechanicSearchingFragment) {
            activityName = "Searching For Help";
        } else if (fragment instanceof PendingJobFragment) {
            activityName = "Pending Job";
        } else if (fragment instanceof BreakdownServiceConfirmationFragment) {
            activityName = "Service Confirmation";
        }
        if (activityName.length() == 0) {
            activityName = "-";
        }
        OperatingHours operatingHours = ((MyApplication) this.activity.getApplication()).getOperatingHours();
        // Operating hours are checked against the current time in the Asia/Singapore zone,
        // whatever the device's zone is.
        if (operatingHours.contains(Calendar.getInstance(TimeZone.getTimeZone("Asia/Singapore")))) {
            if (!MiscUtils.dialPhone(this.activity, getString(R.string.hotline_phone_number))) {
                Toast.makeText(this.activity, getString(R.string.toast_no_dial_activity), Toast.LENGTH_LONG).show();
            }
            this.activity.trackEvent(activityName, "Call for help");
        } else {
            String operatingHoursText = operatingHours.getAllOperatingHoursDes();
            // An empty hours description passes a null message, which hides the dialog's message
            // label.
            AlertDialogFragment.newInstance(getString(R.string.toast_sorry_offline), operatingHoursText.isEmpty() ? null : getString(R.string.toast_operating_hours) + operatingHoursText).show(getFragmentManager(), "CallForHelpDialog");
            this.activity.trackEvent(activityName, "Call for help(Out of hours)");
        }
        return true;
    }

    @Override
    public void onPause() {
        this.paused = true;
        super.onPause();
        if (this.mapFragment != null) {
            // commitAllowingStateLoss lets the map removal go through even if state has already
            // been saved. Clearing the field keeps the removal from repeating.
            getChildFragmentManager().beginTransaction().remove(this.mapFragment).commitAllowingStateLoss();
            this.mapFragment = null;
        }
    }

    @Override
    public void onResume() {
        this.paused = false;
        super.onResume();
        this.activity.setNavigationDrawerEnabled(shouldShowToolbar());
        applyActionBarStyle((AppCompatActivity) getActivity(), ((AppCompatActivity) getActivity()).getSupportActionBar());
        // Every resume restores the opaque layout, so a screen that wants a transparent bar must
        // call setTransparentActionBar(true) after super.onResume.
        setTransparentActionBar(false);
    }

    @Override
    public void onStop() {
        this.activity.showProgressBar(false);
        MiscUtils.hideKeyboard(this.activity);
        super.onStop();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Touches on the view hide the keyboard. The background colour is skipped when
        // setBackgroundEnabled(false) was called first.
        MiscUtils.setupHideKeyboardOnTouch(view, this.activity);
        if (this.backgroundEnabled) {
            view.setBackgroundResource(R.color.theme_color_grey_dark);
        }
        updateWindowBackground();
    }

    public boolean popBackStack() {
        // Returns false without popping when the stack is empty. Otherwise it pops synchronously
        // and returns the manager's result.
        if (this.activity.getSupportFragmentManager().getBackStackEntryCount() != 0) {
            return this.activity.getSupportFragmentManager().popBackStackImmediate();
        }
        return false;
    }

    public void popBackStackTimes(int times) {
        FragmentManager fragmentManager = this.activity.getSupportFragmentManager();
        // Pops only when more entries remain than are requested, so the stack is never emptied.
        // With 3 entries and times 2 it pops two, and with 2 entries and times 2 it pops none.
        // These pops are queued, not immediate.
        if (times > 0 && fragmentManager.getBackStackEntryCount() > times) {
            for (int i = 0; i < times; i++) {
                fragmentManager.popBackStack();
            }
        }
    }

    protected void addFragment(Fragment fragment, String tag, boolean animate) {
        this.activity.addFragment(fragment, tag, animate);
    }

    protected void replaceFragment(Fragment fragment, boolean animate) {
        this.activity.showFragmentIfActive(fragment, animate);
    }

    public void setBackgroundEnabled(boolean backgroundEnabled) {
        this.backgroundEnabled = backgroundEnabled;
    }

    public void setTransparentActionBar(boolean enabled) {
        // Transparent mode lets content draw under the bar: zero container padding, white logo,
        // transparent background and white navigation icon. Turning it off restores the logo and
        // padding but not the background colour, which applyActionBarStyle sets in onResume.
        if (enabled) {
            this.activity.showWhiteLogo();
            this.activity.findViewById(R.id.container).setPadding(0, 0, 0, 0);
            this.actionBar.setBackgroundDrawable(new ColorDrawable(ContextCompat.getColor(this.activity, android.R.color.transparent)));
            this.homeIcon = this.activity.navigationButton.getDrawable();
            if (this.homeIcon != null) {
                this.homeIcon.setColorFilter(ContextCompat.getColor(this.activity, R.color.theme_color_white), PorterDuff.Mode.SRC_ATOP);
                return;
            }
            return;
        }
        this.activity.setTopLogo();
        this.activity.findViewById(R.id.container).setPadding(0, getActionBarHeight(), 0, 0);
    }

    public void showMap(int containerId, int defaultZoomLevel, OnMapReadyCallback onMapReadyCallback, boolean zoomControlsEnabled, double lat, double lng) {
        // The map is built only when Play Services are available and the activity is not
        // finishing. While isPaused is set, the map fragment is created but the transaction and
        // callback are skipped.
        if (getActivity() != null && this.activity.checkPlayServices() && !getActivity().isFinishing()) {
            GoogleMapOptions mapOptions = new GoogleMapOptions();
            mapOptions.camera(new CameraPosition.Builder().target(new LatLng(lat, lng)).zoom(defaultZoomLevel).build());
            mapOptions.zoomControlsEnabled(zoomControlsEnabled);
            this.mapFragment = TouchableMapFragment.newInstance(mapOptions);
            if (!this.activity.isPaused) {
                // replace drops any earlier map in containerId. getMapAsync hands the map to the
                // callback once it is ready.
                getChildFragmentManager().beginTransaction().replace(containerId, this.mapFragment).commit();
                this.mapFragment.getMapAsync(onMapReadyCallback);
            }
        }
    }

    public void showMapDefaultZoom(int containerId, OnMapReadyCallback onMapReadyCallback, boolean zoomControlsEnabled, double lat, double lng) {
        showMap(containerId, 17, onMapReadyCallback, zoomControlsEnabled, lat, lng);
    }

    public void updateUserState(int newState, boolean fallbackReturnToMain) {
        this.activity.updateUserState(newState, fallbackReturnToMain);
    }

    /**
     * Defaults to true, and onResume passes it to setNavigationDrawerEnabled.
     * BaseBreakdownServiceFragment and BaseJobFragment return false.
     */
    protected boolean shouldShowToolbar() {
        return true;
    }
}
