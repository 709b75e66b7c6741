/*
 * Hosts the breakdown-request flow and the side navigation drawer, and swaps home fragments
 * according to a numeric user state kept in UserSession. That state is written from three places:
 * the current-job or pending-job fetch started in onResume, the "JobUpdate" local broadcast, and a
 * successful job submission. Each of these rewrites the state and then redraws the home screen
 * through onDrawerItemSelected(3) or updateUserState. The fragments of the request flow share the
 * selections and prices stored in this activity's fields, and those fields survive recreation
 * through onSaveInstanceState and restoreState. The isPaused flag is set in onPause and cleared in
 * onResume, and every asynchronous callback checks it before it touches fragments or dialogs.
 */
package com.garnelor.breakdownservice;

import android.Manifest;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.IntentSender;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.work.Constraints;
import androidx.work.Data;
import androidx.work.NetworkType;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

import com.facebook.AccessToken;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.HttpMethod;
import com.facebook.appevents.AppEventsLogger;
import com.facebook.login.LoginManager;
import com.freshchat.consumer.sdk.Freshchat;
import com.freshchat.consumer.sdk.FreshchatCallbackStatus;
import com.freshchat.consumer.sdk.UnreadCountCallback;
import com.google.android.gms.common.api.ResolvableApiException;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.auth.FirebaseAuth;
import com.google.gson.Gson;
import com.garnelor.breakdownservice.fragment.AboutUsFragment;
import com.garnelor.breakdownservice.fragment.AddCarFragment;
import com.garnelor.breakdownservice.fragment.AlertDialogFragment;
import com.garnelor.breakdownservice.fragment.BaseHomeFragment;
import com.garnelor.breakdownservice.fragment.BaseJobFragment;
import com.garnelor.breakdownservice.fragment.BaseMenuFragment;
import com.garnelor.breakdownservice.fragment.BreakdownServiceConfirmationFragment;
import com.garnelor.breakdownservice.fragment.BreakdownServiceDetailFragment;
import com.garnelor.breakdownservice.fragment.BreakdownTypeFragment;
import com.garnelor.breakdownservice.fragment.ChooseVehicleFragment;
import com.garnelor.breakdownservice.fragment.EditProfileFragment;
import com.garnelor.breakdownservice.fragment.MechanicSearchingFragment;
import com.garnelor.breakdownservice.fragment.NavigationDrawerFragment;
import com.garnelor.breakdownservice.fragment.PendingJobFragment;
import com.garnelor.breakdownservice.fragment.PrivacyPolicyFragment;
import com.garnelor.breakdownservice.fragment.RescueMeFragment;
import com.garnelor.breakdownservice.fragment.ScheduledJobFragment;
import com.garnelor.breakdownservice.fragment.ServiceCenterListFragment;
import com.garnelor.breakdownservice.fragment.SignUpFragment;
import com.garnelor.breakdownservice.fragment.TermsAndConditionsFragment;
import com.garnelor.breakdownservice.fragment.YesNoDialogFragment;
import com.garnelor.breakdownservice.model.BaseResponse;
import com.garnelor.breakdownservice.model.Battery;
import com.garnelor.breakdownservice.model.JobDetailResponse;
import com.garnelor.breakdownservice.model.JobPriceResponse;
import com.garnelor.breakdownservice.model.JobRequestIDResponse;
import com.garnelor.breakdownservice.model.JobRequestInput;
import com.garnelor.breakdownservice.model.PendingJobDetail;
import com.garnelor.breakdownservice.model.PendingJobResponse;
import com.garnelor.breakdownservice.model.ServiceCenter;
import com.garnelor.breakdownservice.model.UserInfo;
import com.garnelor.breakdownservice.model.Vehicle;
import com.garnelor.breakdownservice.util.FreshchatUtils;
import com.garnelor.breakdownservice.util.ImageUtils;
import com.garnelor.breakdownservice.util.MiscUtils;
import com.garnelor.breakdownservice.util.ToolbarNavigationUtil;
import com.garnelor.breakdownservice.util.WebServiceUtils;
import com.garnelor.breakdownservice.webservice.FleetWebService;
import com.garnelor.breakdownservice.webservice.JobWebService;
import com.garnelor.breakdownservice.webservice.VersionCheckWebService;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * The drawer fragment calls back into onDrawerItemSelected through NavigationDrawerCallbacks,
 * using the fixed position numbers listed in that method.
 */
public class MainActivity extends BaseActivity implements NavigationDrawerFragment.NavigationDrawerCallbacks {
	/**
	 * Saved with putSerializable under KEY_SELECTED_BREAKDOWN_TYPE. Java serializes enums by
	 * constant name, so renaming a constant stops an older saved state from restoring it.
	 */
	public static enum BreakdownType {
		BATTERY, TOWING, TYRES, FUEL
	}

	/**
	 * Saved the same way as BreakdownType. MiscUtils.serviceToText turns a constant into the text
	 * sent to the fleet and job services.
	 */
	public static enum BreakdownService {
		NEW_BATTERY, JUMPSTART, ACCIDENT, ENGINE_RELATED, TYRES, I_JUST_WANT_TO_TOW_IT, SPARE_TYRE_CHANGE, I_WANT_TO_TOW_IT, CHANGE_MY_FLAT_TYRE, I_NEED_TO_TOW_IT, FUEL
	}

	private static final String TAG = "MainActivity";

	/**
	 * The job-update and phone-verify receivers are registered on this activity, and the
	 * user-restore receiver on the application context. onDestroy unregisters each one that is
	 * non-null, using the context it was registered with.
	 */
	private BroadcastReceiver jobUpdateReceiver, phoneVerifyReceiver, userRestoreReceiver;

	/**
	 * Price text formatted to two decimals by fetchServicePrice. calculatePayableAmount parses it
	 * and buildJobRequestInput sends it as the charge, so it must be null, empty or a number.
	 */
	private String charges;
	private String towingDistance;
	private ServiceCenter selectedServiceCenter;
	private String towingTravelTime;
	private String serviceRemarks;
	private String discount;
	private String discountType;
	private ImageView logoView;
	public ImageButton navigationButton;
	/**
	 * Together with selectedBreakdownService, decides the type and service strings in price and
	 * job requests and whether towing fields are added.
	 */
	private BreakdownType selectedBreakdownType = null;
	private String breakdownLocationAddress;
	private BreakdownService selectedBreakdownService = null;
	/**
	 * Gates the reward fields in buildJobRequestInput. Without it, rewardDeduct and rewardIdList
	 * are not sent.
	 */
	private boolean voucherSelected = false;
	private int rewardDeduct;
	/**
	 * Starts as an empty array rather than null, so a request built before any reward is chosen
	 * carries no IDs.
	 */
	private int[] rewardIdList = new int[] {};

	/**
	 * Updated by the last-location lookup and by the periodic location callback.
	 * getCurrentLocation fills it with a default position when nothing has arrived.
	 */
	private Location lastLocation;

	/**
	 * Starts at -1, which getLatestAppVersion returns when preferences hold nothing. On a first
	 * run it therefore differs from any server latestVersion, so the optional upgrade prompt can
	 * appear.
	 */
	private Integer latestAppVersion = -1;

	public FusedLocationProviderClient fusedLocationClient;

	public LocationRequest locationRequest;
	private final static int REQUEST_CHECK_SETTINGS = 1;
	private final static int LOCATION_PERMISSION_REQUEST_CODE = 0;

	private LocationCallback locationCallback;

	/**
	 * True only between a successful requestLocationUpdates and a successful
	 * removeLocationUpdates. Both calls are skipped without permission, so the flag can stay
	 * unchanged.
	 */
	private boolean locationUpdatesActive;
	/**
	 * The caller's wish for updates, which lasts across pauses. onPause stops the updates but
	 * keeps this flag, and onResume uses it to restart them.
	 */
	private boolean locationUpdatesRequested;

	/**
	 * Kept so onCreate builds the permission-rationale dialog at most once per activity instance.
	 */
	private AlertDialog locationPermissionDialog = null;

	private NavigationDrawerFragment navigationDrawerFragment;

	/**
	 * Set in onPause and cleared in onResume. Callbacks skip UI work while it is true, and the
	 * job-update receiver finishes the activity instead.
	 */
	public boolean isPaused;

	/**
	 * Bundle keys shared by onSaveInstanceState and restoreState. Changing a value means state
	 * saved under the old key is not read back.
	 */
	private static final String KEY_SELECTED_BREAKDOWN_TYPE = "SelectedBreakdownType", KEY_CURRENT_FRAGMENT = "CurrentFragment";
	private static final String KEY_SELECTED_VEHICLE = "SelectedVehicle";
	private static final String KEY_SELECTED_BREAKDOWN_SERVICE = "SelectedBreakdownservice";
	private static final String KEY_BREAKDOWN_LOCATION = "BreakdownLocation";
	private static final String KEY_BREAKDOWN_LOCATION_ADDRESS = "BreakdownLocationAddress";
	private static final String KEY_SELECTED_SERVICE_CENTER = "SelectedServiceCenter";
	private static final String KEY_SELECTED_BATTERY = "SelectedBattery";
	private static final String KEY_CHARGES = "Charges";
	private static final String KEY_TOWING_DISTANCE = "TowingDistance";
	private static final String KEY_TOWING_TRAVEL_TIME = "TowingTravelTime";
	private static final String KEY_SERVICE_REMARKS = "ServiceRemarks";
	private static final String KEY_PROMO_CODE = "PromoCode";
	private static final String KEY_PROMO_CODE_VALUE = "PromoCodeValue";
	private static final String KEY_PROMO_CODE_TYPE = "PromoCodeType";
	private static final String KEY_PAYMENT_REMARKS = "PaymentRemarks";

	public Location getBreakdownLocation() {
		return breakdownLocation;
	}

	public void setBreakdownLocation(Location breakdownLocation) {
		this.breakdownLocation = breakdownLocation;
	}

