/*
 * Drives the real sign-up screen of MainActivity under Robolectric. It goes through the name,
 * email, invite-code and phone pages, then SMS-code checking, then registration, and checks the
 * result both in UserSession and in the consumer record the web service returns. Each test starts
 * signed out and opens the screen with openSignUp, which sets the shared main field that every
 * view helper reads. It then types into views and clicks, and the main looper runs after each
 * click. Asynchronous steps are awaited with TestSupport.idleUntil, which polls a condition such
 * as the header text or the current fragment. The code PhoneAuthProvider reports as last sent is
 * read back so a test can enter the right PIN or a different one.
 */
package com.garnelor.breakdownservice.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import androidx.work.WorkManager;

import com.freshchat.consumer.sdk.Freshchat;
import com.garnelor.breakdownservice.MainActivity;
import com.garnelor.breakdownservice.R;
import com.garnelor.breakdownservice.TestSupport;
import com.garnelor.breakdownservice.UserSession;
import com.garnelor.breakdownservice.model.BaseResponse;
import com.garnelor.breakdownservice.model.ConsumerVehicles;
import com.garnelor.breakdownservice.model.ConsumerVehiclesResponse;
import com.garnelor.breakdownservice.model.UserInfo;
import com.garnelor.breakdownservice.model.Vehicle;
import com.garnelor.breakdownservice.util.WebServiceUtils;
import com.google.firebase.auth.PhoneAuthProvider;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Random;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;


/** Job 3, sign-up with a phone number: the form pages, the SMS code or bypass, registration, next screen. */
@RunWith(RobolectricTestRunner.class)
public class SignUpTest {

    /**
     * Robolectric's application, used for string lookups, the web service client and WorkManager.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Set by openSignUp and read by text, type and click, so a test must open the screen before
     * touching views; a second openSignUp replaces it with the new activity.
     */
    private MainActivity main;

    @Before
    public void setUp() {
        // Each test begins unregistered, which the isUserRegistered checks in later tests rely on.
        UserSession.unregister(app);
        Freshchat.setUnreadCount(0);
    }

    @Test
    public void signUpWithSmsCodeRegistersAndOpensAddCar() {
        // A random nine-digit number makes the consumer new to the server on each run.
        String phone = freshPhone();
        openSignUp();
        fillForm("Siti Aminah", "siti@example.com", phone);
        // The display puts +60 before the number and a hyphen after its first two digits: for
        // 133456789 it reads +6013-3456789.
        assertEquals("+60" + phone.substring(0, 2) + "-" + phone.substring(2), text(R.id.textViewPhoneNumberDisplay));
        click(R.id.btnVerifyNumber);
        // The header switches to the PIN label once the code request finishes, so the wait ends on
        // that text rather than on a fixed delay.
        TestSupport.idleUntil("SMS code page", () -> header().equals(pinHeader()));

        // Entering exactly the code last sent should pass verification and move on to adding a
        // car.
        enterPin(PhoneAuthProvider.getLastSentCode());
        TestSupport.idleUntil("add car", () -> main.getCurrentFragment() instanceof AddCarFragment);
        // Reads the record back from the server by prefix and number, so the checks cover what
        // registration stored, not only local state.
        UserInfo stored = consumerOnServer(phone).ConsumerInfo;
        assertEquals("Siti Aminah", stored.getUserName());
        assertEquals("siti@example.com", stored.getEmail());
        assertTrue(stored.getPhoneVerified());
        // The session's user ID must be the one the server holds for this consumer.
        assertEquals(stored.getUserId(), UserSession.getInstance().getUserID());
    }

    @Test
    public void bypassedNumberOfKnownConsumerWithCarGoesHome() {
        String phone = "100000002"; // on the server's list of numbers that need no SMS code
        // Registers the consumer first, so the later sign-up finds an existing account.
        UserInfo known = TestSupport.signIn("Known Driver", phone);
        ConsumerVehicles cars = new ConsumerVehicles();
        cars.ConsumerInfo = known;
        cars.VehicleList = new ArrayList<>(Arrays.asList(new Vehicle("Perodua", "Myvi", "2019", "WXY 1234")));
        AtomicReference<BaseResponse> saved = new AtomicReference<>();
        // Stores one car for the consumer and waits for the reply, so the account the sign-up
        // finds has a vehicle list.
        WebServiceUtils.getBreakdownServiceWebService(app).updateVehicles(cars, TestSupport.into(saved));
        TestSupport.idleUntil("InsertUpdateVehicle", () -> saved.get() != null);
        // Drops only the local session; the server keeps the consumer and the car.
        UserSession.unregister(app);

        openSignUp();
        fillForm("Known Driver", "known@example.com", phone);
        // Kept to show below that verifying this number sent no new code.
        String codeBefore = PhoneAuthProvider.getLastSentCode();
        click(R.id.btnVerifyNumber);
        AtomicReference<Intent> next = new AtomicReference<>();
        // getNextStartedActivity removes the intent it returns, so the first non-null one is kept
        // in next; polling again would lose it.
        TestSupport.idleUntil("home", () -> {
            if (next.get() == null) {
                next.set(shadowOf(main).getNextStartedActivity());
            }
            return next.get() != null;
        });
        // The bypassed number skips the SMS step: MainActivity is started again, a welcome-back
        // toast shows, and the last sent code stays unchanged.
        assertEquals(MainActivity.class.getName(), next.get().getComponent().getClassName());
        assertEquals(app.getString(R.string.toast_welcome_back), ShadowToast.getTextOfLatestToast());
        assertEquals(codeBefore, PhoneAuthProvider.getLastSentCode());
        // The session is restored with the existing user ID and the stored car, whose plate is
        // read back as its vehicle ID.
        assertEquals(known.getUserId(), UserSession.getInstance().getUserID());
        assertEquals("WXY 1234", UserSession.getInstance().getVehicleList().get(0).getVehicleId());
    }

