/*
 * Runs the sign-in screen, which offers a Facebook, a Google and a phone-number path, each ending
 * in navigateToMain, which opens MainActivity with email and name extras and finishes this screen.
 * Above the buttons, a three-page pager advances by itself: onResume starts a Timer that fires
 * every 6000 ms and posts scrollRunnable to a main-thread Handler, and a user touch or onPause
 * cancels it. Every page selection, automatic or swiped, updates currentPage and redraws the
 * bullet indicators. initAutoScroll must run in onCreate before onResume, because the timer task
 * uses handler and scrollRunnable. Results from both sign-in flows come back through
 * onActivityResult: Facebook request codes go to callbackManager and request code 2 goes to
 * handleGoogleSignInResult.
 */
package com.garnelor.breakdownservice;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.viewpager.widget.ViewPager;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.login.LoginResult;
import com.facebook.login.widget.LoginButton;
import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.GoogleSignInResult;
import com.garnelor.breakdownservice.adapter.ResourceAdapter;
import com.garnelor.breakdownservice.util.ImageUtils;
import com.garnelor.breakdownservice.util.MiscUtils;
import com.garnelor.breakdownservice.view.CustomViewPager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

public class SignInActivity extends BaseActivity implements CustomViewPager.OnUserTouchListener {

    /**
     * Stays null when checkPlayServices fails in onCreate; startGoogleSignIn then shows an error
     * toast instead of launching the sign-in intent.
     */
    public GoogleSignInClient googleSignInClient;
    /**
     * Drives the modulo wrap in scrollRunnable, the number of bullets built and the indicator
     * loop, so it has to equal the length of layoutIds (three).
     */
    private final int pageCount = 3;
    private LinearLayout indicatorContainer;
    private final Integer[] layoutIds = {R.layout.layout_pager_item, R.layout.layout_pager_item_2,
            R.layout.layout_pager_item_3};
    private CustomViewPager viewPager;
    /**
     * Null means auto-scroll is stopped; onResume only creates a timer when this is null and
     * stopAutoScroll nulls it, so at most one timer runs at a time.
     */
    private Timer autoScrollTimer;
    private CallbackManager callbackManager;
    private Runnable scrollRunnable;
    private Handler handler;
    private boolean skipNextScroll = true;
    /**
     * Shared by scrollRunnable and the page-change listener, so auto-scroll always continues from
     * the page that is actually shown.
     */
    private int currentPage = 0;

    /**
     * scrollRunnable skips its first run after a start or a stop: skipNextScroll begins true, and
     * stopAutoScroll sets it again. The timer fires at delay 0, so without this the pager would
     * jump as soon as the screen resumes. The first real advance comes 6000 ms later.
     */
    private void initAutoScroll() {
        scrollRunnable = new Runnable() {
            @Override
            public void run() {
                if (skipNextScroll) {
                    skipNextScroll = false;
                    return;
                }
                // Wraps at the end, for example from page 2: (2 + 1) % 3 = 0, back to the first
                // page; the page-change listener then redraws the indicators.
                currentPage = (currentPage + 1) % pageCount;
                viewPager.setCurrentItem(currentPage, false);
            }
        };
        // Created on the main thread in onCreate, so the Handler posts scrollRunnable from the
        // Timer thread onto the UI thread, where the pager may be changed.
        handler = new Handler();
    }

    private void setupIndicators() {
        // Converts 3.3 dp to pixels and truncates, for example density 2.0 gives (int) 6.6 = 6 px
        // on each side of a bullet.
        int hPadding = (int) (3.3
                * getResources().getDisplayMetrics().density);
        for (int i = 0; i < pageCount; i++) {
            // Bullets are added in page order, so child index i matches page i, which
            // updateIndicator relies on when it calls getChildAt(i).
            ImageView imgInd = new ImageView(getApplicationContext());
            ImageUtils.setImageResource(imgInd, R.drawable.ic_bullet);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            params.gravity = Gravity.CENTER_VERTICAL;
            imgInd.setLayoutParams(params);
            imgInd.setAdjustViewBounds(true);
            imgInd.setPadding(hPadding, 0, hPadding, 0);
            indicatorContainer.addView(imgInd);
        }
        // Highlights the first bullet because the pager opens on page 0.
        updateIndicator(0);
    }

