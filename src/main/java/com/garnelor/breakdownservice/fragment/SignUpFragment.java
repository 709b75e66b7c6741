/*
 * Runs a paged sign-up flow that collects a name, an email, an invite code and a phone number,
 * then verifies the number before registering the user. A view pager steps through six existing
 * page views: showPage sets up input pages 0 to 4, and showStep drives the verification phase,
 * moving to the PIN page 5 once a code is sent. Tapping verify first asks the backend whether the
 * number may skip verification; if not, a 120-second Firebase phone-auth request starts, and its
 * callbacks either sign in directly, show an error, or store the verification id for the six PIN
 * boxes. A pending verification is written to shared preferences on pause, read back in onCreate
 * and applied in onResume. After verification the user session is registered, and once
 * registration succeeds or is cancelled, consumer info, vehicles and any pending job are loaded
 * before the main activity restarts.
 */
package com.garnelor.breakdownservice.fragment;

import android.animation.AnimatorSet;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnFocusChangeListener;
import android.view.View.OnKeyListener;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;
import android.widget.Toast;

import androidx.fragment.app.DialogFragment;
import androidx.viewpager.widget.PagerAdapter;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.FirebaseException;
import com.google.firebase.FirebaseTooManyRequestsException;
import com.google.firebase.auth.AuthResult;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseAuthInvalidCredentialsException;
import com.google.firebase.auth.PhoneAuthCredential;
import com.google.firebase.auth.PhoneAuthProvider;
import com.google.firebase.auth.PhoneAuthProvider.ForceResendingToken;
import com.google.firebase.auth.PhoneAuthProvider.OnVerificationStateChangedCallbacks;
import com.google.gson.Gson;
import com.garnelor.breakdownservice.MyApplication;
import com.garnelor.breakdownservice.PhoneNumberTextWatcher;
import com.garnelor.breakdownservice.R;
import com.garnelor.breakdownservice.UserSession;
import com.garnelor.breakdownservice.fragment.YesNoDialogFragment.YesNoDialogListener;
import com.garnelor.breakdownservice.model.BaseResponse;
import com.garnelor.breakdownservice.model.ConsumerVehiclesResponse;
import com.garnelor.breakdownservice.model.IsBypassPhoneNumberVerificationInput;
import com.garnelor.breakdownservice.model.PendingJobDetail;
import com.garnelor.breakdownservice.model.PendingJobResponse;
import com.garnelor.breakdownservice.model.SignupModel;
import com.garnelor.breakdownservice.model.UserInfo;
import com.garnelor.breakdownservice.model.Vehicle;
import com.garnelor.breakdownservice.util.AndroidUtilities;
import com.garnelor.breakdownservice.util.MiscUtils;
import com.garnelor.breakdownservice.util.WebServiceUtils;
import com.garnelor.breakdownservice.view.ResizeableViewPager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * The fragment is itself the OnKeyListener and TextWatcher for all six PIN boxes, as
 * attachPinListeners wires up. The shared callbacks below therefore tell the boxes apart by view
 * id in onKey, or by comparing hash codes in afterTextChanged. activity, countryCode and the three
 * main contact inputs are used here without being declared in this class.
 */
public class SignUpFragment extends BaseRegistrationFragment implements OnKeyListener, TextWatcher {
    /**
     * These two fields hold the number and country code of the last request that reset the
     * countdown. startPhoneVerification compares them with the current values to tell a repeat
     * request from a new one. Both start empty, so a first request with any real number always
     * resets the countdown.
     */
    private String lastRequestedPhoneNumber = "";
    private String lastRequestedCountryCode = "";
    /**
     * Values used in this class are 0 (entering details or idle), 1 (code sent, waiting for the
     * PIN; set by showStep(1) and restoreSavedVerification) and 4 (verified, set in
     * onPhoneVerified). popBackStack also branches on 2. onRegistrationFailed resets the value to
     * 0.
     */
    private int verificationState = 0;
    /**
     * This id comes from onCodeSent, or from the saved model after a restart, and is paired with
     * the typed PIN in verifyPinCode to build the credential.
     */
    private String verificationId;
    private OnVerificationStateChangedCallbacks verificationCallbacks;
    /**
     * The token is stored by onCodeSent and passed to resendVerificationCode. It stays null until
     * a code has been sent in this fragment instance.
     */
    private ForceResendingToken resendToken;
    private FirebaseAuth firebaseAuth;

    /**
     * The model is non-null only between restoreVerificationState, run in onCreate, and
     * restoreSavedVerification, run in onResume, which applies it to the views and then sets it
     * back to null.
     */
    private SignupModel savedSignupModel = null;
    /**
     * prefilledEmail and prefilledUserName are set by newInstanceWithDetails or re-read from the
     * arguments in onCreate. onViewCreated copies them into the inputs only when they are
     * non-empty.
     */
    private String prefilledEmail;
    private String prefilledUserName;

