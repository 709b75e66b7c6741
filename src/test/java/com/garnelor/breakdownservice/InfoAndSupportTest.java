/*
 * Robolectric tests of the information and support screens. Tests start MainActivity through main,
 * either signed in or as a new user, or build another activity directly. installHandler registers
 * an activity for an action and scheme so that started intents resolve; openHours overwrites the
 * in-memory operating hours; serveVersions changes the version file the server returns. The After
 * method resets the unread chat count and posts an empty version body, so the next test starts
 * from the default served version.
 */
package com.garnelor.breakdownservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.browser.customtabs.CustomTabsIntent;
import androidx.fragment.app.DialogFragment;

import com.freshchat.consumer.sdk.Freshchat;
import com.garnelor.breakdownservice.fragment.AboutUsFragment;
import com.garnelor.breakdownservice.fragment.PrivacyPolicyFragment;
import com.garnelor.breakdownservice.fragment.RescueMeFragment;
import com.garnelor.breakdownservice.fragment.SignUpFragment;
import com.garnelor.breakdownservice.fragment.TermsAndConditionsFragment;
import com.garnelor.breakdownservice.model.BranchOperatingHours;
import com.garnelor.breakdownservice.model.Vehicle;

import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.TimeZone;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** Petrol prices, about us, terms and privacy policy, call us within and outside operating hours, chat with us, the version check. */
@RunWith(RobolectricTestRunner.class)
public class InfoAndSupportTest {

    private final MyApplication app = (MyApplication) RuntimeEnvironment.getApplication();

    @After
    public void noUnreadMessagesAndTheVersionFileServedAgain() throws Exception {
        Freshchat.setUnreadCount(0);
        TestSupport.post("/stub/Version", new HashMap<>());
    }

    @Test
    public void petrolPricesShowThisWeeksPricesAndChanges() {
        PetrolIndexActivity activity = Robolectric.buildActivity(PetrolIndexActivity.class).setup().get();
        ViewGroup rows = activity.findViewById(R.id.layoutPetrolPrices);
        // Three rows are expected: RON95, RON97 and Diesel.
        TestSupport.idleUntil("the petrol prices", () -> rows.getChildCount() == 3);

        assertEquals("Effective from 23 May 2024", text(activity.findViewById(R.id.textViewEffectiveDate)));
        // Each row joins fuel, price and difference. An unchanged price shows No change, and a
        // drop shows the signed amount.
        assertEquals("RON95 RM 2.05 No change", row(rows, 0));
        assertEquals("RON97 RM 3.43 -0.04", row(rows, 1));
        assertEquals("Diesel RM 2.15 No change", row(rows, 2));
    }

    @Test
    public void aboutUsShowsTheVersionAndOpensTheWebsiteAndFacebookPage() {
        // Registers a browser-like handler so the https links below resolve.
        installHandler(Intent.ACTION_VIEW, "https");
        MainActivity activity = main(true).get();
        activity.findViewById(R.id.menuItemAboutUs).performClick();
        TestSupport.idleUntil("about us", () -> activity.getCurrentFragment() instanceof AboutUsFragment);
        assertEquals("Version 1.8.13", text(activity.findViewById(R.id.textViewVersionName)));

        activity.findViewById(R.id.btnVisitOurWebSite).performClick();
        Intent site = shadowOf(activity).getNextStartedActivity();
        assertEquals("https://roadside-help.example/about", site.getDataString());
        // The custom tab takes the action bar colour as its toolbar colour.
        assertEquals(activity.getColor(R.color.actionbar_color), site.getIntExtra(CustomTabsIntent.EXTRA_TOOLBAR_COLOR, 0));
        activity.findViewById(R.id.btnConnectFacebook).performClick();
        assertEquals("https://www.facebook.com/example-page", shadowOf(activity).getNextStartedActivity().getDataString());
    }