    private ViewPager.OnPageChangeListener createPageChangeListener() {
        return new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                // Keeping currentPage in step with manual swipes lets the next timed advance start
                // from the page the user left.
                currentPage = position;
                updateIndicator(currentPage);
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        };
    }

    /**
     * Called from a touch and from onPause; a second call finds the timer already null and does
     * nothing.
     */
    private void stopAutoScroll() {
        if (autoScrollTimer != null) {
            autoScrollTimer.cancel();
            autoScrollTimer = null;

            skipNextScroll = true;
        }
    }

    private void startGoogleSignIn() {
        if (googleSignInClient != null) {
            // Request code 2 is the value onActivityResult matches to send the returned intent to
            // Google result handling.
            startActivityForResult(googleSignInClient.getSignInIntent(), 2);
        } else {
            Toast.makeText(this, getString(R.string.toast_error_google_sign_in),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * A success with an account logs an event with Email and Name and then navigates; a
     * JSONException only skips the event. Any failure records a screen view and leaves the user on
     * this screen.
     */
    private void handleGoogleSignInResult(GoogleSignInResult result) {
        if (result.isSuccess()) {
            GoogleSignInAccount acct = result.getSignInAccount();
            if (acct != null) {
                try {
                    JSONObject eventData = new JSONObject();
                    eventData.put("Email", acct.getEmail());
                    eventData.put("Name", acct.getDisplayName());
                    trackEventWithData("Signed in Google", eventData);
                } catch (JSONException ignore) {

                }
                navigateToMain(acct.getEmail(), acct.getDisplayName());
            } else {
                trackScreen("Failed to sign in Google");
            }
        } else {
            trackScreen("Failed to sign in Google");
        }
    }

    private void updateIndicator(int aPosition) {
        // Positions at or above pageCount leave the indicators unchanged.
        if (aPosition < pageCount) {
            for (int i = 0; i < pageCount; i++) {
                // Exactly one bullet, the one at aPosition, gets the chosen drawable; all others
                // are reset to the plain bullet.
                ImageUtils.setImageResource((ImageView) indicatorContainer.getChildAt(i),
                        (i == aPosition) ?
                                R.drawable.ic_bullet_chosen : R.drawable.ic_bullet);
            }
        }
    }

    /**
     * The phone path passes empty strings here, and DisplaySignUp is always true from this screen;
     * finish removes the sign-in screen from the back stack.
     */
    public void navigateToMain(String email, String name) {
        showProgressBar(true);

        Intent intent = new Intent(this, MainActivity.class);
        intent.putExtra("Email", email);
        intent.putExtra("Name", name);
        intent.putExtra("DisplaySignUp", true);
        startActivity(intent);
        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
        finish();

    }

    @Override
    public void onUserTouch() {
        // A touch stops auto-scroll for the rest of this visit; only the next onResume starts it
        // again.
        stopAutoScroll();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Any result that arrives without an Intent closes this screen, whatever its request code.
        if (data != null) {
            if (FacebookSdk.isFacebookRequestCode(requestCode)) {
                // Only OK results reach callbackManager, so the callbacks registered in onCreate
                // see only those; every other result code logs a failure and shows a toast here.
                if (resultCode == BaseActivity.RESULT_OK) {
                    callbackManager.onActivityResult(requestCode, resultCode, data);
                } else {
                    trackScreen("Failed to sign in FB");
                    Toast.makeText(this, getString(R.string.toast_error_facebook_sign_in),
                            Toast.LENGTH_LONG).show();
                }
            } else if (requestCode == 2) {
                GoogleSignInResult result = Auth.GoogleSignInApi.getSignInResultFromIntent(data);
                handleGoogleSignInResult(result);
            }
        } else {
            finish();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The theme is set before setContentView so that the layout is inflated with the light
        // theme.
        setTheme(R.style.AppThemeLight);
        setContentView(R.layout.activity_sign_in);

        // Set adapter for switching views on view pager
        viewPager = (CustomViewPager) findViewById(R.id.viewPager);
        ResourceAdapter pagerAdapter = new ResourceAdapter(this, new ArrayList<>(Arrays.asList(layoutIds)), 1);
        viewPager.setAdapter(pagerAdapter);
        viewPager.addOnPageChangeListener(createPageChangeListener());
        // Registers this activity so that CustomViewPager reports touches to onUserTouch, which
        // stops auto-scroll.
        viewPager.setOnTouchListener(this);

        indicatorContainer = (LinearLayout) findViewById(R.id.circles);
        setupIndicators();

        // The Google client is built only when the Play services check passes; otherwise
        // googleSignInClient stays null.
        if (checkPlayServices()) {
            GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                    .requestEmail()
                    .build();
            googleSignInClient = GoogleSignIn.getClient(this, gso);
        }

        if (callbackManager == null) {
            callbackManager = CallbackManager.Factory.create();
        }
        LoginButton loginButton = (LoginButton) findViewById(R.id.btnSignInFacebook);
        // Asks for the email permission so that the /me request below can return the email field.
        loginButton.setPermissions(Arrays.asList("email"));
        loginButton.registerCallback(callbackManager,
                new FacebookCallback<LoginResult>() {
                    @Override
                    public void onSuccess(LoginResult loginResult) {
                        // The progress bar stays up through the Graph request and navigation;
                        // onStop, onCancel and onError hide it.
                        showProgressBar(true);
                        GraphRequest request = GraphRequest.newMeRequest(
                                loginResult.getAccessToken(),
                                new GraphRequest.GraphJSONObjectCallback() {
                                    @Override
                                    public void onCompleted(JSONObject object, GraphResponse response) {
                                        // Empty strings are the fallback: a missing field, or a
                                        // null object that throws inside getString, is swallowed,
                                        // and the empty value is logged and passed on.
                                        String email = "";
                                        String name = "";
                                        try {
                                            email = object.getString("email");
                                        } catch (Exception ignore) {

                                        }
                                        try {
                                            name = object.getString("name");
                                        } catch (Exception ignore) {

                                        }

                                        try {
                                            JSONObject eventData = new JSONObject();
                                            eventData.put("Email", email);
                                            eventData.put("Name", name);
                                            trackEventWithData("Signed in FB", eventData);
                                        } catch (JSONException ignore) {

                                        }
                                        navigateToMain(email, name);
                                    }
                                });
                        Bundle parameters = new Bundle();
                        // Limits the Graph response to the name and email fields that onCompleted
                        // reads.
                        parameters.putString("fields", "name,email");
                        request.setParameters(parameters);
                        // Runs in the background; onCompleted fires later and navigates from
                        // there.
                        request.executeAsync();
                    }

                    @Override
                    public void onCancel() {
                        showProgressBar(false);
                    }

                    @Override
                    public void onError(FacebookException exception) {
                        showProgressBar(false);
                    }
                });

        findViewById(R.id.btnSignInGoogle).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                trackEvent("Sign In", "Google");
                startGoogleSignIn();
            }
        });
        findViewById(R.id.btnSignInPhoneNumber).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                trackEvent("Sign In", "Mobile No");
                // The phone path skips third-party login entirely and opens MainActivity with
                // empty email and name.
                navigateToMain("", "");
            }
        });

        ViewGroup layoutHotline = (ViewGroup) findViewById(R.id.layoutHotline);
        layoutHotline.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                callForHelp("Sign In");
            }
        });

        // auto float
        initAutoScroll();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Cancels the timer while the screen is in the background; onResume creates a new one.
        stopAutoScroll();
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        MiscUtils.setDecorViewBackground(SignInActivity.this, null);
    }

    @Override
    public void onResume() {
        super.onResume();

        // The null check keeps this to a single timer.
        if (autoScrollTimer == null) {
            autoScrollTimer = new Timer();
            // The TimerTask runs on the Timer's own thread and only posts to handler; its first
            // run at delay 0 is swallowed by skipNextScroll.
            autoScrollTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    handler.post(scrollRunnable);
                }
            }, 0, 6000);
        }
    }

    @Override
    protected void onStop() {
        // Hides a progress bar left up by the Facebook flow or by navigation, so it is not showing
        // when the user returns.
        showProgressBar(false);
        super.onStop();
    }
}
