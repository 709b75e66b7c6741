/*
 * Provides the shared base for the app's screens. It watches connectivity, swaps fragments in the
 * container, moves between activities with slide transitions, forwards analytics to the
 * application's tracking helper, and handles call-for-help and app-rating prompts. onCreate loads
 * the user session if needed, registers the connectivity receiver and records the window
 * background, and onDestroy unregisters the receiver. The paused flag is set in onPause and
 * cleared in onResume; it gates both the receiver and showFragmentIfActive, and onResume rechecks
 * connectivity to catch up. updateUserState saves the new session state, then lets the current and
 * secondary fragments react before it falls back to restarting the main screen.
 */
package com.garnelor.breakdownservice;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.garnelor.breakdownservice.fragment.AlertDialogFragment;
import com.garnelor.breakdownservice.fragment.JobDetailsFragment;
import com.garnelor.breakdownservice.fragment.JobHistoryFragment;
import com.garnelor.breakdownservice.fragment.MechanicSearchingFragment;
import com.garnelor.breakdownservice.fragment.PendingJobFragment;
import com.garnelor.breakdownservice.fragment.RewardFragment;
import com.garnelor.breakdownservice.fragment.RewardTermsAndConditionsFragment;
import com.garnelor.breakdownservice.fragment.ScheduledJobFragment;
import com.garnelor.breakdownservice.fragment.YesNoDialogFragment;
import com.garnelor.breakdownservice.model.OperatingHours;
import com.garnelor.breakdownservice.util.ConnectionHelper;
import com.garnelor.breakdownservice.util.ContextUtils;
import com.garnelor.breakdownservice.util.CustomTabsHelper;
import com.garnelor.breakdownservice.util.MiscUtils;

import java.util.Calendar;
import java.util.TimeZone;

import org.json.JSONObject;

public class BaseActivity extends AppCompatActivity {

    /**
     * Stays null until the first disconnect inflates the stub; after that only its visibility is
     * toggled.
     */
    private View errorBar;
    /**
     * Inflated lazily from its ViewStub the first time showProgressBar(true) is called.
     */
    private ProgressBar progressBar;
    /**
     * Read from the decor view in onCreate and handed out unchanged by getWindowBackground.
     */
    private Drawable windowBackground;
    /**
     * Ratings at or above this value prompt. For example, 4.0 shows the dialog and 3.9 does not.
     */
    private static final Double ratingThreshold = 4.0d;

    public ViewGroup rootLayout;
    /**
     * Assigned when commitFragment builds a transaction, not when the fragment manager pops the
     * back stack, so it can go stale. getCurrentFragment asks the manager instead.
     */
    public Fragment currentFragment;
    /**
     * Set only through setSecondaryFragment. updateUserState casts it to MechanicSearchingFragment
     * or ScheduledJobFragment depending on the type of currentFragment.
     */
    public Fragment secondaryFragment;
    /**
     * True from onPause until the next onResume. While it is set, connectivity broadcasts and
     * showFragmentIfActive calls are dropped, not queued.
     */
    public boolean paused;

