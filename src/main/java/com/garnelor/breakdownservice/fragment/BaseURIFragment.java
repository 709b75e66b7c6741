/*
 * Base fragment that captures its BaseActivity in onAttach and offers shared screen helpers. On
 * the first resume where an action bar exists, it styles the action bar once and tints the
 * navigation icon. In onViewCreated it paints the view and updates the window background. It adds
 * the call-us menu, which dials only within operating hours and otherwise shows the hours. Other
 * helpers show a dialog only once per tag, pop the back stack when it has entries, and add a
 * calendar event through the system insert intent.
 */
package com.garnelor.breakdownservice.fragment;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.provider.CalendarContract;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.garnelor.breakdownservice.BaseActivity;
import com.garnelor.breakdownservice.JobHistoryActivity;
import com.garnelor.breakdownservice.MainActivity;
import com.garnelor.breakdownservice.MyApplication;
import com.garnelor.breakdownservice.R;
import com.garnelor.breakdownservice.ResourceCenterActivity;
import com.garnelor.breakdownservice.RewardActivity;
import com.garnelor.breakdownservice.model.OperatingHours;
import com.garnelor.breakdownservice.util.MiscUtils;

import java.util.Calendar;
import java.util.TimeZone;

public class BaseURIFragment extends Fragment {

    private Handler handler;
    /**
     * Stays false until an action bar is found, so setupActionBar retries on each onResume until
     * styling succeeds.
     */
    private boolean toolbarInitialized = false;

    public BaseActivity activity;
    public ActionBar actionBar;

    /**
     * Read in onViewCreated, so setShowBackground must be called before the view is created to
     * take effect.
     */
    private boolean showBackground = true;

    protected Drawable navIcon;


