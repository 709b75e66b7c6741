/*
 * Drives the app's navigation drawer. Each menu view is bound to a fixed integer position; a tap
 * reports that position to the host activity through NavigationDrawerCallbacks, logs an analytics
 * event and highlights the chosen view. selectedPosition and previousPosition survive recreation
 * through the saved instance state. previousPosition lets the highlight return to the earlier item
 * after a visit to items such as chat or messages. The host must be a MainActivity implementing
 * the callbacks, and setUp must supply the drawer layout before the toggle-based methods run.
 */
package com.garnelor.breakdownservice.fragment;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;

import com.garnelor.breakdownservice.MainActivity;
import com.garnelor.breakdownservice.R;

public class NavigationDrawerFragment extends Fragment {

    /**
     * Position whose view is highlighted, or -1 before anything is chosen; onCreate restores it
     * from saved state.
     */
    private int selectedPosition = -1;
    /**
     * Position to highlight again after leaving a temporary item, or -1 when there is none.
     */
    private int previousPosition = -1;
    private View selectedView;
    private NavigationDrawerCallbacks callbacks;
    private View drawerView;
    private ActionBarDrawerToggle drawerToggle;
    private DrawerLayout drawerLayout;

    public MainActivity activity;
    /**
     * Maps each position to its clickable view so setCurrentPosition can move the highlight.
     */
    private SparseArray<View> menuViews = new SparseArray<View>();

    private View registeredContainer;
    private TextView nameText;
    private TextView phoneText;
    private TextView historyItem;
    private TextView addCarItem;
    private TextView newLabel;

    private ActionBar getActionBar() {
        return activity.getSupportActionBar();
    }

    /**
     * Used as the event category for the tracked drawer taps.
     */
    private String drawerTitle = "Navigation Drawer";