    /**
     * Registered in onCreate and unregistered in onDestroy, so it lives for the whole activity,
     * not just while visible.
     */
    public final BroadcastReceiver connectivityReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Broadcasts that arrive while paused are ignored. onResume calls checkConnectivity to
            // bring the bar up to date.
            if (ConnectivityManager.CONNECTIVITY_ACTION.equals(intent.getAction()) && !paused) {
                boolean connectedToInternet = ConnectionHelper.isConnectedToInternet(getApplicationContext());
                if (!connectedToInternet) {
                    if (context != null) {
                        // report a disconnect at most once per second
                        boolean shouldReport = true;
                        // -1 means no disconnect has been recorded yet, so the first one always
                        // reports. Example: a disconnect at t=0 reports and stores 0. One at t=600
                        // ms is suppressed and leaves the stored time at 0. One at t=1500 ms
                        // reports again.
                        if (ConnectionHelper.lastDisconnectedTime == -1) {
                            ConnectionHelper.lastDisconnectedTime = System.currentTimeMillis();
                        } else if (System.currentTimeMillis()
                            - ConnectionHelper.lastDisconnectedTime
                            > 1000) {
                            ConnectionHelper.lastDisconnectedTime = System.currentTimeMillis();
                        } else {
                            shouldReport = false;
                        }

                        if (shouldReport) {
                            // The shared wasConnected flag makes only a change from connected show
                            // the bar. Repeated disconnect reports leave it as it is.
                            if (ConnectionHelper.wasConnected) showErrorBar(false);
                            ConnectionHelper.wasConnected = false;
                        }
                    }
                } else {
                    // Reconnection is not throttled; every connected broadcast hides the bar and
                    // marks the state connected.
                    showErrorBar(true);
                    ConnectionHelper.wasConnected = true;
                }
            }
        }
    };

    /**
     * Finishes this activity before starting the main one. The zero transitions turn off the
     * animation, so the restart looks instant.
     */
    public void restartMainActivity() {
        Intent intent = new Intent(this, MainActivity.class);
        finish();
        startActivity(intent);
        overridePendingTransition(0, 0);
    }

    public void openJobHistory() {
        Intent intent = new Intent(this, JobHistoryActivity.class);
        startActivityWithTransition(intent, R.anim.slide_in_right, R.anim.slide_out_left);
    }

    public void openSignIn() {
        Intent intent = new Intent(this, SignInActivity.class);
        startActivityWithTransition(intent, R.anim.slide_in_left, R.anim.slide_out_right);
    }

    public void openMain() {
        Intent intent = new Intent(this, MainActivity.class);
        startActivityWithTransition(intent, R.anim.slide_in_right, R.anim.slide_out_left);
    }

    public void openChooseVehicle() {
        Intent intent = new Intent(this, MainActivity.class);
        // MainActivity reads this extra to decide whether to show vehicle selection on arrival.
        intent.putExtra("DisplayChooseVehicle", true);
        startActivityWithTransition(intent, R.anim.slide_in_right, R.anim.slide_out_left);
    }

    public void openPetrolIndex() {
        Intent intent = new Intent(this, PetrolIndexActivity.class);
        startActivityWithTransition(intent, R.anim.slide_in_right, R.anim.slide_out_left);
    }

    public void openResourceCenter() {
        Intent intent = new Intent(this, ResourceCenterActivity.class);
        startActivityWithTransition(intent, R.anim.slide_in_right, R.anim.slide_out_left);
    }

    public void openReward() {
        Intent intent = new Intent(this, RewardActivity.class);
        startActivityWithTransition(intent, R.anim.slide_in_right, R.anim.slide_out_left);
    }

    /**
     * A state of 0 also resets the current job id to -1. The old state is kept as the previous
     * state, and the session is saved before any fragment reacts. Fragment handling runs even when
     * no session instance exists.
     */
    public void updateUserState(int newState, boolean fallbackReturnToMain) {
        if (UserSession.getInstance() != null) {
            if (newState == 0) {
                UserSession.getInstance().setCurrentJobId(-1);
            }
            UserSession.getInstance()
                .setPreviousUserState(UserSession.getInstance().getCurrentUserState());
            UserSession.getInstance().setCurrentUserState(newState);

            // save session
            UserSession.save(this);
        }
        // These branches return early, so neither fragment dispatch nor the fallback restart runs.
        // For state 5, an inactive PendingJobFragment falls through to the checks below, which may
        // restart the main screen.
        if (currentFragment instanceof PendingJobFragment) {
            if (newState == 4) {
                PendingJobFragment pendingJobFragment = (PendingJobFragment) currentFragment;
                pendingJobFragment.showFeedbackDialog();
                return;
            } else if (newState == 5) {
                PendingJobFragment pendingJobFragment = (PendingJobFragment) currentFragment;
                if (pendingJobFragment.isActive()) {
                    pendingJobFragment.showReassignedDialog();
                    return;
                }
            }
        }

        // The type test is on currentFragment, but the calls below go to secondaryFragment, which
        // is assumed to be a fragment of the same type.
        if (currentFragment instanceof MechanicSearchingFragment &&
            (newState == 2
                || newState == 5)) {
            // I do nothing.
        } else if (secondaryFragment != null) {
            if (currentFragment instanceof MechanicSearchingFragment
                && newState == 11) {
                ((MechanicSearchingFragment) secondaryFragment).recheckState();
            } else if (currentFragment instanceof MechanicSearchingFragment
                && newState == 3) {
                ((MechanicSearchingFragment) secondaryFragment).reloadState();
            } else if (currentFragment instanceof MechanicSearchingFragment
                && newState == 12) {
                ((MechanicSearchingFragment) secondaryFragment).refreshState();
            } else if (currentFragment instanceof MechanicSearchingFragment
                && newState == 4) {
                // Uses showFragmentIfActive, so if the activity is paused the pending-job screen
                // is not shown.
                showFragmentIfActive(PendingJobFragment.newInstance(), false);
            } else if (currentFragment instanceof ScheduledJobFragment
                && newState == 12) {
                ((ScheduledJobFragment) secondaryFragment).updateScheduledView();
            } else if (fallbackReturnToMain) {
                restartMainActivity();
            }
        } else if (fallbackReturnToMain) {
            restartMainActivity();
        }
    }

    /**
     * All the tracking helpers here delegate to the TrackingUtils held by the application, which
     * creates it in its onCreate.
     */
    public void trackEvent(String category, String action) {
        ((MyApplication) getApplication()).getTrackingUtils().trackUserEvent(category, action);
    }

    public void trackScreen(String screenName) {
        ((MyApplication) getApplication()).getTrackingUtils().trackSystemEvent(screenName);
    }

    public void trackEventWithData(String eventName, JSONObject data) {
        ((MyApplication) getApplication()).getTrackingUtils().trackSystemEventWithData(
            eventName,
            data);
    }

    /**
     * Needs a non-null UserSession instance, because the stored support-chat restore id is read
     * from it.
     */
    public void updateFreshchatUser(String name, String email, String countryCode, String phoneNo) {
        ((MyApplication) getApplication()).getTrackingUtils()
            .updateSupportChatUser(name, email, countryCode, phoneNo,
                UserSession.getInstance().getFreshchatRestoreID());
    }

    public void trackUserAction(String eventName) {
        ((MyApplication) getApplication()).getTrackingUtils().trackUserAction(eventName);
    }

    public void trackUserEventWithData(String eventName, JSONObject data) {
        ((MyApplication) getApplication()).getTrackingUtils()
            .trackUserEventWithData(eventName, data);
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // Applies the language held by the application's LocaleManager, which MyApplication sets
        // up in its own attachBaseContext, before any activity runs.
        super.attachBaseContext(
            ContextUtils.wrapWithLocale(newBase, MyApplication.localeManager.getLanguage()));
    }

    /**
     * The caller's tag is replaced when one of the four listed fragments is showing. Otherwise tag
     * must not be null, because its length is read. An empty tag is logged as "-".
     */
    public void callForHelp(String tag) {
        Fragment fragment = getCurrentFragment();
        if (fragment instanceof RewardFragment) {
            tag = "Referral Page";
        } else if (fragment instanceof RewardTermsAndConditionsFragment) {
            tag = "Referral T&C";
        } else if (fragment instanceof JobHistoryFragment) {
            tag = "Job History";
        } else if (fragment instanceof JobDetailsFragment) {
            tag = "Job Details";
        }

        if (tag.length() == 0) {
            tag = "-";
        }

        MyApplication myApp = (MyApplication) getApplication();
        OperatingHours operatingHours = myApp.getOperatingHours();
        // Operating hours are checked against the current time in the Asia/Singapore zone,
        // whatever the device's own zone.
        TimeZone singaporeTimeZone = TimeZone.getTimeZone("Asia/Singapore");
        Calendar calendar = Calendar.getInstance(singaporeTimeZone);
        if (operatingHours.contains(calendar)) {
            // Dials the hotline when inside hours. If no app can dial, a toast explains this, and
            // the event is tracked either way.
            if (!MiscUtils.dialPhone(this, getString(R.string.hotline_phone_number))) {
                Toast.makeText(this, getString(R.string.toast_no_dial_activity),
                    Toast.LENGTH_LONG).show();
            }
            trackEvent(tag, "Call for help");
        } else {
            String allTime = operatingHours.getAllOperatingHoursDes();
            AlertDialogFragment newFragment =
                AlertDialogFragment.newInstance(getString(R.string.toast_sorry_offline),
                    allTime.isEmpty() ? null : getString(R.string.toast_operating_hours) + allTime);
            newFragment.show(getSupportFragmentManager(), "CallForHelpDialog");
            trackEvent(tag, "Call for help(Out of hours)");
        }
    }

    public void checkConnectivity() {
        boolean isConnected = ConnectionHelper.isNetworkAvailable(getApplicationContext());
        showErrorBar(isConnected);
    }

    /**
     * Returns false whenever Play services are unavailable. A resolution dialog, with request code
     * 9000, is shown only if the user can fix the error.
     */
    public boolean checkPlayServices() {
        GoogleApiAvailability googleAPI = GoogleApiAvailability.getInstance();
        int result = googleAPI.isGooglePlayServicesAvailable(this);
        if (result != ConnectionResult.SUCCESS) {
            if (googleAPI.isUserResolvableError(result)) {
                googleAPI.getErrorDialog(this, result, 9000).show();
            }
            return false;
        }
        return true;
    }

    public Fragment getCurrentFragment() {
        // Asks the fragment manager, so the result reflects committed transactions and pops,
        // unlike the currentFragment field.
        return getSupportFragmentManager().findFragmentById(R.id.container);
    }

    public Drawable getWindowBackground() {
        return windowBackground;
    }

    /**
     * True hides the bar and false shows it.
     */
    public void showErrorBar(boolean isConnected) {
        try {
            // Once inflated, the bar is only toggled between GONE and VISIBLE.
            if (errorBar != null) {
                errorBar.setVisibility(isConnected ? View.GONE : View.VISIBLE);
            } else if (!isConnected) {
                ViewStub viewStub = findViewById(R.id.error_bar);
                errorBar = viewStub.inflate();
                errorBar.bringToFront();
            }
        } catch (Exception ignored) {
        }
    }

    public boolean isNeverRate() {
        SharedPreferences sharedPref = getSharedPreferences("com.garnelor.breakdownservice", Context.MODE_PRIVATE);
        // Defaults to false, so a user who never answered the rating dialog can still be prompted.
        return sharedPref.getBoolean("neverRate", false);
    }

    /**
     * Returns true only when the dialog is shown, so the caller knows the dialog now owns any
     * fallback to the main screen.
     */
    public boolean promptRating(double currentRating, boolean fallbackToMainScreen) {
        if (!isNeverRate() && currentRating >= ratingThreshold) {
            showAppRatingDialog(fallbackToMainScreen);
            return true;
        }
        return false;
    }

    public void openAboutPage() {
        openCustomTab("https://roadside-help.example/about");
    }

    public void openWebsite() {
        openExternalUrl(MiscUtils.getFacebookUrl(this));
    }

    public void openCustomTab(String url) {
        CustomTabsHelper.openCustomTab(this, Uri.parse(url));
    }

    /**
     * If no installed app can handle the URL, nothing happens and no error is shown.
     */
    public void openExternalUrl(String url) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        if (intent.resolveActivity(getPackageManager()) != null) {
            startActivity(intent);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // Loaded before super.onCreate, so fragments restored during super.onCreate find the
        // session ready.
        if (!UserSession.isUserSessionInitialized()) {
            UserSession.load(this);
        }

        super.onCreate(savedInstanceState);
        setTheme(R.style.AppTheme);

        IntentFilter connectivityIntentFilter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
        registerReceiver(this.connectivityReceiver, connectivityIntentFilter);


        // Read after super.onCreate and setTheme, so it reflects the theme applied here.
        windowBackground = this.getWindow().getDecorView().getBackground();

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        unregisterReceiver(this.connectivityReceiver);
    }

    @Override
    protected void onPause() {
        super.onPause();
        this.paused = true;
    }

    @Override
    protected void onResume() {
        super.onResume();
        this.paused = false;
        // Uses isNetworkAvailable, unlike the receiver's isConnectedToInternet check, to resync
        // the bar after broadcasts ignored while paused.
        checkConnectivity();
    }

    public void addFragment(Fragment fragment, String tag, boolean addToBackStack) {
        commitFragment(fragment, tag, addToBackStack, true);
    }

    /**
     * Replaces whatever is in the container. The back-stack entry is named after the fragment's
     * class, and the pop animations run on back navigation.
     */
    public void commitFragment(Fragment fragment, String tag, boolean addToBackStack,
                                boolean animation) {
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        if (animation) {
            fragmentTransaction.setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left,
                R.anim.pop_in_right, R.anim.pop_out_left);
        }
        if (tag == null) {
            fragmentTransaction.replace(R.id.container, fragment);
        } else {
            fragmentTransaction.replace(R.id.container, fragment, tag);
        }
        // Set before commit runs. Because commit only schedules the transaction,
        // getCurrentFragment can still return the old fragment for a moment.
        currentFragment = fragment;
        if (addToBackStack) {
            fragmentTransaction.addToBackStack(fragment.getClass().getName());
        }
        fragmentTransaction.commit();
    }

    public void showFragmentIfActive(Fragment fragment, boolean addToBackStack) {
        // commit after the state is saved would throw, and paused turns true in onPause, before
        // that point. So while paused the fragment is silently dropped.
        if (!paused) this.showFragment(fragment, addToBackStack, true);
    }

    public void showFragment(Fragment fragment, boolean addToBackStack, boolean animation) {
        commitFragment(fragment, null, addToBackStack, animation);
    }

    public void setCurrentFragment(Fragment fragment) {
        this.currentFragment = fragment;
    }

    public void setSecondaryFragment(Fragment fragment)
    {
        this.secondaryFragment = fragment;
    }

    public void setNeverRate(boolean value) {
        SharedPreferences sharedPref = getSharedPreferences("com.garnelor.breakdownservice", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putBoolean("neverRate", value);
        // apply writes in the background. The in-memory preferences, and so isNeverRate, reflect
        // the new value at once.
        editor.apply();
    }

    public void showProgressBar(boolean isShown) {
        if (progressBar != null) {
            progressBar.setVisibility(isShown ? View.VISIBLE : View.GONE);
        } else if (isShown) {
            // Unlike showErrorBar, there is no try/catch, so a layout without this stub fails
            // here.
            ViewStub viewStub = (ViewStub) findViewById(R.id.activityProgressBar);
            progressBar = (ProgressBar) viewStub.inflate();
            progressBar.bringToFront();
        }
    }

    /**
     * Both buttons set never-rate, so the prompt appears at most until one is tapped. Only "no"
     * with fallbackToMainScreen true resets the state to 0 and falls back to main.
     */
    public void showAppRatingDialog(boolean fallbackToMainScreen) {
        // Both buttons set never-rate. "Sure" opens the store listing for this package through the
        // market scheme, but only if some app can handle it.
        YesNoDialogFragment.newInstanceWithCancelable(null,
            getString(R.string.fragment_app_rating_promote),
            getString(R.string.fragment_app_rating_maybe_later),
            getString(R.string.fragment_app_rating_sure),
            new YesNoDialogFragment.YesNoDialogListener() {
                @Override
                public void onYesClicked(DialogFragment dialog) {
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(
                        "market://details?id=com.garnelor.breakdownservice"));
                    if (intent.resolveActivity(getPackageManager()) != null) {
                        startActivity(intent);
                    }
                    setNeverRate(true);
                }

                @Override
                public void onNoClicked(DialogFragment dialog) {
                    dialog.dismiss();
                    setNeverRate(true);
                    if (fallbackToMainScreen) {
                        // State 0 clears the current job. With the fallback flag true, the main
                        // activity restarts unless a PendingJobFragment intercepts the change.
                        updateUserState(0, true);
                    }
                }
            },
            false).show(getSupportFragmentManager(), "AppRatingDialog");
    }

    /**
     * The transition is overridden right after startActivity so it applies to this launch. finish
     * then removes this activity from the task's back stack.
     */
    protected void startActivityWithTransition(Intent intent, int enterAnim, int exitAnim) {
        startActivity(intent);
        overridePendingTransition(enterAnim, exitAnim);
        finish();
    }
}