    private void updateWindowBackground(){
        Fragment fragment = activity.getCurrentFragment();
        if (fragment instanceof JobHistoryFragment || fragment instanceof RewardFragment
                || fragment instanceof ResourceCenterFragment) {
            // For these screens the background update runs 250 ms later, and activity is rechecked
            // when it runs. The handler is kept so onDetach can drop a pending update.
            // RescueMeFragment gets no background update.
            handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (isFragmentActive()) {
                        MiscUtils.setDecorViewBackground(activity, activity.getWindowBackground());
                    }
                }
            }, 250);
        } else if(!(fragment instanceof RescueMeFragment) && isFragmentActive()) {

            MiscUtils.setDecorViewBackground(activity, activity.getWindowBackground());
        }
    }


    /**
     * Only MainActivity also has its navigation drawer set, from isHomeEnabled. Activities of
     * other types get the action bar colour but no navigation icon tint.
     */
    protected void setupActionBar() {
        if(toolbarInitialized) return;

        if(actionBar == null) {
            actionBar = activity.getSupportActionBar();
        }

        if(actionBar != null){
            actionBar.setBackgroundDrawable(new ColorDrawable(ContextCompat.getColor(getContext(), R.color.actionbar_color)));
            actionBar.setDisplayOptions(ActionBar.DISPLAY_HOME_AS_UP);

            if(activity instanceof JobHistoryActivity){
                navIcon = ((JobHistoryActivity)activity).navigationButton.getDrawable();
            }else if(activity instanceof RewardActivity){
                navIcon = ((RewardActivity)activity).navigationButton.getDrawable();
            }
            else if(activity instanceof MainActivity){
                ((MainActivity)activity).setNavigationDrawerEnabled(isHomeEnabled());
                navIcon = ((MainActivity)activity).navigationButton.getDrawable();
            }
            else if(activity instanceof ResourceCenterActivity){
                navIcon = ((ResourceCenterActivity)activity).navigationButton.getDrawable();
            }

            if (navIcon != null) {
                int color = ContextCompat.getColor(activity, R.color.theme_color_grey_dark);
                navIcon.setColorFilter(color, PorterDuff.Mode.SRC_ATOP);
            }

            toolbarInitialized = true;
        }
    }


    public boolean isFragmentActive() {
        // getActivity() is checked before activity.isDestroyed(), so the activity field is only
        // used while attached.
        return !isRemoving() && getActivity() != null && !isDetached() && isAdded() && getView() != null && !activity.isDestroyed();
    }

    public void showDialogOnce(DialogFragment dialog, String dialogClassName) {
        FragmentManager fragmentManager = activity.getSupportFragmentManager();
        FragmentTransaction ft = fragmentManager.beginTransaction();

        // Ensure that there's only one dialog opened
        ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
        // If a fragment with this tag already exists, nothing is shown.
        Fragment prev = fragmentManager.findFragmentByTag(dialogClassName);
        if (prev == null) {
            dialog.show(ft, dialogClassName);
        }
    }

    /**
     * Returns false for an empty back stack. Otherwise it returns whether popBackStackImmediate
     * popped an entry.
     */
    public boolean popBackStackIfNeeded(){
        if(activity.getSupportFragmentManager().getBackStackEntryCount() == 0){
            // no back stack
            return false;
        }
        return activity.getSupportFragmentManager().popBackStackImmediate();
    }

    /**
     * The event starts at the current time moved by addMonth months; a negative value moves it
     * back. It lasts one hour (60*60*1000 = 3,600,000 ms). Calendar clamps the day, so 31 January
     * plus one month lands on the last day of February. The method returns true only when the
     * calendar activity was started.
     */
    protected boolean addCalendarEvent(String title, int addMonth){
        Calendar cal = Calendar.getInstance();
        cal.add(Calendar.MONTH, addMonth);
        Intent addCalendarIntent = new Intent(Intent.ACTION_INSERT)
                .setData(CalendarContract.Events.CONTENT_URI)
                .putExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, cal.getTimeInMillis())
                .putExtra(CalendarContract.EXTRA_EVENT_END_TIME, cal.getTimeInMillis() + 60 * 60 * 1000)
                .putExtra(CalendarContract.Events.TITLE, title)
                .putExtra(CalendarContract.Events.AVAILABILITY, CalendarContract.Events.AVAILABILITY_BUSY);
        if (addCalendarIntent.resolveActivity(activity.getPackageManager()) != null) {
            try {
                startActivity(addCalendarIntent);
            }catch (ActivityNotFoundException e){
                return false;
            }
            return true;
        }
        return false;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Without this flag the fragment gets no onCreateOptionsMenu or onOptionsItemSelected
        // calls.
        setHasOptionsMenu(true);
        actionBar = activity.getSupportActionBar();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host must be a BaseActivity; any other context throws ClassCastException here.
        activity = ((BaseActivity) context);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registered before the view exists; updateWindowBackground reads it in onViewCreated.
        activity.setCurrentFragment(this);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater menuInflater) {
        menuInflater.inflate(R.menu.main, menu);
        super.onCreateOptionsMenu(menu, menuInflater);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        if(handler != null){
            // A null token removes every pending callback on this handler, including a delayed
            // background update.
            handler.removeCallbacksAndMessages(null);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_call_us) {
            OperatingHours operatingHours = ((MyApplication)activity.getApplication()).getOperatingHours();
            // Opening hours are checked against the current time in the Asia/Singapore zone,
            // whatever the device's own zone is.
            Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("Asia/Singapore"));
            if (operatingHours.contains(cal)) {
                // The event is tracked even when no dialer can take the call.
                if(!MiscUtils.dialPhone(activity, getString(R.string.hotline_phone_number))){
                    Toast.makeText(activity, getString(R.string.toast_no_dial_activity), Toast.LENGTH_LONG).show();
                }
                activity.trackEvent("-", "Call for help");
            } else {
                String operatingHoursStr = operatingHours.getAllOperatingHoursDes();
                AlertDialogFragment.newInstance(
                        getString(R.string.toast_sorry_offline),
                        operatingHoursStr.isEmpty() ? null : getString(R.string.toast_operating_hours) + operatingHoursStr
                ).show(getFragmentManager(), "CallForHelpDialog");
                activity.trackEvent("-", "Call for help(Out of operating)");
            }
            // Returning true marks the call-us item as handled, so the superclass never sees it.
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onResume(){
        super.onResume();
        setupActionBar();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        MiscUtils.setupHideKeyboardOnTouch(view,activity);
        if(showBackground){
            view.setBackgroundResource(R.color.theme_color_grey_dark);
        }
        // Runs after onCreate has registered this fragment as the activity's current fragment,
        // which updateWindowBackground reads.
        updateWindowBackground();
    }

    public void setShowBackground(boolean showBackground){
        this.showBackground = showBackground;
    }

    /*
    * Subclasses may override; the value is passed to MainActivity when the action bar is set up.
    *
    * */
    protected boolean isHomeEnabled(){
        return true;
    }

}
