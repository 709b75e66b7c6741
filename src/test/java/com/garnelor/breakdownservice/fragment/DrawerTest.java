/*
 * Checks the navigation drawer of MainActivity. Items that swap fragments are checked with
 * getCurrentFragment, items that open activities with the next started intent, the Facebook item
 * with a VIEW intent that can be resolved, and the two chat items with Freshchat's count of
 * conversations shown. The resource centre's "NEW" badge depends on a tap count kept in default
 * shared preferences, which signIn clears before each test.
 */
package com.garnelor.breakdownservice.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.TextView;

import com.freshchat.consumer.sdk.Freshchat;
import com.garnelor.breakdownservice.JobHistoryActivity;
import com.garnelor.breakdownservice.MainActivity;
import com.garnelor.breakdownservice.PetrolIndexActivity;
import com.garnelor.breakdownservice.R;
import com.garnelor.breakdownservice.ResourceCenterActivity;
import com.garnelor.breakdownservice.RewardActivity;
import com.garnelor.breakdownservice.TestSupport;
import com.garnelor.breakdownservice.util.MiscUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The navigation drawer of MainActivity: each item reaches its screen; the resource centre's "NEW" badge. */
@RunWith(RobolectricTestRunner.class)
public class DrawerTest {

    private MainActivity activity;

    @Before
    public void signIn() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // Removing the stored tap count lets the badge test count its visits from zero.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .remove("resourceCenterNewLabelTapCount").commit();
        // The "16" prefix with clock digits gives each run its own phone number, in the same way
        // as the vehicle test.
        TestSupport.signIn("Dina Drawer", "16" + (System.nanoTime() / 1000 % 10000000));
    }

    @Test
    public void everyItemReachesItsScreen() {
        open();
        // The drawer header shows the name given to signIn.
        assertEquals("Dina Drawer", ((TextView) activity.findViewById(R.id.textViewName)).getText().toString());

        tap(R.id.buttonEditProfile);
        showing(EditProfileFragment.class);
        tap(R.id.menuItemHome);
        showing(RescueMeFragment.class);
        tap(R.id.menuItemAddCar);
        showing(AddCarFragment.class);
        tap(R.id.menuItemAboutUs);
        showing(AboutUsFragment.class);

        // Each started call takes the next started intent, so each tap that opens an activity must
        // be followed by its own check, in order.
        tap(R.id.menuItemHistory);
        started(JobHistoryActivity.class);
        tap(R.id.menuItemShare);
        started(RewardActivity.class);
        tap(R.id.menuItemPetroIndex);
        started(PetrolIndexActivity.class);
        tap(R.id.menuItemResourceCenter);
        started(ResourceCenterActivity.class);

        // Registers a browser activity for this exact VIEW intent, so that the package manager
        // finds a match for the Facebook item's link.
        Intent facebook = new Intent(Intent.ACTION_VIEW, Uri.parse(MiscUtils.getFacebookUrl(activity)));
        ResolveInfo browser = new ResolveInfo();
        browser.activityInfo = new ActivityInfo();
        browser.activityInfo.packageName = "com.example.browser";
        browser.activityInfo.name = "com.example.browser.Browser";
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(facebook, browser);
        tap(R.id.menuItemFacebook);
        Intent page = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, page.getAction());
        assertEquals("https://www.facebook.com/example-page", page.getDataString());

        // Each of the two chat entries must open the conversation screen once, so the counter goes
        // up by 2 from its value before.
        int chats = Freshchat.getConversationsShown();
        tap(R.id.buttonChatWithUs);
        tap(R.id.menuItemMessages);
        assertEquals(chats + 2, Freshchat.getConversationsShown());
    }

    @Test
    public void newBadgeGoesAfterFiveVisits() {
        open();
        // Four visits leave the badge visible. The fifth hides it.
        for (int visit = 1; visit <= 4; visit++) {
            tap(R.id.menuItemResourceCenter);
        }
        assertEquals(View.VISIBLE, activity.findViewById(R.id.textViewMenuItemNew).getVisibility());
        tap(R.id.menuItemResourceCenter);
        assertEquals(View.GONE, activity.findViewById(R.id.textViewMenuItemNew).getVisibility());

        // A freshly built activity reads the stored count, so the badge stays hidden.
        open();
        assertEquals(View.GONE, activity.findViewById(R.id.textViewMenuItemNew).getVisibility());
    }

    private void open() {
        // Builds a new MainActivity each time. The badge test relies on this to check that the
        // hidden badge persists.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        TestSupport.idleUntil("home", () -> activity.getCurrentFragment() instanceof RescueMeFragment);
    }

    private void tap(int item) {
        activity.findViewById(item).performClick();
        // The looper runs for 100 ms after each click, so that work posted by the click is done
        // before the next check.
        TestSupport.idleFor(100);
    }

    private void showing(Class<?> screen) {
        TestSupport.idleUntil(screen.getSimpleName(), () -> screen.isInstance(activity.getCurrentFragment()));
    }

    /**
     * Fails with the screen's simple name as the message when no activity was started.
     */
    private void started(Class<?> screen) {
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertTrue(screen.getSimpleName(), next != null);
        assertEquals(screen.getName(), next.getComponent().getClassName());
    }
}