	private Location breakdownLocation;
	private String savedFragmentClass;
	private Battery selectedBattery;
	private Vehicle selectedVehicle;
	private String emailAddress;
	private String signUpName;
	/**
	 * Separate from charges. buildJobRequestInput reports the old charges as JobPrice and then,
	 * for a real submission, applyJobPrice moves this value into charges.
	 */
	private String jobPrice = null;
	private ViewGroup actionBarLayout;

	private String promoCode;
	private String promoCodeValue;
	private String promoCodeType;
	private String paymentRemarks;

	/**
	 * Logs out of Facebook before the base class opens sign-in, so the next sign-in does not reuse
	 * the old Facebook session.
	 */
	@Override
	public void openSignIn() {
		logOutFacebook();
		super.openSignIn();
	}

	/**
	 * Stores the centre first because showBreakdownConfirmation and the later price fetch read the
	 * selected centre's coordinates.
	 */
	public void selectServiceCenter(ServiceCenter serviceCenter) {
		setSelectedServiceCenter(serviceCenter);
		showBreakdownConfirmation();
	}

	/**
	 * Skipped while paused, because showing a DialogFragment after state is saved would fail.
	 */
	private void showSubmitJobError() {
		if (!isPaused) {
			AlertDialogFragment.newInstance(null, getString(R.string.submit_job_unsuccessful))
					.show(getSupportFragmentManager(), "baseResponse");
		}
	}

	/**
	 * Called both before super.onCreate and from onRestoreInstanceState. A null bundle, as on a
	 * fresh launch, leaves every field at its default. Keys that were never written read back as
	 * null.
	 */
	private void restoreState(Bundle savedInstanceState) {
		if (savedInstanceState == null) {
			return;
		}

		selectedBreakdownType = (BreakdownType) savedInstanceState.getSerializable(KEY_SELECTED_BREAKDOWN_TYPE);
		selectedVehicle = savedInstanceState.getParcelable(KEY_SELECTED_VEHICLE);
		selectedServiceCenter = savedInstanceState.getParcelable(KEY_SELECTED_SERVICE_CENTER);
		selectedBreakdownService = (BreakdownService) savedInstanceState.getSerializable(KEY_SELECTED_BREAKDOWN_SERVICE);
		breakdownLocationAddress = savedInstanceState.getString(KEY_BREAKDOWN_LOCATION_ADDRESS);
		breakdownLocation = savedInstanceState.getParcelable(KEY_BREAKDOWN_LOCATION);
		savedFragmentClass = savedInstanceState.getString(KEY_CURRENT_FRAGMENT);
		selectedBattery = savedInstanceState.getParcelable(KEY_SELECTED_BATTERY);
		charges = savedInstanceState.getString(KEY_CHARGES);
		towingDistance = savedInstanceState.getString(KEY_TOWING_DISTANCE);
		towingTravelTime = savedInstanceState.getString(KEY_TOWING_TRAVEL_TIME);
		serviceRemarks = savedInstanceState.getString(KEY_SERVICE_REMARKS);
		promoCode = savedInstanceState.getString(KEY_PROMO_CODE);
		promoCodeValue = savedInstanceState.getString(KEY_PROMO_CODE_VALUE);
		promoCodeType = savedInstanceState.getString(KEY_PROMO_CODE_TYPE);
		paymentRemarks = savedInstanceState.getString(KEY_PAYMENT_REMARKS);
	}

	/**
	 * Picks one of two server calls. With a stored job id, it reads that job's details and maps
	 * its status through applyJobStatus. Without one (id -1), it reads the user's pending jobs and
	 * adopts the newest. In both cases the home screen is refreshed afterwards.
	 */
	private void fetchCurrentJob() {
		final UserSession session = UserSession.getInstance();
		int jobId = session.getCurrentJobId();
		if (-1 != jobId) {
			// Fetch current job from server
			JobWebService webService = WebServiceUtils.getJobWebService(this);
			// On a non-200 return code, or when the activity is paused, the session is left
			// untouched and only the description is logged.
			webService.getJobDetails(jobId, new Callback<JobDetailResponse>() {
				@Override
				public void success(JobDetailResponse jobRes, Response response) {
					if (!isPaused && jobRes.getReturnCode() == 200) {
						Log.d("*****getJobDetails", jobRes.ScheduledTimestamp + " " + jobRes.Status);
						applyJobStatus(jobRes.Status, jobRes.ScheduledTimestamp, jobRes.BreakdownType, jobRes.BreakdownService);
						refreshHomeFragment();

					} else {
						Log.e(TAG, jobRes.getReturnDesc());
					}
				}
			
				@Override
				public void failure(RetrofitError error) {
					Log.e(TAG, error.toString());
				}
			});

		} else {
			// Fetch pending job from server
			JobWebService webService = WebServiceUtils.getJobWebService(this);
			// Failures are ignored here. The session keeps its previous state until the next
			// onResume retries.
			webService.getPendingJobDetails(session.getUserID(), new Callback<PendingJobResponse>() {

				@Override
				public void failure(RetrofitError error) {
				}

				@Override
				public void success(PendingJobResponse res, Response rawResponse) {
					// Paused results are dropped whole, so a job found while paused is picked up
					// on the next onResume fetch.
					if (isPaused) return;

					if (200 == res.getReturnCode()) {
						List<PendingJobDetail> list = res.List;
						if (list != null && !list.isEmpty()) {
							// Takes the last list element as the job to follow. For example, a
							// list of jobs 10 and 14 sets current job 14.
							PendingJobDetail job = list.get(list.size() - 1);
							UserSession session = UserSession.getInstance();
							if (session != null) {
								// This mapping is narrower than applyJobStatus. Any status other
								// than the four named ones, such as ACCEPTED or COMPLETED, becomes
								// state 3 here.
								switch (job.Status) {
									case "NEW":
										session.setCurrentUserState(2);
										break;
									case "ASSIGNED":
										session.setCurrentUserState(11);
										break;
									case "SCHEDULED":
										session.setCurrentUserState(12);
										session.setScheduledTime(job.ScheduledTimestamp);
										break;
									case "REASSIGNED":
										session.setCurrentUserState(5);
										break;
									default:
										session.setCurrentUserState(3);
										break;
								}
								// Storing the job id means the next onResume takes the
								// getJobDetails branch instead of this pending-list branch.
								session.setCurrentJobId(job.JobRequestID);
								session.setBreakdownType(job.BreakdownType);
								session.setBreakdownService(job.BreakdownService);
								UserSession.save(MainActivity.this);
								refreshHomeFragment();
							}
						}
					}
				}
			});
		}
	}

	/**
	 * Translates a server job status into the numeric session state and saves it together with the
	 * job's breakdown type and service. Statuses not listed keep userState at 0.
	 */
	private void applyJobStatus(String status, String scheduledTimestamp, String breakdownType,
			String breakdownService) {
		UserSession session = UserSession.getInstance();

		int userState = 0;
		// For example, ACCEPTED gives 3 and COMPLETED gives 4. NEW with timestamp
		// "2024-01-05T09:00:00" gives 12 and stores the parsed time, while NEW with an empty
		// timestamp gives 2.
		switch (status) {
			case "REJECT_SYS_ADMIN":
				userState = 9;
				break;
			case "ACCEPTED":
				userState = 3;
				break;
			case "ASSIGNED":
				userState = 11;
				break;
			case "REASSIGNED":
				userState = 5;
				break;
			case "COMPLETED":
				userState = 4;
				break;
			// When the user is in a job state, updateUserState(0, false) resets it and userState
			// stays 0, so the session ends at 0. When the state is already 0, the session is set
			// to -1.
			case "REJECT_CUSTOMER":
				if (session.getCurrentUserState() != 0) {
					updateUserState(0, false);
				} else {
					userState = -1;
				}
				break;
            case "SCHEDULED":
            case "NEW":
                // SCHEDULED and NEW share this branch, so only the presence of a timestamp
                // separates state 12 from state 2.
                boolean hasScheduledTime = scheduledTimestamp != null && !scheduledTimestamp.isEmpty();
                userState = hasScheduledTime ? 12 : 2;

                if (hasScheduledTime) {
                	// Make sure last scheduled time is set
                    Date scheduledTime = MiscUtils.parseDateTime(scheduledTimestamp);
                    session.setScheduledTime(scheduledTime);
                    UserSession.save(MainActivity.this);
                }
                break;
		}

		// Runs for every status, so even unknown statuses overwrite the stored type and service
		// with the values from this response.
		session.setCurrentUserState(userState);
		session.setBreakdownType(breakdownType);
		session.setBreakdownService(breakdownService);
		UserSession.save(MainActivity.this);
	}

	/**
	 * With force false, it returns quietly when fine-location permission is missing. Callers pass
	 * true only after they have seen the permission granted.
	 */
	private void requestLastLocation(boolean force) {
		if (!force && ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)
				!= PackageManager.PERMISSION_GRANTED) return;