    /**
     * This reads what onPause saved, and only when the IS_VERIFYING_NUMBER flag is true. Number,
     * country code, in-progress flag and request id go straight into fields. The views don't exist
     * yet during onCreate, so the name, email and countdown are left in savedSignupModel for
     * restoreSavedVerification to apply in onResume.
     */
    private void restoreVerificationState() {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this.activity);
        if (preferences.getBoolean("IS_VERIFYING_NUMBER", false)) {
            Gson gson = new Gson();
            this.savedSignupModel = gson.fromJson(preferences.getString("VERIFICATION_DATA", ""), SignupModel.class);
            this.phoneNumber = this.savedSignupModel.Number;
            this.countryCode = this.savedSignupModel.CountryCode;
            this.isVerificationInProgress = this.savedSignupModel.IsVerificationInProgress;
            this.verificationId = this.savedSignupModel.RequestID;
            try {
                // The analytics number is built as "+<code> <number>"; for example, country code
                // "60" and number "123456789" give "+60 123456789". A JSONException is only
                // logged, so tracking can't break the restore.
                JSONObject properties = new JSONObject();
                StringBuilder formattedPhoneNumber = new StringBuilder();
                formattedPhoneNumber.append("+");
                formattedPhoneNumber.append(this.countryCode);
                formattedPhoneNumber.append(" ");
                formattedPhoneNumber.append(this.phoneNumber);
                properties.put("PhoneNumber", formattedPhoneNumber.toString());
                this.activity.trackEventWithData("Resume prev verification", properties);
            } catch (JSONException e) {
                Log.e("SignUp", "Unable to add properties to JSONObject", e);
            }
        }
    }

    /**
     * Uses an empty arguments bundle, so getArguments in onCreate is non-null but has no keys, and
     * both prefilled fields stay null.
     */
    public static SignUpFragment newInstance() {
        SignUpFragment fragment = new SignUpFragment();
        fragment.setArguments(new Bundle());
        return fragment;
    }

    /**
     * This records the highest contact field completed so far: 1 for name, 2 for email and 3 for
     * phone, as set by the focus listeners. The gradient blink plays only when a field raises this
     * value, so leaving an already completed field again does not replay it.
     */
    private int highestStepReached = 0;
    private TextView editNumberLabel;
    /**
     * Built lazily by startGradientAnimation for animGradientView. onViewCreated resets it to
     * null.
     */
    private AnimatorSet gradientAnimator;
    /**
     * Set only by onPhoneVerified and cleared by onRegistrationFailed. isPinStep and
     * onRegistrationFailed read it to tell the PIN page before verification from after it.
     */
    private boolean phoneVerified = false;
    private View animGradientView;

    /**
     * The values are set both on the fields and in the arguments bundle. If the framework later
     * recreates the fragment through its no-argument constructor, onCreate still finds them in the
     * arguments.
     */
    public static SignUpFragment newInstanceWithDetails(String userName, String email) {
        SignUpFragment fragment = new SignUpFragment();
        fragment.prefilledUserName = userName;
        fragment.prefilledEmail = email;
        Bundle args = new Bundle();
        args.putString("UserName", userName);
        args.putString("Email", email);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * This method is reached in two ways: the backend allowing the number to skip verification
     * (return code 200), or a successful Firebase sign-in. It marks the number verified, sets
     * state 4, calls showStep(4), which matches no case there, and then builds and registers the
     * user session from the entered fields.
     */
    private void onPhoneVerified() {
        this.phoneVerified = true;
        this.verificationState = 4;
        showStep(4);
        this.activity.trackScreen("phone number verified");
        registerUserSession();
    }

    /**
     * Used when a field loses focus while empty: its label comes back in the row and the input is
     * removed from layout with GONE, so the row shows the label alone.
     */
    private void showLabelHideView(ViewGroup viewGroup, TextView label, View view) {
        // Block descendant focus while the label is shown, then restore FOCUS_AFTER_DESCENDANTS
        viewGroup.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
        label.setVisibility(View.VISIBLE);
        viewGroup.setDescendantFocusability(ViewGroup.FOCUS_AFTER_DESCENDANTS);
        view.setVisibility(View.GONE);
    }

    private void startGradientAnimation() {
        // The animator is created once per view and then restarted on later calls.
        if (this.gradientAnimator == null) {
            this.gradientAnimator = MiscUtils.createBlinkAnimator(this.animGradientView, null);
        }
        this.gradientAnimator.start();
    }

    /**
     * Runs after the base class handles a failed registration. Besides logging the event, it puts
     * the screen back so verification can be retried. If the PIN page was showing an already
     * verified number, showStep(0) clears the PIN boxes. The PIN and contact fields become
     * focusable again, the verified flag drops, the state returns to 0 and the verify button is
     * re-enabled. UI work is skipped when the fragment is no longer active.
     */
    @Override
    protected void onRegistrationFailed() {
        super.onRegistrationFailed();
        try {
            JSONObject properties = new JSONObject();
            properties.put("PhoneNumber", MiscUtils.getFormattedUserPhone());
            this.activity.trackEventWithData("Sign up failed", properties);
        } catch (JSONException e) {
            Log.e("SignUp", "Unable to add properties to JSONObject", e);
        }
        if (isFragmentActive()) {
            if (this.currentPage == 5 && this.phoneVerified) {
                showStep(0);
            }
            setPinFieldsFocusable(true);
            this.phoneVerified = false;
            this.verificationState = 0;
            setContactFieldsEditable(true);
            this.verifyNumberButton.setEnabled(true);
        }
    }

    /**
     * The countdown is reset only when the number or country code changed, the last countdown ran
     * out, or no code is pending (state 0). A repeat request for the same number inside the window
     * keeps the original start time. Either way verifyPhoneNumber is called, with
     * "+<code><number>" and no space, e.g. "+60123456789".
     */
    private void startPhoneVerification() {
        if (this.lastRequestedPhoneNumber == null || !this.lastRequestedPhoneNumber.equals(this.phoneNumber) || !this.lastRequestedCountryCode.equals(this.countryCode) || this.countDownRemainingMillis <= 0 || this.verificationState == 0) {
            // The 120000 ms countdown matches the 120-second timeout passed to Firebase in
            // verifyPhoneNumber. onPause and restoreSavedVerification rely on this window.
            this.countDownRemainingMillis = 120000;
            this.countDownStartTime = new Date().getTime();
            this.lastRequestedPhoneNumber = this.phoneNumber;
            this.lastRequestedCountryCode = this.countryCode;
            try {
                JSONObject properties = new JSONObject();
                StringBuilder sb = new StringBuilder();
                sb.append("+");
                sb.append(this.countryCode);
                sb.append(" ");
                sb.append(this.phoneNumber);
                properties.put("PhoneNumber", sb.toString());
                this.activity.trackEventWithData("Verifying phone number", properties);
            } catch (JSONException e) {
                Log.e("SignUp", "Unable to add properties to JSONObject", e);
            }
        }
        StringBuilder sb2 = new StringBuilder();
        sb2.append("+");
        sb2.append(this.countryCode);
        sb2.append(this.phoneNumber);
        verifyPhoneNumber(sb2.toString());
    }

    /**
     * When a digit key is pressed in a box that already holds a digit and the next box is empty,
     * the digit goes into the next box and focus follows it, with the cursor placed after the
     * digit. In any other case nothing happens here. onKey still returns false afterwards, so the
     * key event is not consumed.
     */
    private void fillNextPinDigit(String numberString, EditText source, EditText target) {
        if (source.getText().length() > 0 && target.getText().toString().isEmpty()) {
            source.clearFocus();
            target.requestFocus();
            target.setText(numberString);
            target.setSelection(numberString.length());
        }
    }

    /**
     * A non-empty box moves focus to the following box and recomputes the check button from all
     * six cached values. A cleared box disables the button, because a PIN with a gap can't be
     * submitted.
     */
    private void onPinDigitEntered(Editable editable, EditText nextDigit) {
        if (editable.length() > 0) {
            nextDigit.requestFocus();
            updateCheckPinButtonEnabled();
            return;
        }
        if (this.checkPinButton.isEnabled()) {
            this.checkPinButton.setEnabled(false);
        }
    }

    /**
     * A single watcher serves all six boxes, so the changed Editable is matched to its box by
     * comparing hash codes. The box's text is cached in its pinValue field before any focus
     * decision, because the decisions read the cached values. Boxes 1 to 5 hand off to the next
     * box. Box 6 has no next box, so it gets its own handling below.
     */
    @Override
    public void afterTextChanged(Editable s) {
        if (this.pinDigit1.getText().hashCode() == s.hashCode()) {
            this.pinValue1 = this.pinDigit1.getText().toString();
            onPinDigitEntered(s, this.pinDigit2);
        } else if (this.pinDigit2.getText().hashCode() == s.hashCode()) {
            this.pinValue2 = this.pinDigit2.getText().toString();
            onPinDigitEntered(s, this.pinDigit3);
        } else if (this.pinDigit3.getText().hashCode() == s.hashCode()) {
            this.pinValue3 = this.pinDigit3.getText().toString();
            onPinDigitEntered(s, this.pinDigit4);
        } else if (this.pinDigit4.getText().hashCode() == s.hashCode()) {
            this.pinValue4 = this.pinDigit4.getText().toString();
            onPinDigitEntered(s, this.pinDigit5);
        } else if (this.pinDigit5.getText().hashCode() == s.hashCode()) {
            this.pinValue5 = this.pinDigit5.getText().toString();
            onPinDigitEntered(s, this.pinDigit6);
        } else if (this.pinDigit6.getText().hashCode() == s.hashCode()) {
            this.pinValue6 = this.pinDigit6.getText().toString();
            if (s.length() > 0) {
                // Move focus back to the first empty digit, or finish when all are filled
                if (this.pinValue1.isEmpty()) {
                    this.pinDigit1.requestFocus();
                } else if (this.pinValue2.isEmpty()) {
                    this.pinDigit2.requestFocus();
                } else if (this.pinValue3.isEmpty()) {
                    this.pinDigit3.requestFocus();
                } else if (this.pinValue4.isEmpty()) {
                    this.pinDigit4.requestFocus();
                } else if (this.pinValue5.isEmpty()) {
                    this.pinDigit5.requestFocus();
                } else {
                    this.checkPinButton.setEnabled(true);
                    MiscUtils.hideKeyboard(this.activity);
                }
                // This recomputes the button from all six cached values, so it also covers the
                // branches above that only moved focus and left the button as it was.
                updateCheckPinButtonEnabled();
                return;
            }
            this.checkPinButton.setEnabled(false);
        }
    }

    /**
     * Only afterTextChanged does any work. beforeTextChanged and onTextChanged are empty, as
     * TextWatcher requires them.
     */
    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    /**
     * The saved verification is read before the arguments, and both steps must come before any
     * view exists, since they only set fields. The Firebase callbacks are built once per fragment
     * instance and reused by verifyPhoneNumber and resendVerificationCode. Setting the auth
     * language from the app's locale manager makes Firebase use that language for the verification
     * message.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        restoreVerificationState();
        Bundle args = getArguments();
        if (args != null) {
            if (args.containsKey("Email")) {
                this.prefilledEmail = args.getString("Email");
            }
            if (args.containsKey("UserName")) {
                this.prefilledUserName = args.getString("UserName");
            }
        }
        this.firebaseAuth = FirebaseAuth.getInstance();
        // Firebase reports three outcomes through these callbacks. A completed verification signs
        // in directly without the PIN. A failure shows a message and unlocks the input. A sent
        // code stores the id and token and moves to the PIN page. onCodeSent has no
        // isFragmentActive check of its own, but showStep performs one internally.
        this.verificationCallbacks = new OnVerificationStateChangedCallbacks() {
            @Override
            public void onVerificationCompleted(PhoneAuthCredential credential) {
                Log.d(SignUpFragment.this.logTag, "onVerificationCompleted:" + credential);
                if (SignUpFragment.this.isFragmentActive()) {
                    SignUpFragment.this.isVerificationInProgress = false;
                    try {
                        JSONObject properties = new JSONObject();
                        StringBuilder sb = new StringBuilder();
                        sb.append("+");
                        sb.append(SignUpFragment.this.countryCode);
                        sb.append(" ");
                        sb.append(SignUpFragment.this.phoneNumber);
                        properties.put("PhoneNumber", sb.toString());
                        SignUpFragment.this.activity.trackEventWithData("Auth-Instant verification", properties);
                    } catch (JSONException e) {
                        Log.e("SignUp", "Unable to add properties to JSONObject", e);
                    }
                    SignUpFragment.this.signInWithCredential(credential);
                }
            }

            @Override
            public void onVerificationFailed(FirebaseException e) {
                Log.w(SignUpFragment.this.logTag, "onVerificationFailed", e);
                if (SignUpFragment.this.isFragmentActive()) {
                    SignUpFragment.this.isVerificationInProgress = false;
                    SignUpFragment.this.activity.showProgressBar(false);
                    String errorMessage;
                    if (e instanceof FirebaseAuthInvalidCredentialsException) {
                        errorMessage = SignUpFragment.this.getString(R.string.toast_invalid_phone_number);
                    } else if (e instanceof FirebaseTooManyRequestsException) {
                        errorMessage = SignUpFragment.this.getString(R.string.sign_up_quota_exceed);
                    } else {
                        errorMessage = SignUpFragment.this.getString(R.string.title_server_error);
                    }
                    try {
                        JSONObject properties = new JSONObject();
                        StringBuilder sb = new StringBuilder();
                        sb.append("+");
                        sb.append(SignUpFragment.this.countryCode);
                        sb.append(" ");
                        sb.append(SignUpFragment.this.phoneNumber);
                        properties.put("PhoneNumber", sb.toString());
                        properties.put("Exception", e);
                        properties.put("StackTrace", "OnVerificationStateChangedCallbacks - onVerificationFailed");
                        SignUpFragment.this.activity.trackEventWithData("Auth-Error", properties);
                    } catch (JSONException e2) {
                        Log.e("SignUp", "Unable to add properties to JSONObject", e2);
                    }
                    // The header is only updated while the fragment is still active, and only with
                    // a non-empty message.
                    if (!errorMessage.isEmpty() && SignUpFragment.this.isFragmentActive()) {
                        SignUpFragment.this.headerText.setText(errorMessage);
                    }
                    SignUpFragment.this.showPinEntryFailed();
                }
            }

            @Override
            public void onCodeSent(String verificationId, ForceResendingToken token) {
                Log.d(SignUpFragment.this.logTag, "onCodeSent:" + verificationId);
                SignUpFragment.this.activity.showProgressBar(false);
                SignUpFragment.this.verificationId = verificationId;
                SignUpFragment.this.resendToken = token;
                SignUpFragment.this.showStep(1);
                try {
                    JSONObject properties = new JSONObject();
                    StringBuilder sb = new StringBuilder();
                    sb.append("+");
                    sb.append(SignUpFragment.this.countryCode);
                    sb.append(" ");
                    sb.append(SignUpFragment.this.phoneNumber);
                    properties.put("PhoneNumber", sb.toString());
                    properties.put("VerificationId", verificationId);
                    SignUpFragment.this.activity.trackEventWithData("Auth-Code Sent", properties);
                } catch (JSONException e) {
                    Log.e("SignUp", "Unable to add properties to JSONObject", e);
                }
            }
        };
        this.firebaseAuth.setLanguageCode(MyApplication.localeManager.getLanguage());
        setBackgroundEnabled(false);
    }

    /**
     * Starts a verification request with a 120-second timeout, bound to the activity, whose
     * results arrive in verificationCallbacks. The in-progress flag is set so that onPause saves
     * it and restoreSavedVerification can reissue the request after a restart. The progress bar
     * stays visible until a callback hides it.
     */
    private void verifyPhoneNumber(String phoneNumber) {
        PhoneAuthProvider.getInstance().verifyPhoneNumber(phoneNumber, 120, TimeUnit.SECONDS, this.activity, this.verificationCallbacks);
        this.isVerificationInProgress = true;
        this.activity.showProgressBar(true);
    }

    /**
     * Passing the resend token asks Firebase to send a new code for the same number. Unlike
     * verifyPhoneNumber, this sets no in-progress flag, shows no progress bar and leaves the
     * countdown as it was.
     */
    private void resendVerificationCode(String phoneNumber, ForceResendingToken token) {
        PhoneAuthProvider.getInstance().verifyPhoneNumber(phoneNumber, 120, TimeUnit.SECONDS, this.activity, this.verificationCallbacks, token);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_signup, container, false);
    }

    /**
     * Delete in an empty box moves focus to the previous box, with the cursor after its digit. For
     * example, pressing delete in box 3 while it is empty focuses box 2. Digit keys overflow into
     * the next empty box through fillNextPinDigit. Box 1 has no delete handling and box 6 has no
     * digit handling, since neither has a neighbour in that direction. The method always returns
     * false, so the EditText still handles the key itself.
     */
    @Override
    public boolean onKey(View v, int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_DEL) {
            if (v.getId() == R.id.editTextNumber2) {
                focusEmptyPinDigit(this.pinValue2, this.pinDigit1, this.pinValue1);
            } else if (v.getId() == R.id.editTextNumber3) {
                focusEmptyPinDigit(this.pinValue3, this.pinDigit2, this.pinValue2);
            } else if (v.getId() == R.id.editTextNumber4) {
                focusEmptyPinDigit(this.pinValue4, this.pinDigit3, this.pinValue3);
            } else if (v.getId() == R.id.editTextNumber5) {
                focusEmptyPinDigit(this.pinValue5, this.pinDigit4, this.pinValue4);
            } else if (v.getId() == R.id.editTextNumber6) {
                focusEmptyPinDigit(this.pinValue6, this.pinDigit5, this.pinValue5);
            }
        } else if (keyCode >= KeyEvent.KEYCODE_0 && keyCode <= KeyEvent.KEYCODE_9) {
            // The key is turned into its digit character, so KEYCODE_7 gives "7".
            String numberString = Character.toString((char) event.getUnicodeChar());
            if (numberString != null && numberString.length() > 0) {
                if (v.getId() == R.id.editTextNumber1) {
                    fillNextPinDigit(numberString, this.pinDigit1, this.pinDigit2);
                } else if (v.getId() == R.id.editTextNumber2) {
                    fillNextPinDigit(numberString, this.pinDigit2, this.pinDigit3);
                } else if (v.getId() == R.id.editTextNumber3) {
                    fillNextPinDigit(numberString, this.pinDigit3, this.pinDigit4);
                } else if (v.getId() == R.id.editTextNumber4) {
                    fillNextPinDigit(numberString, this.pinDigit4, this.pinDigit5);
                } else if (v.getId() == R.id.editTextNumber5) {
                    fillNextPinDigit(numberString, this.pinDigit5, this.pinDigit6);
                }
            }
        }
        return false;
    }

    /**
     * Page 5 is the PIN layout, the sixth entry of pageViewIds. A verified number on that page
     * does not count as the PIN step, and showStep relies on this to choose which fields to
     * unlock.
     */
    public boolean isPinStep() {
        return this.currentPage == 5 && !this.phoneVerified;
    }

    /**
     * The progress bar is hidden first, whatever happens next. With a code pending (state 1) a
     * confirmation dialog opens; its listener's onYesClicked unlocks the input through
     * returnToPinEntry and shows the confirm page 4. State 2 unlocks without leaving the page. Any
     * other non-zero state, such as 4 after verification, is left to the base class. In state 0
     * the back key moves one page back; for example, email page 1 goes to page 0, and on page 0
     * the sign-in screen opens. Every branch except the base-class call returns true, which marks
     * the back press as handled.
     */
    @Override
    public boolean popBackStack() {
        this.activity.showProgressBar(false);
        if (this.verificationState == 1) {
            YesNoDialogFragment.newInstance(null, getString(R.string.label_pin_verifying), getString(R.string.btn_text_no), getString(R.string.btn_text_yes), new YesNoDialogListener() {
                @Override
                public void onYesClicked(DialogFragment dialog) {
                    SignUpFragment.this.activity.trackUserAction("Quit app on verifying number");
                    SignUpFragment.this.returnToPinEntry();
                    SignUpFragment.this.showPage(4);
                }

                @Override
                public void onNoClicked(DialogFragment dialog) {
                }
            }).show(getFragmentManager(), "QuitAppAlertDialog");
            return true;
        }
        int state = this.verificationState;
        if (state == 2) {
            returnToPinEntry();
            return true;
        } else if (state != 0) {
            return super.popBackStack();
        } else {
            int page = this.currentPage;
            if (page - 1 >= 0) {
                this.currentPage = page - 1;
                showPage(this.currentPage);
            } else {
                this.activity.openSignIn();
            }
            return true;
        }
    }

    /**
     * The saved verification is applied here rather than in onCreate, because it writes into input
     * fields that only exist once the view has been created.
     */
    @Override
    public void onResume() {
        super.onResume();
        restoreSavedVerification();
    }

    /**
     * Data is kept across a pause only while a code has been sent (state 1), the number is not yet
     * verified and countDownRemainingMillis, as last set, is above zero. In every other case any
     * stale saved data is removed. The countdown start time is saved rather than the remaining
     * time, so restoreSavedVerification can work out how much of the window is left from the
     * clock.
     */
    @Override
    public void onPause() {
        super.onPause();
        if (this.verificationState != 1) {
            clearSavedVerification();
        }
        if (this.phoneVerified || this.verificationState != 1 || this.countDownRemainingMillis <= 0) {
            clearSavedVerification();
            return;
        }
        Editor edit = PreferenceManager.getDefaultSharedPreferences(this.activity).edit();
        SignupModel signupModel = new SignupModel();
        signupModel.Name = getTrimmedText(this.fullNameInput);
        signupModel.CountryCode = this.countryCode;
        signupModel.Number = this.phoneNumber;
        signupModel.Email = getTrimmedText(this.emailInput);
        signupModel.MlilisCountDownStartTime = this.countDownStartTime;
        signupModel.IsVerificationInProgress = this.isVerificationInProgress;
        signupModel.RequestID = this.verificationId;
        Gson gson = new Gson();
        String data = gson.toJson(signupModel);
        // The flag and the JSON are written in one editor, so restoreVerificationState only parses
        // the JSON when the flag says it is there. apply writes to memory at once and to disk in
        // the background.
        edit.putBoolean("IS_VERIFYING_NUMBER", true);
        edit.putString("VERIFICATION_DATA", data);
        edit.apply();
    }

    /**
     * Hides the progress bar before the fragment stops, so an indicator started by a request can't
     * stay on screen after the fragment is gone.
     */
    @Override
    public void onStop() {
        this.activity.showProgressBar(false);
        super.onStop();
    }

    /**
     * Removes both keys together, so the flag never outlives its data. On the next onCreate,
     * restoreVerificationState then finds nothing to restore.
     */
    private void clearSavedVerification() {
        Editor edit = PreferenceManager.getDefaultSharedPreferences(this.activity).edit();
        edit.remove("IS_VERIFYING_NUMBER");
        edit.remove("VERIFICATION_DATA");
        edit.apply();
    }

    /**
     * The remaining time is start + 120000 − now. For example, with start 1,000,000 and now
     * 1,090,000, 30,000 ms remain, so the code is still pending: state returns to 1, the fields
     * are refilled and the saved data is cleared. If a request was in progress it is reissued and
     * the PIN page shown. At 1,150,000 the result is −30,000, so the saved data is cleared and the
     * main activity restarts. Setting the model to null at the end makes this run once per
     * restore.
     */
    private void restoreSavedVerification() {
        if (this.savedSignupModel != null) {
            long now = new Date().getTime();
            this.countDownStartTime = this.savedSignupModel.MlilisCountDownStartTime;
            this.countDownRemainingMillis = this.countDownStartTime + 120000 - now;
            if (this.countDownRemainingMillis > 0) {
                this.verificationState = 1;
                this.fullNameInput.setText(this.savedSignupModel.Name);
                this.phoneInput.setText(this.savedSignupModel.Number);
                this.emailInput.setText(this.savedSignupModel.Email);
                // Each field with restored text has its label swapped for the input, just as
                // prefilled values are in onViewCreated.
                if (this.phoneInput.getText().toString().trim().length() > 0) {
                    switchView(this.phoneNumberLabel, this.phoneNumberInputLayout, false);
                }
                if (this.fullNameInput.getText().toString().trim().length() > 0) {
                    switchView(this.fullNameLabel, this.fullNameInput, false);
                }
                if (this.emailInput.getText().toString().trim().length() > 0) {
                    switchView(this.emailLabel, this.emailInput, false);
                }
                this.phoneNumber = this.savedSignupModel.Number;
                this.verificationId = this.savedSignupModel.RequestID;
                clearSavedVerification();
                if (this.isVerificationInProgress) {
                    StringBuilder sb = new StringBuilder();
                    sb.append("+");
                    sb.append(this.savedSignupModel.CountryCode);
                    sb.append(this.savedSignupModel.Number);
                    verifyPhoneNumber(sb.toString());
                    showStep(1);
                }
            } else {
                clearSavedVerification();
                this.activity.restartMainActivity();
            }
            this.savedSignupModel = null;
        }
    }

    /**
     * returnToPinEntry (step 6) and showPinEntryFailed (step 5) reach the same branch of showStep.
     * The two names only mark the situation each is called from.
     */
    private void returnToPinEntry() {
        showStep(6);
    }

    private void showPinEntryFailed() {
        showStep(5);
    }

    /**
     * Locks the contact fields and the verify button while the backend check and any Firebase
     * request run. showStep 5 or 6 and onRegistrationFailed unlock them again.
     */
    private void prepareVerification() {
        setContactFieldsEditable(false);
        this.verifyNumberButton.setEnabled(false);
    }

    /**
     * Editing is controlled through focusability, not the enabled state, so the fields keep their
     * normal look while the user can't focus them.
     */
    private void setContactFieldsEditable(boolean editable) {
        setEditTextsFocusable(editable, this.fullNameInput, this.phoneInput, this.emailInput, this.inviteCodeInput);
    }

    @Override
    protected boolean shouldShowToolbar() {
        return false;
    }

    /**
     * The view is bound and every listener is wired before showPage(currentPage) runs at the end,
     * because showPage writes to these views. currentPage keeps its value when the same fragment
     * instance gets a new view, so the pager comes back on the last page instead of page 0.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        this.animGradientView = view.findViewById(R.id.viewAnimGradient);
        // A new view needs a new animator, since the old one targets the old view.
        this.gradientAnimator = null;
        ((TextView) view.findViewById(R.id.textViewTNC)).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (SignUpFragment.this.verificationState != 1) {
                    SignUpFragment.this.replaceFragment(TermsAndConditionsFragment.newInstance(), true);
                }
            }
        });
        ((TextView) view.findViewById(R.id.textViewPrivacy)).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (SignUpFragment.this.verificationState != 1) {
                    SignUpFragment.this.replaceFragment(PrivacyPolicyFragment.newInstance(), true);
                }
            }
        });
        this.headerText = (TextView) view.findViewById(R.id.textViewHeader);
        this.descText = (TextView) view.findViewById(R.id.textViewDesc);
        this.contactPager = (ResizeableViewPager) view.findViewById(R.id.layoutContactDetails);
        // The adapter shows existing child layouts found by id instead of inflating new ones. With
        // the offscreen limit equal to the page count (6), the pager keeps every page. That
        // matters because destroyItem removes the layout from the container, and instantiateItem
        // could no longer find it by id.
        ContactDetailsAdapter adapter = new ContactDetailsAdapter(new ArrayList<>(Arrays.asList(this.pageViewIds)));
        this.contactPager.setAdapter(adapter);
        this.contactPager.setOffscreenPageLimit(this.pageViewIds.length);
        this.countryCodeLabel = (TextView) view.findViewById(R.id.textViewCountryCode);
        this.phoneNumberLayout = (ViewGroup) view.findViewById(R.id.layoutPhoneNumber);
        this.phoneNumberInputLayout = (ViewGroup) view.findViewById(R.id.layoutPhoneNumberInput);
        this.phoneNumberLabel = (TextView) view.findViewById(R.id.textViewPhoneNumber);
        // Each label works as a placeholder: when it gains focus, it gives way to its input, which
        // then takes the focus.
        this.phoneNumberLabel.setOnFocusChangeListener(new OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    SignUpFragment.this.phoneNumberInputLayout.setVisibility(View.VISIBLE);
                    SignUpFragment.this.switchView(SignUpFragment.this.phoneNumberLabel, SignUpFragment.this.phoneInput, true);
                }
            }
        });
        // When the phone input loses focus with text in it, the gradient plays only the first time
        // step 3 is reached. Losing focus while empty brings the label back. Gaining focus opens
        // the keyboard for the input.
        this.phoneInput.setOnFocusChangeListener(new OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    if (!SignUpFragment.this.phoneInput.getText().toString().isEmpty()) {
                        if (SignUpFragment.this.highestStepReached < 3) {
                            SignUpFragment.this.highestStepReached = 3;
                            SignUpFragment.this.startGradientAnimation();
                            return;
                        }
                        return;
                    }
                    SignUpFragment.this.showLabelHideView(SignUpFragment.this.phoneNumberLayout, SignUpFragment.this.phoneNumberLabel, SignUpFragment.this.phoneNumberInputLayout);
                } else {
                    AndroidUtilities.showKeyboard(SignUpFragment.this.phoneInput);
                }
            }
        });
        // The phone input moves on with the Done action, while the other inputs use Next. All of
        // them go through goToNextPage, so each page is validated before the pager advances.
        this.phoneInput.setOnEditorActionListener(new OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId != EditorInfo.IME_ACTION_DONE) {
                    return false;
                }
                SignUpFragment.this.goToNextPage();
                return true;
            }
        });
        this.phoneInput.addTextChangedListener(new PhoneNumberTextWatcher(this.phoneInput));
        this.fullNameLayout = (ViewGroup) view.findViewById(R.id.layoutFullName);
        this.fullNameLabel = (TextView) view.findViewById(R.id.textViewFullName);
        this.fullNameLabel.setOnFocusChangeListener(new OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    SignUpFragment.this.switchView(SignUpFragment.this.fullNameLabel, SignUpFragment.this.fullNameInput, true);
                    AndroidUtilities.showKeyboard(SignUpFragment.this.fullNameInput);
                }
            }
        });
        this.fullNameInput.setOnFocusChangeListener(new OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    if (!SignUpFragment.this.fullNameInput.getText().toString().isEmpty()) {
                        if (SignUpFragment.this.highestStepReached < 1) {
                            SignUpFragment.this.highestStepReached = 1;
                            SignUpFragment.this.startGradientAnimation();
                            return;
                        }
                        return;
                    }
                    SignUpFragment.this.showLabelHideView(SignUpFragment.this.fullNameLayout, SignUpFragment.this.fullNameLabel, SignUpFragment.this.fullNameInput);
                } else {
                    AndroidUtilities.showKeyboard(SignUpFragment.this.fullNameInput);
                }
            }
        });
        // Returning false for other actions leaves them to the system's default handling.
        this.fullNameInput.setOnEditorActionListener(new OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId != EditorInfo.IME_ACTION_NEXT) {
                    return false;
                }
                SignUpFragment.this.goToNextPage();
                return true;
            }
        });
        this.emailInput.setOnEditorActionListener(new OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId != EditorInfo.IME_ACTION_NEXT) {
                    return false;
                }
                SignUpFragment.this.goToNextPage();
                return true;
            }
        });
        this.emailLayout = (ViewGroup) view.findViewById(R.id.layoutEmail);
        this.emailLabel = (TextView) view.findViewById(R.id.textViewEmail);
        this.emailInput.setOnFocusChangeListener(new OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    if (!SignUpFragment.this.emailInput.getText().toString().isEmpty()) {
                        // A filled email hides its label.
                        SignUpFragment.this.emailLabel.setVisibility(View.GONE);
                        if (SignUpFragment.this.highestStepReached < 2) {
                            SignUpFragment.this.highestStepReached = 2;
                            SignUpFragment.this.startGradientAnimation();
                            return;
                        }
                        return;
                    }
                    // An empty email on blur brings its label back, the same way as for name and
                    // phone.
                    SignUpFragment.this.showLabelHideView(SignUpFragment.this.emailLayout, SignUpFragment.this.emailLabel, SignUpFragment.this.emailInput);
                } else {
                    AndroidUtilities.showKeyboard(SignUpFragment.this.emailInput);
                }
            }
        });
        this.emailLabel.setOnFocusChangeListener(new OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    SignUpFragment.this.switchView(SignUpFragment.this.emailLabel, SignUpFragment.this.emailInput, true);
                }
            }
        });
        this.inviteCodeLayout = (ViewGroup) view.findViewById(R.id.layoutInviteCode);
        this.inviteCodeLabel = (TextView) view.findViewById(R.id.textViewInviteCode);
        this.inviteCodeInput = (EditText) view.findViewById(R.id.editTextInviteCode);
        this.inviteCodeInput.setOnEditorActionListener(new OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId != EditorInfo.IME_ACTION_NEXT) {
                    return false;
                }
                SignUpFragment.this.goToNextPage();
                return true;
            }
        });
        // Unlike the other fields, the invite-code input always brings its label back when it
        // loses focus, whatever text it holds.
        this.inviteCodeInput.setOnFocusChangeListener(new OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    SignUpFragment.this.showLabelHideView(SignUpFragment.this.inviteCodeLayout, SignUpFragment.this.inviteCodeLabel, SignUpFragment.this.inviteCodeInput);
                } else {
                    AndroidUtilities.showKeyboard(SignUpFragment.this.inviteCodeInput);
                }
            }
        });
        this.inviteCodeLabel.setOnFocusChangeListener(new OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    SignUpFragment.this.switchView(SignUpFragment.this.inviteCodeLabel, SignUpFragment.this.inviteCodeInput, true);
                }
            }
        });
        this.phoneNumberDisplay = (TextView) view.findViewById(R.id.textViewPhoneNumberDisplay);
        // The three inputs share one watcher, which restyles the continue button from the length
        // of whichever text just changed.
        this.fullNameInput.addTextChangedListener(this.buttonStyleWatcher);
        this.emailInput.addTextChangedListener(this.buttonStyleWatcher);
        this.phoneInput.addTextChangedListener(this.buttonStyleWatcher);
        this.continueButton = (Button) view.findViewById(R.id.btnContinue);
        this.continueButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                SignUpFragment.this.goToNextPage();
            }
        });
        this.verifyNumberButton = (Button) view.findViewById(R.id.btnVerifyNumber);
        // On the confirm page 4, validateCurrentPage has no case and returns true; the number was
        // already checked when leaving page 3. The backend is asked first whether this number may
        // skip verification. A return code of 200 verifies it directly. Any other code, or a
        // network failure, falls back to Firebase SMS verification. If the fragment is no longer
        // active when a reply arrives, nothing happens.
        this.verifyNumberButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                SignUpFragment.this.activity.trackEvent(SignUpFragment.this.logTag, "Verify Number");
                if (SignUpFragment.this.validateCurrentPage()) {
                    SignUpFragment.this.prepareVerification();
                    SignUpFragment.this.activity.showProgressBar(true);
                    WebServiceUtils.getBreakdownServiceWebService(SignUpFragment.this.getContext()).IsBypassPhoneNumberVerification(new IsBypassPhoneNumberVerificationInput(SignUpFragment.this.countryCode, SignUpFragment.this.phoneNumber), new Callback<BaseResponse>() {
                        @Override
                        public void success(BaseResponse baseResponse, Response response) {
                            if (SignUpFragment.this.isFragmentActive()) {
                                SignUpFragment.this.activity.showProgressBar(false);
                                if (baseResponse.getReturnCode() == 200) {
                                    SignUpFragment.this.onPhoneVerified();
                                } else {
                                    SignUpFragment.this.startPhoneVerification();
                                }
                            }
                        }

                        @Override
                        public void failure(RetrofitError error) {
                            if (SignUpFragment.this.isFragmentActive()) {
                                SignUpFragment.this.activity.showProgressBar(false);
                                SignUpFragment.this.startPhoneVerification();
                            }
                        }
                    });
                }
            }
        });
        this.confirmLayout = (ViewGroup) view.findViewById(R.id.layoutConfirm);
        // Prefilled values only fill their inputs when they are non-empty, so a null or blank
        // value keeps the label showing.
        if (!(this.prefilledUserName == null || this.prefilledUserName.isEmpty())) {
            this.fullNameInput.setText(this.prefilledUserName);
            switchView(this.fullNameLabel, this.fullNameInput, false);
        }
        if (!(this.prefilledEmail == null || this.prefilledEmail.isEmpty())) {
            this.emailInput.setText(this.prefilledEmail);
            switchView(this.emailLabel, this.emailInput, false);
        }
        // The country code label is fixed here. When countryCode is null, validateCurrentPage
        // takes it from this text by stripping the first "+", so "+60" gives "60".
        this.countryCodeLabel.setText("+60");
        View layoutCheckPin = (ViewGroup) view.findViewById(R.id.layoutCheckPin);
        this.pinDigit1 = (EditText) layoutCheckPin.findViewById(R.id.editTextNumber1);
        this.pinDigit2 = (EditText) layoutCheckPin.findViewById(R.id.editTextNumber2);
        this.pinDigit3 = (EditText) layoutCheckPin.findViewById(R.id.editTextNumber3);
        this.pinDigit4 = (EditText) layoutCheckPin.findViewById(R.id.editTextNumber4);
        this.pinDigit5 = (EditText) layoutCheckPin.findViewById(R.id.editTextNumber5);
        this.pinDigit6 = (EditText) layoutCheckPin.findViewById(R.id.editTextNumber6);
        this.checkPinButton = (Button) layoutCheckPin.findViewById(R.id.btnCheckPin);
        this.resendCodeButton = (TextView) layoutCheckPin.findViewById(R.id.btnResendCode);
        // Resending first clears all six boxes, which also disables the check button. It then asks
        // for a new code for "+<code><number>" using the stored resend token.
        this.resendCodeButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                SignUpFragment.this.activity.trackEvent(SignUpFragment.this.logTag, "Re-enter Code");
                SignUpFragment.this.clearPinFields();
                StringBuilder sb = new StringBuilder();
                sb.append("+");
                sb.append(SignUpFragment.this.countryCode);
                sb.append(SignUpFragment.this.phoneNumber);
                SignUpFragment.this.resendVerificationCode(sb.toString(), SignUpFragment.this.resendToken);
            }
        });
        this.chatWithUsButton = (TextView) layoutCheckPin.findViewById(R.id.btnChatWithUs);
        this.chatWithUsButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                SignUpFragment.this.activity.trackEvent(SignUpFragment.this.logTag, "Contact Us");
                SignUpFragment.this.activity.openSupport();
            }
        });
        this.editNumberLabel = (TextView) view.findViewById(R.id.textViewEditNumber);
        // Opens phone entry page 3 so the user can change the number shown on the confirm page.
        this.editNumberLabel.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                SignUpFragment.this.showPage(3);
            }
        });
        attachPinListeners();
        // The button and the PIN boxes are locked before submitting, so a second tap can't send
        // the code twice. A failed sign-in unlocks them again through showPinEntryFailed.
        this.checkPinButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                SignUpFragment.this.activity.trackEvent(SignUpFragment.this.logTag, "Verify");
                SignUpFragment.this.checkPinButton.setEnabled(false);
                SignUpFragment.this.setPinFieldsFocusable(false);
                SignUpFragment.this.submitPinCode();
            }
        });
        showPage(this.currentPage);
        view.requestFocus();
    }

    /**
     * The button is enabled only when all six cached values are non-empty.
     */
    private void updateCheckPinButtonEnabled() {
        this.checkPinButton.setEnabled(!this.pinValue1.isEmpty() && !this.pinValue2.isEmpty() && !this.pinValue3.isEmpty() && !this.pinValue4.isEmpty() && !this.pinValue5.isEmpty() && !this.pinValue6.isEmpty());
    }

    /**
     * This watcher is shared by the name, email and phone inputs and only restyles the continue
     * button. Its first two callbacks are empty because only the final text length matters.
     */
    private TextWatcher buttonStyleWatcher = new TextWatcher() {
        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void afterTextChanged(Editable editable) {
            SignUpFragment.this.updateContinueButtonStyle(editable.length());
        }
    };
    private ResizeableViewPager contactPager;
    private TextView descText;
    private TextView headerText;
    /**
     * This is the pager index: 0 name, 1 email, 2 invite code, 3 phone, 4 confirm number, 5 PIN,
     * in the order of pageViewIds.
     */
    private int currentPage = 0;
    /**
     * The order of this array defines the page indices used by showPage, showStep, isPinStep and
     * popBackStack. Reordering it changes what every numbered page means.
     */
    private final Integer[] pageViewIds = new Integer[]{R.id.layoutFullName, R.id.layoutEmail, R.id.layoutInviteCode, R.id.layoutPhoneNumber, R.id.textViewPhoneNumberDisplay, R.id.layoutCheckPin};
    private TextView countryCodeLabel;
    private TextView emailLabel;
    private ViewGroup emailLayout;
    private TextView fullNameLabel;
    private ViewGroup fullNameLayout;
    private ViewGroup phoneNumberInputLayout;
    private TextView phoneNumberLabel;
    private ViewGroup phoneNumberLayout;
    private ViewGroup confirmLayout;
    private ViewGroup inviteCodeLayout;
    private TextView inviteCodeLabel;
    private EditText inviteCodeInput;
    private TextView phoneNumberDisplay;
    private Button continueButton;
    private Button verifyNumberButton;
    private Button checkPinButton;
    private TextView resendCodeButton;
    private TextView chatWithUsButton;
    private EditText pinDigit1;
    private EditText pinDigit2;
    private EditText pinDigit3;
    private EditText pinDigit4;
    private EditText pinDigit5;
    private EditText pinDigit6;
    private String phoneNumber = "";
    /**
     * The start time is in epoch milliseconds from Date.getTime. The remaining time is set to
     * 120000 on a new request and recomputed from the start time on restore.
     */
    private long countDownRemainingMillis;
    private long countDownStartTime;
    /**
     * These fields cache the text of the six PIN boxes, kept current by afterTextChanged. Focus
     * moves and the check button depend on these cached values rather than on the boxes
     * themselves.
     */
    private String pinValue1 = "";
    private String pinValue2 = "";
    private String pinValue3 = "";
    private String pinValue4 = "";
    private String pinValue5 = "";
    private String pinValue6 = "";
    /**
     * logTag is used both as the Log tag and as the category passed to trackEvent.
     */
    private String logTag = "Sign Up";
    /**
     * Set to true by verifyPhoneNumber and to false by onVerificationCompleted or
     * onVerificationFailed. It is saved on pause, and after a restart it decides whether
     * restoreSavedVerification reissues the request.
     */
    private boolean isVerificationInProgress = false;

    /**
     * A pager adapter over views already present in the layout. Each page object is the view
     * itself, which is why isViewFromObject compares by identity.
     */
    private class ContactDetailsAdapter extends PagerAdapter {
        private List<Integer> pageViewIds;

        ContactDetailsAdapter(ArrayList<Integer> pageViewIds) {
            this.pageViewIds = pageViewIds;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // The layout is found in the container by id, and its tag is set from the position;
            // for example, position 3 (the phone layout) gets "viewpager_item_3".
            View layout = container.findViewById(this.pageViewIds.get(position).intValue());
            StringBuilder sb = new StringBuilder();
            sb.append("viewpager_item_");
            sb.append(position);
            layout.setTag(sb.toString());
            return layout;
        }

        @Override
        public int getCount() {
            return this.pageViewIds.size();
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

        /**
         * The page view is detached from the container. instantiateItem looks layouts up inside
         * that same container, so a removed layout can't be found again.
         */
        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }
    }

    private void setPinFieldsFocusable(boolean focusable) {
        setEditTextsFocusable(focusable, this.pinDigit1, this.pinDigit2, this.pinDigit3, this.pinDigit4, this.pinDigit5, this.pinDigit6);
    }

    /**
     * Sets both flags on each box so that touch focus and key focus always agree.
     */
    private void setEditTextsFocusable(boolean focusable, EditText... textboxes) {
        for (EditText textbox : textboxes) {
            textbox.setFocusableInTouchMode(focusable);
            textbox.setFocusable(focusable);
        }
    }

    /**
     * Non-empty text gives the red background and text style, and empty text gives the default
     * pair. Background and text appearance are always changed together.
     */
    private void updateContinueButtonStyle(int textLength) {
        this.continueButton.setBackgroundResource(textLength > 0 ? R.drawable.apptheme_btn_red : R.drawable.apptheme_btn_default_holo_light);
        this.continueButton.setTextAppearance(getActivity(), textLength > 0 ? R.style.ButtonRed : R.style.ButtonWhite);
    }

    private void attachPinListeners() {
        this.pinDigit1.setOnKeyListener(this);
        this.pinDigit2.setOnKeyListener(this);
        this.pinDigit3.setOnKeyListener(this);
        this.pinDigit4.setOnKeyListener(this);
        this.pinDigit5.setOnKeyListener(this);
        this.pinDigit6.setOnKeyListener(this);
        this.pinDigit1.addTextChangedListener(this);
        this.pinDigit2.addTextChangedListener(this);
        this.pinDigit3.addTextChangedListener(this);
        this.pinDigit4.addTextChangedListener(this);
        this.pinDigit5.addTextChangedListener(this);
        this.pinDigit6.addTextChangedListener(this);
    }

    /**
     * The pager and currentPage are updated first, then the header, description and buttons for
     * that page. Pages 1 and 2 leave the button visibility as the previous page set it. On page 2
     * the style is forced as if non-empty, so the button is red whatever the invite code holds.
     * Page 5 has no case here and is reached through showStep(1).
     */
    private void showPage(int pageNo) {
        this.contactPager.setCurrentItem(pageNo);
        this.currentPage = pageNo;
        switch (pageNo) {
            case 0:
                this.headerText.setText(R.string.toast_input_name);
                this.descText.setText(R.string.desc_input_name);
                this.continueButton.setVisibility(View.VISIBLE);
                this.continueButton.setText(R.string.btn_text_next);
                this.verifyNumberButton.setVisibility(View.GONE);
                this.confirmLayout.setVisibility(View.VISIBLE);
                updateContinueButtonStyle(this.fullNameInput.getText().length());
                return;
            case 1:
                this.headerText.setText(R.string.toast_input_email);
                this.descText.setText(R.string.label_we_need_this);
                this.continueButton.setText(R.string.btn_text_continue);
                this.confirmLayout.setVisibility(View.GONE);
                updateContinueButtonStyle(this.emailInput.getText().length());
                switchView(this.emailLabel, this.emailInput, true);
                return;
            case 2:
                this.headerText.setText(R.string.title_input_invite_code);
                this.descText.setText(R.string.desc_input_invite_code);
                updateContinueButtonStyle(1);
                switchView(this.inviteCodeLabel, this.inviteCodeInput, true);
                return;
            case 3:
                this.headerText.setText(R.string.toast_input_phone_number);
                this.descText.setText(R.string.desc_input_phone_number);
                this.continueButton.setVisibility(View.VISIBLE);
                this.verifyNumberButton.setVisibility(View.GONE);
                this.editNumberLabel.setVisibility(View.GONE);
                this.phoneNumberInputLayout.setVisibility(View.VISIBLE);
                updateContinueButtonStyle(this.phoneInput.getText().length());
                switchView(this.phoneNumberLabel, this.phoneInput, true);
                return;
            case 4:
                // The first two digits are split off with a dash. For example, country code "60"
                // and number "123456789" give "6012-3456789" before MiscUtils.addPlusPrefix.
                // substring(0, 2) throws for a number shorter than two characters; phoneNumber is
                // set by validateCurrentPage on page 3 before goToNextPage can reach this page.
                String areaCode = this.phoneNumber.substring(0, 2);
                String phonenumber = this.phoneNumber.substring(2);
                StringBuilder sb = new StringBuilder();
                sb.append(this.countryCode);
                sb.append(areaCode);
                sb.append("-");
                sb.append(phonenumber);
                this.phoneNumberDisplay.setText(MiscUtils.addPlusPrefix(sb.toString()));
                this.headerText.setText(R.string.title_confirm_phone_number);
                this.descText.setText(null);
                this.continueButton.setVisibility(View.GONE);
                this.verifyNumberButton.setVisibility(View.VISIBLE);
                this.verifyNumberButton.setEnabled(true);
                this.editNumberLabel.setVisibility(View.VISIBLE);
                MiscUtils.hideKeyboard(this.activity);
                return;
            default:
                return;
        }
    }

    /**
     * Nothing happens once the fragment is inactive, so late Firebase or network callbacks can't
     * touch detached views. Step 0 clears the PIN and re-enables verify. Step 1 moves to the PIN
     * page and sets state 1. Step 3 goes through returnToPinEntry. Steps 5 and 6 unlock either the
     * PIN boxes or the contact fields, depending on isPinStep. Any other value does nothing.
     */
    private void showStep(int step) {
        if (isFragmentActive()) {
            switch (step) {
                case 0:
                    clearPinFields();
                    this.verifyNumberButton.setEnabled(true);
                    return;
                case 1:
                    this.contactPager.setCurrentItem(5);
                    this.currentPage = 5;
                    // The value 6 passed to the header format matches the six PIN boxes.
                    this.headerText.setText(String.format(getResources().getString(R.string.label_verify_number_desc), 6));
                    this.verifyNumberButton.setVisibility(View.GONE);
                    this.editNumberLabel.setVisibility(View.GONE);
                    this.verificationState = 1;
                    return;
                case 3:
                    returnToPinEntry();
                    return;
                case 5:
                case 6:
                    this.activity.showProgressBar(false);
                    if (isPinStep()) {
                        setPinFieldsFocusable(true);
                        this.checkPinButton.setEnabled(true);
                        // Focus goes to the last box with the cursor after its text, so the user
                        // can press delete to work back through the code.
                        this.pinDigit6.requestFocus();
                        this.pinDigit6.setSelection(this.pinDigit6.getText().length());
                        return;
                    }
                    setContactFieldsEditable(true);
                    this.verifyNumberButton.setEnabled(true);
                    return;
                default:
                    return;
            }
        }
    }

    /**
     * Clearing each box fires afterTextChanged, which resets the cached pinValue fields. The
     * button is then disabled explicitly, whatever focus and watcher logic did along the way.
     */
    private void clearPinFields() {
        clearTexts(pinDigit1, pinDigit2, pinDigit3, pinDigit4, pinDigit5, pinDigit6);
        checkPinButton.setEnabled(false);
    }

    private void clearTexts(EditText... editTexts) {
        for (EditText editText : editTexts) {
            editText.setText("");
        }
    }

    /**
     * Pages 0, 1 and 3 are checked, and every other page passes. A failed check puts the field
     * back into edit mode, except for an invalid email, and shows a toast. Page 3 derives
     * countryCode from the label if it is null, checks the length and only then stores the digits
     * in phoneNumber. An empty phone input that passes the length check returns false with no
     * toast.
     */
    private boolean validateCurrentPage() {
        switch (this.currentPage) {
            case 0:
                if (getTrimmedText(this.fullNameInput).length() == 0) {
                    switchView(this.fullNameLabel, this.fullNameInput, true);
                    Toast.makeText(this.activity, getString(R.string.toast_input_name), Toast.LENGTH_SHORT).show();
                    return false;
                }
                break;
            case 1:
                // A missing email view counts as valid, so the email page can't block progress
                // when it has no input.
                if (this.emailInput == null) {
                    return true;
                }
                String email = getTrimmedText(this.emailInput);
                if (email.length() == 0) {
                    switchView(this.emailLabel, this.emailInput, true);
                    Toast.makeText(this.activity, getString(R.string.toast_input_email), Toast.LENGTH_SHORT).show();
                    return false;
                } else if (!MiscUtils.isValidEmail(email)) {
                    hideKeyboardFor(this.emailInput);
                    Toast.makeText(this.activity, getString(R.string.toast_invalid_email), Toast.LENGTH_SHORT).show();
                    return false;
                }
                break;
            case 3:
                if (this.countryCode == null) {
                    this.countryCode = this.countryCodeLabel.getText().toString().replaceFirst("\\+", "");
                }
                if (!isPhoneLengthValid(this.phoneInput, this.countryCode)) {
                    this.phoneNumberInputLayout.setVisibility(View.VISIBLE);
                    switchView(this.phoneNumberLabel, this.phoneInput, true);
                    Toast.makeText(this.activity, getString(R.string.toast_input_phone_number), Toast.LENGTH_SHORT).show();
                    return false;
                } else if (!this.phoneInput.getText().toString().isEmpty()) {
                    this.phoneNumber = getPhoneDigits(this.phoneInput);
                    break;
                } else {
                    return false;
                }
        }
        return true;
    }

    /**
     * PhoneAuthProvider.getCredential rejects invalid arguments with an IllegalArgumentException,
     * which is caught here and shown as the invalid-code title. A credential that is built passes
     * to signInWithCredential, whose listener handles success and rejection.
     */
    private void verifyPinCode(String verificationId, String pinCodeValue) {
        try {
            PhoneAuthCredential credential = PhoneAuthProvider.getCredential(verificationId, pinCodeValue);
            signInWithCredential(credential);
        } catch (IllegalArgumentException e) {
            this.headerText.setText(R.string.title_invalid_code);
            try {
                JSONObject properties = new JSONObject();
                StringBuilder sb = new StringBuilder();
                sb.append("+");
                sb.append(this.countryCode);
                sb.append(" ");
                sb.append(this.phoneNumber);
                properties.put("PhoneNumber", sb.toString());
                properties.put("Exception", e);
                properties.put("StackTrace", "PhoneAuthProvider.getCredential");
                this.activity.trackEventWithData("Auth-Invalid Pin", properties);
            } catch (JSONException e1) {
            }
        }
    }

    /**
     * The PIN is the six boxes joined in order; for example, "1","2","3","4","5","6" gives
     * "123456".
     */
    private void submitPinCode() {
        verifyPinCode(this.verificationId, this.pinDigit1.getText().toString() + this.pinDigit2.getText().toString() + this.pinDigit3.getText().toString() + this.pinDigit4.getText().toString() + this.pinDigit5.getText().toString() + this.pinDigit6.getText().toString());
    }

    /**
     * The listener is registered with the activity, so Firebase drops it when that activity stops.
     * On success, a toast shows if the fragment is active and onPhoneVerified follows. On failure,
     * invalid credentials map to the invalid-code title and the "Auth-Invalid Pin" event, and
     * anything else maps to the server-error title and "Auth-Error". showPinEntryFailed then
     * unlocks the input for another try.
     */
    private void signInWithCredential(PhoneAuthCredential credential) {
        final OnCompleteListener<AuthResult> onCompleteListener = new OnCompleteListener<AuthResult>() {
            @Override
            public void onComplete(Task<AuthResult> task) {
                SignUpFragment.this.activity.showProgressBar(false);
                if (task.isSuccessful()) {
                    Log.d(SignUpFragment.this.logTag, "signInWithCredential:success");
                    if (SignUpFragment.this.isFragmentActive()) {
                        Toast.makeText(SignUpFragment.this.activity, SignUpFragment.this.getString(R.string.toast_phone_number_verified), Toast.LENGTH_SHORT).show();
                    }
                    SignUpFragment.this.onPhoneVerified();
                    return;
                }
                int errorTitle;
                String eventName;
                Log.w(SignUpFragment.this.logTag, "signInWithCredential:failure", task.getException());
                if (task.getException() instanceof FirebaseAuthInvalidCredentialsException) {
                    errorTitle = R.string.title_invalid_code;
                    eventName = "Auth-Invalid Pin";
                } else {
                    errorTitle = R.string.title_server_error;
                    eventName = "Auth-Error";
                }
                try {
                    JSONObject properties = new JSONObject();
                    StringBuilder sb = new StringBuilder();
                    sb.append("+");
                    sb.append(SignUpFragment.this.countryCode);
                    sb.append(" ");
                    sb.append(SignUpFragment.this.phoneNumber);
                    properties.put("PhoneNumber", sb.toString());
                    properties.put("Exception", task.getException());
                    properties.put("StackTrace", "signInWithCredential - onComplete");
                    SignUpFragment.this.activity.trackEventWithData(eventName, properties);
                } catch (JSONException e) {
                }
                if (SignUpFragment.this.isFragmentActive()) {
                    SignUpFragment.this.headerText.setText(errorTitle);
                }
                SignUpFragment.this.showPinEntryFailed();
            }
        };
        this.firebaseAuth.signInWithCredential(credential).addOnCompleteListener(this.activity, onCompleteListener);
    }

    /**
     * Moves forward only as far as the confirm page 4, and only when the current page validates.
     * On page 3 with a valid number it moves to 4; on page 4 the sum is 5, which is over the
     * limit, so nothing happens, and the PIN page is reached only through showStep(1).
     */
    private void goToNextPage() {
        if (this.currentPage + 1 <= 4 && validateCurrentPage()) {
            this.currentPage++;
            showPage(this.currentPage);
        }
    }

    /**
     * Backspace in an empty box moves back to the previous box, with the cursor after its cached
     * value. Backspace in a filled box just deletes inside that box.
     */
    private void focusEmptyPinDigit(String currentValue, EditText previousDigit, String previousValue) {
        if (currentValue.isEmpty()) {
            previousDigit.requestFocus();
            previousDigit.setSelection(previousValue.length());
        }
    }

    /**
     * The UserInfo is built from the trimmed inputs, with the number marked verified and flagged
     * as right after registration. It is saved to the activity before startRegistrationWork runs,
     * so the session is stored whatever the registration outcome.
     */
    private void registerUserSession() {
        UserInfo userInfo = new UserInfo(getTrimmedText(this.fullNameInput), this.countryCode, this.phoneNumber.trim(), getTrimmedText(this.emailInput), getTrimmedText(this.inviteCodeInput));
        userInfo.setPhoneVerified(true);
        userInfo.setRightAfterRegistration(true);
        UserSession.register(userInfo);
        UserSession.save(this.activity);
        startRegistrationWork();
    }

    /**
     * After the base class handles success, the account's info and vehicles are loaded, as in
     * onRegistrationCancelled.
     */
    @Override
    protected void onRegistrationSucceeded() {
        super.onRegistrationSucceeded();
        loadConsumerVehicles();
    }

    @Override
    protected void onRegistrationCancelled() {
        super.onRegistrationCancelled();
        if (isFragmentActive()) {
            // A cancelled registration then loads vehicles just as a successful one does.
            Toast.makeText(this.activity, getString(R.string.toast_welcome_back), Toast.LENGTH_LONG).show();
        }
        loadConsumerVehicles();
    }

    /**
     * Looks up the account with the session's country code and phone number. The server's
     * ConsumerInfo replaces the session user; it is marked verified, the vehicles are added and
     * the session is saved. With no vehicles, AddCarFragment replaces this fragment without a
     * back-stack entry. Otherwise pending jobs are fetched. Every remaining outcome, including a
     * non-200 code, an empty job list or any network failure, restarts the main activity while the
     * fragment is active.
     */
    private void loadConsumerVehicles() {
        WebServiceUtils.getBreakdownServiceWebService(getContext()).getConsumerInfoAndVehicles(UserSession.getInstance().getUserInfo().getCountryCode(), UserSession.getInstance().getPhoneNo(), new Callback<ConsumerVehiclesResponse>() {
            @Override
            public void success(ConsumerVehiclesResponse response, Response retrofitResponse) {
                if (SignUpFragment.this.isFragmentActive()) {
                    UserSession.register(response.ConsumerInfo);
                    UserSession.getInstance().getUserInfo().setPhoneVerified(true);
                    List<Vehicle> vehicles = response.VehicleList;
                    for (Vehicle v : vehicles) {
                        UserSession.getInstance().addVehicle(v);
                    }
                    UserSession.save(SignUpFragment.this.activity);
                    if (vehicles.isEmpty()) {
                        SignUpFragment.this.replaceFragment(AddCarFragment.newInstance(false, true), false);
                        return;
                    }
                    // The progress bar is shown again for the second request, and both of its
                    // callbacks hide it.
                    SignUpFragment.this.activity.showProgressBar(true);
                    WebServiceUtils.getJobWebService(SignUpFragment.this.getContext()).getPendingJobDetails(UserSession.getInstance().getUserID(), new Callback<PendingJobResponse>() {
                        @Override
                        public void success(PendingJobResponse response, Response rawResponse) {
                            if (SignUpFragment.this.isFragmentActive()) {
                                SignUpFragment.this.activity.showProgressBar(false);
                                if (response.getReturnCode() == 200) {
                                    List<PendingJobDetail> jobList = response.List;
                                    if (jobList != null && !jobList.isEmpty()) {
                                        UserSession currentUser = UserSession.getInstance();
                                        if (currentUser != null) {
                                            // The last job in the list is used; with three jobs
                                            // that is index 2.
                                            PendingJobDetail pendingJob = jobList.get(jobList.size() - 1);
                                            int statusIndex = -1;
                                            // The job status is mapped in two steps, first from
                                            // the string to an index and then from the index to a
                                            // user state. For example, "ASSIGNED" gives index 2
                                            // and then state 11, and SCHEDULED also stores the
                                            // scheduled time. An unlisted status keeps index −1
                                            // and falls to the default state 3.
                                            switch (pendingJob.Status) {
                                                case "SCHEDULED":
                                                    statusIndex = 0;
                                                    break;
                                                case "NEW":
                                                    statusIndex = 1;
                                                    break;
                                                case "ASSIGNED":
                                                    statusIndex = 2;
                                                    break;
                                                case "REASSIGNED":
                                                    statusIndex = 3;
                                                    break;
                                                default:
                                                    break;
                                            }
                                            switch (statusIndex) {
                                                case 0:
                                                    currentUser.setCurrentUserState(12);
                                                    currentUser.setScheduledTime(pendingJob.ScheduledTimestamp);
                                                    break;
                                                case 1:
                                                    currentUser.setCurrentUserState(2);
                                                    break;
                                                case 2:
                                                    currentUser.setCurrentUserState(11);
                                                    break;
                                                case 3:
                                                    currentUser.setCurrentUserState(5);
                                                    break;
                                                default:
                                                    currentUser.setCurrentUserState(3);
                                                    break;
                                            }
                                            currentUser.setCurrentJobId(pendingJob.JobRequestID);
                                            UserSession.save(SignUpFragment.this.activity);
                                        }
                                    }
                                }
                                // Runs once the reply arrives while the fragment is active,
                                // whatever the return code, with or without a pending job.
                                SignUpFragment.this.activity.restartMainActivity();
                            }
                        }

                        @Override
                        public void failure(RetrofitError error) {
                            if (SignUpFragment.this.isFragmentActive()) {
                                SignUpFragment.this.activity.showProgressBar(false);
                                SignUpFragment.this.activity.restartMainActivity();
                            }
                        }
                    });
                }
            }

            @Override
            public void failure(RetrofitError error) {
                if (SignUpFragment.this.isFragmentActive()) {
                    SignUpFragment.this.activity.showProgressBar(false);
                    SignUpFragment.this.activity.restartMainActivity();
                }
            }
        });
    }
}