    @Test
    public void termsAndPrivacyPolicyOpenFromTheSignUpPage() {
        MainActivity activity = main(false).get();
        // A new user lands on sign-up, where the terms and privacy links are.
        TestSupport.idleUntil("sign-up", () -> activity.getCurrentFragment() instanceof SignUpFragment);
        activity.findViewById(R.id.textViewTNC).performClick();
        TestSupport.idleUntil("terms", () -> activity.getCurrentFragment() instanceof TermsAndConditionsFragment);

        activity.onBackPressed();
        TestSupport.idleUntil("sign-up again", () -> activity.getCurrentFragment() instanceof SignUpFragment);
        activity.findViewById(R.id.textViewPrivacy).performClick();
        TestSupport.idleUntil("privacy policy", () -> activity.getCurrentFragment() instanceof PrivacyPolicyFragment);
    }

    @Test
    public void callUsFromHomeDialsTheHotlineWithinOperatingHoursAndShowsTheOfflineDialogOutside() {
        MainActivity activity = main(true).get();
        // Waits for the home screen before using the menu.
        TestSupport.idleUntil("home", () -> activity.getCurrentFragment() instanceof RescueMeFragment);
        callUsInAndOutOfHours(activity);
    }

    @Test
    public void callUsOnTheOtherScreensKeepsTheSameHours() {
        // Runs the same in-hours and out-of-hours checks on a screen other than home.
        callUsInAndOutOfHours(Robolectric.buildActivity(PetrolIndexActivity.class).setup().get());
    }

    @Test
    public void chatWithUsAndUnreadMessagesOpenTheConversations() {
        Freshchat.setUnreadCount(0);
        MainActivity activity = main(true).get();
        // Idles first, so the baseline count includes anything start-up opened.
        TestSupport.idleFor(300);
        int shown = Freshchat.getConversationsShown();
        activity.findViewById(R.id.buttonChatWithUs).performClick();
        assertEquals(shown + 1, Freshchat.getConversationsShown());

        // With two unread messages, a new MainActivity opens the conversations by itself, so the
        // count rises by one more.
        Freshchat.setUnreadCount(2);
        Robolectric.buildActivity(MainActivity.class).setup();
        TestSupport.idleUntil("the conversations", () -> Freshchat.getConversationsShown() == shown + 2);
    }

