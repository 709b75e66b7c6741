/*
 * Shows the current user's pending breakdown job: the assignee's details, a map with breakdown,
 * tow and assignee markers, and a travel-time ETA. The job comes from SharedPreferences, the saved
 * Bundle or a web service call, and each load path ends in onJobReady. For tracked (non-adhoc)
 * jobs, onJobReady starts a 30-second poll of the assignee's location on a single-thread executor.
 * Each changed location redraws the car marker, may refit the camera, and requests a new ETA at
 * most every two minutes. The map field is set by onMapReady and cleared in onPause and onDestroy,
 * so marker updates run only while it is non-null. The camera position is kept in
 * SharedPreferences or in the saved Bundle, depending on activity.loadMapStatePreference().
 */
package com.garnelor.breakdownservice.fragment;

import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.location.Location;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.gson.Gson;
import com.garnelor.breakdownservice.R;
import com.garnelor.breakdownservice.UserSession;
import com.garnelor.breakdownservice.adapter.ClickableResourceAdapter;
import com.garnelor.breakdownservice.model.JobAssignee;
import com.garnelor.breakdownservice.model.JobAssigneeLocationResponse;
import com.garnelor.breakdownservice.model.JobDetailResponse;
import com.garnelor.breakdownservice.model.MapStateModel;
import com.garnelor.breakdownservice.model.PendingJobDetail;
import com.garnelor.breakdownservice.model.PendingJobResponse;
import com.garnelor.breakdownservice.model.SelectSlideshowResponse;
import com.garnelor.breakdownservice.util.AlertUtils;
import com.garnelor.breakdownservice.util.ImageUtils;
import com.garnelor.breakdownservice.util.MiscUtils;
import com.garnelor.breakdownservice.util.WebServiceUtils;
import com.garnelor.breakdownservice.view.CustomViewPager;
import com.garnelor.breakdownservice.webservice.GoogleMapWebService;
import com.garnelor.breakdownservice.webservice.MapInfoWindowAdapter;

import java.util.Date;
import java.util.Locale;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * Passes itself as the map-ready callback to showMap and showMapDefaultZoom, and registers itself
 * as the map-click listener in onMapReady.
 */
public class PendingJobFragment extends BaseJobFragment implements OnMapReadyCallback, GoogleMap.OnMapClickListener {
    /**
     * Built from Class.toString(), so the key reads "class
     * com.garnelor.breakdownservice.fragment.PendingJobFragment.MapState". The same key is used in
     * the default SharedPreferences and in the saved-instance Bundle.
     */
    private static final String mapStateKey = PendingJobFragment.class + ".MapState";
    /**
     * Wall-clock time of the last ETA request. Starting at 0 means the first changed location
     * always requests an ETA, since any current time minus 0 exceeds the interval.
     */
    private long lastUpdateMillis = 0;
    /**
     * Two minutes, 2*60*1000 = 120000 ms. The long difference in fetchAssigneeLocation is widened
     * to float for the comparison.
     */
    private final float updateIntervalMs = 2*60*1000;

    private CustomViewPager viewPager;
    private ClickableResourceAdapter slideshowAdapter;
    private View noTrackingView;
    private ImageView iconView;
    private TextView nameView;
    private TextView plateView;
    private TextView carTypeView;

    /**
     * Last reported assignee position, null until the first successful poll. onPause resets it to
     * null, so the first poll after a resume always counts as a change and redraws the car marker.
     */
    private Location assigneeLocation;
    /**
     * Several helpers, such as isTowing, updateBreakdownMarker and fetchEta, read this without a
     * null check and rely on callers having set it.
     */
    private PendingJobDetail jobDetail;
    /**
     * Null whenever no map is ready or the fragment is paused. Every call site of the marker
     * helpers checks it first, or runs inside onMapReady after it is assigned.
     */
    private volatile GoogleMap map;
    private View rootView;
    /**
     * Each marker is removed before it is added again, so the map holds at most one of each kind.
     */
    private Marker carMarker;
    private Marker breakdownMarker;
    private Marker towMarker;
    /**
     * Created lazily by startTracking and shut down in onDestroy. pollFuture is the latest
     * repeating task and is cancelled in onPause.
     */
    private ScheduledExecutorService executor;
    private ScheduledFuture<?> pollFuture;
    /**
     * The camera that onMapReady restores. It is filled by onPause, captureMapState, the stored
     * preference or the saved Bundle.
     */
    private CameraPosition cameraPosition;
    /**
     * Set to false once the reassigned dialog's OK button is clicked, and read through isActive.
     */
    private boolean active = true;
    /**
     * While true, the next updateMapBounds refits the camera. It is cleared only once a fit that
     * includes the assignee is scheduled, so later polls leave the camera where it is.
     */
    private boolean shouldUpdateMapBounds = true;
    /**
     * A pending request to show the feedback dialog, consumed by checkFeedback.
     */
    private boolean showFeedback = false;
    /**
     * Title of the car marker. It stays empty until a directions response yields a duration; a
     * restored Bundle without the key sets it to "--".
     */
    private String eta = "";

