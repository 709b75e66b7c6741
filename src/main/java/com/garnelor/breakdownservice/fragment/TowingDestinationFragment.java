/*
 * Lets the user choose a towing destination on a map, and draws a route to it from the breakdown
 * location. The destination is held in serviceCenter. It can be set by dragging the map under a
 * fixed centre marker, by picking an autocomplete suggestion, by using the current location, or by
 * taking a workshop from a list fragment. Picks go to a weak-referenced Handler as delayed
 * messages: 100 reverse-geocodes, 300 takes the search text as the address, and 200 expands the
 * panel, which debounces rapid moves. Touching the map collapses the header and footer. A found
 * address expands them again and can trigger a directions request. The destination and route flag
 * survive recreation as a Bundle with Gson JSON.
 */
package com.garnelor.breakdownservice.fragment;

import android.animation.AnimatorSet;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.libraries.places.api.Places;
import com.google.android.libraries.places.api.model.AutocompletePrediction;
import com.google.android.libraries.places.api.model.AutocompleteSessionToken;
import com.google.android.libraries.places.api.model.Place;
import com.google.android.libraries.places.api.net.FetchPlaceRequest;
import com.google.android.libraries.places.api.net.FetchPlaceResponse;
import com.google.android.libraries.places.api.net.PlacesClient;
import com.google.gson.Gson;
import com.garnelor.breakdownservice.Constants;
import com.garnelor.breakdownservice.MainActivity;
import com.garnelor.breakdownservice.R;
import com.garnelor.breakdownservice.adapter.PlaceAutocompleteAdapter;
import com.garnelor.breakdownservice.animation.ResizeAnimation;
import com.garnelor.breakdownservice.model.ServiceCenter;
import com.garnelor.breakdownservice.util.AndroidUtilities;
import com.garnelor.breakdownservice.util.AnimUtils;
import com.garnelor.breakdownservice.util.BitmapUtils;
import com.garnelor.breakdownservice.util.MiscUtils;
import com.garnelor.breakdownservice.util.WebServiceUtils;
import com.garnelor.breakdownservice.view.DelayAutoCompleteTextView;
import com.garnelor.breakdownservice.view.TouchableWrapper;
import com.garnelor.breakdownservice.webservice.GoogleMapWebService;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * The map registers this fragment for map clicks, camera-move starts and camera idle in
 * onMapReady.
 */
public class TowingDestinationFragment extends BaseLocationFragment implements OnMapReadyCallback, GoogleMap.OnMapClickListener, GoogleMap.OnCameraMoveStartedListener, GoogleMap.OnCameraIdleListener {

    public static TowingDestinationFragment newInstance() {
        return new TowingDestinationFragment();
    }

    private ViewGroup headerLayout;
    private ViewGroup footerLayout;
    private ViewGroup mapFrameLayout;
    private ViewGroup addressLayout;
    private TextView workshopNameView;
    private TextView addressView;
    private TextView recommendView;
    private TextView distanceView;
    private ImageView markerImage;
    private Button nextButton;
    /**
     * Null from onPause until onMapReady delivers a new map, so callbacks check it before touching
     * the map.
     */
    private volatile GoogleMap googleMap;
    private Marker breakdownMarker;
    /**
     * Origin of the route and position of the breakdown marker, re-read from the activity on each
     * resume.
     */
    private Location breakdownLocation;
    private Polyline routePolyline;
    /**
     * The chosen destination: each map or search pick overwrites Latitude/Longitude, the address
     * listener fills Address, and Next hands it to the activity.
     */
    private ServiceCenter serviceCenter;
    private AnimatorSet animatorSet;
    private PlacesClient placesClient;
    private AutocompleteSessionToken sessionToken;
    private PlaceAutocompleteAdapter autocompleteAdapter;
    private int headerHeight;
    /**
     * Third argument to createRedGradientDrawable; starts at 3 and moveCameraToLocation switches
     * it to 4 once both breakdown location and destination are known.
     */
    private int headerMode = 3;
    private int footerHeight;
    private int mapHeight;
    private int systemInset;
    /**
     * Computed once by the layout listener in onResume as mapHeight + footerHeight + action bar
     * height + status bar height; used as the expanded map-frame height.
     */
    private int totalHeight;
    ResizeAnimation resizeAnimation;
    /**
     * True between touch down and touch up on the map; while set, camera idle posts no lookup and
     * a found address schedules no expand.
     */
    private boolean touchActive = false;
    private boolean isCollapsed = false;
    private boolean isAnimating = false;
    /**
     * Whether a camera idle should start a reverse-geocode; cleared for programmatic moves, so a
     * pick that already posted its own message is not looked up again.
     */
    private boolean autoUpdate = true;
    /**
     * Asks onCameraIdle to redraw the route once; onCameraIdle clears it after calling clearRoute.
     */
    private boolean shouldResumePolyline;
    private final String screenName = "Towing Destination";