    @Test
    public void belowTheMinimumVersionTheUpgradeIsForced() throws Exception {
        // Both values are 25, above the app's 24, so the minimum check fires and the dialog cannot
        // be cancelled.
        serveVersions("25", "25");
        MainActivity activity = main(false).get();
        DialogFragment dialog = dialog(activity, "forceUpgrade");
        assertEquals("A new version of the app is out. Please update to continue.", message(dialog));
        assertFalse(dialog.isCancelable());

        // A handler for market links, so the store intent resolves.
        installHandler(Intent.ACTION_VIEW, "market");
        ((AlertDialog) dialog.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestSupport.idleFor(100);
        assertEquals("market://details?id=com.garnelor.breakdownservice", shadowOf(activity).getNextStartedActivity().getDataString());
    }

    @Test
    public void aNewerLatestVersionOffersTheUpgradeOnce() throws Exception {
        // A minimum of 1 passes, but a latest of 25 is newer than 24, so only the optional dialog
        // appears.
        serveVersions("1", "25");
        ActivityController<MainActivity> controller = main(false);
        DialogFragment dialog = dialog(controller.get(), "optionalUpgrade");
        assertEquals("A new version of the app is out. Update now?", message(dialog));
        assertTrue(dialog.isCancelable());
        dialog.dismiss();

        // Resuming with the same latest version shows nothing again; raising it to 26 brings the
        // offer back, so it is offered once for each latest version.
        controller.pause().resume();
        TestSupport.idleFor(1000);
        assertNull("offered once", controller.get().getSupportFragmentManager().findFragmentByTag("optionalUpgrade"));
        serveVersions("1", "26");
        controller.pause().resume();
        dialog(controller.get(), "optionalUpgrade");
    }

    private void callUsInAndOutOfHours(BaseActivity activity) {
        installHandler(Intent.ACTION_DIAL, "tel");
        // Waits for the hours fetched at start before overwriting them.
        TestSupport.idleUntil("the hours fetched at start", () -> app.getOperatingHours().List != null);
        int hour = Calendar.getInstance(TimeZone.getTimeZone("Asia/Singapore")).get(Calendar.HOUR_OF_DAY);
        // For example, at 14:20 the window is 14:00:00 to 15:59:59, so now is inside. At hour 23,
        // Math.min keeps the end at 23:59:59.
        openHours("Open now", String.format("%02d", hour), String.format("%02d", Math.min(hour + 1, 23)));
        shadowOf(activity).clickMenuItem(R.id.action_call_us);
        Intent dial = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:+60300000000", dial.getDataString());

        // For example, at hour 14 the closed window is 16:00:00 to 16:59:59. At 22 or 23 the
        // modulo wraps to 00 or 01, still two hours ahead.
        String later = String.format("%02d", (hour + 2) % 24);
        openHours("Daily " + later + ":00 - " + later + ":59", later, later);
        shadowOf(activity).clickMenuItem(R.id.action_call_us);
        Dialog offline = dialog(activity, "CallForHelpDialog").getDialog();
        // Out of hours nothing is dialled, and the dialog shows the description after the hours
        // label.
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertEquals("Sorry, we are offline now.", text(offline.findViewById(R.id.title)));
        assertEquals("Our operating hours:\nDaily " + later + ":00 - " + later + ":59", text(offline.findViewById(R.id.message)));
    }

    /** The hours as MyApplication holds them after reading the branch's operating hours: every day, whole hours. */
    private void openHours(String desc, String from, String to) {
        BranchOperatingHours hours = new BranchOperatingHours();
        hours.Desc = desc;
        hours.Mon = hours.Tue = hours.Wed = hours.Thurs = hours.Fri = hours.Sat = hours.Sun = true;
        // Starts at minute 00:00 of the from hour and ends at 59:59 of the to hour, so equal from
        // and to values cover one full hour.
        hours.StartTime = from + ":00:00";
        hours.EndTime = to + ":59:59";
        app.getOperatingHours().initOperatingHours(Collections.singletonList(hours));
    }

    /** An app on the device that takes the action for the scheme (a browser, a dialer). */
    private void installHandler(String action, String scheme) {
        ComponentName handler = new ComponentName("com.example." + scheme, "com.example." + scheme + ".Main");
        // Each scheme gets its own package named after it, and addActivityIfNotPresent does not
        // add the same component twice.
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(handler);
        IntentFilter filter = new IntentFilter(action);
        // CATEGORY_DEFAULT is needed for the filter to match intents passed to startActivity.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme(scheme);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(handler, filter);
    }

    /** MainActivity as a registered consumer (at home) or a new user (sign-up) finds it. */
    private ActivityController<MainActivity> main(boolean registered) {
        // Unregisters first so no user from an earlier test carries over. When registered is true,
        // a new user with a clock-based phone number is signed in.
        UserSession.unregister(app);
        if (registered) {
            TestSupport.signIn("Ina Info", "19" + (System.nanoTime() / 1000 % 10_000_000), new Vehicle("Proton", "Saga", "2020", "WIN 42"));
        }
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        return Robolectric.buildActivity(MainActivity.class).setup();
    }

    /** The version file as the server will serve it; the app's version code is 24. */
    private static void serveVersions(String minVersion, String latestVersion) throws Exception {
        TestSupport.post("/stub/Version", Map.of("android", Map.of("minVersion", minVersion, "latestVersion", latestVersion)));
    }

    private static DialogFragment dialog(BaseActivity activity, String tag) {
        // The dialog is added through the fragment manager, so its tag is polled until it appears.
        TestSupport.idleUntil(tag, () -> activity.getSupportFragmentManager().findFragmentByTag(tag) != null);
        return (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(tag);
    }

    private static String message(DialogFragment dialog) {
        // Reads the message view that the dialog's layout holds under android.R.id.message.
        return text(dialog.getDialog().findViewById(android.R.id.message));
    }

    private static String row(ViewGroup rows, int index) {
        View row = rows.getChildAt(index);
        return text(row.findViewById(R.id.textViewPetrol)) + " " + text(row.findViewById(R.id.textViewPrice))
                + " " + text(row.findViewById(R.id.textViewDifference));
    }

    private static String text(View view) {
        return ((TextView) view).getText().toString();
    }
}
