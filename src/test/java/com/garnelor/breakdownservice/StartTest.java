/*
 * Robolectric tests of where SplashActivity sends the user and of the status codes
 * RegistrationListenableWorker reports, run against the server that TestMyApplication starts.
 * Every test starts signed out. A login link carries a code issued by the server's /stub/SendAuth;
 * the splash screen redeems it, registers the consumer and opens MainActivity on the add-car form.
 * runRegistration enqueues the worker, polls WorkManager until the work finishes and returns the
 * status from its output data. Results are checked both in UserSession and in what the server
 * returns for the phone number.
 */
package com.garnelor.breakdownservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;

import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import com.freshchat.consumer.sdk.Freshchat;
import com.garnelor.breakdownservice.fragment.AddCarFragment;
import com.garnelor.breakdownservice.model.ConsumerVehiclesResponse;
import com.garnelor.breakdownservice.model.SendAuthInput;
import com.garnelor.breakdownservice.model.UserInfo;
import com.garnelor.breakdownservice.util.WebServiceUtils;

import java.util.Random;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;


/** Job 1, start: SplashActivity restores a session, opens sign-in, or signs in by a link's code. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    /**
     * The application Robolectric built for the test, which WorkManager and the sessions are tied
     * to.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        UserSession.unregister(app);
        Freshchat.setUnreadCount(0);
    }

    @Test
    public void codeInLaunchLinkVerifiesRegistersAndOpensAddCar() throws Exception {
        // A new random number per test keeps server records left by other tests or runs from
        // matching this consumer.
        String phone = freshPhone();
        // Asks the server directly for an auth code for this consumer, as if one had been sent to
        // the phone.
        String code = TestSupport.post("/stub/SendAuth",
                new SendAuthInput("Link User", "+60", phone, "link.user@example.com")).get("AuthCode").getAsString();

        // The code reaches SplashActivity as the code query parameter of a VIEW intent, the way an
        // opened link delivers it.
        Intent launch = new Intent(Intent.ACTION_VIEW, Uri.parse("https://api.breakdown.example/login?code=" + code));
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class, launch).setup().get();
        Intent next = nextStarted(splash);

        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        // The add-car form appears only after the code has been verified and the consumer
        // registered, so it is polled for.
        TestSupport.idleUntil("add car", () -> main.getCurrentFragment() instanceof AddCarFragment);
        ConsumerVehiclesResponse stored = consumerOnServer(phone);
        assertEquals("Link User", stored.ConsumerInfo.getUserName());
        // The session must hold the user id the server gave to this consumer.
        assertEquals(stored.ConsumerInfo.getUserId(), UserSession.getInstance().getUserID());
        assertTrue(UserSession.isUserRegistered());
    }

    @Test
    public void savedSessionOpensMainAndNoSessionOpensSignIn() {
        // A leading zero is added on purpose, to check how the saved number is kept.
        String phone = "0" + freshPhone();
        TestSupport.signIn("Saved User", phone);
        // Clearing the in-memory singleton leaves only the saved session, as in a fresh process,
        // so SplashActivity has to restore it.
        ReflectionHelpers.setStaticField(UserSession.class, "sInstance", null);
        assertFalse(UserSession.isUserSessionInitialized());

        Intent next = nextStarted(Robolectric.buildActivity(SplashActivity.class).setup().get());
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(UserSession.isUserSessionInitialized());
        assertEquals("Saved User", UserSession.getInstance().getName());
        // a number saved with a leading zero is validated by the server and kept without it
        assertEquals(phone.substring(1), UserSession.getInstance().getPhoneNo());

        UserSession.unregister(app);
        // With the saved session removed, the splash screen must open sign-in.
        next = nextStarted(Robolectric.buildActivity(SplashActivity.class).setup().get());
        assertEquals(SignInActivity.class.getName(), next.getComponent().getClassName());

        // A code the server does not know must lead to sign-in and must not register anyone.
        Intent usedCode = new Intent(Intent.ACTION_VIEW, Uri.parse("https://api.breakdown.example/login?code=NOSUCHCODE"));
        next = nextStarted(Robolectric.buildActivity(SplashActivity.class, usedCode).setup().get());
        assertEquals(SignInActivity.class.getName(), next.getComponent().getClassName());
        assertFalse(UserSession.isUserRegistered());
    }

    @Test
    public void registrationWorkerReportsNewKnownAndFailed() {
        String phone = freshPhone();
        UserSession.register(verifiedUser(phone));
        UserSession.save(app);
        // Status 0 is a new consumer, and registration gives it an id greater than zero.
        assertEquals(0, runRegistration());
        int userId = UserSession.getInstance().getUserID();
        assertTrue(userId > 0);

        // Registering the same phone again reports status 2, and the user id is kept.
        UserSession.register(verifiedUser(phone));
        assertEquals(2, runRegistration());
        assertEquals(userId, UserSession.getInstance().getUserID());

        // An empty phone number ends with status 1 and leaves the session unregistered.
        UserSession.register(verifiedUser(""));
        assertEquals(1, runRegistration());
        assertFalse(UserSession.isUserRegistered());

        UserSession.unregister(app);
        // With no session at all the worker also reports 1.
        assertEquals("a token for no registered consumer ends as failed", 1, runRegistration());
    }

    private UserInfo verifiedUser(String phone) {
        // Marked as phone-verified and right after registration, the state the worker is run with
        // here.
        UserInfo user = new UserInfo("Worker User", "+60", phone, "worker@example.com", "");
        user.setPhoneVerified(true);
        user.setRightAfterRegistration(true);
        return user;
    }

    private int runRegistration() {
        OneTimeWorkRequest work = new OneTimeWorkRequest.Builder(RegistrationListenableWorker.class).build();
        WorkManager.getInstance(app).enqueue(work);
        AtomicReference<WorkInfo> info = new AtomicReference<>();
        // getWorkInfoById returns a future and the worker runs on WorkManager's executor, so the
        // state is polled; checked exceptions are wrapped because the lambda cannot throw them.
        TestSupport.idleUntil("registration work", () -> {
            try {
                info.set(WorkManager.getInstance(app).getWorkInfoById(work.getId()).get());
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
            // isFinished is true for succeeded, failed and cancelled alike, so a failed run still
            // returns its output.
            return info.get() != null && info.get().getState().isFinished();
        });
        // -1 when the worker set no status, which matches none of the expected codes.
        return info.get().getOutputData().getInt(RegistrationListenableWorker.RESULT_STATUS_KEY, -1);
    }

    private static Intent nextStarted(SplashActivity splash) {
        AtomicReference<Intent> next = new AtomicReference<>();
        TestSupport.idleUntil("the next screen", () -> {
            if (next.get() == null) {
                // getNextStartedActivity removes the intent it returns, so once found it is kept
                // rather than asked for again.
                next.set(shadowOf(splash).getNextStartedActivity());
            }
            return next.get() != null;
        });
        // The splash screen must finish when it hands over to the next screen.
        assertTrue(splash.isFinishing());
        return next.get();
    }

    private ConsumerVehiclesResponse consumerOnServer(String phone) {
        AtomicReference<ConsumerVehiclesResponse> reply = new AtomicReference<>();
        // The server is asked with the country code written as +60.
        WebServiceUtils.getBreakdownServiceWebService(app).getConsumerInfoAndVehicles("+60", phone,
                TestSupport.into(reply));
        TestSupport.idleUntil("SelectConsumerInfoAndVehicles", () -> reply.get() != null);
        assertNotNull(reply.get().ConsumerInfo);
        return reply.get();
    }

    private static String freshPhone() {
        // One followed by a number from 10000000 to 99999998, so always nine digits; for example
        // nextInt returning 5 gives 110000005.
        return "1" + (10000000 + new Random().nextInt(89999999));
    }
}
