/*
 * Lets the user pick the place of a breakdown on a map, then passes that place to the activity and
 * moves on to the next step. The map's camera target is the chosen point. Gestures, picks from the
 * autocomplete list and the current-location icon all move the camera, and the camera and touch
 * callbacks post delayed messages to a handler. That handler debounces address lookups and brings
 * the footer back. The footer, animating and touch flags are shared by these callbacks and decide
 * when map padding changes and when lookups run, while the heights measured in onResume drive the
 * resize animations.
 */
package com.garnelor.breakdownservice.fragment;

import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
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

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.libraries.places.api.Places;
import com.google.android.libraries.places.api.model.AutocompletePrediction;
import com.google.android.libraries.places.api.model.AutocompleteSessionToken;
import com.google.android.libraries.places.api.model.Place;
import com.google.android.libraries.places.api.net.FetchPlaceRequest;
import com.google.android.libraries.places.api.net.FetchPlaceResponse;
import com.google.android.libraries.places.api.net.PlacesClient;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;
import com.garnelor.breakdownservice.Constants;
import com.garnelor.breakdownservice.MainActivity;
import com.garnelor.breakdownservice.R;
import com.garnelor.breakdownservice.adapter.PlaceAutocompleteAdapter;
import com.garnelor.breakdownservice.animation.ResizeAnimation;
import com.garnelor.breakdownservice.util.AndroidUtilities;
import com.garnelor.breakdownservice.util.AnimUtils;
import com.garnelor.breakdownservice.util.BitmapUtils;
import com.garnelor.breakdownservice.util.MiscUtils;
import com.garnelor.breakdownservice.view.DelayAutoCompleteTextView;
import com.garnelor.breakdownservice.view.TouchableWrapper;

import java.lang.ref.WeakReference;
import java.lang.reflect.Type;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Registers itself as the map's click, camera-move-started and camera-idle listener in onMapReady.
 * The camera callbacks return early once googleMap is nulled in onPause or on submit.
 */