    @Test
    public void formPagesRefuseEmptyNameBadEmailAndShortNumber() {
        openSignUp();
        // Continue with an empty name stays on the name page; the same prompt string is used as
        // both the toast and the page header.
        click(R.id.btnContinue);
        assertEquals(app.getString(R.string.toast_input_name), ShadowToast.getTextOfLatestToast());
        assertEquals(app.getString(R.string.toast_input_name), header());

        type(R.id.editTextFullName, "Ali");
        click(R.id.btnContinue);
        // After a name, the form moves to the email page; the first Continue there has no email
        // and only toasts.
        assertEquals(app.getString(R.string.toast_input_email), header());
        click(R.id.btnContinue);
        assertEquals(app.getString(R.string.toast_input_email), ShadowToast.getTextOfLatestToast());
        type(R.id.editTextEmailAddress, "ali@example");
        click(R.id.btnContinue);
        assertEquals(app.getString(R.string.toast_invalid_email), ShadowToast.getTextOfLatestToast());
        assertEquals(app.getString(R.string.toast_input_email), header());

        type(R.id.editTextEmailAddress, "ali@example.com");
        click(R.id.btnContinue);
        click(R.id.btnContinue); // the invite code may stay empty
        assertEquals(app.getString(R.string.toast_input_phone_number), header());
        // Eight digits are refused, whereas the nine-digit numbers from freshPhone and the
        // ten-digit 0123456789 pass in other tests.
        type(R.id.editTextPhoneNumber, "01234567");
        click(R.id.btnContinue);
        assertEquals(app.getString(R.string.toast_input_phone_number), ShadowToast.getTextOfLatestToast());
        assertEquals(app.getString(R.string.toast_input_phone_number), header());
    }

    @Test
    public void phonePageGroupsDigitsAndDropsLeadingZero() {
        openSignUp();
        EditText number = main.findViewById(R.id.editTextPhoneNumber);
        // Setting the text directly still triggers the formatter, which groups ten digits as
        // three, three and four.
        number.setText("0123456789");
        assertEquals("012 345 6789", number.getText().toString());
        number.getText().delete(7, 8); // the space before "6789" goes with the digit before it
        // The digits left, 012346789, are regrouped as three, three and three.
        assertEquals("012 346 789", number.getText().toString());

        fillForm("Ali", "ali@example.com", "0123456789");
        // Going through the form keeps the grouping in the field.
        assertEquals("012 345 6789", number.getText().toString());
        // The leading zero is dropped only in the display: 0123456789 becomes 123456789, shown
        // with the same prefix and hyphen rule as +6012-3456789.
        assertEquals("+6012-3456789", text(R.id.textViewPhoneNumberDisplay));
    }

    @Test
    public void wrongSmsCodeIsRefusedAndResendSendsANewOne() {
        openSignUp();
        fillForm("Wrong Code", "wrong@example.com", freshPhone());
        click(R.id.btnVerifyNumber);
        TestSupport.idleUntil("SMS code page", () -> header().equals(pinHeader()));
        String sent = PhoneAuthProvider.getLastSentCode();
        // Picks a six-digit code that differs from the one sent: 000000, unless that was the code
        // sent.
        String wrong = sent.equals("000000") ? "111111" : "000000";

        enterPin(wrong);
        // A wrong code changes the header to the invalid-code title, leaves the check button
        // enabled for another try, and registers no session.
        TestSupport.idleUntil("refusal", () -> header().equals(app.getString(R.string.title_invalid_code)));
        assertTrue(main.findViewById(R.id.btnCheckPin).isEnabled());
        assertFalse(UserSession.isUserRegistered());

        // Resend clears the PIN boxes at once; the looper then needs a short run before the new
        // code shows as last sent.
        click(R.id.btnResendCode);
        assertEquals("", text(R.id.editTextNumber1));
        TestSupport.idleFor(200);
        String resent = PhoneAuthProvider.getLastSentCode();
        // The old code must now fail; if the resend repeated it, the wrong code is used instead so
        // the refusal wait still holds.
        enterPin(sent.equals(resent) ? wrong : sent);
        TestSupport.idleUntil("refusal of the old code", () -> header().equals(app.getString(R.string.title_invalid_code)));
        // Only the resent code completes sign-up.
        enterPin(resent);
        TestSupport.idleUntil("add car", () -> main.getCurrentFragment() instanceof AddCarFragment);
    }