    /**
     * Registers the click handler and the position lookup for one menu view, which must exist in
     * root. The handler calls selectItem first, so the activity is notified before analytics are
     * logged.
     */
    private void bindMenuItem(View root, int resourceId, final int position) {
        View view = root.findViewById(resourceId);
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectItem(position);

                // Positions with no case here are still selected but log nothing.
                switch (position) {
                    case 1:
                        activity.trackUserAction("Drawer_EDIT_PROFILE tapped");
                        activity.trackEvent(drawerTitle, "Edit Profile");
                        break;
                    case 2:
                        activity.trackUserAction("Drawer_CHAT tapped");
                        activity.trackEvent(drawerTitle, "Chat With Us");
                        break;
                    case 3:
                        activity.trackUserAction("Drawer_HOME tapped");
                        activity.trackEvent(drawerTitle, "Home");
                        break;
                    case 4:
                        activity.trackUserAction("Drawer_HISTORY tapped");
                        activity.trackEvent(drawerTitle, "History");
                        break;
                    case 5:
                        activity.trackUserAction("Drawer_ADD_CAR tapped");
                        activity.trackEvent(drawerTitle, "Add Car");
                        break;
                    case 6:
                        activity.trackUserAction("Drawer_ABOUT_US tapped");
                        activity.trackEvent(drawerTitle, "About Us");
                        break;
                    case 8:
                        activity.trackUserAction("Drawer_T&C tapped");
                        break;
                    case 9:
                        activity.trackUserAction("Drawer_UNREGISTER tapped");
                        activity.trackEvent(drawerTitle, "Unregister");
                        break;
                    case 11:
                        activity.trackUserAction("Drawer_MESSAGES tapped");
                        activity.trackEvent(drawerTitle, "Messages");
                        break;
                    case 12:
                        activity.trackUserAction("Drawer_FACEBOOK tapped");
                        activity.trackEvent(drawerTitle, "Facebook");
                        break;
                    case 13:
                        activity.trackUserAction("Drawer_REFERRAL tapped");
                        activity.trackEvent(drawerTitle, "Referral page");
                        break;
                    case 14:
                        activity.trackUserAction("Drawer_PETROLPRICES tapped");
                        activity.trackEvent(drawerTitle, "Petrol page");
                        break;
                    case 15:
                        activity.trackUserAction("Drawer_CAPTAINCARPUT tapped");
                        activity.trackEvent(drawerTitle, "Captain Carput");
                        // The new badge is hidden on its fifth tap. The stored count goes from 0
                        // to 1 on the first tap, and the tap that raises it from 4 to 5 passes the
                        // greater-than-4 check. Counting happens only while the badge is visible,
                        // so the stored value stops at 5.
                        if (newLabel.getVisibility() == View.VISIBLE) {
                            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(activity);
                            int tapCount = preferences.getInt("resourceCenterNewLabelTapCount", 0);
                            tapCount++;
                            if (tapCount > 4) {
                                newLabel.setVisibility(View.GONE);
                            }
                            preferences.edit().putInt("resourceCenterNewLabelTapCount", tapCount).apply();
                        }
                        break;

                }
            }
        });
        // put replaces any earlier entry for the same position. Of the two views bound to position
        // 1, the edit-profile button is therefore the one that gets highlighted.
        menuViews.put(position, view);
    }

    private void setActionBarDefaults() {
        ActionBar actionBar = getActionBar();
        actionBar.setDisplayShowTitleEnabled(true);
        actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
        actionBar.setTitle(R.string.app_name);
    }

    public int getSelectedPosition() {
        return selectedPosition;
    }

    public boolean isDrawerOpen() {
        // False until setUp has supplied the drawer layout.
        return drawerLayout != null && drawerLayout.isDrawerOpen(drawerView);
    }

    /**
     * Needs onCreateView to have run, because it writes to the views found there; hideUser
     * reverses it.
     */
    public void showUser(String name, String phone) {
        registeredContainer.setVisibility(View.VISIBLE);
        nameText.setText(name);
        phoneText.setText(phone);
        historyItem.setVisibility(View.VISIBLE);
        addCarItem.setVisibility(View.VISIBLE);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        setHasOptionsMenu(true);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The context is kept as MainActivity for tracking, the action bar and preferences. The
        // callback cast below turns a missing interface into an exception with a clearer message.
        activity = (MainActivity) context;
        try {
            callbacks = (NavigationDrawerCallbacks) context;
        } catch (ClassCastException e) {
            throw new ClassCastException("Activity must implement NavigationDrawerCallbacks.");
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // drawerToggle exists only after setUp; the toggle calls in onOptionsItemSelected and
        // setDrawerEnabled depend on the same order.
        drawerToggle.onConfigurationChanged(newConfig);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null) {
            // Only the selected position is restored here; previousPosition is read later, in
            // onViewStateRestored.
            selectedPosition = savedInstanceState.getInt("selected_navigation_drawer_position");
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // While the drawer is open, the action bar falls back to the app title with standard
        // navigation.
        if (drawerLayout != null && isDrawerOpen()) {
            setActionBarDefaults();
        }
        inflater.inflate(R.menu.global, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_navigation_drawer, container, false);
        registeredContainer = root.findViewById(R.id.containerRegistered);
        nameText = (TextView) root.findViewById(R.id.textViewName);
        phoneText = (TextView) root.findViewById(R.id.textViewPhone);
        historyItem = (TextView) root.findViewById(R.id.menuItemHistory);
        addCarItem = (TextView) root.findViewById(R.id.menuItemAddCar);
        newLabel = (TextView) root.findViewById(R.id.textViewMenuItemNew);

        bindMenuItem(root, R.id.menuItemMessages, 11);
        bindMenuItem(root, R.id.containerRegistered, 1);
        bindMenuItem(root, R.id.buttonEditProfile, 1);
        bindMenuItem(root, R.id.buttonChatWithUs, 2);
        bindMenuItem(root, R.id.menuItemHome, 3);
        bindMenuItem(root, R.id.menuItemHistory, 4);
        bindMenuItem(root, R.id.menuItemPetroIndex, 14);
        bindMenuItem(root, R.id.menuItemResourceCenter, 15);
        bindMenuItem(root, R.id.menuItemAddCar, 5);
        bindMenuItem(root, R.id.menuItemAboutUs, 6);
        bindMenuItem(root, R.id.menuItemShare, 13);
        bindMenuItem(root, R.id.menuItemFacebook, 12);

        // The new badge's visibility is set only when the app version code equals 24; otherwise it
        // keeps its layout default.
        if(activity.getAppVersionCode() == 24) {
            int tapCount = PreferenceManager.getDefaultSharedPreferences(activity).getInt("resourceCenterNewLabelTapCount", 0);
            newLabel.setVisibility(tapCount > 4 ? View.GONE : View.VISIBLE);
        }

        return root;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        callbacks = null;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toggle gets the first chance at the item; only when it declines is the home button
        // handled as back navigation.
        if (drawerToggle.onOptionsItemSelected(item)) {
            return true;
        }

        if (item.getItemId() == android.R.id.home) {
            activity.onBackPressed();
            return true;
        }

        return super.onOptionsItemSelected(item);

    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Both positions are saved so that onCreate and onViewStateRestored can restore the
        // highlight and the return target after recreation.
        outState.putInt("selected_navigation_drawer_position", selectedPosition);
        outState.putInt("previous_selected_navigation_drawer_position", previousPosition);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // On first creation, with no saved position, the home item at position 3 is selected,
        // which also notifies the activity.
        if (selectedPosition == -1)
            selectItem(3);
    }

    @Override
    public void onViewStateRestored(Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);
        if (savedInstanceState != null) {
            previousPosition = savedInstanceState.getInt("previous_selected_navigation_drawer_position", -1);
        }
        // The views were recreated, so the highlight is applied again to the restored position.
        setCurrentPosition(selectedPosition);
    }

    /**
     * Moves only the highlight back; it does not call the activity callback or change
     * previousPosition.
     */
    public void restorePreviousPosition() {
        if (previousPosition != -1) {
            setCurrentPosition(previousPosition);
        }
    }

    public void selectItem(int position) {
        if (drawerLayout != null) {
            // The drawer closes even when the tapped item is already selected.
            drawerLayout.closeDrawer(drawerView);
        }

        // Reselecting the current item does not notify the activity again.
        if (position == selectedPosition) {
            return;
        }

        if (selectedView != null) {
            selectedView.setSelected(false);
        }

        if (callbacks != null) {
            callbacks.onDrawerItemSelected(position);
        }

        // Must run before setCurrentPosition, because it copies the still-current
        // selectedPosition. For example, from home (3), tapping chat (2) stores previousPosition
        // 3, and restorePreviousPosition later highlights home again.
        updatePreviousPosition(position);
        setCurrentPosition(position);
    }

    public void setDrawerEnabled(boolean enabled) {
        drawerToggle.setDrawerIndicatorEnabled(enabled);
        // Without a drawer layout, only the indicator changes; with one, disabling also locks the
        // drawer closed.
        if (drawerLayout != null) {
            if (enabled)
                drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
            else
                drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
        }
    }

    public void updatePreviousPosition(int position) {
        //for these items remember the current position so it can be restored later
        if (position == 1 || position == 2 || position == 11 || position == 9
                || position == 12 || position == 13 || position == 14 || position == 15) {
            previousPosition = selectedPosition;
        } else {
            // Any other position clears the return target, so restorePreviousPosition does nothing
            // until a listed item is chosen.
            previousPosition = -1;
        }
    }

    public void setCurrentPosition(int position) {
        // A position with no bound view, such as -1, clears the old highlight without setting a
        // new one.
        selectedPosition = position;
        if (selectedView != null) {
            selectedView.setSelected(false);
        }

        selectedView = menuViews.get(position);
        if (selectedView != null) {
            selectedView.setSelected(true);
        }
    }

    public void selectHome() {
        // Changes the highlight only; it sends no callback and leaves previousPosition unchanged.
        setCurrentPosition(3);
    }

    public void setUp(int drawerlayoutresourceid, DrawerLayout drawerlayout) {
        // The drawer view is looked up in the activity, so the activity's layout must already be
        // set.
        drawerView = activity.findViewById(drawerlayoutresourceid);
        this.drawerLayout = drawerlayout;
        this.drawerLayout.setDrawerShadow(R.drawable.drawer_shadow, GravityCompat.START);

        ActionBar actionBar = getActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setHomeButtonEnabled(false);

        drawerToggle = new ActionBarDrawerToggle(activity, this.drawerLayout, R.string.navigation_drawer_open, R.string.navigation_drawer_close);

        // syncState is posted so it runs after the drawer layout has restored its state, keeping
        // the indicator matched to whether the drawer is open.
        drawerLayout.post(new Runnable() {
            @Override
            public void run() {
                drawerToggle.syncState();
            }
        });
        // Registered as a listener so the toggle's indicator follows the drawer as it slides.
        drawerLayout.addDrawerListener(drawerToggle);
    }

    public void hideUser() {
        registeredContainer.setVisibility(View.GONE);
        historyItem.setVisibility(View.GONE);
        addCarItem.setVisibility(View.GONE);
    }

    /**
     * Implemented by the host activity; it receives each newly selected position from selectItem.
     */
    public static interface NavigationDrawerCallbacks {
        void onDrawerItemSelected(int position);
    }
}
