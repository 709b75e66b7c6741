/*
 * Sets up app-wide services when the process starts: the saved locale, the support-chat SDK,
 * analytics tracking and performance monitoring. It keeps one OperatingHours object, loaded from
 * JSON cached in default shared preferences. When that cache is not valid, it starts an
 * asynchronous web-service fetch, whose success replaces the hours and saves them again. The ready
 * and foreground flags are plain fields that other code sets and reads.
 */
package com.garnelor.breakdownservice;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.preference.PreferenceManager;
import android.util.Log;

import androidx.multidex.MultiDex;

import com.freshchat.consumer.sdk.Freshchat;
import com.freshchat.consumer.sdk.FreshchatConfig;
import com.google.firebase.perf.FirebasePerformance;
import com.google.gson.Gson;
import com.garnelor.breakdownservice.model.OperatingHours;
import com.garnelor.breakdownservice.model.SelectBranchOperatingHoursResponse;
import com.garnelor.breakdownservice.util.CustomImageLoader;
import com.garnelor.breakdownservice.util.LocaleManager;
import com.garnelor.breakdownservice.util.TrackingUtils;
import com.garnelor.breakdownservice.util.WebServiceUtils;

import java.lang.ref.WeakReference;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class MyApplication extends Application {
  /**
   * Static, because activities read it in their attachBaseContext. It is created here first, since
   * the application attaches before any activity.
   */
  public static LocaleManager localeManager;

  private TrackingUtils trackingUtils;

  private boolean foreground = false;
  private boolean ready = false;

  /**
   * Starts as an empty instance. loadOperatingHours replaces it with the cached copy when one
   * exists.
   */
  private OperatingHours operatingHours = new OperatingHours();

  /**
   * Runs asynchronously. On success the shared hours object is filled from the response list and
   * saved, and an exception is only logged. On failure the current hours are kept.
   */
  private void fetchOperatingHours() {
    WebServiceUtils.getFleetWebService(this).getBranchOperatingHours(9, 1,
        new Callback<SelectBranchOperatingHoursResponse>() {
          @Override
          public void success(SelectBranchOperatingHoursResponse operatingHoursResponse,
              Response response) {
            try {
              getOperatingHours().initOperatingHours(operatingHoursResponse.List);
              saveOperatingHours(getApplicationContext());
            } catch (Exception ex) {
              Log.d("getBranchOperatingHours", ex.toString());
            }
          }

          @Override
          public void failure(RetrofitError error) {
          }
        });
  }

  private void loadOperatingHours(Context context) {
    SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
    String jsonOperatingHours = sharedPref.getString("lastDateGetOperatingHours", "");
    // An empty string means nothing is cached, including what saveOperatingHours writes for null
    // hours, and the default object is kept.
    if (!jsonOperatingHours.isEmpty()) {
      operatingHours = new Gson().fromJson(jsonOperatingHours,
          OperatingHours.class);
    }
  }

  @Override
  protected void attachBaseContext(Context base) {
    localeManager = new LocaleManager(base);
    // The base context is wrapped with the saved locale before it is attached, so every resource
    // lookup uses that language.
    base = localeManager.applySavedLocale(base);
    super.attachBaseContext(base);
    // Installed after super.attachBaseContext, once the base context is available.
    MultiDex.install(this);
  }

  public OperatingHours getOperatingHours() {
    return operatingHours;
  }

  public TrackingUtils getTrackingUtils() {
    return trackingUtils;
  }

  public boolean isReady() {
    return ready;
  }

  public boolean isForeground() {
    return foreground;
  }

  public void saveOperatingHours(Context context) {
    String jsonOperatingHours = "";
    if (operatingHours != null) {
      // Cleared only while serialising, so the stored copy does not carry the flag and the live
      // hours keep it. Null hours store an empty string, which loading treats as nothing cached.
      boolean needForceUpdate = operatingHours.isNeedFroceUpdate;
      operatingHours.isNeedFroceUpdate = false;
      jsonOperatingHours = new Gson().toJson(operatingHours);
      operatingHours.isNeedFroceUpdate = needForceUpdate;
    }
    // apply saves in the background. Nothing waits for the write to finish.
    SharedPreferences.Editor editor =
        PreferenceManager.getDefaultSharedPreferences(context).edit();
    editor.putString("lastDateGetOperatingHours", jsonOperatingHours);
    editor.apply();
  }

  public void setReady(boolean ready) {
    this.ready = ready;
  }

  public void setForeground(boolean foreground) {
    this.foreground = foreground;
  }

  @Override
  public void onConfigurationChanged(Configuration newConfig) {
    super.onConfigurationChanged(newConfig);
    // Reapplies the saved locale so a system configuration change does not replace the app's
    // chosen language.
    localeManager.applySavedLocale(this);
  }

  @Override
  public void onCreate() {
    super.onCreate();

    Freshchat.setImageLoader(new CustomImageLoader(new WeakReference<>(this)));

    FreshchatConfig freshchatConfig =
        new FreshchatConfig(Settings.freshchatAppId, Settings.freshchatAppKey);
    freshchatConfig.setDomain(Settings.freshchatDomain);
    freshchatConfig.setCameraCaptureEnabled(true);
    freshchatConfig.setGallerySelectionEnabled(true);
    freshchatConfig.setResponseExpectationEnabled(true);
    Freshchat.getInstance(getApplicationContext()).init(freshchatConfig);

    // The cache is loaded before the validity check. A network fetch starts only when the cached
    // hours are not valid.
    loadOperatingHours(this);
    if (!getOperatingHours().isCacheValid()) {
      fetchOperatingHours();
    }

    // Until this line getTrackingUtils returns null. Activities start after Application.onCreate,
    // so their tracking calls see the instance.
    trackingUtils = new TrackingUtils(this);

    // Set up Firebase Performance Monitoring
    FirebasePerformance.getInstance()
        .setPerformanceCollectionEnabled(!getResources().getBoolean(R.bool.FIREBASE_ANALYTICS_DEACTIVATED));
  }
}
