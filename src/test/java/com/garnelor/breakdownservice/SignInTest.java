/*
 * Robolectric tests drive SignInActivity through its buttons and check which screen it starts next
 * and which extras it passes. Every test starts signed out, with a chat unread count of zero. The
 * Facebook and Google buttons start an activity for result: handBack answers that request, then
 * nextStarted polls the main looper until the next screen is started and asserts that sign-in
 * finished. The pager test also registers a dialer, so the hotline's dial intent has an activity
 * to resolve to.
 */
package com.garnelor.breakdownservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.viewpager.widget.ViewPager;

import com.facebook.FacebookSdk;
import com.freshchat.consumer.sdk.Freshchat;
import com.garnelor.breakdownservice.fragment.SignUpFragment;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;

import java.util.Calendar;
import java.util.TimeZone;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

/** Job 2, the sign-in screen: intro pager, Facebook and Google sign-in, sign-up by phone, hotline. */
@RunWith(RobolectricTestRunner.class)
public class SignInTest {

    /**
     * The application Robolectric built for this test; introPagerHotlineAndPhoneSignUp casts it to
     * MyApplication, so the configured application class must extend it.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        // Clears any session an earlier test saved, so the screen under test always sees a
        // signed-out user.
        UserSession.unregister(app);
        Freshchat.setUnreadCount(0);
    }

    @Test
    public void facebookAndGoogleCarryNameAndEmailToSignUp() {
        // Sets the account that Facebook sign-in reports once its result comes back, so the name
        // and email checked below come from here.
        FacebookSdk.setAccount("fb-42", "Aina Facebook", "aina.fb@example.com");
        SignInActivity signIn = Robolectric.buildActivity(SignInActivity.class).setup().get();
        signIn.findViewById(R.id.btnSignInFacebook).performClick();
        // A RESULT_OK answer makes the activity read the account set above and move on to
        // MainActivity.
        handBack(signIn, Activity.RESULT_OK);
        Intent main = nextStarted(signIn);
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());

        // Building MainActivity from the same intent that sign-in started replays its extras, so
        // the pre-filled sign-up form shows what sign-in passed on.
        MainActivity home = Robolectric.buildActivity(MainActivity.class, main).setup().get();
        // The sign-up fragment appears after looper work, so it is polled for rather than checked
        // at once.
        TestSupport.idleUntil("sign-up shown", () -> home.getCurrentFragment() instanceof SignUpFragment);
        assertEquals("Aina Facebook", ((EditText) home.findViewById(R.id.editTextFullName)).getText().toString());
        assertEquals("aina.fb@example.com", ((EditText) home.findViewById(R.id.editTextEmailAddress)).getText().toString());

        GoogleSignIn.setSignedInAccount(new GoogleSignInAccount("ben.g@example.com", "Ben Google"));
        // A new SignInActivity is needed because nextStarted asserted that the first one is
        // finishing.
        signIn = Robolectric.buildActivity(SignInActivity.class).setup().get();
        signIn.findViewById(R.id.btnSignInGoogle).performClick();
        handBack(signIn, Activity.RESULT_OK);
        main = nextStarted(signIn);
        // The default of false makes a missing DisplaySignUp extra fail the check.
        assertTrue(main.getBooleanExtra("DisplaySignUp", false));
        assertEquals("Ben Google", main.getStringExtra("Name"));
        assertEquals("ben.g@example.com", main.getStringExtra("Email"));
    }

    @Test
    public void cancelledOrFailedSignInStaysOnScreen() {
        SignInActivity signIn = Robolectric.buildActivity(SignInActivity.class).setup().get();
        signIn.findViewById(R.id.btnSignInFacebook).performClick();
        // A cancelled Facebook result must show the Facebook error toast instead of leaving the
        // screen.
        handBack(signIn, Activity.RESULT_CANCELED);
        assertEquals(signIn.getString(R.string.toast_error_facebook_sign_in), ShadowToast.getTextOfLatestToast());

        // With no signed-in Google account, even a RESULT_OK answer has no account to carry on
        // with.
        GoogleSignIn.setSignedInAccount(null);
        // The same activity is reused, since the cancelled Facebook flow did not finish it.
        signIn.findViewById(R.id.btnSignInGoogle).performClick();
        handBack(signIn, Activity.RESULT_OK);
        // No event marks the absence of navigation, so the looper is simply idled for 300 ms
        // before checking that the screen is not finishing.
        TestSupport.idleFor(300);
        assertFalse(signIn.isFinishing());
    }

    @Test
    public void introPagerHotlineAndPhoneSignUp() {
        // Robolectric's package manager starts with no activities, so a dialer matching
        // ACTION_DIAL, the default category and the tel scheme is registered for the hotline's
        // intent to resolve to.
        ComponentName dialer = new ComponentName("com.android.dialer", "com.android.dialer.DialtactsActivity");
        IntentFilter dial = new IntentFilter(Intent.ACTION_DIAL);
        dial.addCategory(Intent.CATEGORY_DEFAULT);
        dial.addDataScheme("tel");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(dialer);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(dialer, dial);

        SignInActivity signIn = Robolectric.buildActivity(SignInActivity.class).setup().get();
        ViewPager pager = signIn.findViewById(R.id.viewPager);
        LinearLayout bullets = signIn.findViewById(R.id.circles);
        // Three pages, each with its own bullet in the circles layout.
        assertEquals(3, pager.getAdapter().getCount());
        assertEquals(3, bullets.getChildCount());
        // Bullets are compared by the drawable resource each was created from; the first page's
        // bullet starts out as the chosen one.
        assertEquals(R.drawable.ic_bullet_chosen, bullet(bullets, 0));
        // Moving to page 2 must move the chosen bullet there and turn the first one back into a
        // plain bullet.
        pager.setCurrentItem(2);
        assertEquals(R.drawable.ic_bullet_chosen, bullet(bullets, 2));
        assertEquals(R.drawable.ic_bullet, bullet(bullets, 0));
        // every 6 s the pager moves on by itself, from the last page back to the first
        TestSupport.idleUntil("auto-scroll", () -> pager.getCurrentItem() == 0);

        MyApplication myApp = (MyApplication) app;
        // The hours are polled with the current time in the Singapore zone; if they never include
        // it, idleUntil fails after its 10 s limit.
        TestSupport.idleUntil("operating hours", () ->
                myApp.getOperatingHours().contains(Calendar.getInstance(TimeZone.getTimeZone("Asia/Singapore"))));
        signIn.findViewById(R.id.layoutHotline).performClick();
        // The hotline click must start ACTION_DIAL for tel: followed by the hotline number string.
        Intent call = shadowOf(signIn).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, call.getAction());
        assertEquals("tel:" + signIn.getString(R.string.hotline_phone_number), call.getDataString());

        // Phone sign-up skips Facebook and Google and goes straight to MainActivity with sign-up
        // shown and an empty name, not a missing one.
        signIn.findViewById(R.id.btnSignInPhoneNumber).performClick();
        Intent main = nextStarted(signIn);
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        assertTrue(main.getBooleanExtra("DisplaySignUp", false));
        assertEquals("", main.getStringExtra("Name"));
    }

    /** The Facebook or Google sign-in screen answers with the request it was started with. */
    private static void handBack(SignInActivity signIn, int resultCode) {
        // The request that the Facebook or Google button started for result; its own intent is
        // sent back as the result data.
        ShadowActivity.IntentForResult request = shadowOf(signIn).getNextStartedActivityForResult();
        shadowOf(signIn).receiveResult(request.intent, resultCode, request.intent);
        // Handling the result posts work to the main looper, so it is idled for 100 ms before
        // callers check the outcome.
        TestSupport.idleFor(100);
    }

    private static int bullet(LinearLayout bullets, int i) {
        // Resource id of the drawable in bullet i, which the tests compare with ic_bullet_chosen
        // and ic_bullet.
        return shadowOf(((ImageView) bullets.getChildAt(i)).getDrawable()).getCreatedFromResId();
    }

    private static Intent nextStarted(SignInActivity signIn) {
        // The lambda cannot assign a local, so the found intent is kept in an AtomicReference.
        AtomicReference<Intent> next = new AtomicReference<>();
        TestSupport.idleUntil("the next screen", () -> {
            // getNextStartedActivity removes the intent it returns, so it is only called until one
            // is found and is then kept.
            if (next.get() == null) {
                next.set(shadowOf(signIn).getNextStartedActivity());
            }
            return next.get() != null;
        });
        // Starting the next screen must go together with finishing this one.
        assertTrue(signIn.isFinishing());
        return next.get();
    }
}