public class BreakdownLocationFragment extends BaseFragment implements OnMapReadyCallback,
        GoogleMap.OnMapClickListener, GoogleMap.OnCameraMoveStartedListener, GoogleMap.OnCameraIdleListener {

    /**
     * Null before onMapReady and again after onPause or submitLocation; callbacks check it so they
     * ignore late events.
     */
    private GoogleMap googleMap;
    /**
     * Zero until the first global layout pass in onResume measures them; mapExpandedHeight adds
     * the footer, action bar and status bar heights to the measured frame height.
     */
    private int mapFrameHeight, mapExpandedHeight;
    private ViewGroup footerLayout, mapFrame, headerLayout;
    private DelayAutoCompleteTextView searchField;
    private PlaceAutocompleteAdapter placesAdapter;
    private TextView addressView;
    private Button nextButton;
    private View rootView;
    /**
     * Starts at 0 and switches to 2 on the first moveToLocation, which redraws the header gradient
     * once.
     */
    private int gradientMode = 0;
    private int headerHeight, footerHeight;
    /**
     * footerHidden follows the last finished footer animation, animating is true while the map
     * frame resize runs, and touchingMap is true between touch down and touch up on the map.
     */
    private boolean footerHidden = false, animating = false, touchingMap = false;
    /**
     * breakdownLocation is the point last handled by the address step and is what submitLocation
     * passes to the activity; it survives recreation as saved-state JSON.
     */
    private Location breakdownLocation, currentLocation;
    /**
     * Coordinates of the last camera target or move, sent in the analytics payload on submit.
     */
    private double latitude, longitude;
    private PlacesClient placesClient;
    /**
     * When true, an idle camera triggers a reverse-geocode lookup. Code-driven moves to a known
     * place set it false so the idle that follows keeps the given address, and any gesture or
     * touch sets it back to true.
     */
    private boolean followLocation = true;
    /**
     * Built lazily in toggleFooter, so they capture headerHeight after it has been measured;
     * restoreLayout drops them.
     */
    ResizeAnimation headerExpandAnimation;
    ResizeAnimation headerCollapseAnimation;
    private int actionBarHeight;

    /**
     * Category sent with the analytics event when the next button is tapped.
     */
    private final String screenName = "Service Location";

    /**
     * Wraps a map point in a Location with a fixed provider label; only latitude and longitude are
     * set.
     */
    private Location latLngToLocation(LatLng point) {
        Location location = new Location("latlngtolocation");
        location.setLatitude(point.latitude);
        location.setLongitude(point.longitude);
        return location;
    }

    /**
     * Shrinks the header from headerHeight to 0 over 300 ms and shows the search field as it
     * starts; used when the footer comes back.
     */
    private ResizeAnimation createHeaderCollapseAnimation() {
        ResizeAnimation resizeAnimation = new ResizeAnimation(headerLayout, headerHeight, 0);
        resizeAnimation.setDuration(300);
        resizeAnimation.setInterpolator(new DecelerateInterpolator(2f));
        resizeAnimation.setAnimationListener(new Animation.AnimationListener() {

            @Override
            public void onAnimationStart(Animation animation) {
                searchField.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationEnd(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
        return resizeAnimation;
    }

    /**
     * Grows the header from 0 to headerHeight and makes the search field invisible as it starts,
     * keeping its space in the layout; used when the footer is hidden.
     */
    private ResizeAnimation createHeaderExpandAnimation() {
        ResizeAnimation resizeAnimation = new ResizeAnimation(headerLayout, 0, headerHeight);
        resizeAnimation.setDuration(300);
        resizeAnimation.setInterpolator(new DecelerateInterpolator(2f));
        resizeAnimation.setAnimationListener(new Animation.AnimationListener() {

            @Override
            public void onAnimationStart(Animation animation) {
                searchField.setVisibility(View.INVISIBLE);
            }

            @Override
            public void onAnimationEnd(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
        return resizeAnimation;
    }

    /**
     * Writes only provider, accuracy, latitude and longitude, so time, altitude, speed and bearing
     * are lost across a save and restore.
     */
    class LocationSerializer implements JsonSerializer<Location> {
        @Override
        public JsonElement serialize(Location src, Type typeOfSrc, JsonSerializationContext context) {
            JsonObject object = new JsonObject();
            object.addProperty("mProvider", src.getProvider());
            object.addProperty("mAccuracy", src.getAccuracy());
            object.addProperty("mLatitude", src.getLatitude());
            object.addProperty("mLongitude", src.getLongitude());
            return object;
        }
    }

    /**
     * Reads the four keys that LocationSerializer writes; if one is missing, get returns null and
     * the getAs call throws.
     */
    class LocationDeserializer implements JsonDeserializer<Location> {
        @Override
        public Location deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context)
                throws JsonParseException {
            JsonObject object = json.getAsJsonObject();
            Location location = new Location(object.get("mProvider").getAsString());
            location.setAccuracy(object.get("mAccuracy").getAsFloat());
            location.setLatitude(object.get("mLatitude").getAsDouble());
            location.setLongitude(object.get("mLongitude").getAsDouble());
            return location;
        }
    }

    /**
     * Called from both onCreate and onViewStateRestored; on a fresh start, or when the key is
     * absent, it leaves breakdownLocation as it is.
     */
    private void restoreBreakdownLocation(Bundle savedInstanceState) {
        if (savedInstanceState == null)
            return;
        if (savedInstanceState.containsKey("BreakdownLocation")) {
            GsonBuilder gsonBuilder = new GsonBuilder();
            // Both adapters go on one builder, so the same Gson setup writes in
            // onSaveInstanceState and reads here.
            gsonBuilder.registerTypeAdapter(Location.class, new LocationDeserializer());
            gsonBuilder.registerTypeAdapter(Location.class, new LocationSerializer());
            Gson gson = gsonBuilder.create();
            breakdownLocation = gson.fromJson(savedInstanceState.getString("BreakdownLocation"), Location.class);
        }
    }

    /**
     * Does nothing if the activity has no location yet. Clearing the search text and moving with
     * preserve 0 makes the handler reverse-geocode the point rather than reuse typed text.
     * Clearing followLocation stops the camera idle after the animation from scheduling a second
     * lookup.
     */
    private void useCurrentLocation() {
        currentLocation = activity.getCurrentLocation();
        if (currentLocation != null) {
            searchField.setText("");
            followLocation = false;
            moveToLocation(currentLocation, 0);
        }
    }

    public static BreakdownLocationFragment newInstance() {
        return new BreakdownLocationFragment();
    }

    /**
     * Sends an analytics event with the shown address and coordinates, stores the location and
     * address on the activity, then routes by breakdown type. A JSON error is only logged, so the
     * location is still submitted.
     */
    private void submitLocation() {

        try {
            JSONObject properties = new JSONObject();
            properties.put("BreakdownLocation", addressView.getText().toString());
            properties.put("Latitude", latitude);
            properties.put("Longitude", longitude);
            activity.trackUserEventWithData("Breakdown location selected", properties);
        } catch (JSONException e) {
            Log.e("BreakdownLocation", "Unable to add properties to JSONObject", e);
        }

        activity.setBreakdownLocation(breakdownLocation);
        activity.setBreakdownLocationAddress(addressView.getText().toString());
        // Nulling the map makes camera, animation and handler callbacks that arrive during the
        // fragment switch return early.
        googleMap = null;
        // Battery, tyres and towing open their own service screens and fuel goes straight to the
        // confirmation. Any other type stores the location and stays here.
        if (activity.getSelectedBreakdownType() == MainActivity.BreakdownType.BATTERY) {
            replaceFragment(com.garnelor.breakdownservice.fragment.BatteryServiceFragment.newInstance(),
                    true);
        } else if (activity.getSelectedBreakdownType() == MainActivity.BreakdownType.TYRES) {
            replaceFragment(com.garnelor.breakdownservice.fragment.TyreServiceFragment.newInstance(), true);
        } else if (activity.getSelectedBreakdownType() == MainActivity.BreakdownType.FUEL) {
            activity.showBreakdownConfirmation();
        } else if (activity.getSelectedBreakdownType() == MainActivity.BreakdownType.TOWING) {
            replaceFragment(com.garnelor.breakdownservice.fragment.TowingServiceFragment.newInstance(), true);
        }

    }

    /**
     * Called from onPause to restore the toolbar height and visibility, the container's top
     * padding and the header height, which the header animations may have left at 0. Dropping the
     * cached animations makes the next toggleFooter build new ones.
     */
    private void restoreLayout() {
        activity.findViewById(R.id.toolbar).getLayoutParams().height = actionBarHeight;
        activity.findViewById(R.id.toolbar).setVisibility(View.VISIBLE);
        activity.findViewById(R.id.container).setPadding(0, actionBarHeight, 0, 0);
        headerLayout.getLayoutParams().height = headerHeight;
        headerExpandAnimation = null;
        headerCollapseAnimation = null;
    }

    private void updateHeaderBackground() {
        headerLayout.setBackground(BitmapUtils.createRedGradientDrawable(activity, 4, gradientMode));
    }

    @Override
    protected boolean shouldShowToolbar() {
        return false;
    }

    /**
     * Hides or shows the footer while resizing the map frame over 600 ms and running the matching
     * header animation. Hiding resizes between mapExpandedHeight and mapFrameHeight and expands
     * the header; showing swaps the two heights and collapses the header. footerHidden and the
     * map's bottom padding change only when the frame animation ends, and not at all if the map
     * was released meanwhile.
     */
    private void toggleFooter(final boolean hide) {
        // An end listener that returned early on a released map leaves animating true, and
        // resetting it here clears that.
        animating = false;
        int start, end;
        if (hide) {
            start = mapExpandedHeight;
            end = mapFrameHeight;
            footerLayout.setVisibility(View.GONE);
            if (headerExpandAnimation == null) {
                headerExpandAnimation = createHeaderExpandAnimation();
            }
            headerLayout.startAnimation(headerExpandAnimation);
        } else {
            // ResizeAnimation takes the target height first: showing brings the frame back from
            // the expanded height to its measured height.
            start = mapFrameHeight;
            end = mapExpandedHeight;
            footerLayout.setVisibility(View.VISIBLE);
            if (headerCollapseAnimation == null) {
                headerCollapseAnimation = createHeaderCollapseAnimation();
            }
            headerLayout.startAnimation(headerCollapseAnimation);
        }
        Animation a = new ResizeAnimation(mapFrame, start, end);
        a.setDuration(600);
        a.setInterpolator(new DecelerateInterpolator(2f));
        a.setAnimationListener(new Animation.AnimationListener() {

            @Override
            public void onAnimationStart(Animation animation) {
                animating = true;
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                if (googleMap == null)
                    return;
                footerHidden = hide;
                animating = false;
                // With the footer shown, the padding equals its height so the map's center and
                // controls sit above it; with it hidden, the padding is 0.
                googleMap.setPadding(0, 0, 0, !hide ? footerLayout.getHeight() : 0);
            }
        });
        mapFrame.startAnimation(a);
    }

    /**
     * Cancels any pending lookup and queues a new one 600 ms later with no location attached, so
     * the handler uses the camera target at that moment. Example: calls at 0 ms and 300 ms give a
     * single lookup at 900 ms.
     */
    private void scheduleLocationLookup() {
        locationHandler.removeMessages(LocationHandlerMessages.REVERSE_GEOCODE);
        locationHandler.sendMessageDelayed(
                locationHandler.obtainMessage(LocationHandlerMessages.REVERSE_GEOCODE),
                600);
    }

    @Override
    public void onMapClick(LatLng point) {
        searchField.setText("");
        AndroidUtilities.hideKeyboard(getView());
    }

    @Override
    public void onCameraMoveStarted(int reason) {
        if (googleMap == null)
            return;
        // A user drag clears the search, hides the footer and turns following back on, so the new
        // position is geocoded when the camera settles.
        if (reason == GoogleMap.OnCameraMoveStartedListener.REASON_GESTURE) {
            searchField.setText("");
            toggleFooter(true);
            if (!followLocation) {
                followLocation = true;
            }
        } else if (reason == GoogleMap.OnCameraMoveStartedListener.REASON_DEVELOPER_ANIMATION) {
            locationHandler.removeMessages(LocationHandlerMessages.ANIMATE_CAMERA);
            locationHandler.sendMessageDelayed(
                    locationHandler.obtainMessage(LocationHandlerMessages.ANIMATE_CAMERA),
                    LocationHandlerMessages.REVERSE_GEOCODE_DELAY);
        }

        // Skipped while the frame resize runs, since that animation's end listener sets the
        // padding itself.
        if (!animating) {
            googleMap.setPadding(0, 0, 0, !footerHidden ? footerHeight : 0);
        }
    }

    @Override
    public void onMapReady(GoogleMap map) {
        googleMap = map;
        googleMap.clear();
        googleMap.setOnMapClickListener(this);
        googleMap.setOnCameraIdleListener(this);
        googleMap.setOnCameraMoveStartedListener(this);
        googleMap.getUiSettings().setCompassEnabled(false);
        googleMap.getUiSettings().setZoomGesturesEnabled(true);
        googleMap.getUiSettings().setIndoorLevelPickerEnabled(false);
        googleMap.getUiSettings().setRotateGesturesEnabled(false);
        googleMap.getUiSettings().setMyLocationButtonEnabled(false);
        googleMap.setBuildingsEnabled(false);
        googleMap.setIndoorEnabled(false);

        if (breakdownLocation == null) {
            breakdownLocation = activity.getBreakdownLocation();
        }

        // The footer starts visible each time the map becomes ready.
        footerHidden = false;

        if (breakdownLocation == null) {
            useCurrentLocation();
        } else {
            followLocation = false;
            String savedAddress = activity.getBreakdownLocationAddress();
            searchField.setText(savedAddress);
            moveToLocation(breakdownLocation, savedAddress != null ? 1 : 0);
        }
    }

    @Override
    public View getView() {
        return rootView;
    }

    @Override
    public void onCameraIdle() {
        if (googleMap == null)
            return;
        LatLng location = googleMap.getCameraPosition().target;
        googleMap.clear();
        latitude = location.latitude;
        longitude = location.longitude;
        locationHandler.removeMessages(LocationHandlerMessages.ANIMATE_CAMERA);
        locationHandler.sendMessageDelayed(
                locationHandler.obtainMessage(LocationHandlerMessages.ANIMATE_CAMERA),
                LocationHandlerMessages.REVERSE_GEOCODE_DELAY);
        if (!touchingMap && followLocation) {
            scheduleLocationLookup();
        }
    }

    /**
     * Stores the coordinates, animates the camera to zoom 17 if the map is ready, and queues the
     * address step 600 ms later with the location attached. preserve 1 queues ASYNC_GEOCODE, which
     * copies the search text into the address; any other value queues REVERSE_GEOCODE. Both
     * pending kinds are cancelled first, so only the latest move produces an address.
     */
    public void moveToLocation(Location location, int preserve) {
        latitude = location.getLatitude();
        longitude = location.getLongitude();
        if (googleMap != null) {
            AnimUtils.animateToLocation(googleMap, latitude, longitude, 17.0);
        }
        // Only the first move changes the gradient; later calls see 2 and skip the redraw.
        if (gradientMode == 0) {
            gradientMode = 2;
            updateHeaderBackground();
        }
        locationHandler.removeMessages(LocationHandlerMessages.REVERSE_GEOCODE);
        locationHandler.removeMessages(LocationHandlerMessages.ASYNC_GEOCODE);
        locationHandler.sendMessageDelayed(
                locationHandler.obtainMessage(
                        preserve == 1 ? LocationHandlerMessages.ASYNC_GEOCODE
                                : LocationHandlerMessages.REVERSE_GEOCODE,
                        location),
                600);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        restoreBreakdownLocation(savedInstanceState);
        activity.requestLocationSettings();
        // Initialize the SDK
        Places.initialize(getContext(), getString(R.string.google_map_api_key));

        // Create a new Places client instance
        placesClient = Places.createClient(getContext());
        sessionToken = AutocompleteSessionToken.newInstance();
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_breakdown_location, container, false);
        return rootView;
    }

    @Override
    public void onPause() {
        super.onPause();
        googleMap = null;
        activity.updateLocationUpdates(false);
        restoreLayout();
    }

    @Override
    public void onResume() {
        super.onResume();
        nextButton.setEnabled(false);

        if (googleMap == null) {
            currentLocation = activity.getCurrentLocation();
            showMapDefaultZoom(R.id.layoutMap, this, false, currentLocation.getLatitude(),
                    currentLocation.getLongitude());
            if (mapFragment != null) {

                mapFragment.setTouchListener(new TouchableWrapper.CustomTouchListener() {

                    @Override
                    public boolean onTouchDown(MotionEvent event) {
                        // A touch cancels a pending footer return so the footer cannot pop up
                        // under the finger, and it turns following on so the point under the final
                        // camera position is looked up.
                        locationHandler.removeMessages(LocationHandlerMessages.ANIMATE_CAMERA);
                        touchingMap = true;
                        followLocation = true;
                        // Every branch returns false, so the map still receives the touch.
                        if (animating)
                            return false;
                        if (!footerHidden) {
                            toggleFooter(true);
                        }
                        return false;
                    }

                    @Override
                    public boolean onTouchUp(MotionEvent event) {
                        // Lifting the finger schedules a debounced lookup even if no camera idle
                        // follows.
                        touchingMap = false;
                        scheduleLocationLookup();
                        return false;
                    }
                });
            }
        }

        mapFrame.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

            @SuppressWarnings("deprecation")
            @Override
            public void onGlobalLayout() {
                // Measurement is skipped while the footer is hidden, since the frame then has its
                // resized height.
                if (footerHidden)
                    return;
                if (mapFrameHeight == 0) {
                    footerHeight = footerLayout.getHeight();
                    mapFrameHeight = mapFrame.getHeight();
                    // Example: a frame of 1200, footer of 300, action bar of 168 and status bar of
                    // 72 give an expanded height of 1740.
                    mapExpandedHeight = mapFrameHeight + footerHeight + actionBar.getHeight()
                            + MiscUtils.getStatusBarHeight(activity);
                    headerHeight = headerLayout.getHeight();
                    actionBarHeight = actionBar.getHeight();
                }
                // Once measured it has nothing left to do, so each resume's listener goes.
                if (mapFrameHeight != 0) {
                    mapFrame.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                }
            }
        });
        activity.updateLocationUpdates(true);
        animating = false;

    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        if (breakdownLocation != null) {
            GsonBuilder gsonBuilder = new GsonBuilder();
            gsonBuilder.registerTypeAdapter(Location.class, new LocationDeserializer());
            gsonBuilder.registerTypeAdapter(Location.class, new LocationSerializer());
            Gson gson = gsonBuilder.create();
            String savedInfo = gson.toJson(breakdownLocation);
            outState.putString("BreakdownLocation", savedInfo);
        }
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        headerLayout = view.findViewById(R.id.layoutHeaderBreakdown);
        updateHeaderBackground();
        footerLayout = view.findViewById(R.id.layoutFooter);
        mapFrame = view.findViewById(R.id.layoutMapFrame);
        searchField = view.findViewById(R.id.editTextSearch);
        searchField.setOnItemClickListener(itemClickListener);
        searchField.setLoadingIndicator((ProgressBar) view.findViewById(R.id.pb_loading_indicator));
        placesAdapter = new PlaceAutocompleteAdapter(activity, Constants.serviceArea, getString(R.string.google_map_api_key), sessionToken);
        searchField.setAdapter(placesAdapter);
        addressView = view.findViewById(R.id.textViewAddress);
        nextButton = view.findViewById(R.id.buttonNext);
        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.trackEvent(screenName, "Rescue Me Here");
                submitLocation();
            }
        });

        ImageView currentLocationIcon = view.findViewById(R.id.iconCurrentLocation);
        MiscUtils.expandTouchArea(currentLocationIcon, 10);
        currentLocationIcon.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Asks for location settings before reading the current location; if none is
                // available yet, the tap does nothing more.
                activity.requestLocationSettings();
                useCurrentLocation();
            }
        });

    }

    @Override
    public void onViewStateRestored(Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);
        restoreBreakdownLocation(savedInstanceState);
    }

    /**
     * On a suggestion tap, fetches the place's id, name and coordinates with the shared session
     * token. If the fragment is still active, it moves there with preserve 1, so the address shown
     * is the suggestion's text.
     */
    private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            AutocompletePrediction autocompletePrediction = placesAdapter.getItem(position);

            if (autocompletePrediction != null) {
                String placeId = autocompletePrediction.getPlaceId();
                List<Place.Field> placeFields = Arrays.asList(Place.Field.ID, Place.Field.NAME, Place.Field.LAT_LNG);

                FetchPlaceRequest request = FetchPlaceRequest.builder(placeId, placeFields)
                        .setSessionToken(sessionToken)
                        .build();

                placesClient.fetchPlace(request).addOnSuccessListener(new OnSuccessListener<FetchPlaceResponse>() {
                    @Override
                    public void onSuccess(FetchPlaceResponse fetchPlaceResponse) {
                        if (!isFragmentActive())
                            return;
                        Place place = fetchPlaceResponse.getPlace();
                        LatLng latLng = place.getLatLng();
                        // Cleared so the camera idle after this move does not replace the picked
                        // text with a reverse-geocoded address.
                        followLocation = false;
                        moveToLocation(latLngToLocation(latLng), 1);
                    }
                });

                // Runs at once, before the fetch returns.
                AndroidUtilities.hideKeyboard(view);
                searchField.setSelection(0);
            }
        }
    };

    private AutocompleteSessionToken sessionToken;

    /**
     * Message codes for locationHandler. REVERSE_GEOCODE_DELAY is not a code: it is the 500 ms
     * wait used when scheduling ANIMATE_CAMERA.
     */
    @SuppressWarnings({"unused", "ConstantConditions"})
    private static class LocationHandlerMessages {
        public static final int ANIMATE_CAMERA = 200;
        public static final int REVERSE_GEOCODE = 100;
        public static final int REVERSE_GEOCODE_DELAY = 500;
        public static final int ASYNC_GEOCODE = 300;
    }

    /**
     * Receives reverse-geocode results. Both paths enable the next button and do nothing once the
     * fragment is inactive.
     */
    private final MiscUtils.OnGetAddressListener addressListener = new MiscUtils.OnGetAddressListener() {

        @Override
        public void onAddressFound(String address) {
            if (!isFragmentActive())
                return;
            addressView.setText(address);
            nextButton.setEnabled(true);
            // With the footer visible, the map is padded by its height. With it hidden, the footer
            // is scheduled to return 500 ms later unless the user is still touching the map.
            if (!footerHidden) {
                if (googleMap != null) {
                    googleMap.setPadding(0, 0, 0, footerLayout.getHeight());
                }
            } else {
                if (touchingMap)
                    return;
                locationHandler.removeMessages(LocationHandlerMessages.ANIMATE_CAMERA);
                locationHandler.sendMessageDelayed(
                        locationHandler.obtainMessage(LocationHandlerMessages.ANIMATE_CAMERA),
                        LocationHandlerMessages.REVERSE_GEOCODE_DELAY);
            }
        }

        @Override
        public void onAddressFailed(double latitude, double longitude) {
            if (!isFragmentActive())
                return;
            // On failure the raw coordinates are shown through the label's format string;
            // Locale.ENGLISH keeps the number format the same on every device.
            addressView.setText(String.format(Locale.ENGLISH,
                    getString(R.string.label_latitude_longitude), latitude, longitude));
            nextButton.setEnabled(true);
        }
    };

    /**
     * Every delayed message is posted here so a newer event can cancel it with removeMessages.
     */
    private final Handler locationHandler = new LocationChangeHandler(this);

    /**
     * Static and holding only a weak reference, so queued messages do not keep a destroyed
     * fragment alive; messages for a collected or inactive fragment are dropped.
     */
    private static class LocationChangeHandler extends Handler {

        private LocationChangeHandler(BreakdownLocationFragment fragment) {
            fragmentRef = new WeakReference<>(fragment);
        }

        private final WeakReference<BreakdownLocationFragment> fragmentRef;

        public void handleMessage(Message message) {

            BreakdownLocationFragment fragment = fragmentRef.get();

            if (fragment == null || !fragment.isFragmentActive())
                return;

            switch (message.what) {
                // Shows the footer again if a gesture hid it.
                case LocationHandlerMessages.ANIMATE_CAMERA:
                    if (fragment.footerHidden) {
                        fragment.toggleFooter(false);
                    }
                    break;
                case LocationHandlerMessages.REVERSE_GEOCODE:
                case LocationHandlerMessages.ASYNC_GEOCODE:
                    // Messages from scheduleLocationLookup carry no location, so the camera target
                    // is used; if the map has been released, the message is dropped.
                    Location location = (Location) message.obj;
                    if (location == null) {
                        if (fragment.googleMap == null)
                            return;
                        location = MiscUtils.toLocation(fragment.googleMap.getCameraPosition().target);
                    }
                    // The handled point becomes the breakdown location, and the next button stays
                    // disabled until an address is shown.
                    fragment.breakdownLocation = location;
                    fragment.nextButton.setEnabled(false);
                    // REVERSE_GEOCODE asks for an address with the API key and reports to
                    // addressListener; ASYNC_GEOCODE shows the search text at once and enables the
                    // button.
                    if (message.what == LocationHandlerMessages.REVERSE_GEOCODE) {
                        MiscUtils.reverseGeocode(location.getLatitude(), location.getLongitude(),
                                fragment.getString(R.string.google_map_api_key), fragment.addressListener);
                    } else if (message.what == LocationHandlerMessages.ASYNC_GEOCODE) {
                        fragment.addressView.setText(fragment.searchField.getText());
                        fragment.nextButton.setEnabled(true);
                    }
                default:
                    break;

            }
        }
    }
}