		// A null result, as when the device has no cached fix, leaves lastLocation unchanged.
		fusedLocationClient.getLastLocation()
				.addOnSuccessListener(new OnSuccessListener<Location>() {
					@Override
					public void onSuccess(Location location) {
						if (location != null) {
							setLastLocation(location);
						}
					}
				});
	}

	/**
	 * Redraws home only while the drawer shows position 3 and a fragment is on screen, so a state
	 * change does not pull the user away from another screen.
	 */
	private void refreshHomeFragment() {
		if (UserSession.isUserRegistered()
				&& currentFragment != null && navigationDrawerFragment.getSelectedPosition() == 3) {
			onDrawerItemSelected(3);
		}
	}

	/**
	 * Builds the client, request and callback. startLocationUpdates, stopLocationUpdates and
	 * requestLocationSettings all use them, and they stay null when checkPlayServices fails in
	 * onCreate.
	 */
	private void initLocation() {
		fusedLocationClient = LocationServices.getFusedLocationProviderClient(this);

		// Create the LocationRequest object
		locationRequest = LocationRequest.create();

		locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);

		// Asks for a high-accuracy fix about every 5000 ms, and accepts fixes as often as every
		// 2000 ms when other apps produce them.
		locationRequest.setInterval(5000);
		locationRequest.setFastestInterval(2000);

		// Each batch overwrites lastLocation with its newest fix, which getCurrentLocation then
		// returns.
		locationCallback = new LocationCallback() {
			@Override
			public void onLocationResult(LocationResult locationResult) {
				setLastLocation(locationResult.getLastLocation());
			}
		};
	}

	/**
	 * Reports the current user id to the active-time endpoint. Success and failure are both
	 * ignored, and the next onResume sends it again.
	 */
	private void sendActiveTime() {
		UserInfo info = new UserInfo();
		info.setUserId(UserSession.getInstance().getUserID());

		WebServiceUtils.getBreakdownServiceWebService(MainActivity.this).updateActiveTime(info, new Callback<BaseResponse>() {
			@Override
			public void success(BaseResponse baseResponse, Response response) {
			}

			@Override
			public void failure(RetrofitError error) {
			}
		});
	}

	/**
	 * Compares the installed version code with the server's minimum and latest versions. A forced
	 * upgrade wins over an optional one. An optional prompt appears only once for each new latest
	 * version, because that version is saved after every successful check.
	 */
	private void checkAppVersion() {
		VersionCheckWebService webService = WebServiceUtils.getVersionCheckWebService(this);
		webService.getVersion(new Callback<VersionCheckWebService.VersionResponse>() {
			@Override
			public void success(VersionCheckWebService.VersionResponse res, Response response) {
				// isPaused is still true when this request starts in onResume, but Retrofit
				// delivers the result later on the main thread, after the flag is cleared.
				if (isPaused || res == null) return;

				// Both server fields are parsed as integers and compared with the package's
				// versionCode.
				int versionCode = getAppVersionCode();
				int minVersion = Integer.parseInt(res.android.minVersion);
				int latestVersion = Integer.parseInt(res.android.latestVersion);
				int storedVersion = getLatestAppVersion();
				// Example: installed 40 with minimum 42 shows the forced dialog. Installed 45,
				// minimum 42, latest 47 and stored 46 shows the optional one. Once 47 is saved,
				// the next check with stored 47 shows nothing.
				if (versionCode < minVersion) {
					ForceUpgradeDialogFragment.newInstance(true).show(getSupportFragmentManager(), "forceUpgrade");

				} else if (storedVersion != latestVersion && versionCode < latestVersion) {
					// Shown through a tag different from the forced dialog, so each prompt can be
					// found separately in the fragment manager.
					ForceUpgradeDialogFragment.newInstance(false).show(getSupportFragmentManager(), "optionalUpgrade");
				}

				// Saved even when a dialog was shown, which is what keeps the optional prompt from
				// repeating for the same latest version.
				saveLatestAppVersion(latestVersion);
			}

			@Override
			public void failure(RetrofitError error) {
			}
		});
	}

	/**
	 * Upgrade prompt. The forced variant cannot be cancelled and its OK button does not dismiss
	 * it, so the dialog stays while the store page opens. The optional variant closes on either
	 * button.
	 */
	public static class ForceUpgradeDialogFragment extends DialogFragment {
		private BaseActivity activity;

		public static ForceUpgradeDialogFragment newInstance(boolean forceUpgrade) {
			ForceUpgradeDialogFragment f = new ForceUpgradeDialogFragment();

			Bundle args = new Bundle();
			args.putBoolean("forceUpgrade", forceUpgrade);
			f.setArguments(args);

			return f;
		}

		@Override
		public void onAttach(Context context) {
			super.onAttach(context);

			// Keeps the first BaseActivity it is attached to, which openMarketPage needs to open
			// the store link.
			if (activity == null && context instanceof BaseActivity) {
				activity = (BaseActivity) context;
			}
		}

		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {
			AlertDialog.Builder builder = new AlertDialog.Builder(activity);
			// The flag comes from newInstance's arguments, so the variant survives recreation of
			// the fragment.
			if (getArguments().getBoolean("forceUpgrade")) {
				// Blocks dismissal by back press or outside touch.
				setCancelable(false);
				builder.setMessage(R.string.fragment_version_check_force_upgrade)
						.setPositiveButton(R.string.btn_text_ok, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								openMarketPage();
							}
						});

			} else {
				// The optional variant's positive button opens the store and closes the dialog.
				// Its negative button only closes it.
				builder.setMessage(R.string.fragment_version_check_optional_upgrade)
						.setPositiveButton(R.string.btn_text_ok, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								openMarketPage();
								dismiss();
							}
						}
						).setNegativeButton(R.string.fragment_version_check_may_be_later, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								dismiss();
							}
						}
						);
			}

			return builder.create();
		}

		/**
		 * Does nothing when the host is not a BaseActivity, because activity then stays null.
		 */
		private void openMarketPage() {
			if (activity != null) {
				// Uses the market: scheme with this application's package id.
				activity.openExternalUrl("market://details?id=com.garnelor.breakdownservice");
			}
		}
	}


	/**
	 * Clears the job id back to -1, so the next fetchCurrentJob looks at the pending-jobs list. It
	 * also clears the stored location, type and service, but does not save the session or change
	 * the user state.
	 */
	public void clearJobState() {
		UserSession session = UserSession.getInstance();
		session.setCurrentJobId(-1);
		session.setBreakdownLocation(null);
		session.setBreakdownService(null);
		session.setBreakdownType(null);
	}

	/**
	 * Moves the drawer selection back to its previous position. Sign-out cancellation uses it to
	 * undo the tap on the sign-out item.
	 */
	public void closeNavigationDrawer() {
		navigationDrawerFragment.restorePreviousPosition();
	}

	public void setTopLogo() {
		ImageUtils.setImageResource(logoView, R.drawable.logo_top);
	}

	public void setBreakdownLocationAddress(String breakdownLocationAddress) {
		this.breakdownLocationAddress = breakdownLocationAddress;
	}

	public void setCharges(String charges) {
		this.charges = charges;
	}

	public void setLastLocation(Location lastLocation) {
		this.lastLocation = lastLocation;
	}

	public void setDiscount(String discount) {
		this.discount = discount;
	}

	public void setDiscountType(String discountType) {
		this.discountType = discountType;
	}

	public void setNavigationDrawerEnabled(boolean enabled) {
		navigationDrawerFragment.setDrawerEnabled(enabled);
	}

	public void setEmailAddress(String emailAddress) {
		this.emailAddress = emailAddress;
	}

	/**
	 * Uses INVISIBLE, so the toolbar keeps its space and the layout below does not shift.
	 */
	public void setActionBarHidden(boolean hidden) {
		actionBarLayout.setVisibility(hidden ? View.INVISIBLE : View.VISIBLE);
	}

	public void setVoucherSelected(boolean voucherSelected) {
		this.voucherSelected = voucherSelected;
	}

	/**
	 * Moves the pending job price into charges and clears it. buildJobRequestInput calls this only
	 * for a real submission.
	 */
	public void applyJobPrice() {
		charges = jobPrice;
		jobPrice = null;
	}

	/**
	 * Stores the value in the same private preferences file and key that getLatestAppVersion
	 * reads.
	 */
	public void saveLatestAppVersion(int latestAppVersion) {
		this.latestAppVersion = latestAppVersion;

		SharedPreferences prefs = getSharedPreferences("com.garnelor.breakdownservice", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putInt("LatestAppVersion", this.latestAppVersion);
		editor.apply();
	}

	/**
	 * Parses charges, or uses 0 when it is empty, then subtracts a discount and never returns
	 * below zero.
	 */
	public double calculatePayableAmount(double amount) {
		double payableAmount = (getCharges() != null && !getCharges().isEmpty() ? Double.parseDouble(getCharges()) : 0);
		// With a FIXED_AMOUNT promo, the promo value is subtracted. Otherwise the amount argument
		// is. Example: charges "80.00" and FIXED_AMOUNT "20" give 60. Charges "80.00" with no
		// promo and an amount of 100 give -20, which returns as 0.
		payableAmount -= (getPromoCode() != null && getPromoCodeType().equals("FIXED_AMOUNT"))
				? Double.parseDouble(getPromoCodeValue()) : amount;

		return (payableAmount < 0) ? 0 : payableAmount;
	}

	/**
	 * Checks the device location settings against locationRequest. It relies on initLocation
	 * having run, because locationRequest is only set there.
	 */
	public void requestLocationSettings() {
		LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder()
				.addLocationRequest(locationRequest);

		// Only failures are handled. When the settings already match, nothing happens.
		LocationServices.getSettingsClient(this).checkLocationSettings(builder.build())
				.addOnFailureListener(this, new OnFailureListener() {
			@Override
			public void onFailure(Exception e) {
				// The system dialog's result comes back to onActivityResult with
				// REQUEST_CHECK_SETTINGS. Failures that cannot be resolved are ignored.
				if (e instanceof ResolvableApiException) {
					// Location settings are not satisfied, but this can be fixed
					// by showing the user a dialog.
					try {
						ResolvableApiException resolvable = (ResolvableApiException) e;
						resolvable.startResolutionForResult(MainActivity.this, REQUEST_CHECK_SETTINGS);
					} catch (IntentSender.SendIntentException ignore) {
					}
				}
			}
		});
	}

	public void setPaymentRemarks(String paymentRemarks) {
		this.paymentRemarks = paymentRemarks;
	}

	/**
	 * Asks the fleet service for the price of the selected breakdown and stores price, distance,
	 * travel time, remarks and discount. It then asks the visible confirmation or detail fragment
	 * to redraw its costs. It needs a selected vehicle and a breakdown location.
	 */
	public void fetchServicePrice(final String promoCodeValue) {
		String type = MiscUtils.getTypeName(getSelectedBreakdownType());
		String service = MiscUtils.serviceToText(getSelectedBreakdownService());

		final Fragment f = getCurrentFragment();
		showProgressBar(true);
		FleetWebService webService = WebServiceUtils.getFleetWebService(this);
		// For towing, or when no service is chosen, the type name is sent in the service slot as
		// well. Without a service centre, 0 is sent for both centre coordinates, and without a
		// battery, empty strings are sent.
		webService.getServicePrice(9, type,
				(getSelectedBreakdownService() == null || getSelectedBreakdownType() == BreakdownType.TOWING) ? type : service,
                getSelectedVehicle().getBrand(), getSelectedVehicle().getModel(),
				getBreakdownLocation().getLatitude(), getBreakdownLocation().getLongitude(),
				getSelectedServiceCenter() != null ? getSelectedServiceCenter().Latitude : 0,
				getSelectedServiceCenter() != null ? getSelectedServiceCenter().Longitude : 0, MiscUtils.getLanguageCode(),
				getSelectedVehicle().getVehicleId(),
                getSelectedBattery() != null ? getSelectedBattery().Brand : "",
                getSelectedBattery() != null ? getSelectedBattery().Model : "",
				new Callback<JobPriceResponse>() {
					@Override
					public void success(JobPriceResponse priceResponse, Response response) {
						if (isPaused) return;

						showProgressBar(false);

						// Calculate Job price
						if (priceResponse.getReturnCode() == 200) {
							// A non-empty promoCodeValue argument replaces the server price. For
							// example, "49.5" is stored as two-decimal text in place of what the
							// server returned.
							String price = (promoCodeValue != null && !promoCodeValue.isEmpty()) ? promoCodeValue : priceResponse.getPrice();
							setCharges(MiscUtils.formatTwoDecimals(Double.parseDouble(price)));
							setTowingDistance(priceResponse.getDistanceInKM());
							setTowingTravelTime(priceResponse.getDurationText());
							setServiceRemarks(priceResponse.getServiceDescription());
							setPaymentRemarks(priceResponse.getPaymentRemarks());
							setDiscount(priceResponse.getDiscount());
							setDiscountType(priceResponse.getDiscountType());

						} else {
							// Any return code other than 200 clears every price field, so the
							// fragments show no cost rather than a stale one.
							setCharges(null);
							setTowingDistance(null);
							setTowingTravelTime(null);
							setServiceRemarks(null);
							setPaymentRemarks(null);
							setDiscount(null);
							setDiscountType(null);
						}

						// The fragment was captured before the request, so a fragment replaced
						// since then is still the one updated.
						if (f instanceof BreakdownServiceConfirmationFragment) {
							((BreakdownServiceConfirmationFragment) f).refreshCostDisplay();

						} else if (f instanceof BreakdownServiceDetailFragment) {
							((BreakdownServiceDetailFragment) f).updateCosts();
						}
					}

					@Override
					public void failure(RetrofitError error) {
						if (isPaused) return;

						showProgressBar(false);
					}
				});
	}

	public void setPromoCode(String promoCode) {
		this.promoCode = promoCode;
	}

	/**
	 * Returns at once when no Facebook token exists. Otherwise it logs out of the Facebook login
	 * manager and sends a DELETE to /me/permissions/, ignoring the response.
	 */
	public void logOutFacebook() {
		if (AccessToken.getCurrentAccessToken() == null) {
			return; // already logged out
		}
		LoginManager.getInstance().logOut();

		new GraphRequest(AccessToken.getCurrentAccessToken(), "/me/permissions/", null, HttpMethod.DELETE,
				new GraphRequest.Callback() {
					@Override
					public void onCompleted(GraphResponse graphResponse) {
					}
				}).executeAsync();
	}

	public void setPromoCodeValue(String promoCodeValue) {
		this.promoCodeValue = promoCodeValue;
	}

	public void openSupport() {
		FreshchatUtils.showConversations(this);
	}

	public void setPromoCodeType(String promoCodeType) {
		this.promoCodeType = promoCodeType;
	}

	public void setRewardDeduct(int rewardDeduct) {
		this.rewardDeduct = rewardDeduct;
	}

	public void setRewardIdList(int[] rewardIdList) {
		this.rewardIdList = rewardIdList;
	}

	public String getBreakdownLocationAddress() {
		return breakdownLocationAddress;
	}

	public void setSelectedBattery(Battery selectedBattery) {
		this.selectedBattery = selectedBattery;
	}

	public String getCharges() {
		return charges;
	}

	public void setSelectedBreakdownService(BreakdownService selectedBreakdownService) {
		this.selectedBreakdownService = selectedBreakdownService;
	}

	/**
	 * Returns lastLocation, trying the cached fix first and then falling back to
	 * Constants.defaultLocation, so callers receive a Location object.
	 */
	public Location getCurrentLocation() {
		if (lastLocation == null) {
			// Try to get last location again or set to default
			requestLastLocation(false);
			// getLastLocation completes through a listener on the main thread, so it cannot have
			// run before this check. On the first call this usually falls through to the default
			// position, and a real fix replaces it later.
			if (lastLocation == null) {
				lastLocation = new Location("");
				lastLocation.setLatitude(Constants.defaultLocation.latitude);
				lastLocation.setLongitude(Constants.defaultLocation.longitude);
			}
		}

		return lastLocation;
	}

	public void setSelectedBreakdownType(BreakdownType selectedBreakdownType) {
		this.selectedBreakdownType = selectedBreakdownType;
	}

	/**
	 * Tells the user the job was cancelled. It cannot be cancelled, so the user must press OK,
	 * which clears the job and resets the user state to 0.
	 */
	public static class CancelNotificationDialogFragment extends DialogFragment {
		public static CancelNotificationDialogFragment create() {
			CancelNotificationDialogFragment fragment = new CancelNotificationDialogFragment();
			fragment.setCancelable(false);
			return fragment;
		}

		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {
			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
			builder.setTitle(getString(R.string.job_notification))
					.setMessage(getString(R.string.job_cancelled))
					.setPositiveButton(getString(R.string.btn_text_ok),
							new DialogInterface.OnClickListener() {
								// Relies on the host being a MainActivity. The job is cleared
								// first, so updateUserState(0, true) redraws a home screen with no
								// job.
								public void onClick(DialogInterface dialog, int id) {
									((MainActivity) getActivity()).clearJobState();
									((MainActivity) getActivity()).updateUserState(0, true);
								}
							});

			return builder.create();
		}
	}

	/**
	 * Positions 3 and 5 show different fragments depending on sign-up or job state, and positions
	 * 2, 11, 12, 13, 14 and 15 leave this screen through helpers rather than replacing the
	 * fragment.
	 */
	@Override
	public void onDrawerItemSelected(int position) {
		// Drawer positions: 3 home, 1 profile, 4 job history, 5 car, 6 about us, 8 terms, 9 sign
		// out, 2 and 11 support, 12 website, 13 reward, 14 petrol index, 15 resource center.
		// refreshHomeFragment and onResume rely on these values.
		switch (position) {
			case 3: // Home
				// Treated as state 0 when no session exists, so the sign-up or rescue screen is
				// chosen.
				final int state = (UserSession.getInstance() != null) ? UserSession.getInstance().getCurrentUserState() : 0;
				// Remembered so that the show step at the end can tell whether the home fragment
				// actually changed.
				final Fragment previousFragment = secondaryFragment;

				// Select appropriate home screen upon navigation selection
				if (0 == state) {
					if (!UserSession.isUserRegistered()) {
						secondaryFragment = SignUpFragment.newInstanceWithDetails(getSignUpName(), getEmailAddress());

					} else if (secondaryFragment == null || !(secondaryFragment instanceof RescueMeFragment)) {
						secondaryFragment = RescueMeFragment.newInstance();
					}

				} else if (9 == state) {
					// State 9 stops here without changing fragments. The job is cleared and the
					// cancellation dialog takes over, and its OK button resets the state to 0.
					clearJobState();
					if (!isPaused) {
						CancelNotificationDialogFragment.create().show(getSupportFragmentManager(), "cancelNotification");
					}
					return;

				} else if (2 == state || 11 == state) {
					// Display mechanic searching fragment
					if (secondaryFragment != null && secondaryFragment instanceof MechanicSearchingFragment) {
						if (!isPaused) {
							((MechanicSearchingFragment) secondaryFragment).recheckState();
						}
					} else {
						// States 2 and 11 share the searching fragment. An existing one is only
						// asked to recheck, so it is not recreated on each refresh.
						secondaryFragment = MechanicSearchingFragment.newInstance();
					}

				} else if (5 == state) {
					if (secondaryFragment != null && secondaryFragment instanceof MechanicSearchingFragment) {
						// Keep current fragment
					} else {
						secondaryFragment = MechanicSearchingFragment.newInstance();
					}

				} else if (12 == state) {
					// An existing scheduled fragment is updated in place only while it reports
					// itself active. Otherwise a new one is built with the stored scheduled time.
					if (secondaryFragment != null && secondaryFragment instanceof ScheduledJobFragment) {
						if (!isPaused && ((ScheduledJobFragment) secondaryFragment).isFragmentActive()) {
							((ScheduledJobFragment) secondaryFragment).updateScheduledView();
						}

					} else {
						secondaryFragment = ScheduledJobFragment.newInstance(UserSession.getInstance().getScheduledTime());
					}

				} else if (3 == state) {
					if (secondaryFragment != null && secondaryFragment instanceof PendingJobFragment) {
						// Keep current fragment
					} else {
						secondaryFragment = PendingJobFragment.newInstance();
					}

				} else if (4 == state) {
					if (secondaryFragment != null && secondaryFragment instanceof PendingJobFragment) {
						if (!isPaused) {
							((PendingJobFragment) secondaryFragment).checkFeedback();
						}

					} else {
						secondaryFragment = PendingJobFragment.newInstance();
					}
				}

				// Clears the whole back stack so the home fragment is shown at the root. It is
				// skipped while paused, when fragment transactions are not allowed.
				if (!isPaused && getSupportFragmentManager().getBackStackEntryCount() > 0)
					getSupportFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);

				// Skips the transaction when the same home fragment is already on screen. States
				// not handled above, such as -1, keep the previous fragment.
				if (previousFragment != secondaryFragment || secondaryFragment != currentFragment) {
					showFragmentIfActive(secondaryFragment, false);
				}
				break;

			case 13:
				openReward();
				break;

			case 1: // Profile
				showFragmentIfActive(EditProfileFragment.newInstance(), true);
				break;

			case 12:
				openWebsite();
				break;

			case 2:
			case 11:
				openSupport();
				break;

			case 6: // About us
				showFragmentIfActive(AboutUsFragment.newInstance(), false);
				break;

			case 5: // Car
				if (!UserSession.isUserRegistered()) {
					showFragmentIfActive(SignUpFragment.newInstance(), true);

				} else {
					showFragmentIfActive(AddCarFragment.newInstance(), false);
				}
				break;

			case 4: // Job history
				if (!UserSession.isUserRegistered()) {
					showFragmentIfActive(SignUpFragment.newInstance(), true);
					break;
				}

				openJobHistory();
				break;

			case 8: // Terms and conditions
				showFragmentIfActive(TermsAndConditionsFragment.newInstance(), false);
				break;

			case 9: // Sign out
				confirmSignOut();
				break;

			case 14:
				if (!isPaused) openPetrolIndex();
				break;

			case 15:
				openResourceCenter();
				break;
		}
	}

	public String getDiscount() {
		return discount;
	}

	public void setServiceRemarks(String serviceRemarks) {
		this.serviceRemarks = serviceRemarks;
	}

	public void setSelectedServiceCenter(ServiceCenter selectedServiceCenter) {
		this.selectedServiceCenter = selectedServiceCenter;
	}

	public String getDiscountType() {
		return discountType;
	}

	public void setSelectedVehicle(Vehicle selectedVehicle) {
		this.selectedVehicle = selectedVehicle;
	}

	public String getEmailAddress() {
		return emailAddress;
	}

	public boolean isVoucherSelected() {
		return voucherSelected;
	}

	/**
	 * Records the wish before acting, so the lifecycle methods can restart updates later. A second
	 * start while updates are running is skipped, but a stop is always attempted.
	 */
	public void updateLocationUpdates(boolean request) {
		locationUpdatesRequested = request;

		if (request && !locationUpdatesActive) {
			startLocationUpdates();

		} else if (!request) {
			stopLocationUpdates();
		}
	}

	/**
	 * Builds the job submission from the current selections, the session user and any scheduled
	 * time. With pending false, it also moves jobPrice into charges, so a pending build has no
	 * lasting effect on prices.
	 */
	public JobRequestInput buildJobRequestInput(boolean pending) {
		JobRequestInput request = new JobRequestInput();
		request.ConsumerInfo = UserSession.getInstance().getUserInfo();
		request.VehicleInfo = getSelectedVehicle();
		request.BreakdownLocation = getBreakdownLocationAddress();
		request.BreakdownLocationLat = getBreakdownLocation().getLatitude();
		request.BreakdownLocationLng = getBreakdownLocation().getLongitude();

		// Example: charges "80.00" and jobPrice "65.00". JobPrice becomes "80.00". With pending
		// false, Charge then becomes "65.00" and jobPrice is cleared. With pending true, both are
		// "80.00".
		if (getJobPrice() != null) {
			request.JobPrice = getCharges();

			if (!pending) {
				applyJobPrice();
			}
		}

		// Read after the possible applyJobPrice, so it carries the applied job price when one
		// existed.
		request.Charge = getCharges();

		if (getSelectedBreakdownType() != null) {
			request.BreakdownType = MiscUtils.getTypeName(getSelectedBreakdownType());
			request.BreakdownService = MiscUtils.serviceToText(getSelectedBreakdownService());
		}

		if (getSelectedBattery() != null) {
			request.BatteryBrand = getSelectedBattery().Brand;
			request.BatteryModel = getSelectedBattery().Model;
		}

		if (getPromoCode() != null) {
			request.PromoCode = getPromoCode();
			request.PromoCodeType = getPromoCodeType();
			request.PromoCodeValue = getPromoCodeValue();
		}

		// Tow destination fields are sent for towing, and for tyre jobs whose service is
		// I_NEED_TO_TOW_IT, and only when a service centre has been chosen.
		if (getSelectedBreakdownType() == BreakdownType.TOWING
				|| (getSelectedBreakdownType() == BreakdownType.TYRES
				&& getSelectedBreakdownService().equals(BreakdownService.I_NEED_TO_TOW_IT))) {
			ServiceCenter center = getSelectedServiceCenter();
			if (center != null) {
				request.WorkshopName = center.WorkshopName;
				request.TowLocation = center.Address;
				request.TowLocationLat = center.Latitude;
				request.TowLocationLng = center.Longitude;
				request.TowDistanceInKM = getTowingDistance();
				request.TowTravelTime = getTowingTravelTime();
			}
		}

		// The scheduled time comes from the session, not from this activity.
		Date scheduledTime = UserSession.getInstance().getScheduledTime();
		if (scheduledTime != null) {
			// Locale.ENGLISH keeps digits ASCII whatever the device locale. format receives the
			// millisecond long, which DateFormat accepts as a Number.
			request.ScheduledTimestamp = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.ENGLISH).format(scheduledTime.getTime());
		}

		// Reward deductions are sent only while voucherSelected is set.
		if (isVoucherSelected()) {
			// Reward fields are left unset unless a voucher was selected.
			request.RewardDeduct = getRewardDeduct();
			request.RewardIDList = getRewardIdList();
		}

		if (getDiscount() != null)
			request.Discount = getDiscount();

		// Marks every request from this client with the same fixed source string.
		request.SubmittedSource = "ANDROID";
		return request;
	}


	/**
	 * Writes only the default preferences.
	 */
	public void saveMapStateSetting(boolean shouldStoreMapState) {
		// Written to the default shared preferences, which loadMapStatePreference reads back with
		// a default of false.
		SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit();
		editor.putBoolean("ShouldStoreMapState", shouldStoreMapState);
		editor.apply();
	}

	/**
	 * Reads from the private preferences file. The current field value is the fallback, so before
	 * any save it returns -1.
	 */
	public int getLatestAppVersion() {
		SharedPreferences prefs = getSharedPreferences("com.garnelor.breakdownservice", Context.MODE_PRIVATE);

		// The stored value also refreshes the in-memory field.
		latestAppVersion = prefs.getInt("LatestAppVersion", latestAppVersion);

		return latestAppVersion;
	}

	public void setJobPrice(String jobPrice) {
		this.jobPrice = jobPrice;
	}

	public String getPaymentRemarks() {
		return paymentRemarks;
	}

	public void setTowingTravelTime(String towingTravelTime) {
		this.towingTravelTime = towingTravelTime;
	}

	public String getPromoCode() {
		return promoCode;
	}

	public void setTowingDistance(String towingDistance) {
		this.towingDistance = towingDistance;
	}

	public String getPromoCodeValue() {
		return promoCodeValue;
	}

	public void showWhiteLogo() {
		ImageUtils.setImageResource(logoView, R.drawable.ic_logo_white);
	}

	public String getPromoCodeType() {
		return promoCodeType;
	}

	public void setSignUpName(String signUpName) {
		this.signUpName = signUpName;
	}


	public int getRewardDeduct() {
		return rewardDeduct;
	}

	/**
	 * Shows the name and formatted phone only for a verified phone. Otherwise the drawer's user
	 * header is hidden.
	 */
	public void updateDrawerUserInfo() {
		UserSession session = UserSession.getInstance();
		if (session != null && session.getUserInfo().getPhoneVerified()) {
			navigationDrawerFragment.showUser(session.getName(), MiscUtils.getFormattedUserPhone());
		} else {
			navigationDrawerFragment.hideUser();
		}
	}

	public int[] getRewardIdList() {
		return rewardIdList;
	}

	/**
	 * Any result arriving without an Intent finishes the activity, whatever the request code. That
	 * covers returns from the app-settings screen and from the location-settings dialog.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// The result code is not looked at. Only the absence of data decides.
		if (data == null) {
			finish();
		}
	}

	/**
	 * Sends Back to the visible fragment's own popBackStack. Menu screens that are not home return
	 * to the home fragment, and only the rescue screen or an unmatched fragment reaches the
	 * default behaviour.
	 */
	@Override
	public void onBackPressed() {
		// Refreshes currentFragment from the fragment manager, so the checks below see the
		// fragment actually on screen.
		currentFragment = getCurrentFragment();

		// The first matching branch wins, so a fragment that matches several classes is handled by
		// the earliest one. For example, a BaseJobFragment is handled before the BaseMenuFragment
		// branch.
		if (currentFragment instanceof BreakdownServiceConfirmationFragment) {
			((BreakdownServiceConfirmationFragment) currentFragment).popBackStack();

		} else if (currentFragment instanceof SignUpFragment
				&& ((SignUpFragment) currentFragment).isPinStep()) {
			((SignUpFragment) currentFragment).popBackStack();

		} else if (currentFragment instanceof SignUpFragment) {
			((SignUpFragment) currentFragment).popBackStack();

		} else if (currentFragment instanceof AddCarFragment && ((AddCarFragment) currentFragment).isOpenedFromFlow()) {
			((AddCarFragment) currentFragment).popBackStack();

		} else if (currentFragment instanceof EditProfileFragment) {
			((EditProfileFragment) currentFragment).popBackStack();

		} else if (currentFragment instanceof BreakdownTypeFragment) {
			((BreakdownTypeFragment) currentFragment).popBackStack();

		} else if (currentFragment instanceof ChooseVehicleFragment) {
			((ChooseVehicleFragment) currentFragment).popBackStack();

		} else if (currentFragment instanceof ServiceCenterListFragment) {
			((ServiceCenterListFragment) currentFragment).popBackStack();

		} else if (currentFragment instanceof BaseJobFragment) {
			((BaseJobFragment) currentFragment).popBackStack();

		} else if (currentFragment instanceof TermsAndConditionsFragment) {
			// A false return means the fragment had nothing to pop. The user then goes home,
			// either to the remembered home fragment or, when none exists, by selecting drawer
			// item 3.
			if (!((TermsAndConditionsFragment) currentFragment).popBackStack()) {
				if (secondaryFragment != null) {
					showFragmentIfActive(secondaryFragment, false);
					navigationDrawerFragment.selectHome();

				} else {
					navigationDrawerFragment.selectItem(3);
				}
			}

		} else if (currentFragment instanceof PrivacyPolicyFragment) {
			if (!((PrivacyPolicyFragment) currentFragment).popBackStack()) {
				if (secondaryFragment != null) {
					showFragmentIfActive(secondaryFragment, false);
					navigationDrawerFragment.selectHome();

				} else {
					navigationDrawerFragment.selectItem(3);
				}
			}

		} else if (currentFragment instanceof RescueMeFragment) {
			// When the rescue screen has nothing to pop, the default handling runs, which can
			// leave the activity.
			if (!((RescueMeFragment) currentFragment).popBackStack()) {
				super.onBackPressed();
			}

		} else if (currentFragment instanceof BreakdownServiceDetailFragment) {
			((BreakdownServiceDetailFragment) currentFragment).popBackStack();

		} else if (currentFragment instanceof BaseMenuFragment
				&& !(currentFragment instanceof BaseHomeFragment)) {
			// Back to home screen
			if (secondaryFragment != null) {
				// Reuses the remembered home fragment and moves the drawer highlight to home
				// without rebuilding it.
				showFragmentIfActive(secondaryFragment, false);
				navigationDrawerFragment.selectHome();

			} else {
				navigationDrawerFragment.selectItem(3);
			}

		} else {
			super.onBackPressed();
		}
	}

	/**
	 * Loads the session, records launch events, restores state, picks a theme, and wires up the
	 * toolbar, drawer and receivers. It then starts location handling and opens screens requested
	 * by intent extras. Steps before super.onCreate only touch session and application flags.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The session must be loaded before anything below reads the user, state or location.
		if (!UserSession.isUserSessionInitialized()) {
			UserSession.load(this);
		}

		// Runs once per foreground session of the application. setForeground(true) stops a
		// recreated activity from pushing the Freshchat user again.
		if (UserSession.isUserRegistered() && !((MyApplication) getApplication()).isForeground()) {
			UserSession session = UserSession.getInstance();
			updateFreshchatUser(session.getName(), session.getEmailAddress(),
					session.getCountryCode(), session.getPhoneNo());

			((MyApplication) getApplication()).setForeground(true);

			SharedPreferences appPreferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
			// Until this flag exists in the default preferences, each such start queues a
			// registration worker that waits for a network connection.
			boolean isReferralSet = appPreferences.getBoolean("updateFCMTokenTopicReferral", false);
			if (!isReferralSet) {
				Constraints constraints = new Constraints.Builder()
						.setRequiredNetworkType(NetworkType.CONNECTED)
						.build();
				Data data = new Data.Builder()
						.putBoolean("saveTokenRegistered", true)
						.build();
				OneTimeWorkRequest myWork = new OneTimeWorkRequest.Builder(RegistrationListenableWorker.class)
						.setConstraints(constraints)
						.setInputData(data)
						.build();
				WorkManager.getInstance(this).enqueue(myWork);
			}
		}

		// The application-level ready flag makes the launch screen event fire once per process,
		// not once per activity creation.
		if (!((MyApplication) getApplication()).isReady()) {
			trackScreen("Launch Carput App");

			((MyApplication) getApplication()).setReady(true);
		}

		// Restored here, before super.onCreate, as well as in onRestoreInstanceState, so
		// savedFragmentClass is available to the theme choice below.
		restoreState(savedInstanceState);

		// A sign-up intent carries the email and name, which the sign-up fragment built for home
		// state 0 reads later.
		Bundle bundle = getIntent().getExtras();
		if (bundle != null &&
				bundle.getBoolean("DisplaySignUp")) {
			// Retrieve sign up information from intent extras
			setEmailAddress(bundle.getString("Email"));
			setSignUpName(bundle.getString("Name"));
		}

		// super.onCreate is called after restoreState, so savedFragmentClass is already known when
		// the theme is chosen below.
		super.onCreate(savedInstanceState);

		// The dark AppTheme is used when a non-rescue fragment was saved, or when a session exists
		// with a non-zero state. The second half reduces to that because registered and
		// unregistered users both need a non-zero state. Otherwise the light theme is used. The
		// saved value has the form "class <full name>", so contains matches the full class name.
		if (savedFragmentClass != null && !savedFragmentClass.contains(RescueMeFragment.class.getName())
				|| UserSession.getInstance() != null
				&& (UserSession.isUserRegistered() || UserSession.getInstance().getCurrentUserState() != 0)
				&& (!UserSession.isUserRegistered() || UserSession.getInstance().getCurrentUserState() != 0)) {
			this.setTheme(R.style.AppTheme);
		} else {
			this.setTheme(R.style.AppThemeLight);
		}

		setContentView(R.layout.activity_main);

		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		actionBarLayout = (ViewGroup) toolbar.findViewById(R.id.layoutActionBar);
		logoView = (ImageView) actionBarLayout.findViewById(R.id.ActionBarImageViewLogo);

		setSupportActionBar(toolbar);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setDisplayShowTitleEnabled(false);

		// Keeps the toolbar's navigation button public so other screens can use it.
		navigationButton = (ImageButton) ToolbarNavigationUtil.findNavigationButton(toolbar);

		navigationDrawerFragment = (NavigationDrawerFragment) getSupportFragmentManager().findFragmentById(
				R.id.navigation_drawer);

		// Registered users get the stored breakdown location and a Freshchat restore-id receiver.
		// Others get the phone-verify receiver, so only one of these two receivers exists per
		// instance.
		if (UserSession.isUserRegistered()) {
			setBreakdownLocation(UserSession.getInstance().getBreakdownLocation());
			// Each Freshchat restore-id broadcast queues the same network-bound registration
			// worker used above.
			userRestoreReceiver = new BroadcastReceiver() {
				@Override
				public void onReceive(Context context, Intent intent) {
					Constraints constraints = new Constraints.Builder()
							.setRequiredNetworkType(NetworkType.CONNECTED)
							.build();
					Data data = new Data.Builder()
							.putBoolean("saveTokenRegistered", true)
							.build();
					OneTimeWorkRequest myWork = new OneTimeWorkRequest.Builder(RegistrationListenableWorker.class)
							.setConstraints(constraints)
							.setInputData(data)
							.build();
					WorkManager.getInstance(MainActivity.this).enqueue(myWork);
				}
			};
			// Registered on the application context, and onDestroy unregisters it on the same
			// context.
			IntentFilter freshchatIntentFilter = new IntentFilter("com.freshchat.consumer.sdk.UserRestoreIdGenerated");
			LocalBroadcastManager.getInstance(getApplicationContext()).registerReceiver(userRestoreReceiver, freshchatIntentFilter);
		} else {
			phoneVerifyReceiver = new BroadcastReceiver() {
				@Override
				public void onReceive(Context context, Intent intent) {
					String messageType = intent.getStringExtra("messageType");
					// "phoneverify" and "infoupdate" each show their own toast. In every case the
					// drawer header is refreshed, so a newly verified phone shows up at once.
					if (messageType.equals("phoneverify")) {// phone number verified
						Toast.makeText(MainActivity.this, getString(R.string.toast_account_verified), Toast.LENGTH_LONG).show();
					} else
						if (messageType.equals("infoupdate")) {
							Toast.makeText(MainActivity.this, getString(R.string.toast_account_sync_from_server), Toast.LENGTH_LONG).show();
						}
					updateDrawerUserInfo();
				}
			};
			LocalBroadcastManager.getInstance(this).registerReceiver(phoneVerifyReceiver,
					new IntentFilter("PhoneVerify"));
		}

		updateDrawerUserInfo();

		// Set up the drawer.
		rootLayout = (ViewGroup) findViewById(R.id.drawer_layout);

		navigationDrawerFragment.setUp(
				R.id.navigation_drawer,
				(DrawerLayout) rootLayout);

		// Handles job pushes relayed as "JobUpdate" local broadcasts. It ignores pushes for other
		// user ids, stores the job id, maps the status to a user state, and redraws unless paused.
		jobUpdateReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				int userId = intent.getIntExtra("userId", -1);
				UserSession session = UserSession.getInstance();
				// A missing userId extra reads as -1, which is dropped unless the session id is
				// also -1.
				if (userId != session.getUserID()) {
					Log.d(TAG, "GCM message is not for current user");
					return;
				}

				String jobStatus = intent.getStringExtra("jobStatus");
				int jobId = intent.getIntExtra("jobId", -1);
				// The job id is stored before the status is examined, so even an unknown status
				// updates the current job.
				session.setCurrentJobId(jobId);

				// Statuses not listed keep -1, which is then passed to updateUserState unchanged.
				int userState = -1;
				Log.e(TAG, "Process job update information: " + jobStatus);

				switch (jobStatus) {
					case "REJECT_SYS_ADMIN":
						userState = 9;
						break;
					case "NEW":
						userState = 2;
						break;
					case "ASSIGNED":
						userState = 11;
						break;
					case "REASSIGNED":
						userState = 5;
						break;
					case "ACCEPTED":
						userState = 3;
						break;
					case "COMPLETED":
						userState = 4;
						break;
					case "SCHEDULED":
						userState = 12;
						String scheduledTime = intent.getStringExtra("scheduled_timestamp");

						if (scheduledTime != null && !scheduledTime.isEmpty()) {
							Date timestamp = MiscUtils.parseDateTime(scheduledTime);
							session.setScheduledTime(timestamp);
						}

						break;
				}

				// A push that arrives while paused finishes the activity instead of updating the
				// UI. The job id and scheduled time are already in the session and are saved in
				// onPause.
				if (isPaused) {
					finish();

				} else {
					updateUserState(userState, true);
				}
			}
		};

		// Location handling runs only when checkPlayServices succeeds. Without it,
		// fusedLocationClient stays null and the start and stop methods do nothing.
		if (checkPlayServices()) {
			initLocation();
			// Without permission, only registered users see the rationale dialog, and it is built
			// once per instance. With permission, the cached fix is fetched and requested updates
			// resume.
			if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)
					!= PackageManager.PERMISSION_GRANTED) {
				// Request permission to get last location
				if (UserSession.isUserRegistered() && locationPermissionDialog == null) {
					// The dialog cannot be cancelled, so the only way out is the OK button that
					// triggers the system permission prompt.
					AlertDialog.Builder builder = new AlertDialog.Builder(this);
					builder.setMessage(getString(R.string.location_permission_msg))
							.setPositiveButton(getString(R.string.btn_text_ok), new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int id) {
									ActivityCompat.requestPermissions(MainActivity.this,
											new String[]{Manifest.permission.ACCESS_FINE_LOCATION },
											LOCATION_PERMISSION_REQUEST_CODE);
									dialog.dismiss();
								}
							}).setCancelable(false);
					// Kept in the field so a later pass through this code does not stack a second
					// dialog.
					locationPermissionDialog = builder.create();
					locationPermissionDialog.show();
				}

			} else {
				// Permission was just confirmed, so the permission check inside is skipped.
				requestLastLocation(true);

				if (locationUpdatesRequested && !locationUpdatesActive) {
					startLocationUpdates();
				}
			}

			// getCurrentLocation also fills lastLocation with the default position when no fix
			// exists yet, so later readers get a value.
			if (getCurrentLocation() == null) {
				Log.d(TAG, "Current location null. Setting to default.");
			}
		}

		// Registered for every user, unlike the phone and restore receivers, because job pushes
		// matter in all states.
		LocalBroadcastManager.getInstance(this).registerReceiver(jobUpdateReceiver, new IntentFilter("JobUpdate"));

		// Unread support messages at launch open the support conversation straight away.
		Freshchat.getInstance(this).getUnreadCountAsync(new UnreadCountCallback() {
			@Override
			public void onResult(FreshchatCallbackStatus status, int count) {
				if (count > 0) {
					openSupport();
				}
			}
		});

		// DisplayChooseVehicle takes precedence, and DisplayAddCar is checked only when it is
		// false or missing.
		if (bundle != null) {
			if (bundle.getBoolean("DisplayChooseVehicle", false)) {
				showChooseVehicle();

			} else if (bundle.getBoolean("DisplayAddCar", false)) {
				openAddCar();
			}
		}
	}

	/**
	 * Unregisters only the receivers this instance created, then saves the session if one exists.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();

		// Unregister broadcast listeners
		if (phoneVerifyReceiver != null) {
			LocalBroadcastManager.getInstance(this).unregisterReceiver(phoneVerifyReceiver);
		}
		if (jobUpdateReceiver != null) {
			LocalBroadcastManager.getInstance(this).unregisterReceiver(jobUpdateReceiver);
		}
		// Uses the application context because that is where this receiver was registered.
		if (userRestoreReceiver != null) {
			LocalBroadcastManager.getInstance(getApplicationContext()).unregisterReceiver(userRestoreReceiver);
		}
		if (UserSession.getInstance() != null) {
			UserSession.save(getApplicationContext());
		}
	}

	/**
	 * The session is saved before super.onPause, so state written by callbacks is persisted before
	 * the activity can be killed.
	 */
	@Override
	protected void onPause() {
		UserSession.save(MainActivity.this);
		super.onPause();

		// Callbacks throughout the class check isPaused before touching fragments or dialogs.
		// Fragment transactions after the state is saved throw IllegalStateException.
		isPaused = true;

		// Updates stop, but locationUpdatesRequested stays set so onResume can restart them.
		stopLocationUpdates();
	}

	/**
	 * Handles the answer to the location permission prompt. A grant fetches the cached fix. A
	 * denial shows a non-cancellable dialog whose OK button either asks again or opens the app's
	 * settings screen.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode,
										   final String permissions[], int[] grantResults) {
		switch (requestCode) {
			case LOCATION_PERMISSION_REQUEST_CODE: {
				// If request is cancelled, the result arrays are empty.
				int i = 0;
				// grantResults is indexed in step with permissions through i. A cancelled request
				// has empty arrays, so the loop does not run.
				for (final String permission : permissions) {
					if (grantResults[i] == PackageManager.PERMISSION_GRANTED) {
						requestLastLocation(true);

					} else {
						AlertDialog.Builder builder = new AlertDialog.Builder(this);
						builder.setMessage(getString(R.string.location_permission_msg))
								.setPositiveButton(getString(R.string.btn_text_ok), new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int id) {
										// When the system will not show a rationale, as after
										// "don't ask again", asking again would fail without a
										// prompt, so the app's settings page is opened instead.
										if (!ActivityCompat.shouldShowRequestPermissionRationale(MainActivity.this, permission)) {
											// Show app settings
											Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
											Uri uri = Uri.fromParts("package", getPackageName(), null);
											intent.setData(uri);
											// Uses request code 1, the same value as
											// REQUEST_CHECK_SETTINGS. Returning from settings
											// therefore goes through onActivityResult, which
											// finishes the activity when no data comes back.
											startActivityForResult(intent, 1);

										} else {
											ActivityCompat.requestPermissions(MainActivity.this,
													new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
													LOCATION_PERMISSION_REQUEST_CODE);
											dialog.dismiss();
										}
									}
								}).setCancelable(false);
						builder.show();
					}
					i++;
				}
			}
		}
	}

	/**
	 * Reapplies the saved fields after the base class restores views. It is the same bundle that
	 * onCreate already read.
	 */
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		restoreState(savedInstanceState);
	}

	/**
	 * Starts the version check, then clears isPaused and, for registered users, refreshes the job
	 * state and reports activity. It also resets drawer items that left the app and restarts
	 * location updates that were wanted before the pause.
	 */
	@Override
	protected void onResume() {
		super.onResume();

		checkAppVersion();

		// isPaused is cleared after the requests above are started. Retrofit delivers their
		// callbacks later on the main thread, so they see the cleared flag.
		isPaused = false;

		Log.d("***************", "onResume");

		// Both calls are asynchronous. Their results arrive after isPaused has been cleared.
		if (UserSession.isUserRegistered()) {
			fetchCurrentJob();
			sendActiveTime();
		}

		// Refresh selected item title after paused
		if (navigationDrawerFragment.getSelectedPosition() == 11
				|| navigationDrawerFragment.getSelectedPosition() == 12
				|| navigationDrawerFragment.getSelectedPosition() == 2
				|| navigationDrawerFragment.getSelectedPosition() == 14) {
			// Positions 2, 11, 12 and 14 open support, the Facebook page or the petrol index without
			// replacing the fragment. The drawer therefore goes back to the previously selected
			// item when the user returns.
			navigationDrawerFragment.restorePreviousPosition();
		}

		// Log facebook event
		AppEventsLogger.activateApp(getApplication());

		// Restarts updates stopped in onPause, but only when a caller asked for them through
		// updateLocationUpdates.
		if (!locationUpdatesActive && locationUpdatesRequested) {
			startLocationUpdates();
		}
	}

	/**
	 * Writes the flow selections and prices under the KEY_ constants that restoreState reads.
	 * Type, service and location are skipped when null, and they then read back as null.
	 */
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		if (outState != null) {
			if (selectedBreakdownType != null) {
				outState.putSerializable(KEY_SELECTED_BREAKDOWN_TYPE, selectedBreakdownType);
			}

			outState.putParcelable(KEY_SELECTED_VEHICLE, selectedVehicle);
			outState.putParcelable(KEY_SELECTED_SERVICE_CENTER, selectedServiceCenter);

			if (selectedBreakdownService != null) {
				outState.putSerializable(KEY_SELECTED_BREAKDOWN_SERVICE, selectedBreakdownService);
			}

			outState.putString(KEY_BREAKDOWN_LOCATION_ADDRESS, breakdownLocationAddress);

			if (breakdownLocation != null) {
				outState.putParcelable(KEY_BREAKDOWN_LOCATION, breakdownLocation);
			}

			// Saved as the class's toString, such as "class
			// com.garnelor.breakdownservice.fragment.RescueMeFragment". onCreate's theme check
			// looks for the full name inside it.
			if (currentFragment != null) {
				outState.putString(KEY_CURRENT_FRAGMENT, currentFragment.getClass().toString());
			}

			outState.putParcelable(KEY_SELECTED_BATTERY, selectedBattery);
			outState.putString(KEY_CHARGES, charges);
			outState.putString(KEY_TOWING_DISTANCE, towingDistance);
			outState.putString(KEY_TOWING_TRAVEL_TIME, towingTravelTime);
			outState.putString(KEY_SERVICE_REMARKS, serviceRemarks);
			outState.putString(KEY_PROMO_CODE, promoCode);
			outState.putString(KEY_PROMO_CODE_VALUE, promoCodeValue);
			outState.putString(KEY_PROMO_CODE_TYPE, promoCodeType);
			outState.putString(KEY_PAYMENT_REMARKS, paymentRemarks);
		}

		super.onSaveInstanceState(outState);
	}

	public Battery getSelectedBattery() {
		return selectedBattery;
	}

	/**
	 * Defaults to false when saveMapStateSetting has never run.
	 */
	public boolean loadMapStatePreference() {
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		return preferences.getBoolean("ShouldStoreMapState", false);
	}

	public BreakdownService getSelectedBreakdownService() {
		return selectedBreakdownService;
	}

	/**
	 * Shows a yes/no dialog before sign-out. Yes unsubscribes topics, resets tracking and the
	 * session, logs out of Facebook and Firebase, and opens sign-in. No and Back both close the
	 * dialog and restore the drawer selection.
	 */
	public void confirmSignOut() {
		YesNoDialogFragment.newInstanceWithKeyListener(null, getString(R.string.label_sign_out_confirmation),
				getString(R.string.btn_text_cancel), getString(R.string.btn_text_yes),
				new YesNoDialogFragment.YesNoDialogListener() {
					@Override
					public void onYesClicked(DialogFragment dialog) {
						// The order matters: topics and tracking are dropped before
						// UserSession.unregister, and the user state is reset to 0 before sign-in
						// opens.
						RegistrationListenableWorker.unsubscribeTopics();

						((MyApplication) getApplication()).getTrackingUtils().reset();
						((MyApplication) getApplication()).setForeground(false);
						UserSession.unregister(MainActivity.this);
						navigationDrawerFragment.hideUser();
						updateUserState(0, false);
						dialog.dismiss();
						logOutFacebook();
						trackEvent("Unregister Confirmation", "Yes");

						// Log out of firebase auth
						FirebaseAuth.getInstance().signOut();

						// Open sign in page
						openSignIn();
					}

					@Override
					public void onNoClicked(DialogFragment dialog) {
						dialog.dismiss();
						closeNavigationDrawer();
						trackEvent("Unregister Confirmation", "Cancel");
					}
				},
				new DialogInterface.OnKeyListener() {
					@Override
					public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
						if (keyCode == KeyEvent.KEYCODE_BACK) {
							// The key-up event is consumed without action, so one Back press
							// closes the dialog only once, on key down.
							if (event.getAction() != KeyEvent.ACTION_DOWN) {
								return true;
							}
							closeNavigationDrawer();
							dialog.dismiss();
							return true;
						}
						return false;
					}
				})
				.show(getSupportFragmentManager(), "UnregisterAlertDialog");
	}

	public BreakdownType getSelectedBreakdownType() {
		return selectedBreakdownType;
	}

	/**
	 * Only starts when permission is held and the client exists. Callbacks are delivered on the
	 * calling thread's looper because no Looper is passed, which here is the main thread.
	 */
	protected void startLocationUpdates() {
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)
				== PackageManager.PERMISSION_GRANTED
				&& fusedLocationClient != null) {
			fusedLocationClient.requestLocationUpdates(locationRequest, locationCallback, null);
			locationUpdatesActive = true;
		}
	}

	public ServiceCenter getSelectedServiceCenter() {
		return selectedServiceCenter;
	}

	/**
	 * Mirrors startLocationUpdates. Without permission or a client, it does nothing and
	 * locationUpdatesActive keeps its value.
	 */
	protected void stopLocationUpdates() {
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)
				== PackageManager.PERMISSION_GRANTED
				&& fusedLocationClient != null) {
			fusedLocationClient.removeLocationUpdates(locationCallback);
			locationUpdatesActive = false;
		}
	}

	public Vehicle getSelectedVehicle() {
		return selectedVehicle;
	}

	/**
	 * Builds the real submission, which applies any pending job price, records a tracking event,
	 * and posts the job. On success the user moves to state 2, or to 12 when a time was scheduled.
	 * On failure the submit button is re-enabled and an error dialog appears.
	 */
	public void submitJobRequest() {
		final Fragment f = getCurrentFragment();
		showProgressBar(true);
		JobWebService webService = WebServiceUtils.getJobWebService(this);
		// Built with pending false, so jobPrice moves into charges before the tracking data reads
		// Charge.
		final JobRequestInput input = buildJobRequestInput(false);

		try {
			// Track job submission event
			JSONObject data = new JSONObject();
			Gson gson = new Gson();
			data.put("ConsumerInfo", gson.toJson(input.ConsumerInfo));
			data.put("BreakdownType", input.BreakdownType);
			data.put("VehicleInfo", gson.toJson(input.VehicleInfo));
			data.put("BreakdownLocation", input.BreakdownLocation);
			data.put("BreakdownLocationLat", input.BreakdownLocationLat);
			data.put("BreakdownLocationLng", input.BreakdownLocationLng);
			data.put("TowingDestination", gson.toJson(getSelectedServiceCenter()));
			data.put("Description", input.Description);
			data.put("BatteryBrand", input.BatteryBrand);
			data.put("BatteryModel", input.BatteryModel);
			data.put("Charge", input.Charge);

			trackEventWithData("Submit job", data);

		} catch (JSONException e) {
			Log.e(TAG, "Unable to add properties to JSONObject", e);
		}

		// Locks the confirmation screen's submit button until the response arrives, so a second
		// tap cannot send a duplicate job.
		if (f instanceof BreakdownServiceConfirmationFragment) {
			// Disable button
			((BreakdownServiceConfirmationFragment) f).setSubmitting(true);
		}

		Log.d("************", input.toString());
		// The success branch checks the return code. A non-200 response is treated like a network
		// failure, except that the returned job id has already been stored.
		webService.submitJobRequest(input, new Callback<JobRequestIDResponse>() {
			@Override
			public void success(JobRequestIDResponse responseJob, Response response) {
				if (isPaused) return;

				showProgressBar(false);
				trackScreen("Job service submitted");

				int jobRequestId = responseJob.JobRequestID;
				Log.e(TAG, "submit job - " + jobRequestId);

				UserSession session = UserSession.getInstance();
				// Saved before the return code is checked, so the next onResume fetches this id
				// whatever the outcome.
				session.setCurrentJobId(jobRequestId);
				UserSession.save(MainActivity.this);

				if (responseJob.getReturnCode() == 200) {
					session.setBreakdownLocation(getBreakdownLocation());

					// Without a scheduled time the user goes to state 2. With one, the parsed time
					// is stored and the state becomes 12.
					if (input.ScheduledTimestamp == null || input.ScheduledTimestamp.isEmpty()) {
						updateUserState(2, true);

					} else {
						session.setCurrentUserState(12);
						Date scheduledTime = MiscUtils.parseDateTime(input.ScheduledTimestamp);
						session.setScheduledTime(scheduledTime);

						updateUserState(12, true);
						UserSession.save(MainActivity.this);
					}

					// Clear data fetched
					setCharges(null);
					// Clears the fetched price data and promo fields, so the next request starts
					// with no leftover charges.
					setTowingDistance(null);
					setTowingTravelTime(null);
					setServiceRemarks(null);
					setPromoCode(null);
					setPromoCodeValue(null);
					setPromoCodeType(null);
					setPaymentRemarks(null);

				} else {
					// A rejected submission re-enables the button and shows the generic error,
					// without clearing the stored job id.
					Log.e(TAG, "submit job returns - " + responseJob.getReturnCode());

					if (f instanceof BreakdownServiceConfirmationFragment) {
						((BreakdownServiceConfirmationFragment) f).setSubmitting(false);
					}

					showSubmitJobError();
				}
			}

			@Override
			public void failure(RetrofitError error) {
				if (isPaused) return;

				showProgressBar(false);

				// Enable button
				if (f instanceof BreakdownServiceConfirmationFragment) {
					((BreakdownServiceConfirmationFragment) f).setSubmitting(false);
				}

				showSubmitJobError();
			}
		});
	}

	public String getServiceRemarks() {
		return serviceRemarks;
	}

	/**
	 * Adds the fragment without placing it on the back stack.
	 */
	public void openAddCar() {
		showFragment(AddCarFragment.newInstance(false, true), false, false);
	}

	public String getJobPrice() {
		return jobPrice;
	}

	/**
	 * Adds the fragment and places it on the back stack.
	 */
	public void showChooseVehicle() {
		showFragment(ChooseVehicleFragment.newInstance(), true, false);
	}

	public String getTowingTravelTime() {
		return towingTravelTime;
	}

	public String getTowingDistance() {
		return towingDistance;
	}

	public String getSignUpName() {
		return signUpName;
	}

	/**
	 * When the confirmation fragment already exists, it pops every back stack entry above its own,
	 * so it becomes visible again. Otherwise a new one is added under its simple class name.
	 */
	public void showBreakdownConfirmation() {
		FragmentManager fragMgr = getSupportFragmentManager();
		Fragment f = fragMgr.findFragmentByTag(BreakdownServiceConfirmationFragment.class
				.getSimpleName());

		String name = BreakdownServiceConfirmationFragment.class.getName();
		if (f != null) {
			// Returns back to the fragment before the back stack containing
			// the breakdown confirmation
			int topEntryIndex = fragMgr.getBackStackEntryCount();
			// Walks from the top down, keeping the id of the entry just above. Stack A(5),
			// Confirm(6), B(7), C(8) gives: C no match, keep 8; B no match, keep 7; Confirm
			// matches, so entry 7 is popped inclusively, which removes B and C.
			for (int i = fragMgr.getBackStackEntryCount(); i > 0; i--) {
				if (name.equals(fragMgr.getBackStackEntryAt(i - 1).getName())) {
					fragMgr.popBackStack(topEntryIndex, FragmentManager.POP_BACK_STACK_INCLUSIVE);
					break;
				}
				topEntryIndex = fragMgr.getBackStackEntryAt(i - 1).getId();
			}

		} else {
			addFragment(BreakdownServiceConfirmationFragment.newInstance(),
					BreakdownServiceConfirmationFragment.class.getSimpleName(), true);
		}
	}

	/**
	 * Returns the installed package's versionCode, or 0 when the package lookup fails, which
	 * checkAppVersion then treats as older than any server version.
	 */
	public int getAppVersionCode() {
		int versionCode = 0;
		PackageInfo pInfo;
		try {
			pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
			versionCode = pInfo.versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		return versionCode;

	}

}