    private String screenName = "Pending Job";

    /**
     * The argument Bundle is empty; the job is located at runtime instead.
     */
    public static PendingJobFragment newInstance() {
        PendingJobFragment fragment = new PendingJobFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_eta, container, false);
        return view;
    }

    /**
     * Type matching ignores case. A job counts as towing when its type is "Towing", or "Flat Tyre"
     * with a service containing "tow" after lowercasing. For example, type "flat tyre" with
     * service "Tow to garage" gives true.
     */
    private Boolean isTowing() {
        return jobDetail.BreakdownType != null &&
                (jobDetail.BreakdownType.equalsIgnoreCase("Towing") ||
                (jobDetail.BreakdownType.equalsIgnoreCase("Flat Tyre") && jobDetail.BreakdownService.toLowerCase().contains("tow")));
    }

    /**
     * Redraws the breakdown marker at the job's coordinates and, for towing jobs, the tow
     * destination marker as well. Needs map and jobDetail to be non-null.
     */
    private void updateBreakdownMarker() {
        if(breakdownMarker != null) {
            breakdownMarker.remove();
        }
        BitmapDescriptor breakdownIcon = BitmapDescriptorFactory.fromResource(R.drawable.location_map);
        breakdownMarker = map.addMarker(new MarkerOptions().position(new LatLng(jobDetail.BreakdownLocationLat, jobDetail.BreakdownLocationLng))
                .icon(breakdownIcon)
                .title(getString(R.string.label_breakdown_location)));
        if(isTowing()) {
            updateTowMarker();
        }
    }

    /**
     * Places the tow destination marker from TowLocationLat and TowLocationLng. It is reached only
     * through updateBreakdownMarker for towing jobs.
     */
    private void updateTowMarker() {
        if (towMarker != null) {
            towMarker.remove();
        }
        BitmapDescriptor towDestinationIcon = BitmapDescriptorFactory.fromResource(R.drawable.location_wrench);
        towMarker = map.addMarker(new MarkerOptions().position(new LatLng(jobDetail.TowLocationLat, jobDetail.TowLocationLng))
                .icon(towDestinationIcon)
                .title(getString(R.string.label_tow_location)));
    }

    /**
     * Recreates the car marker at assigneeLocation with eta as its title. A newly added marker
     * starts with its info window hidden, so the window is opened again whenever there is an ETA.
     */
    private void updateCarMarker() {
        if (carMarker != null) {
            carMarker.remove();
        }
        BitmapDescriptor carIcon = BitmapDescriptorFactory.fromResource(R.drawable.car_map);
        carMarker = map.addMarker(new MarkerOptions()
                .position(new LatLng(assigneeLocation.getLatitude(), assigneeLocation.getLongitude()))
                .icon(carIcon)
                .title(eta));

        // Show the ETA when there is one
        if(eta != null && !eta.isEmpty() && !carMarker.isInfoWindowShown()) {
            carMarker.showInfoWindow();
        }
    }

    /**
     * Clears anything left from an earlier map and sets the UI options. It then draws the
     * breakdown marker and restores the cached camera if there is one. Next it draws the car
     * marker if a location is known, and finally asks updateMapBounds for a fit. With a cached
     * camera, shouldUpdateMapBounds keeps its current value, so the restored view is kept unless a
     * refit was already pending.
     */
    @Override
    public void onMapReady(GoogleMap googleMap) {
        map = googleMap;
        map.clear();
        map.setOnMapClickListener(this);

        map.getUiSettings().setTiltGesturesEnabled(false);
        map.getUiSettings().setMapToolbarEnabled(false);
        map.getUiSettings().setCompassEnabled(true);
        map.getUiSettings().setZoomGesturesEnabled(true);
        map.getUiSettings().setIndoorLevelPickerEnabled(false);

        // Make sure the type is normal
        map.setMapType(GoogleMap.MAP_TYPE_NORMAL);

        map.setBuildingsEnabled(false);
        map.setIndoorEnabled(false);

        if(jobDetail != null) {
            updateBreakdownMarker();
        }

        // Even turning the my-location layer off can throw SecurityException without the location
        // permission, so the call is wrapped.
        try {
            map.setMyLocationEnabled(false);
        } catch (SecurityException ex) {
            // Not handled
        }

        if(cameraPosition != null) {
            // Restore previous camera position
            map.moveCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));
        } else {
            // Without a saved camera there is nothing to restore, so the markers are always
            // fitted.
            shouldUpdateMapBounds = true;
        }

        // Set the info window adapter
        map.setInfoWindowAdapter(new MapInfoWindowAdapter(getContext()));

        if(assigneeLocation != null) {
            updateCarMarker();
        }

        updateMapBounds();
    }

    /**
     * Returns without acting when there is no job or the activity is paused. Also does nothing
     * when the job has no assignee; otherwise it shows the driver feedback dialog for the job
     * through showDialog.
     */
    public void showFeedbackDialog() {
        if(jobDetail == null || activity.isPaused) {
            return;
        }

        final JobAssignee assignee = jobDetail.Assignee;
        if(assignee != null) {
            DialogFragment dialog = DriverFeedbackDialogFragment.newInstance(activity, jobDetail.JobRequestID, assignee.FullName, assignee.ProfilePic, true);
            showDialog(dialog);
        }
    }

    /**
     * Asks for confirmation before dialing the assignee's phone. If MiscUtils.dialPhone returns
     * false, a toast reports it. The open, Yes and No actions are each tracked as separate events.
     */
    private void showCallForHelpDialog() {
        activity.trackEvent(screenName, "Call for help");
        YesNoDialogFragment dialog = YesNoDialogFragment.newInstance(null, getString(R.string.title_call_professional), getString(R.string.btn_text_no), getString(R.string.btn_text_yes), new YesNoDialogFragment.YesNoDialogListener() {
            @Override
            public void onYesClicked(DialogFragment dialog) {
                if (!(MiscUtils.dialPhone(activity, jobDetail.Assignee.PhoneNumber))) {
                    Toast.makeText(activity, getString(R.string.toast_no_dial_activity), Toast.LENGTH_LONG).show();
                }

                dialog.dismiss();
                activity.trackEvent(screenName, "Call for help - Yes");
            }

            @Override
            public void onNoClicked(DialogFragment dialog) {
                dialog.dismiss();
                activity.trackEvent(screenName, "Call for help - No");
            }
        });
        dialog.show(activity.getSupportFragmentManager(), "CallForHelpDialog");
    }

    /**
     * AlertDialog buttons exist only once the dialog is shown, so OK gets its own listener in
     * onShow rather than through the builder. Clicking it marks the fragment inactive, calls
     * updateUserState(5, true) and then dismisses the dialog.
     */
    public void showReassignedDialog() {
        final AlertDialog dialog = new AlertDialog.Builder(activity)
                .setTitle(getString(R.string.title_message))
                .setMessage(getString(R.string.message_reassigned))
                .setNeutralButton(android.R.string.ok, null)
                .create();
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialogInterface) {
                Button neutralButton = dialog.getButton(DialogInterface.BUTTON_NEUTRAL);
                neutralButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        active = false;
                        updateUserState(5, true);
                        dialog.dismiss();
                    }
                });
            }
        });
        dialog.show();
    }

    /**
     * Tracks the tap and then opens the call confirmation dialog.
     */
    private View.OnClickListener callDriverListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            activity.trackEvent(screenName, "Call Professional");
            showCallForHelpDialog();
        }
    };

    /**
     * Loads one job by id, with the progress bar shown while waiting. Only a 200 response whose
     * status is "COMPLETED" is displayed, followed by the feedback dialog. Any other status or
     * return code calls updateUserState(0, true) and logs the return description. A network
     * failure shows the load-failure alert.
     */
    private void fetchJobDetailsById(int jobId) {
        activity.showProgressBar(true);

        WebServiceUtils.getJobWebService(getContext()).getJobDetails(jobId, new Callback<JobDetailResponse>() {
            @Override
            public void success(JobDetailResponse jobDetailResponse, Response response) {
                // Each web service callback in this class returns early unless isFragmentActive()
                // holds, before touching views or the activity.
                if (!isFragmentActive()) return;
                activity.showProgressBar(false);
                if (jobDetailResponse.getReturnCode() == 200) {
                    jobDetail = new PendingJobDetail(jobDetailResponse);
                    if(jobDetail.Status.equals("COMPLETED")) {
                        onJobReady();
                        showFeedbackDialog();
                    } else {
                        activity.updateUserState(0, true);
                        Log.e(screenName, jobDetailResponse.getReturnDesc());
                    }
                } else {
                    activity.updateUserState(0, true);
                    Log.e(screenName, jobDetailResponse.getReturnDesc());
                }
            }

            @Override
            public void failure(RetrofitError retrofitError) {
                if (!isFragmentActive()) return;
                activity.showProgressBar(false);
                showLoadFailure();
            }
        });
    }

    /**
     * Requests the user's pending jobs. A 200 response with a non-empty list shows its last
     * element; for example, a list of three jobs shows the one at index 2. A 404 falls back to
     * fetchJobDetailsById with the session's current job id, and any other result shows the
     * load-failure alert.
     */
    private void fetchPendingJob() {
        activity.showProgressBar(true);

        int userId = UserSession.getInstance().getUserID();
        WebServiceUtils.getJobWebService(getContext()).getPendingJobDetails(userId, new Callback<PendingJobResponse>() {
            @Override
            public void success(PendingJobResponse pendingJobResponse, Response response) {
                if (!isFragmentActive()) return;
                activity.showProgressBar(false);
                if (pendingJobResponse.getReturnCode() == 200 &&
                        pendingJobResponse.List != null && !pendingJobResponse.List.isEmpty()) {
                    // Get the latest job
                    jobDetail = pendingJobResponse.List.get(pendingJobResponse.List.size() - 1);
                    onJobReady();
                } else if(pendingJobResponse.getReturnCode() == 404) { // Not found
                    fetchJobDetailsById(UserSession.getInstance().getCurrentJobId());
                } else {
                    showLoadFailure();
                }
            }

            @Override
            public void failure(RetrofitError retrofitError) {
                if (!isFragmentActive()) return;
                activity.showProgressBar(false);
                showLoadFailure();
            }
        });
    }

    /**
     * Skipped once the activity is finishing.
     */
    private void showLoadFailure() {
        if(!activity.isFinishing()) {
            DialogFragment dialog = AlertDialogFragment.newInstance(null, getString(R.string.title_Load_job_unsuccessful));
            dialog.show(activity.getSupportFragmentManager(), "pendingJoblistener");
        }
    }

    /**
     * Fills the assignee card and reveals the root view. Adhoc jobs get the no-tracking layout,
     * inflated from its ViewStub on first use and only made visible afterwards, because a ViewStub
     * can be inflated once. Other jobs get the breakdown marker on an existing map, or a new map
     * at default zoom, and the no-tracking layout is hidden. Without an assignee nothing is shown
     * and updateUserState(0, true) is called instead.
     */
    private void showAssignee() {
        final JobAssignee assignee = jobDetail.Assignee;

        if(assignee != null) {
            nameView.setText(assignee.FullName);
            plateView.setText(assignee.VehicleId);
            carTypeView.setText(assignee.VehicleBrand + " " + assignee.VehicleModel);
            ImageUtils.loadImage(iconView, assignee.ProfilePic);

            if(jobDetail.IsAdhoc) {
                if(noTrackingView == null) {
                    ViewStub stub = (ViewStub) getView().findViewById(R.id.layoutNoTracking);
                    noTrackingView = stub.inflate();
                } else {
                    noTrackingView.setVisibility(View.VISIBLE);
                }
            } else {
                if(map != null) {
                    updateBreakdownMarker();
                } else {
                    showMapDefaultZoom(R.id.layoutMap, this, false,
                            jobDetail.BreakdownLocationLat, jobDetail.BreakdownLocationLng);
                }

                if(noTrackingView != null) {
                    noTrackingView.setVisibility(View.GONE);
                }
            }
            rootView.setVisibility(View.VISIBLE);
        } else {
            activity.updateUserState(0, true);
        }
    }

    /**
     * Runs once the map has loaded, when a bounds update with padding can use the map's size. It
     * fits the breakdown point, the assignee and, for towing jobs, the tow point, using 115 px of
     * padding. If animateCamera throws IllegalStateException, the same bounds are tried again with
     * 55 px.
     */
    private GoogleMap.OnMapLoadedCallback mapLoadedCallback = new GoogleMap.OnMapLoadedCallback() {
        @Override
        public void onMapLoaded() {
            if (assigneeLocation != null) {
                LatLngBounds.Builder builder = new LatLngBounds.Builder();
                builder.include(new LatLng(jobDetail.BreakdownLocationLat, jobDetail.BreakdownLocationLng));
                builder.include(new LatLng(assigneeLocation.getLatitude(), assigneeLocation.getLongitude()));

                if(isTowing()) {
                    builder.include(new LatLng(jobDetail.TowLocationLat, jobDetail.TowLocationLng));
                }

                LatLngBounds bounds = builder.build();
                final CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLngBounds(bounds, 115);

                try {
                    map.animateCamera(cameraUpdate);
                } catch (IllegalStateException ex) {
                    // Retry with a smaller padding
                    map.animateCamera(CameraUpdateFactory.newLatLngBounds(bounds, 55));
                }
            }
        }
    };

    /**
     * Does nothing without a map, a job or a pending refit. With an assignee location, it hands
     * the fit to mapLoadedCallback and clears the flag, so the fit happens once. Without a
     * location, it zooms to level 8 on the breakdown point and leaves the flag set, so the first
     * location still triggers a fit.
     */
    private void updateMapBounds() {
        if (map == null) return;

        if (jobDetail != null && shouldUpdateMapBounds) {
            if (assigneeLocation != null) {
                map.setOnMapLoadedCallback(mapLoadedCallback);
                shouldUpdateMapBounds = false;
            } else {
                CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLngZoom(new LatLng(jobDetail.BreakdownLocationLat,
                        jobDetail.BreakdownLocationLng), 8);
                map.animateCamera(cameraUpdate);
            }
        }
    }

    /**
     * Polls right away and then every 30 seconds on a single background thread. Each run reads
     * jobDetail.Assignee.FollowerID afresh. onJobReady calls this for non-adhoc jobs, and onPause
     * cancels the returned future.
     */
    private void startTracking() {
        if(executor == null) {
            executor = Executors.newSingleThreadScheduledExecutor();
        }

        pollFuture = executor.scheduleAtFixedRate(new Runnable() {
            @Override
            public void run() {
                fetchAssigneeLocation(jobDetail.Assignee.FollowerID);
            }
        }, 0, 30, TimeUnit.SECONDS);
    }

    /**
     * Acts only on a 200 response whose coordinates differ from assigneeLocation, or when no
     * location is known yet. An unchanged position therefore causes no marker redraw, camera move
     * or ETA request. Failures are dropped, and the next scheduled poll simply tries again.
     */
    private void fetchAssigneeLocation(int assigneeId) {
        WebServiceUtils.getFleetWebService(getContext()).getAssigneeLocation(assigneeId, 9, new Callback<JobAssigneeLocationResponse>() {
            @Override
            public void success(JobAssigneeLocationResponse jobAssigneeLocationResponse, Response response) {
                if (!isFragmentActive()) return;
                if (jobAssigneeLocationResponse.getReturnCode() == 200 &&
                        (assigneeLocation == null || (assigneeLocation.getLatitude() != jobAssigneeLocationResponse.Latitude ||
                                assigneeLocation.getLongitude() != jobAssigneeLocationResponse.Longitude))) {
                    assigneeLocation = MiscUtils.createLocation(jobAssigneeLocationResponse.Latitude, jobAssigneeLocationResponse.Longitude, "AssigneeLocation");

                    // Only fetch ETA every 2 minutes
                    long currentMillis = new Date().getTime();
                    // For example, with lastUpdateMillis at 0 the first change always fetches. A
                    // change 90 s later gives 90000, which is not above 120000, so it is skipped.
                    // A change 150 s after the fetch passes.
                    if(currentMillis - lastUpdateMillis > updateIntervalMs) {
                        lastUpdateMillis = currentMillis;
                        fetchEta(assigneeLocation);
                    }

                    if(map != null) {
                        updateCarMarker();
                        // Update the camera to cover everything in the screen
                        updateMapBounds();
                    }
                }
            }

            @Override
            public void failure(RetrofitError retrofitError) {
                // Ignore failure
            }
        });
    }

    /**
     * Also caches the camera position for onMapReady. Without a map, as after onPause, the cached
     * position is used. Returns null when there is neither.
     */
    private String captureMapState() {
        if(map != null) {
            cameraPosition = map.getCameraPosition();
        }
        if(cameraPosition != null) {
            MapStateModel mapState = new MapStateModel();
            mapState.Zoom = cameraPosition.zoom;
            mapState.Bearing = cameraPosition.bearing;
            mapState.Latitude = cameraPosition.target.latitude;
            mapState.Longitude = cameraPosition.target.longitude;
            mapState.Tilt = cameraPosition.tilt;
            // Stored as MapStateModel JSON holding zoom, bearing, target latitude and longitude,
            // and tilt; parseCameraPosition rebuilds the camera from it.
            return new Gson().toJson(mapState);
        }

        return null;
    }

    /**
     * The inverse of captureMapState. A null string, or JSON that Gson turns into null, gives
     * null, so callers keep their current cameraPosition.
     */
    private CameraPosition parseCameraPosition(String json) {
        if(json != null) {
            MapStateModel mapState = new Gson().fromJson(json, MapStateModel.class);
            if(mapState != null) {
                LatLng target = new LatLng(mapState.Latitude, mapState.Longitude);
                return new CameraPosition.Builder()
                        .target(target)
                        .zoom(mapState.Zoom)
                        .bearing(mapState.Bearing)
                        .tilt(mapState.Tilt)
                        .build();
            }
        }

        return null;
    }

    /**
     * Requests the travel time from the given location to the breakdown location and shows it as the ETA.
     *
     * @param from the assignee's location
     */
    private void fetchEta(Location from) {
        if(from != null) {
            GoogleMapWebService mapService = WebServiceUtils.getGoogleMapWebService();
            // Locale.ENGLISH keeps %f using a dot as the decimal separator, e.g. 1.5 becomes
            // "1.500000". A comma-decimal locale would otherwise garble the coordinate pairs. The
            // destination is always the breakdown point, even for towing jobs.
            mapService.getDirection(String.format(Locale.ENGLISH, "%f,%f", from.getLatitude(), from.getLongitude()),
                    String.format(Locale.ENGLISH, "%f,%f", jobDetail.BreakdownLocationLat, jobDetail.BreakdownLocationLng),
                    getString(R.string.google_map_api_key),
                    new Callback<GoogleMapWebService.DirectionResponse>() {
                        @Override
                        public void success(GoogleMapWebService.DirectionResponse directionResponse, Response response) {
                            if(!isFragmentActive()) return;

                            String duration = "";
                            // Uses only the first leg of the first route, and only for an "OK"
                            // status. duration_in_traffic text is preferred, with plain duration
                            // text as the fallback.
                            if(directionResponse != null &&
                                    directionResponse.status != null && !directionResponse.status.isEmpty() &&
                                    directionResponse.status.equalsIgnoreCase("OK") &&
                                    directionResponse.routes.size() > 0 &&
                                    directionResponse.routes.get(0).legs.size() > 0) {
                                GoogleMapWebService.Leg leg = directionResponse.routes.get(0).legs.get(0);
                                if(leg.duration_in_traffic != null && leg.duration_in_traffic.text != null) {
                                    duration = leg.duration_in_traffic.text;
                                } else if(leg.duration != null && leg.duration.text != null) {
                                    duration = leg.duration.text;
                                }
                            }

                            if(!duration.isEmpty()) {
                                // For example, "12 mins" becomes "12 MINS". An empty duration
                                // leaves both eta and the marker unchanged.
                                duration = duration.toUpperCase();
                                eta = duration;

                                if(carMarker != null) {
                                    carMarker.setTitle(eta);
                                    // Hiding and then showing the info window redraws it with the
                                    // new title.
                                    carMarker.hideInfoWindow();
                                    carMarker.showInfoWindow();
                                }
                            }
                        }

                        @Override
                        public void failure(RetrofitError retrofitError) {
                            // Ignore failure
                        }
                    });
        }
    }

    /**
     * Writes the job as JSON under "PendingJob", or removes that key when given null. onCreate
     * reads the key back and then clears it.
     */
    private void saveJob(PendingJobDetail jobDetail) {
        String json = jobDetail != null ? new Gson().toJson(jobDetail) : null;

        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(activity);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        if(json != null) {
            editor.putString("PendingJob", json);
        } else if(sharedPreferences.contains("PendingJob")) {
            editor.remove("PendingJob");
        }

        editor.apply();
    }

    /**
     * Writes or removes the camera JSON under mapStateKey in the default preferences. apply()
     * commits asynchronously.
     */
    private void saveMapState(String json) {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(activity);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        if(json != null) {
            editor.putString(mapStateKey, json);
        } else if (sharedPreferences.contains(mapStateKey)) {
            editor.remove(mapStateKey);
        }

        editor.apply();
    }

    /**
     * Also called from onViewStateRestored with the same Bundle. The job is taken from the Bundle
     * only when none was loaded from preferences. showFeedback is overwritten: it becomes true
     * only in user state 4 when the rating dialog was not showing at save time.
     */
    private void restoreState(Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            if(jobDetail == null) {
                jobDetail = savedInstanceState.getParcelable("PendingJob");
            }
            shouldUpdateMapBounds = savedInstanceState.getBoolean("ShouldUpdateMapBound", true);
            showFeedback = UserSession.getInstance().getCurrentUserState() == 4 &&
                    !savedInstanceState.getBoolean("IsRatingDialogVisible", false);
            eta = savedInstanceState.getString("ETA", "--");
        }
    }

    /**
     * Called from onResume. Shows the feedback dialog in user state 4 or when a request is
     * pending, then clears the request. It also tracks an event that carries the job id when a job
     * is known.
     */
    public void checkFeedback() {
        if (!isFragmentActive()) return;

        if(UserSession.getInstance().getCurrentUserState() == 4) {
            showFeedback = true;
        }

        if (showFeedback) {
            showFeedbackDialog();
            showFeedback = false;
            try {
                JSONObject props = new JSONObject();
                if(jobDetail != null) {
                    props.put("JobId", jobDetail.JobRequestID);
                }
                activity.trackEventWithData("Show feedback dialog", props);
            } catch (JSONException e) {
                Log.e("PendingJobFragment", "Unable to add properties to JSONObject", e);
            }
        }
    }

    /**
     * The shared end point of the load paths, and of each onResume that has a job. It fills the
     * views, starts polling for tracked jobs again after onPause cancelled it, and tracks a view
     * event.
     */
    private void onJobReady() {
        showAssignee();

        if (jobDetail != null && jobDetail.Assignee != null) {
            if (!jobDetail.IsAdhoc) {
                startTracking();
            }

            try {
                JSONObject props = new JSONObject();
                props.put("JobId", jobDetail.JobRequestID);
                activity.trackEventWithData("Show pending job", props);
            } catch (JSONException e) {
                Log.e("PendingJobFragment", "Unable to add properties to JSONObject", e);
            }
        }
    }

    /**
     * Loads the "Tracking" slides, sized to the screen width, into the view pager. On failure or a
     * non-200 code, no adapter is set.
     */
    private void loadSlideshow() {
        WebServiceUtils.getBreakdownServiceWebService(getContext()).selectSlideshow("Tracking", MiscUtils.getScreenWidth(activity),
                new Callback<SelectSlideshowResponse>() {
                    @Override
                    public void success(SelectSlideshowResponse response, Response response2) {
                        if (!isFragmentActive()) return;
                        if(response != null &&
                                response.getReturnCode() == 200) {
                            slideshowAdapter = new ClickableResourceAdapter(activity, response.List);
                            viewPager.setAdapter(slideshowAdapter);
                            slideshowAdapter.notifyDataSetChanged();
                        }
                    }

                    @Override
                    public void failure(RetrofitError error) {
                        // Ignore failure
                    }
                });
    }

    @Override
    public void onMapClick(LatLng latLng) {

    }

    /**
     * Order matters here. In user state 4 the job stored in preferences is loaded first, so
     * restoreState keeps it over the Bundle copy. When the activity keeps map state in
     * preferences, the stored camera is read and removed and that setting is switched off. Last, a
     * map is created for tracked jobs, so onMapReady can draw the breakdown marker.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(activity);

        if (UserSession.getInstance().getCurrentUserState() == 4 && sharedPreferences.contains("PendingJob")) {
            String json = sharedPreferences.getString("PendingJob", null);
            if (json != null) {
                jobDetail = new Gson().fromJson(json, PendingJobDetail.class);
                showFeedback = true;
            }

            // The stored job is read only once
            saveJob(null);
        }

        restoreState(savedInstanceState);

        if(activity.loadMapStatePreference()) {
            cameraPosition = parseCameraPosition(sharedPreferences.getString(mapStateKey, null));
            if(cameraPosition != null) {
                saveMapState(null);
            }

            activity.saveMapStateSetting(false);
        }

        if(map == null && jobDetail != null && !jobDetail.IsAdhoc) {
            showMap(R.id.layoutMap, 8, this, false,
                    jobDetail.BreakdownLocationLat, jobDetail.BreakdownLocationLng);
        }
    }

    /**
     * In user state 4 the job is saved to preferences, so the next onCreate can reopen it for
     * feedback; any exception there is swallowed. The map and markers are then cleared, and the
     * executor is shut down, which stops further periodic runs.
     */
    @Override
    public void onDestroy() {
        // Runs before map is set to null below, since captureMapState reads it or the position
        // onPause cached.
        if (activity.loadMapStatePreference()) {
            saveMapState(captureMapState());
        }

        try {
            if (UserSession.isUserRegistered() && UserSession.getInstance().getCurrentUserState() == 4) {
                if (jobDetail != null) {
                    saveJob(jobDetail);
                }
            }
        } catch (Exception e) {}

        // Clean up
        if(map != null) {
            map.clear();
        }
        map = null;
        breakdownMarker = null;
        towMarker = null;

        if(executor != null) {
            executor.shutdown();
            executor = null;
        }

        super.onDestroy();
    }

    /**
     * Caches the camera, cancels the poll with interruption and forgets the assignee location. map
     * is then dropped so that callbacks arriving while paused skip marker updates. The inherited
     * paused flag is read by onResume.
     */
    @Override
    public void onPause() {
        super.onPause();

        if(map != null) {
            // Cache it because it's needed to restore the camera position
            cameraPosition = map.getCameraPosition();
        }

        if(pollFuture != null) {
            // Stop polling the assignee location
            pollFuture.cancel(true);
            assigneeLocation = null;
        }
        // Cleanup
        map = null;

        paused = true;
    }

    /**
     * Because onPause dropped the map, showAssignee inside onJobReady creates a new one for
     * tracked jobs, and a refit is requested for it. This runs before super.onResume.
     */
    @Override
    public void onResume() {
        if (paused) {
            shouldUpdateMapBounds = true;
        }

        if(jobDetail != null){
            onJobReady();
        }

        checkFeedback();

        super.onResume();
    }

    /**
     * Job-related keys are written only when there is a job. captureMapState always runs, which
     * also caches cameraPosition. Its JSON goes into the Bundle only when map state is not kept in
     * preferences; otherwise onDestroy stores it.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        if(jobDetail != null) {
            outState.putParcelable("PendingJob", jobDetail);
            outState.putBoolean("ShouldUpdateMapBound", shouldUpdateMapBounds);
            outState.putBoolean("IsRatingDialogVisible", isDialogShowing());
            outState.putString("ETA", eta);
        }

        String mapState = captureMapState();
        if(!activity.loadMapStatePreference()) {
            outState.putString(mapStateKey, mapState);
        }

        super.onSaveInstanceState(outState);
    }

    /**
     * The root view stays hidden until showAssignee. A job is fetched only when none came from
     * preferences or the Bundle: by the current job id in user state 4, otherwise from the pending
     * list.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        rootView = view;
        rootView.setVisibility(View.GONE);

        iconView = (ImageView) view.findViewById(R.id.imageViewIcon);
        nameView = (TextView) view.findViewById(R.id.textViewName);
        plateView = (TextView) view.findViewById(R.id.textViewPlateNumber);
        carTypeView = (TextView) view.findViewById(R.id.textViewCarType);

        // Start listen to clicks
        ImageView callIcon = (ImageView) view.findViewById(R.id.iconCallDriver);
        callIcon.setOnClickListener(callDriverListener);

        if(jobDetail == null) {
            if(UserSession.getInstance().getCurrentUserState() == 4) {
                fetchJobDetailsById(UserSession.getInstance().getCurrentJobId());
            } else {
                fetchPendingJob();
            }
        }

        TextView textViewJobSummary = (TextView) view.findViewById(R.id.textViewJobSummary);
        textViewJobSummary.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Opens the details of the session's current job, passing true for the cancel
                // button, and adds it to the back stack.
                JobDetailsFragment fragment = JobDetailsFragment.newInstanceWithCancelButton(UserSession.getInstance().getCurrentJobId(), true);
                replaceFragment(fragment, true);
            }
        });

        // Setup view pager
        viewPager = (CustomViewPager) view.findViewById(R.id.viewPager);
        viewPager.setPageMargin(getResources().getDimensionPixelSize(R.dimen.margin_5));
        // Keeps up to three pages on each side of the current one alive.
        viewPager.setOffscreenPageLimit(3);

        // The no-tracking view belongs to the old view, so it is inflated again when needed
        noTrackingView = null;

        loadSlideshow();
    }

    /**
     * A second restoreState pass. The camera is read from the Bundle only when none is cached and
     * preferences are not the store for map state. The key is then set to null in that Bundle, so
     * the camera is not parsed again.
     */
    @Override
    public void onViewStateRestored(Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);

        if(savedInstanceState == null) return;
        restoreState(savedInstanceState);

        if (cameraPosition == null && !activity.loadMapStatePreference()) {
            // Parse the camera position from the bundle
            String json = savedInstanceState.getString(mapStateKey, null);
            if (json != null) {
                cameraPosition = parseCameraPosition(json);
                savedInstanceState.putString(mapStateKey, null);
            }
        }
    }

    /**
     * Consumes the back press by returning true and shows a cancel-job confirmation instead. Yes
     * opens CancelServiceDialogFragment for the current job id, and both answers are tracked.
     */
    @Override
    public boolean popBackStack() {
        activity.trackEvent(screenName, "Cancel");

        AlertUtils.showCancelJobDialog(activity, new YesNoDialogFragment.YesNoDialogListener() {
            @Override
            public void onYesClicked(DialogFragment dialog) {
                DialogFragment cancelDialog = CancelServiceDialogFragment.newInstance(activity, UserSession.getInstance().getCurrentJobId());
                cancelDialog.show(getFragmentManager(), "CancelJobConfirmationDialog");
                dialog.dismiss();
                activity.trackEvent(screenName, "Cancel - Yes");
            }

            @Override
            public void onNoClicked(DialogFragment dialog) {
                dialog.dismiss();
                activity.trackEvent(screenName, "Cancel - No");
            }
        });

        return true;
    }

    /**
     * Turns false after the reassigned dialog's OK button is clicked.
     */
    public boolean isActive() {
        return active;
    }
}