    @Test
    public void codeRequestSurvivesTheAppBeingClosedAndACancelledRegistrationFails() {
        String phone = freshPhone();
        ActivityController<MainActivity> first = openSignUp();
        fillForm("Lee Later", "lee@example.com", phone);
        click(R.id.btnVerifyNumber);
        TestSupport.idleUntil("SMS code page", () -> header().equals(pinHeader()));
        // Pausing and stopping the first activity leaves it in the background with the code
        // request still pending.
        first.pause().stop();

        openSignUp(); // the process was closed meanwhile
        // The second activity must not finish itself at start while a request is open.
        assertFalse("the code request is still open", main.isFinishing());
        TestSupport.idleUntil("SMS code page again", () -> header().equals(pinHeader()));
        // The phone field comes back grouped; removing the spaces gives the raw number again.
        assertEquals(phone, text(R.id.editTextPhoneNumber).replace(" ", ""));

        typePin(PhoneAuthProvider.getLastSentCode());
        // Clicked directly rather than through click, so no fixed 100 ms looper run happens before
        // the wait on registration.
        main.findViewById(R.id.btnCheckPin).performClick();
        TestSupport.idleUntil("verified", UserSession::isUserRegistered);
        WorkManager.getInstance(app).cancelAllWork(); // the registration work ends before it reports
        // The failure shows as a dialog whose title view holds the sign-up-failed string; the poll
        // checks that it is showing, not only created.
        TestSupport.idleUntil("failure", () -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && app.getString(R.string.title_sign_up_failed).equals(((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.title)).getText().toString()));
        // A failed registration must not go on to adding a car.
        assertFalse(main.getCurrentFragment() instanceof AddCarFragment);
    }

    /** As the sign-in screen's "sign up with phone number" button opens it. */
    private ActivityController<MainActivity> openSignUp() {
        // Empty Email and Name extras plus DisplaySignUp set to true make MainActivity show the
        // sign-up fragment, which the wait below confirms.
        Intent intent = new Intent(app, MainActivity.class)
                .putExtra("Email", "").putExtra("Name", "").putExtra("DisplaySignUp", true);
        // setup() takes the activity through create, start and resume before the fragment wait.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        main = controller.get();
        TestSupport.idleUntil("sign-up shown", () -> main.getCurrentFragment() instanceof SignUpFragment);
        // Returned so a test can pause and stop this instance later.
        return controller;
    }

    /**
     * Starts on the name page and steps through name, email, the invite code left empty, and
     * phone; the closing header assertion makes any refused field fail here.
     */
    private void fillForm(String name, String email, String phone) {
        type(R.id.editTextFullName, name);
        click(R.id.btnContinue);
        type(R.id.editTextEmailAddress, email);
        click(R.id.btnContinue);
        click(R.id.btnContinue);
        type(R.id.editTextPhoneNumber, phone);
        click(R.id.btnContinue);
        assertEquals(app.getString(R.string.title_confirm_phone_number), header());
    }

    /**
     * Types the six digits, then presses check with a 100 ms looper run; waiting for the outcome
     * is left to the caller.
     */
    private void enterPin(String code) {
        typePin(code);
        click(R.id.btnCheckPin);
    }

    private void typePin(String code) {
        // code needs at least six characters, since substring throws otherwise, and only the first
        // six are used, one per box.
        int[] boxes = {R.id.editTextNumber1, R.id.editTextNumber2, R.id.editTextNumber3,
                R.id.editTextNumber4, R.id.editTextNumber5, R.id.editTextNumber6};
        for (int i = 0; i < 6; i++) {
            type(boxes[i], code.substring(i, i + 1));
        }
    }

    private String pinHeader() {
        // Fills the label's placeholder with the digit count 6, giving the text the header shows
        // on the PIN page.
        return String.format(app.getString(R.string.label_verify_number_desc), 6);
    }

    private String header() {
        return text(R.id.textViewHeader);
    }

    private String text(int id) {
        return ((TextView) main.findViewById(id)).getText().toString();
    }

    private void type(int id, String value) {
        ((EditText) main.findViewById(id)).setText(value);
    }

    private void click(int id) {
        // The click runs synchronously; the 100 ms idle then drains posted work and short
        // animations so the next assertion sees the new page.
        main.findViewById(id).performClick();
        TestSupport.idleFor(100);
    }

    private ConsumerVehiclesResponse consumerOnServer(String phone) {
        AtomicReference<ConsumerVehiclesResponse> reply = new AtomicReference<>();
        // Uses the same 60 prefix the display shows in front of the number.
        WebServiceUtils.getBreakdownServiceWebService(app).getConsumerInfoAndVehicles("60", phone, TestSupport.into(reply));
        return TestSupport.await(reply);
    }


    private static String freshPhone() {
        // nextInt(89999999) gives 0 to 89999998, so the tail runs from 10000000 to 99999998 and
        // always has eight digits; the result is nine digits starting with 1, for example 23456789
        // gives 133456789.
        return "1" + (10000000 + new Random().nextInt(89999999));
    }
}
