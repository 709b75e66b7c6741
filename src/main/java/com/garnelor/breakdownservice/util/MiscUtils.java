/*
 * Stateless static helpers shared across the app's screens. One group turns request statuses,
 * breakdown services and breakdown types into display or wire strings and back, and
 * parseBreakdownService and serviceToText round-trip every service value listed in them. Another
 * group handles the soft keyboard, touch areas, blink animations and window measurements for
 * views. The rest parse dates, format numbers, phone numbers and URLs, decode polylines into
 * LatLng lists, and resolve an address asynchronously through the Google Maps web service,
 * reporting back through OnGetAddressListener. No fields are kept, and getFormattedUserPhone is
 * the only method that reads UserSession.
 */
package com.garnelor.breakdownservice.util;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Patterns;
import android.view.MotionEvent;
import android.view.TouchDelegate;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import com.google.android.gms.maps.model.LatLng;
import com.garnelor.breakdownservice.MainActivity;
import com.garnelor.breakdownservice.R;
import com.garnelor.breakdownservice.UserSession;
import com.garnelor.breakdownservice.webservice.GoogleMapWebService;

import java.net.URI;
import java.net.URL;
import java.net.URLDecoder;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class MiscUtils {
    /**
     * Maps a request status code to its English label; every label starts with a space, e.g.
     * 'COMPLETED' gives ' Completed'. Unknown codes give null, and a null status makes the string
     * switch throw NullPointerException.
     */
    public static String getStatusLabel(String status) {
        String label = null;

        switch (status) {
            case "NEW":
                label = " Open";
                break;
            case "ASSIGNED":
                label = " Assigned";
                break;
            case "ACCEPTED":
                label = " Accepted";
                break;
            case "REASSIGNED":
                label = " Re-assigned To Another Mechanic";
                break;
            case "SCHEDULED":
                label = " Scheduled";
                break;
            case "COMPLETED":
                label = " Completed";
                break;
            case "REJECT_CUSTOMER":
                label = " Cancelled By User";
                break;
            case "REJECT_SYS_ADMIN":
                label = " Cancelled By Operator";
                break;
        }

        return label;
    }

    /**
     * Focuses the field and selects all its text, so the first keystroke replaces it, then asks
     * the input method to show the keyboard; SHOW_IMPLICIT marks the request as implicit, so the
     * system may decline to show it.
     */
    public static void showKeyboard(Context context, final EditText editText) {
        editText.requestFocus();
        editText.selectAll();
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(editText, InputMethodManager.SHOW_IMPLICIT);
    }

    /**
     * Prepends '+' only when it is absent, so '44123' and '+44123' both give '+44123'; a null
     * phone throws.
     */
    public static String addPlusPrefix(String phone) {
        if (!phone.startsWith("+")) {
            return "+" + phone;
        }
        return phone;
    }

    /**
     * Drops zeros from the front one at a time: '0044123' gives '44123' and '000' gives an empty
     * string; an empty input is returned unchanged because indexOf then yields -1.
     */
    public static String stripLeadingZeros(String strPhone) {
        while (strPhone.indexOf("0") == 0) {
            strPhone = strPhone.substring(1);
        }
        return strPhone;
    }

    /**
     * On API 26 and above the given drawable becomes the window background; on older versions the
     * background is cleared and the argument is not used.
     */
    public static void setDecorViewBackground(Activity activity, Drawable backgroundDrawable) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            activity.getWindow().getDecorView().setBackground(backgroundDrawable);
        } else {
            activity.getWindow().getDecorView().setBackground(null);
        }
    }

    /**
     * Walks the view tree recursively and gives every view except an EditText a touch listener
     * that hides the keyboard and drops focus from a focused EditText, so touching outside a text
     * field dismisses input. ViewGroups receive the listener as well as their children, and any
     * touch listener already set on these views is replaced.
     */
    public static void setupHideKeyboardOnTouch(View view, final Activity activity) {

        if (!(view instanceof EditText)) {
            view.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    MiscUtils.hideKeyboard(activity);
                    if (activity.getCurrentFocus() instanceof EditText) {
                        activity.getCurrentFocus().clearFocus();
                    }
                    // Returning false leaves the event unconsumed, so clicks and scrolling on the
                    // view still work.
                    return false;
                }
            });
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View innerView = ((ViewGroup) view).getChildAt(i);
                setupHideKeyboardOnTouch(innerView, activity);
            }
        }
    }

    /**
     * Matches by substring on the upper-cased text, and the first test that hits wins, so order
     * matters: 'change my flat tyres' contains 'TYRES' and gives TYRES, not CHANGE_MY_FLAT_TYRE.
     * Null or unmatched text gives null.
     */
    public static MainActivity.BreakdownService parseBreakdownService(String breakdownService) {
        MainActivity.BreakdownService breakdownServiceEnum = null;

        if (breakdownService != null) {
            breakdownService = breakdownService.toUpperCase();

            if (breakdownService.contains("NEW BATTERY")) {
                breakdownServiceEnum = MainActivity.BreakdownService.NEW_BATTERY;
            } else if (breakdownService.contains("JUMPSTART")) {
                breakdownServiceEnum = MainActivity.BreakdownService.JUMPSTART;
            } else if (breakdownService.contains("ACCIDENT")) {
                breakdownServiceEnum = MainActivity.BreakdownService.ACCIDENT;
            } else if (breakdownService.contains("ENGINE RELATED")) {
                breakdownServiceEnum = MainActivity.BreakdownService.ENGINE_RELATED;
            } else if (breakdownService.contains("TYRES")) {
                breakdownServiceEnum = MainActivity.BreakdownService.TYRES;
            } else if (breakdownService.contains("I JUST WANT TO TOW IT")) {
                breakdownServiceEnum = MainActivity.BreakdownService.I_JUST_WANT_TO_TOW_IT;
            } else if (breakdownService.contains("SPARE TYRE CHANGE")) {
                breakdownServiceEnum = MainActivity.BreakdownService.SPARE_TYRE_CHANGE;
            } else if (breakdownService.contains("I WANT TO TOW IT")) {
                breakdownServiceEnum = MainActivity.BreakdownService.I_WANT_TO_TOW_IT;
            } else if (breakdownService.contains("CHANGE MY FLAT TYRE")) {
                breakdownServiceEnum = MainActivity.BreakdownService.CHANGE_MY_FLAT_TYRE;
            } else if (breakdownService.contains("I NEED TO TOW IT")) {
                breakdownServiceEnum = MainActivity.BreakdownService.I_NEED_TO_TOW_IT;
            } else if (breakdownService.contains("ADD FUEL")) {
                breakdownServiceEnum = MainActivity.BreakdownService.FUEL;
            }
        }

        return breakdownServiceEnum;
    }

    /**
     * Copies only latitude and longitude into a Location with a fixed provider name; altitude,
     * accuracy and time stay unset.
     */
    public static Location toLocation(LatLng latLng) {
        Location location = new Location("latlngtolocation");
        location.setLatitude(latLng.latitude);
        location.setLongitude(latLng.longitude);
        return location;
    }

    /**
     * Gives the upper-case wire text that parseBreakdownService reads back to the same value. FUEL
     * maps to 'ADD FUEL'; every other text is the constant name with spaces for underscores. A
     * null service throws from the switch.
     */
    public static String serviceToText(MainActivity.BreakdownService service) {
        String string = null;

        switch (service) {
            case NEW_BATTERY:
                string = "NEW BATTERY";
                break;

            case JUMPSTART:
                string = "JUMPSTART";
                break;

            case ACCIDENT:
                string = "ACCIDENT";
                break;

            case ENGINE_RELATED:
                string = "ENGINE RELATED";
                break;

            case TYRES:
                string = "TYRES";
                break;

            case I_JUST_WANT_TO_TOW_IT:
                string = "I JUST WANT TO TOW IT";
                break;

            case SPARE_TYRE_CHANGE:
                string = "SPARE TYRE CHANGE";
                break;

            case I_WANT_TO_TOW_IT:
                string = "I WANT TO TOW IT";
                break;

            case CHANGE_MY_FLAT_TYRE:
                string = "CHANGE MY FLAT TYRE";
                break;

            case I_NEED_TO_TOW_IT:
                string = "I NEED TO TOW IT";
                break;

            case FUEL:
                string = "ADD FUEL";
                break;
        }

        return string;
    }

    /**
     * Localized display text read from string resources; TYRES, FUEL and I_NEED_TO_TOW_IT reuse
     * the same resources that getTypeLabel shows for the TYRES, FUEL and TOWING types.
     */
    public static String getServiceLabel(MainActivity.BreakdownService service, Context context) {
        String label = null;

        switch (service) {
            case NEW_BATTERY:
                label = context.getString(R.string.label_need_new_battery);
                break;

            case JUMPSTART:
                label = context.getString(R.string.label_need_jump_start);
                break;

            case ACCIDENT:
                label = context.getString(R.string.label_accident);
                break;

            case ENGINE_RELATED:
                label = context.getString(R.string.label_engine_related);
                break;

            case TYRES:
                label = context.getString(R.string.label_tyres);
                break;

            case I_JUST_WANT_TO_TOW_IT:
                label = context.getString(R.string.label_want_tow_it);
                break;

            case SPARE_TYRE_CHANGE:
                label = context.getString(R.string.label_spare_tyre_change);
                break;

            case I_WANT_TO_TOW_IT:
                label = context.getString(R.string.label_i_want_to_tow_it);
                break;

            case CHANGE_MY_FLAT_TYRE:
                label = context.getString(R.string.label_flat_tyre);
                break;

            case I_NEED_TO_TOW_IT:
                label = context.getString(R.string.label_towing);
                break;

            case FUEL:
                label = context.getString(R.string.label_add_fuel);
                break;
        }

        return label;
    }

    /**
     * Fixed English names that do not depend on locale, unlike getTypeLabel; TYRES is named 'Flat
     * Tyre'. A null type throws, and any value not listed gives null.
     */
    public static String getTypeName(MainActivity.BreakdownType type) {
        String label = null;
        switch (type) {

            case BATTERY:
                label = "Battery";
                break;

            case TOWING:
                label = "Towing";
                break;

            case TYRES:
                label = "Flat Tyre";
                break;

            case FUEL:
                label = "Add Fuel";
                break;
        }
        return label;
    }

    public static String getTypeLabel(MainActivity.BreakdownType type, Context context) {
        String label = null;

        switch (type) {

            case BATTERY:
                label = context.getString(R.string.label_battery);
                break;

            case TOWING:
                label = context.getString(R.string.label_towing);
                break;

            case TYRES:
                label = context.getString(R.string.label_tyres);
                break;

            case FUEL:
                label = context.getString(R.string.label_add_fuel);
                break;
        }

        return label;
    }

    /**
     * ACTION_DIAL only opens the dialer with the number filled in, so no call is placed and no
     * call permission is needed. Returns true once the dialer was started, and false when no app
     * can handle the intent or anything throws.
     */
    public static boolean dialPhone(Context context, String phoneNo) {

        try {
            Intent intent = new Intent(Intent.ACTION_DIAL);
            intent.setData(Uri.parse("tel:" + phoneNo));
            if (intent.resolveActivity(context.getPackageManager()) != null) {
                context.startActivity(intent);

                return true;
            }
        } catch (Exception e) {
        }

        return false;
    }

    /**
     * Splits on single spaces and upper-cases only the first character of each piece, leaving the
     * rest as is: 'hello wORLD' gives 'Hello WORLD'. Runs of spaces produce empty pieces, so inner
     * spacing is kept and only the outer ends are trimmed.
     */
    public static String toTitleCase(String str) {
        StringBuilder s = new StringBuilder();
        String[] spaceSeparated = str.split(" ");
        for (String aSpaceSeparated : spaceSeparated) {
            char[] wordCharArray = aSpaceSeparated.trim().toCharArray();
            if (wordCharArray.length > 0) {
                wordCharArray[0] = Character.toUpperCase(wordCharArray[0]);
            }
            s.append(new String(wordCharArray)).append(" ");
        }
        return s.toString().trim(); // removes last trailing space
    }

    /**
     * Lower-cases first so each word keeps only its first letter capital, e.g. 'JOHN smith' gives
     * 'John Smith'; null passes through as null.
     */
    public static String normalizeTitleCase(String text) {
        if (text == null) {
            return null;
        }

        text = toTitleCase(text.toLowerCase());

        return text;
    }

    /**
     * Reads the encoded polyline format. Each value is a run of characters offset by 63, each
     * carrying 5 bits, lowest group first, with bit 32 set on every character of the run except
     * the last. The low bit of the assembled number gives the sign, and each value is a delta
     * added to the previous point, so points must be decoded in order from the start. The running
     * totals are in units of 1e-5 degrees.
     */
    public static List<LatLng> decodePolyline(String encodedLocations) {
        int nextIndex = 0;
        List<LatLng> locationCollection = new ArrayList<LatLng>();

        double latitude = 0.0, longitude = 0.0;
        int location;
        int shift;
        int temp;
        while (nextIndex < encodedLocations.length()) {

            // Calculate next latitude
            location = 0;
            shift = 0;
            do {
                // Example: 'A' is 65, giving 2, which is below 32, so this value is complete;
                // location 2 is even, so the delta is 2 >> 1 = 1, i.e. 0.00001 degrees. Text that
                // ends inside a value makes charAt throw StringIndexOutOfBoundsException.
                temp = encodedLocations.charAt(nextIndex++) - 63;
                location = location | ((temp & 31) << shift); // 2^5-1 = 31
                shift = shift + 5;
            } while (temp >= 32);
            // An odd value is negative: location 3 gives ~1 = -2, while location 2 gives +1.
            int deltaLatitude = ((location & 1) != 0 ? ~(location >> 1) : (location >> 1));
            latitude += deltaLatitude;

            // Calculate next longitude
            location = 0;
            shift = 0;
            do {
                temp = encodedLocations.charAt(nextIndex++) - 63;
                location = location | ((temp & 31) << shift);
                shift = shift + 5;
            } while (temp >= 32);
            // Same sign rule as for latitude; a longitude is always read right after its latitude,
            // so the string alternates the two.
            int deltaLongitude = ((location & 1) != 0 ? ~(location >> 1)
                    : (location >> 1));
            longitude += deltaLongitude;

            // Add currently produced pair of latitude and longitude
            locationCollection.add(
                    new LatLng(latitude / 1E5, longitude / 1E5));
        }
        return locationCollection;
    }

    public static String normalizeUrl(String str) {
        String url = "";
        try {
            String decodedURL = URLDecoder.decode(str, "UTF-8");
            URL normalizedURL = new URL(decodedURL);
            URI uri = new URI(normalizedURL.getProtocol(), normalizedURL.getUserInfo(), normalizedURL.getHost(), normalizedURL.getPort(), normalizedURL.getPath(), normalizedURL.getQuery(), normalizedURL.getRef());
            url = uri.toURL().toString();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return url;
    }

    /**
     * Grows the view's tappable area by offset on all four sides through a TouchDelegate on its
     * parent. The work is posted to the parent so that getHitRect runs after layout, when the
     * bounds are real. The float offset is truncated into the int Rect fields, e.g. top 50 minus
     * 10.7 becomes 39. A parent holds only one delegate, so a later call for another child of the
     * same parent replaces it.
     */
    public static void expandTouchArea(final View view, final float offset) {
        final View parent = (View) view.getParent();
        parent.post(new Runnable
                () {
            @Override
            public void run() {
                Rect bounds = new Rect();
                view.getHitRect(bounds);
                bounds.top -= offset;
                bounds.left -= offset;
                bounds.right += offset;
                bounds.bottom += offset;
                parent.setTouchDelegate(new TouchDelegate(bounds, view));
            }
        });

    }

    /**
     * A formatter is built per call, so no SimpleDateFormat instance, which is not thread-safe, is
     * shared. The pattern has no zone, so the text is read in the device's default time zone. Null
     * or unparseable input gives null, and text after the seconds, such as a fraction, is ignored
     * because parse reads only from the start.
     */
    public static Date parseDateTime(String dateTimeStr) {
        DateFormat formatter = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.ENGLISH);
        if (dateTimeStr != null) {
            try {
                return formatter.parse(dateTimeStr);
            } catch (ParseException e) {
            }
        }

        return null;
    }

    /**
     * Locale.ENGLISH keeps a dot as the decimal separator whatever the device locale: 2.5 gives
     * '2.50' and 3.14159 gives '3.14'.
     */
    public static String formatTwoDecimals(double value) {

        String result = String.format(Locale.ENGLISH, "%.2f", value);

        return result;
    }

    /**
     * Same rules as parseDateTime but for a time of day; the returned Date carries that time on
     * the epoch day in the default time zone, so only its hour, minute and second are meaningful.
     */
    public static Date parseTime(String startTime) {
        DateFormat formatter = new SimpleDateFormat("HH:mm:ss", Locale.ENGLISH);
        if (startTime != null) {
            try {
                return formatter.parse(startTime);
            } catch (ParseException e) {
            }
        }

        return null;
    }

    /**
     * Receives the result of reverseGeocode; the failure method hands back the coordinates that
     * were asked about.
     */
    public interface OnGetAddressListener {
        void onAddressFound(String address);

        void onAddressFailed(double latitude, double longitude);
    }

    /**
     * The listener gets onAddressFound only when the first result has a non-null
     * formatted_address. Anything else, network and HTTP errors included, goes to onAddressFailed.
     */
    public static void reverseGeocode(final double latitude, final double longitude, String apiKey, final OnGetAddressListener listener) {
        // Retrofit calls exactly one of success or failure for each request.
        Callback<GoogleMapWebService.AddressResponse> callback = new Callback<GoogleMapWebService.AddressResponse>() {
            @Override
            public void success(GoogleMapWebService.AddressResponse addressResponse, Response response) {
                // Checks each link from the response down to the first result, so a null body or
                // an empty results list reports failure instead of throwing; only the first result
                // is ever used.
                if (addressResponse != null && addressResponse.results != null && !addressResponse.results.isEmpty() && addressResponse.results.get(0).formatted_address != null) {

                    String resultAddress = addressResponse.results.get(0).formatted_address;
                    if (resultAddress != null) {
                        listener.onAddressFound(resultAddress);
                    } else {
                        listener.onAddressFailed(latitude, longitude);
                    }
                } else {
                    listener.onAddressFailed(latitude, longitude);
                }
            }

            @Override
            public void failure(RetrofitError error) {
                listener.onAddressFailed(latitude, longitude);
            }
        };

        // Coordinates go out as 'lat,lng' with six decimals in English format, e.g. 12.5 and -3.25
        // give '12.500000,-3.250000'; the call returns at once and the listener fires later.
        WebServiceUtils.getGoogleMapWebService().getAddress(String.format(Locale.ENGLISH, "%f,%f", latitude, longitude), apiKey, callback);
    }

    /**
     * Builds a one-second blink without starting it: alpha goes 0 to 1 over 500 ms, then 1 to 0
     * over 500 ms, so the view ends fully transparent. The caller must call start(), and the
     * optional listener sees the start and end of the whole set.
     */
    public static AnimatorSet createBlinkAnimator(View view, Animator.AnimatorListener listener) {
        AnimatorSet animatorSet = new AnimatorSet();

        ObjectAnimator fadeIn = ObjectAnimator.ofFloat(view, "alpha", 0, 1);
        fadeIn.setDuration(500);
        ObjectAnimator fadeOut = ObjectAnimator.ofFloat(view, "alpha", 1, 0);
        fadeOut.setDuration(500);

        animatorSet.playSequentially(fadeIn, fadeOut);

        if (listener != null) {
            animatorSet.addListener(listener);
        }
        return animatorSet;
    }

    /**
     * Constant true; TrackingUtils reads it to enable Google Analytics and Firebase collection, so
     * changing it switches both.
     */
    public static boolean isAnalyticsAllowed() {
        return true;
    }

    public static String getFacebookUrl(Context context) {
        String facebookUrl = "https://www.facebook.com/example-page";
        String facebookPageId = "FACEBOOK_PAGE_ID";

        PackageManager packageManager = context.getPackageManager();

        try {
            // Throws if the Facebook app is not installed
            packageManager.getPackageInfo("com.facebook.katana", 0);
            return "fb://page/" + facebookPageId;

        } catch (PackageManager.NameNotFoundException e) {
            return facebookUrl; //normal web url
        }
    }

    /**
     * Only the language part of the default locale, e.g. 'en' whatever the region.
     */
    public static String getLanguageCode() {
        return Locale.getDefault().getLanguage();
    }

    /**
     * Like toLocation, but takes raw coordinates and lets the caller choose the provider name
     * stored in the Location.
     */
    public static Location createLocation(double latitude, double longitude, String tag) {
        Location location = new Location(tag);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        return location;
    }

    /**
     * With country code 44 and number 123456 this gives '+44 123456'; neither part is checked, so
     * a null value appears as the text 'null'.
     */
    public static String getFormattedUserPhone() {
        return "+" + UserSession.getInstance().getCountryCode() + " " + UserSession.getInstance().getPhoneNo();
    }

    /**
     * Width of the default display in raw pixels, not dp, as reported by the window manager.
     */
    public static int getScreenWidth(Context context) {
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics displaymetrics = new DisplayMetrics();
        wm.getDefaultDisplay().getMetrics(displaymetrics);
        return displaymetrics.widthPixels;
    }

    /**
     * Looks up the platform's own status_bar_height dimension by name; getIdentifier returns 0
     * when it is not found, and then 0 is returned instead of throwing.
     */
    public static int getStatusBarHeight(Activity activity) {
        int statusBarHeight = 0;
        int resourceId = activity.getResources().getIdentifier("status_bar_height", "dimen", "android");
        if (resourceId > 0) {
            statusBarHeight = activity.getResources().getDimensionPixelSize(resourceId);
        }
        return statusBarHeight;
    }

    /**
     * Removes trailing whitespace only; leading whitespace stays, so '  hi  ' gives '  hi'.
     */
    public static String getTrimmedText(EditText edittext) {
        String trimmedText = edittext.getText().toString().replaceFirst("\\s+$", "");
        return trimmedText;
    }

    /**
     * Does nothing for a null activity, when no view has focus, or when the focused view is not an
     * EditText; otherwise hides the keyboard using that view's window token.
     */
    public static void hideKeyboard(Activity activity) {
        if (activity == null) {
            return;
        }

        if (activity.getCurrentFocus() == null) {
            return;
        }

        InputMethodManager inputManager = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);

        View currentFocusedView = activity.getCurrentFocus();

        if (inputManager != null && currentFocusedView != null && currentFocusedView instanceof EditText) {
            inputManager.hideSoftInputFromWindow(activity.getCurrentFocus().getWindowToken(), 0);
        }
    }

    /**
     * Null and empty input give false before the platform email pattern is tried; the whole text
     * must match, so surrounding spaces make it fail.
     */
    public static final boolean isValidEmail(CharSequence target) {
        return !TextUtils.isEmpty(target) && Patterns.EMAIL_ADDRESS.matcher(target).matches();
    }
}