    /**
     * Collapsing hides the footer at once, while expanding shows it first. The map frame is then
     * resized over 600 ms between mapHeight and totalHeight. isCollapsed changes only when the
     * animation ends, and isAnimating stays true while it runs.
     */
    private void animatePanel(final boolean collapse) {
        isAnimating = false;
        final int startHeight;
        final int endHeight;

        if (collapse) {
            startHeight = totalHeight;
            endHeight = mapHeight;
            footerLayout.setVisibility(View.GONE);
        } else {
            // ResizeAnimation takes the target height first: expanding brings the map back from
            // the total height to its measured height.
            startHeight = mapHeight;
            endHeight = totalHeight;
            footerLayout.setVisibility(View.VISIBLE);
        }

        // Collapsing passes show=false, so the search field turns invisible when the header
        // animation starts, and becomes visible again on expand.
        resizeAnimation = createResizeAnimation(!collapse);
        headerLayout.startAnimation(resizeAnimation);
        Animation animation = new ResizeAnimation(mapFrameLayout, startHeight, endHeight);
        animation.setDuration(600);
        animation.setInterpolator(new DecelerateInterpolator(2));
        animation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                isAnimating = true;
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // After onPause the map is gone, and this returns before isCollapsed or
                // isAnimating are updated.
                if (googleMap == null) {
                    return;
                }
                isCollapsed = collapse;
                isAnimating = false;
                if (!collapse) {
                    // On expand with the centre marker showing, the route is removed and requested
                    // again for the current destination.
                    if (serviceCenter != null && markerImage.getVisibility() == View.VISIBLE) {
                        clearRoute();
                    }
                    // Expanded, the bottom padding equals the footer height so map controls stay
                    // above the footer; collapsed, the whole map is used.
                    googleMap.setPadding(0, 0, 0, footerLayout.getMeasuredHeight());
                } else {
                    googleMap.setPadding(0, 0, 0, 0);
                }
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });

        mapFrameLayout.startAnimation(animation);
    }

    /**
     * Holds the fragment only weakly so delayed messages cannot keep it alive; a message is
     * dropped if the fragment is gone or not active.
     */
    private static class LocationChangeHandler extends Handler {
        private WeakReference<TowingDestinationFragment> fragmentRef;

        private LocationChangeHandler(TowingDestinationFragment fragment) {
            fragmentRef = new WeakReference<>(fragment);
        }

        @Override
        public void handleMessage(Message msg) {
            TowingDestinationFragment fragment = fragmentRef.get();
            if (fragment == null || !fragment.isFragmentActive()) {
                return;
            }

            // 100: look up the address of the location, 300: take the search text as address, 200: expand the panel
            switch (msg.what) {
                case 100:
                case 300:
                    // Next stays disabled until the address listener reports a result for this
                    // point.
                    fragment.nextButton.setEnabled(false);
                    Location location = (Location) msg.obj;
                    if (fragment.serviceCenter == null) {
                        fragment.serviceCenter = new ServiceCenter();
                    }
                    // scheduleMapUpdate posts message 100 without an object, so the current camera
                    // target becomes the destination.
                    if (location == null) {
                        if (fragment.googleMap == null) {
                            return;
                        }
                        location = MiscUtils.toLocation(fragment.googleMap.getCameraPosition().target);
                    }
                    fragment.serviceCenter.Latitude = location.getLatitude();
                    fragment.serviceCenter.Longitude = location.getLongitude();
                    if (msg.what == 100) {
                        MiscUtils.reverseGeocode(fragment.serviceCenter.Latitude,
                                fragment.serviceCenter.Longitude,
                                fragment.getString(R.string.google_map_api_key),
                                fragment.addressListener);
                    } else if (msg.what == 300) {
                        // Sent for an autocomplete pick, so the suggestion text in the search
                        // field is used as the address without geocoding.
                        fragment.addressListener.onAddressFound(fragment.addressField.getText().toString());
                    }
                    break;
                case 200:
                    if (fragment.isCollapsed) {
                        fragment.animatePanel(false);
                    }
                    break;
            }
        }
    }

    /**
     * Does nothing when the activity has no current location. Otherwise it clears the search text
     * and turns off autoUpdate, so the camera animation that follows does not post a second
     * lookup. It then passes 0, which makes setLocation geocode the point.
     */
    private void useCurrentLocation() {
        Location currentLocation = activity.getCurrentLocation();
        if (currentLocation != null) {
            addressField.setText("");
            autoUpdate = false;
            setLocation(currentLocation, 0);
        }
    }

    @Override
    protected boolean shouldShowToolbar() {
        return false;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_towing_destination, container, false);
    }

    @Override
    public void onResume() {
        super.onResume();
        // The screen is used only for towing and tyre breakdowns; for any other type the fragment
        // pops itself and skips all setup.
        if (activity.getSelectedBreakdownType() != MainActivity.BreakdownType.TOWING &&
                activity.getSelectedBreakdownType() != MainActivity.BreakdownType.TYRES) {
            getFragmentManager().popBackStackImmediate();
            return;
        }

        mapFrameLayout.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

            @Override
            public void onGlobalLayout() {
                // mapHeight of 0 means not yet measured. Measuring happens only while expanded, so
                // the heights are the full-layout ones: e.g. map 1200 + footer 300 + action bar
                // 168 + status bar 72 gives totalHeight 1740.
                if (!isCollapsed && mapHeight == 0) {
                    footerHeight = footerLayout.getHeight();
                    mapHeight = mapFrameLayout.getHeight();
                    headerHeight = headerLayout.getHeight();
                    systemInset = actionBar.getHeight();
                    totalHeight = mapHeight + footerHeight + systemInset + MiscUtils.getStatusBarHeight(activity);
                }
                // Once measured it has nothing left to do, so each resume's listener goes.
                if (mapHeight != 0) {
                    mapFrameLayout.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                }
            }
        });

        breakdownLocation = activity.getBreakdownLocation();
        // onPause nulls the map, so each resume requests it again and reinstalls the touch
        // listener.
        if (googleMap == null) {
            location = activity.getCurrentLocation();
            showMapDefaultZoom(R.id.layoutMap, this, false, location.getLatitude(), location.getLongitude());
            // Touch down cancels a pending expand, removes the route, re-enables autoUpdate and
            // collapses the panel unless an animation is running. Touch up schedules a lookup 600
            // ms later. Both return false, so the map still receives the gesture.
            mapFragment.setTouchListener(new TouchableWrapper.CustomTouchListener() {
                @Override
                public boolean onTouchDown(MotionEvent event) {
                    messageHandler.removeMessages(200);
                    if (routePolyline != null) {
                        routePolyline.remove();
                    }
                    touchActive = true;
                    autoUpdate = true;
                    shouldResumePolyline = false;
                    if (isAnimating) {
                        return false;
                    }
                    if (animatorSet != null) {
                        animatorSet.end();
                    }
                    if (!isCollapsed) {
                        animatePanel(true);
                    }
                    return false;
                }

                @Override
                public boolean onTouchUp(MotionEvent event) {
                    touchActive = false;
                    scheduleMapUpdate();
                    return false;
                }
            });
        }
        // A destination already held here (restored state or a list result) is kept, and
        // autoUpdate is turned off so the next camera idle does not replace it with a geocoded
        // point.
        if (serviceCenter == null) {
            serviceCenter = activity.getSelectedServiceCenter();
        } else {
            autoUpdate = false;
        }
        // With a destination, the route is redrawn at the next camera idle and its details are
        // shown; without one, the address panel stays hidden.
        if (serviceCenter != null) {
            shouldResumePolyline = true;
            showWorkshopInfo();
        } else {
            addressLayout.setVisibility(View.GONE);
        }
        isAnimating = false;
        activity.updateLocationUpdates(true);
    }

    /**
     * A non-empty workshop name is shown in place of the address line. The address text is still
     * set either way, so it is ready when the name is blank.
     */
    private void showWorkshopInfo() {
        shouldResumePolyline = true;
        addressLayout.setVisibility(View.VISIBLE);
        if (serviceCenter.WorkshopName != null && !serviceCenter.WorkshopName.isEmpty()) {
            workshopNameView.setVisibility(View.VISIBLE);
            workshopNameView.setText(serviceCenter.WorkshopName);
            addressView.setVisibility(View.GONE);
            workshopNameView.setSelected(true);
        } else {
            workshopNameView.setVisibility(View.GONE);
            addressView.setVisibility(View.VISIBLE);
            addressView.setSelected(true);
        }
        addressView.setText(serviceCenter.Address);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Map callbacks arriving after pause then do nothing. A drawn route is remembered so it is
        // redrawn after resume.
        googleMap = null;
        if (routePolyline != null) {
            shouldResumePolyline = true;
        }
        if (animatorSet != null) {
            // Listeners are removed first so ending and cancelling the set does not run them.
            animatorSet.removeAllListeners();
            animatorSet.end();
            animatorSet.cancel();
            this.animatorSet = null;
        }
        activity.updateLocationUpdates(false);
    }

    @Override
    public void onDestroy() {
        animatorSet = null;
        super.onDestroy();
    }

    private final Handler messageHandler = new LocationChangeHandler(this);

    /**
     * Each call cancels a pending message 100 and posts a new one 600 ms out, so a burst of camera
     * moves yields one lookup at the final camera target.
     */
    private void scheduleMapUpdate() {
        //Cancel previous update
        messageHandler.removeMessages(100);
        messageHandler.sendMessageDelayed(messageHandler.obtainMessage(100), 600);
    }

    /**
     * With both ends known, the camera goes to the destination at zoom 12, the header switches to
     * gradient mode 4 and the old route is removed. With only the breakdown location, the camera
     * goes there. Otherwise the camera does not move.
     */
    private void moveCameraToLocation() {
        if (googleMap == null) {
            return;
        }
        if (breakdownLocation != null && serviceCenter != null) {
            headerMode = 4;
            applyBackground(headerLayout, BitmapUtils.createRedGradientDrawable(activity, 4, headerMode));
            if (routePolyline != null) {
                routePolyline.remove();
            }
            AnimUtils.animateToLocation(googleMap, serviceCenter.Latitude, serviceCenter.Longitude, 12f);
        } else if (breakdownLocation != null) {
            AnimUtils.animateToLocation(googleMap, breakdownLocation.getLatitude(), breakdownLocation.getLongitude(), 12f);
        }
    }

    /**
     * Stores the point as the destination and moves the camera. It then replaces any pending 100
     * or 300 with one message 600 ms later: messageWhat 1 gives 300 (use search text), any other
     * value gives 100 (reverse-geocode).
     */
    private void setLocation(Location location, int messageWhat) {
        if (serviceCenter == null) {
            serviceCenter = new ServiceCenter();
        }
        serviceCenter.Latitude = location.getLatitude();
        serviceCenter.Longitude = location.getLongitude();
        moveCameraToLocation();
        //Cancel previous update
        messageHandler.removeMessages(100);
        messageHandler.removeMessages(300);
        messageHandler.sendMessageDelayed(
                messageHandler.obtainMessage(
                        messageWhat == 1 ?
                                300 :
                                100, location), 600);
    }

    /**
     * Removes the drawn route, then requests a new one only when both the breakdown location and a
     * destination exist.
     */
    private void clearRoute() {
        if (routePolyline != null) {
            routePolyline.remove();
        }
        if (breakdownLocation != null && serviceCenter != null) {
            fetchDirections();
        }
    }

    /**
     * Coordinates are formatted with Locale.ENGLISH so the decimal separator is a point, e.g.
     * "48.137154,11.576124". The route's first leg is built by decoding each step's polyline in
     * order and appending the points. It is drawn in red, and the leg's distance text is shown.
     */
    private void fetchDirections() {
        GoogleMapWebService webService = WebServiceUtils.getGoogleMapWebService();
        webService.getDirection(
                String.format(Locale.ENGLISH, "%f,%f", breakdownLocation.getLatitude(), breakdownLocation.getLongitude()),
                String.format(Locale.ENGLISH, "%f,%f", serviceCenter.Latitude, serviceCenter.Longitude),
                getString(R.string.google_map_api_key),
                new Callback<GoogleMapWebService.DirectionResponse>() {
                    @Override
                    public void success(GoogleMapWebService.DirectionResponse directionResponse, Response response) {
                        if (!isFragmentActive()) {
                            return;
                        }
                        try {
                            // Only a non-empty status equal to "OK" (any case) draws a route; any
                            // other response leaves the map unchanged.
                            if (directionResponse != null && directionResponse.status != null && !directionResponse.status.isEmpty() && directionResponse.status.equalsIgnoreCase("OK")) {
                                List<GoogleMapWebService.Leg> legs = directionResponse.routes.get(0).legs;
                                List<LatLng> positions = new ArrayList<>();
                                if (legs != null && legs.size() > 0) {
                                    GoogleMapWebService.Leg leg = legs.get(0);
                                    for (GoogleMapWebService.Step step : leg.steps) {
                                        positions.addAll(MiscUtils.decodePolyline(step.polyline.points));
                                    }

                                    PolylineOptions polylineOptions = new PolylineOptions().addAll(positions).color(Color.RED).geodesic(true);
                                    // Kept so later calls can remove it and onSaveInstanceState
                                    // can record that a route was shown.
                                    routePolyline = googleMap.addPolyline(polylineOptions);
                                    distanceView.setText(leg.distance.text);
                                }
                            }
                        } catch (Exception ex) {
                        }
                    }

                    @Override
                    public void failure(RetrofitError retrofitError) {
                    }
                });
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        headerLayout = (ViewGroup) view.findViewById(R.id.layoutHeader);
        footerLayout = (ViewGroup) view.findViewById(R.id.layoutFooter);
        mapFrameLayout = (ViewGroup) view.findViewById(R.id.layoutMapFrame);
        addressLayout = (ViewGroup) view.findViewById(R.id.layoutAddress);
        applyBackground(headerLayout, BitmapUtils.createRedGradientDrawable(activity, 4, headerMode));
        workshopNameView = (TextView) view.findViewById(R.id.textViewWorkShopName);
        addressView = (TextView) view.findViewById(R.id.textViewWorkShopAddress);
        distanceView = (TextView) view.findViewById(R.id.textViewDistance);
        markerImage = (ImageView) view.findViewById(R.id.locationMarker);
        // The marker view is bottom-padded by the height of the location_wrench drawable.
        markerImage.setPadding(0, 0, 0, BitmapUtils.getImageHeight(activity, R.drawable.location_wrench));
        addressLayout.setVisibility(View.GONE);
        recommendView = (TextView) view.findViewById(R.id.btnRecommendWorkShop);
        nextButton = (Button) view.findViewById(R.id.buttonNext);
        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.selectServiceCenter(serviceCenter);
            }
        });
        recommendView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.trackEvent(screenName, "Recommended Workshop");
                // Disabled while the disclaimer is up so a second tap cannot stack dialogs. Cancel
                // re-enables it, and OK opens the workshop list with request code 1, answered in
                // onActivityResult.
                recommendView.setEnabled(false);
                final AlertDialogFragment dialog = AlertDialogFragment.newInstanceWithLayout(null, getString(R.string.workshop_disclaimer), R.layout.dialog_alert_with_logo);
                dialog.setOkClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.getDialog().dismiss();
                        Fragment fragment = ServiceCenterListFragment.newInstance();
                        fragment.setTargetFragment(TowingDestinationFragment.this, 1);
                        replaceFragment(fragment, true);
                    }
                });
                dialog.setCancelListener(new AlertDialogFragment.OnCancelListener() {
                    @Override
                    public void onCancel() {
                        recommendView.setEnabled(true);
                    }
                });
                dialog.show(activity.getSupportFragmentManager(), "baseResponse");
            }
        });
        addressField = (DelayAutoCompleteTextView) view.findViewById(R.id.editTextSearch);
        addressField.setOnItemClickListener(suggestionClickListener);
        // onCreate runs before onViewCreated, so the session token passed here is already created.
        autocompleteAdapter = new PlaceAutocompleteAdapter(activity, Constants.serviceArea, getString(R.string.google_map_api_key), sessionToken);
        addressField.setAdapter(autocompleteAdapter);
        addressField.setLoadingIndicator((ProgressBar) view.findViewById(R.id.pb_loading_indicator));

        View currentLocationIcon = view.findViewById(R.id.iconCurrentLocation);
        currentLocationIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                shouldResumePolyline = true;
                useCurrentLocation();
            }
        });

        MiscUtils.expandTouchArea(currentLocationIcon, 10);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Also called from onViewStateRestored, and both read the same keys, so a destination
        // saved in the Bundle is restored either way.
        restoreState(savedInstanceState);

        Places.initialize(getContext(), getString(R.string.google_map_api_key));
        placesClient = Places.createClient(getContext());
        // One token per fragment instance, shared by the autocomplete adapter and fetchPlace for
        // the same search session.
        sessionToken = AutocompleteSessionToken.newInstance();

        setBackgroundEnabled(false);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Matches the request code set on the workshop list. A JSON ServiceCenter in the result
        // becomes the destination, and onResume keeps it because serviceCenter is no longer null.
        if (requestCode == 1 && resultCode == Activity.RESULT_CANCELED) {
            String serviceCenterString = data.getExtras().getString("ServiceCenter", null);
            if (serviceCenterString != null) {
                serviceCenter = new Gson().fromJson(serviceCenterString, ServiceCenter.class);
            }
        }
    }

    @Override
    public void onViewStateRestored(Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);
        restoreState(savedInstanceState);
    }

    private void restoreState(Bundle states) {
        // Null on first creation, when there is nothing to restore.
        if (states == null) {
            return;
        }
        if (states.containsKey("ShouldResumePolyline")) {
            shouldResumePolyline = states.getBoolean("ShouldResumePolyline");
        }
        if (states.containsKey("ServiceCenter")) {
            serviceCenter = (new Gson()).fromJson(states.getString("ServiceCenter"), ServiceCenter.class);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Records whether a route is on screen at save time, so restoreState can set
        // shouldResumePolyline.
        outState.putBoolean("ShouldResumePolyline", routePolyline != null);
        if (serviceCenter != null) {
            outState.putString("ServiceCenter", (new Gson()).toJson(serviceCenter));
        }
        super.onSaveInstanceState(outState);
    }

    /**
     * Runs for 300 ms, half the map frame's 600 ms; only the search field's visibility is tied to
     * it, set when it starts.
     */
    private ResizeAnimation createResizeAnimation(final boolean show) {
        ResizeAnimation resizeAnimation;
        if (!show) {
            resizeAnimation = new ResizeAnimation(headerLayout, 0, headerHeight);
        } else {
            resizeAnimation = new ResizeAnimation(headerLayout, headerHeight, 0);
        }
        resizeAnimation.setDuration(300);
        resizeAnimation.setInterpolator(new DecelerateInterpolator(2));
        resizeAnimation.setAnimationListener(new Animation.AnimationListener() {

            @Override
            public void onAnimationStart(Animation animation) {
                addressField.setVisibility(show ? View.VISIBLE : View.INVISIBLE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
            }
        });

        return resizeAnimation;
    }

    /**
     * On success it clears the workshop name so the address line shows, enables Next, and pads the
     * map for the footer. It drops the destination when the centre marker is hidden. Unless a
     * finger is down, it schedules an expand 500 ms later.
     */
    private MiscUtils.OnGetAddressListener addressListener = new MiscUtils.OnGetAddressListener() {
        @Override
        public void onAddressFound(String address) {
            if (!isFragmentActive()) {
                return;
            }
            serviceCenter.WorkshopName = "";
            serviceCenter.Address = address;
            nextButton.setEnabled(true);
            showWorkshopInfo();

            if (googleMap != null) {
                googleMap.setPadding(0, 0, 0, footerLayout.getMeasuredHeight());
            }

            if (markerImage.getVisibility() != View.VISIBLE) {
                serviceCenter = null;
            }

            //Schedule to expand
            if (!touchActive) {
                messageHandler.removeMessages(200);
                messageHandler.sendMessageDelayed(messageHandler.obtainMessage(200), 500);
            }
        }

        @Override
        public void onAddressFailed(double lat, double lng) {
            if (!isFragmentActive()) {
                return;
            }

            addressView.setText(String.format(Locale.ENGLISH, getString(R.string.label_latitude_longitude), lat, lng));
            nextButton.setEnabled(true);
        }
    };

    /**
     * Clears the search text and hides the keyboard. With no destination, it only schedules an
     * expand if the panel is collapsed or moving. Otherwise it removes map padding and sets the
     * camera target as the destination, to be geocoded.
     */
    private void recenterOnMap() {
        addressField.setText("");
        AndroidUtilities.hideKeyboard(getView());
        if (serviceCenter == null) {
            if (isCollapsed || isAnimating) {
                //Schedule to expand
                messageHandler.removeMessages(200);
                messageHandler.sendMessageDelayed(messageHandler.obtainMessage(200), 500);
            }
            return;
        }
        googleMap.setPadding(0, 0, 0, 0);
        setLocation(MiscUtils.toLocation(googleMap.getCameraPosition().target), 0);
    }

    @Override
    public void onMapClick(LatLng latLng) {
        recenterOnMap();
    }

    /**
     * A user gesture clears the search text, shows the centre marker, collapses the panel while
     * touching, and re-enables autoUpdate. A developer animation disables autoUpdate. Other
     * reasons leave it as it was. Padding follows the panel state unless an animation is running.
     */
    @Override
    public void onCameraMoveStarted(int reason) {
        if (googleMap != null) {
            if (reason == GoogleMap.OnCameraMoveStartedListener.REASON_GESTURE) {
                addressField.setText("");
                markerImage.setVisibility(View.VISIBLE);
                if (touchActive && !isCollapsed && !isAnimating) {
                    animatePanel(true);
                }

                if (!autoUpdate) {
                    autoUpdate = true;
                }
            } else if (reason == GoogleMap.OnCameraMoveStartedListener.REASON_DEVELOPER_ANIMATION) {
                autoUpdate = false;
            }

            if (!isAnimating) {
                googleMap.setPadding(0, 0, 0, isCollapsed ? 0 : footerHeight);
            }
        }
    }

    /**
     * Fetches only ID, NAME and LAT_LNG for the chosen prediction with the session token. On
     * success it shows the marker, turns off autoUpdate and asks for a route redraw, then calls
     * setLocation with 1 so the suggestion text is used as the address.
     */
    private AdapterView.OnItemClickListener suggestionClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
            final AutocompletePrediction place = autocompleteAdapter.getItem(position);
            if (place != null) {
                final List<Place.Field> placeFields = Arrays.asList(Place.Field.ID, Place.Field.NAME, Place.Field.LAT_LNG);
                FetchPlaceRequest request = FetchPlaceRequest.builder(place.getPlaceId(), placeFields)
                        .setSessionToken(sessionToken)
                        .build();
                placesClient.fetchPlace(request).addOnSuccessListener(new OnSuccessListener<FetchPlaceResponse>() {
                    @Override
                    public void onSuccess(FetchPlaceResponse response) {
                        if (!isFragmentActive()) {
                            return;
                        }

                        final LatLng latLng = response.getPlace().getLatLng();
                        markerImage.setVisibility(View.VISIBLE);
                        autoUpdate = false;
                        shouldResumePolyline = true;
                        setLocation(MiscUtils.toLocation(latLng), 1);
                    }
                });

                // The keyboard is hidden at once, without waiting for the place fetch.
                AndroidUtilities.hideKeyboard(view);
                addressField.setSelection(0);
            }
        }
    };

    private void applyBackground(View layout, Drawable drawable) {
        setViewBackground(layout, drawable);
    }

    private void setViewBackground(View view, Drawable background) {
        view.setBackground(background);
    }

    /**
     * Adds the breakdown marker at most once per map: only while breakdownMarker is null and both
     * map and breakdown location exist.
     */
    private void addBreakdownMarker() {
        if (googleMap != null && breakdownMarker == null && breakdownLocation != null) {
            BitmapDescriptor icon = BitmapDescriptorFactory.fromResource(R.drawable.location_map);
            MarkerOptions options = new MarkerOptions().position(new LatLng(breakdownLocation.getLatitude(), breakdownLocation.getLongitude())).icon(icon).title(getString(R.string.label_breakdown_location));
            breakdownMarker = googleMap.addMarker(options);
            moveCameraToLocation();
        }
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        this.googleMap = googleMap;
        // Clearing removes markers and polylines left from an earlier map, which is why
        // breakdownMarker is reset below.
        this.googleMap.clear();
        this.googleMap.setOnMapClickListener(this);
        this.googleMap.setOnCameraMoveStartedListener(this);
        this.googleMap.setOnCameraIdleListener(this);
        this.googleMap.getUiSettings().setCompassEnabled(true);
        this.googleMap.getUiSettings().setZoomGesturesEnabled(true);
        this.googleMap.getUiSettings().setIndoorLevelPickerEnabled(false);
        this.googleMap.getUiSettings().setMyLocationButtonEnabled(false);
        this.googleMap.setBuildingsEnabled(false);
        this.googleMap.setIndoorEnabled(false);
        this.googleMap.setOnMapLongClickListener(new GoogleMap.OnMapLongClickListener() {
            @Override
            public void onMapLongClick(LatLng latLng) {
                recenterOnMap();
            }
        });
        this.googleMap.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {
            // Returning true consumes marker taps, so the map does not open an info window or move
            // the camera to the marker.
            boolean handled = true;

            @Override
            public boolean onMarkerClick(Marker marker) {
                return handled;
            }
        });

        breakdownMarker = null;
        addBreakdownMarker();

        // A destination already chosen in this fragment wins over the activity's selection, as
        // in onResume.
        if (serviceCenter == null) {
            serviceCenter = activity.getSelectedServiceCenter();
        }

        if (serviceCenter != null) {
            moveCameraToLocation();
        } else {
            // With no destination yet, the current location becomes the starting pick.
            useCurrentLocation();
        }
        // Uses the footer height measured so far, which is 0 if the layout listener has not run
        // yet.
        this.googleMap.setPadding(0, 0, 0, footerHeight);
    }

    /**
     * A lookup is scheduled only when no finger is down, the centre marker shows and autoUpdate is
     * on. A pending route redraw runs once here, when the marker is visible, and then its flag is
     * cleared.
     */
    @Override
    public void onCameraIdle() {
        if (!touchActive && markerImage.getVisibility() == View.VISIBLE && autoUpdate) {
            scheduleMapUpdate();
        }

        if (shouldResumePolyline && markerImage.getVisibility() == View.VISIBLE) {
            clearRoute();
            shouldResumePolyline = false;
        }
    }
}
