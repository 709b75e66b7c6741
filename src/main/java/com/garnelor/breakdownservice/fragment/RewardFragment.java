/*
 * Shows the user's referral progress and reward tickets, and lets them copy or share their invite
 * code. onViewCreated binds the views and click handlers and disables sharing. onResume calls
 * loadReward, which fetches referral data for the session's country code and phone number. On a
 * 200 reply it fills in the invite code, referral count and one panel per reward type, and turns
 * sharing on. The copy and share actions read the invite code back from its TextView, so they
 * carry whatever the last successful load put there.
 */
package com.garnelor.breakdownservice.fragment;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.garnelor.breakdownservice.MyApplication;
import com.garnelor.breakdownservice.R;
import com.garnelor.breakdownservice.UserSession;
import com.garnelor.breakdownservice.model.ReferralStampsAndReward;
import com.garnelor.breakdownservice.model.RewardListItem;
import com.garnelor.breakdownservice.util.ImageUtils;
import com.garnelor.breakdownservice.util.WebServiceUtils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class RewardFragment extends BaseURIFragment {

    /**
     * Static formatter shared by all instances that prints two-digit day, two-digit month and
     * four-digit year separated by slashes, with an English locale so the output does not follow
     * the device locale.
     */
    private static final SimpleDateFormat dateFormat = new SimpleDateFormat("dd/MM/yyyy", Locale.ENGLISH);

    /**
     * Used as the event category for every trackEvent call on this screen.
     */
    private final String screenName = "referral page";

    private TextView header;
    private ImageView icon1;
    private TextView title1;
    private TextView desc1;
    private TextView expiryDate1;
    private ImageView icon2;
    private TextView referralCount;
    private TextView signedUpLabel;
    private TextView expiryDate2;
    private TextView description;
    private TextView bonusLabel;
    private TextView inviteCode;
    private ViewGroup shareLayout;

    /**
     * Start empty and are filled only when an unclaimed ticket's expiry date is formatted in the
     * success callback.
     */
    private String expiryDate1Text = "";
    private String expiryDate2Text = "";

    public static RewardFragment newInstance() {
        return new RewardFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_reward, container, false);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs on every resume, not just once, so the counts and tickets are fetched again each
        // time the screen returns to the foreground.
        loadReward();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        header = (TextView) view.findViewById(R.id.textViewHeader);

        icon1 = (ImageView) view.findViewById(R.id.imageViewIcon1);
        title1 = (TextView) view.findViewById(R.id.textViewTitle1);
        desc1 = (TextView) view.findViewById(R.id.textViewDesc1);
        expiryDate1 = (TextView) view.findViewById(R.id.textViewExpiryDate1);

        icon2 = (ImageView) view.findViewById(R.id.imageViewIcon2);
        referralCount = (TextView) view.findViewById(R.id.textViewTitle2);
        signedUpLabel = (TextView) view.findViewById(R.id.textViewDesc2);
        expiryDate2 = (TextView) view.findViewById(R.id.textViewExpiryDate2);
        description = (TextView) view.findViewById(R.id.textViewDesc);
        bonusLabel = (TextView) view.findViewById(R.id.textViewGetStarted);
        // Tapping this label tracks the tap and opens vehicle selection. The shown code only ever
        // sets it VISIBLE, and only for an unclaimed bonus ticket.
        bonusLabel.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                activity.trackEvent(screenName, "Get Started");

                activity.openChooseVehicle();
            }

        });

        inviteCode = (TextView) view.findViewById(R.id.textViewInviteCode);
        TextView copyInviteCode = (TextView) view.findViewById(R.id.textViewCopy);
        // Tapping the code itself copies without tracking; only the separate copy label records an
        // event before copying.
        inviteCode.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                copyInviteCode();
            }

        });
        copyInviteCode.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                activity.trackEvent(screenName, "Copy invite code");
                copyInviteCode();
            }

        });

        shareLayout = (ViewGroup) view.findViewById(R.id.layoutShareNow);
        shareLayout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                activity.trackEvent(screenName, "referral invite");
                shareApp();
            }

        });
        // Stays disabled until a 200 response has set the invite code, so a share cannot be
        // started before a code has been loaded.
        shareLayout.setEnabled(false);

        TextView tvTermsAndConditions = (TextView) view.findViewById(R.id.textViewTermsAndConditions);
        tvTermsAndConditions.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                activity.trackEvent(screenName, "Terms And Conditions");
                activity.showFragment(RewardTermsAndConditionsFragment.newInstance(), true, true);
            }

        });
    }

    private void loadReward() {
        // Both callbacks hide the loading indicator again, also when the fragment has left.
        activity.showProgressBar(true);
        WebServiceUtils.getJobWebService(getContext()).getSelectReferralStampsAndReward(UserSession.getInstance().getCountryCode(), UserSession.getInstance().getPhoneNo(), new Callback<ReferralStampsAndReward>() {

            @Override
            public void success(ReferralStampsAndReward reward, Response response) {
                // Hides the indicator before the activity check, so it is cleared even when the
                // fragment has already left and the rest of the result is dropped.
                activity.showProgressBar(false);

                // Past this point the view fields and getResources are used, which need the
                // fragment to still be attached.
                if (!isFragmentActive()) {
                    return;
                }

                // Only a 200 return code updates the screen; any other code leaves the views as
                // they were, with sharing still disabled on a first load.
                if (reward.getReturnCode() == 200) {
                    inviteCode.setText(reward.Model.ReferralCode);
                    shareLayout.setEnabled(true);

                    // With zero referrals the count and signed-up label keep their layout text.
                    // With 3 referrals the count reads "3 " followed by the invites plural chosen
                    // for 3.
                    if (reward.Model.NoOfReferrals > 0) {
                        String invites = getResources().getQuantityString(R.plurals.invites, reward.Model.NoOfReferrals);
                        referralCount.setText(String.format(Locale.ENGLISH, "%d %s", reward.Model.NoOfReferrals, invites));
                        signedUpLabel.setText(getResources().getString(R.string.label_signed_up));
                    }

                    // Items are handled in list order and both types write header and description,
                    // so whichever relevant item comes later decides those two. Types other than
                    // FIRST_STAMP and BONUS are skipped.
                    for (RewardListItem item : reward.Model.RewardList) {

                        if (item.RewardType.equals("FIRST_STAMP")) {

                            // A claimed first ticket shows the claimed image and hides its expiry
                            // date, since there is nothing left to expire.
                            if (item.IsClaimed) {
                                ImageUtils.setImageResource(icon1, R.drawable.img_claim_10ticket);
                                header.setText(R.string.label_reward_page_title_1);
                                expiryDate1.setVisibility(View.GONE);

                            } else {
                                // An unclaimed ticket counts as valid only if its expiry is
                                // strictly after the moment the response is handled; otherwise the
                                // expired image is shown.
                                ImageUtils.setImageResource(icon1, item.ExpiryDate.after(new Date()) ?
                                        R.drawable.ticket_rm5_valid : R.drawable.img_ticket_expired_1);

                                header.setText(R.string.label_reward_page_title_2);
                                expiryDate1Text = dateFormat.format(item.ExpiryDate);
                                expiryDate1.setText(String.format(getResources().getString(
                                        R.string.label_voucher_expire_date), expiryDate1Text));
                            }

                            title1.setText(item.ReferralName);
                            desc1.setText(item.ReferralDesc);

                            if (reward.Model.NoOfStamps == 1) {

                                if (item.IsClaimed) {
                                    showStampsProgress(reward);

                                } else {
                                    if (item.ReferralType.equals("SIGNED_UP")) {
                                        description.setText(getResources().getString(R.string.label_reward_page_desc_2_1));

                                    } else {
                                        description.setText(getResources().getString(R.string.label_reward_page_desc_2_2));
                                    }
                                }

                                referralCount.setText(getString(R.string.label_invite_four));

                            } else if (reward.Model.NoOfStamps > 1 && reward.Model.NoOfStamps < 5) {
                                // With 2 to 4 stamps the remaining count is shown. With 0, 5 or
                                // more stamps this branch leaves the description as set elsewhere.
                                showStampsProgress(reward);
                            }

                        } else if (item.RewardType.equals("BONUS")) {

                            // A claimed bonus switches header and description to the completed
                            // wording and leaves the second expiry date untouched.
                            if (item.IsClaimed) {
                                ImageUtils.setImageResource(icon2, R.drawable.img_claim_40ticket);
                                header.setText(R.string.label_reward_page_title_4);
                                description.setText(R.string.label_reward_page_desc_5);

                            } else {
                                // Same validity check as the first ticket, against the current
                                // time when the response arrives.
                                ImageUtils.setImageResource(icon2, item.ExpiryDate.after(new Date()) ?
                                        R.drawable.ticket_rm25_valid : R.drawable.img_ticket_expired_2);

                                header.setText(R.string.label_reward_page_title_3);
                                description.setText(R.string.label_reward_page_desc_4);
                                // Shows the get-started label only for an unclaimed bonus, so the
                                // user can go on to vehicle selection.
                                bonusLabel.setVisibility(View.VISIBLE);

                                expiryDate2Text = dateFormat.format(item.ExpiryDate);
                                expiryDate2.setText(String.format(getResources().getString(
                                        R.string.label_voucher_expire_date), expiryDate2Text));
                            }
                        }
                    }
                }
            }

            @Override
            public void failure(RetrofitError error) {
                // A failed request only hides the indicator; the views keep their previous content
                // and no error is shown.
                activity.showProgressBar(false);
            }

        });
    }

    private void copyInviteCode() {
        // An empty code means nothing has loaded yet, so the clipboard is left alone and no toast
        // appears.
        if (inviteCode.getText().length() > 0) {
            ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
            ClipData clip = ClipData.newPlainText("text", inviteCode.getText());
            clipboard.setPrimaryClip(clip);

            Toast.makeText(activity, getString(R.string.toast_copied), Toast.LENGTH_SHORT).show();
        }
    }

    private void showStampsProgress(ReferralStampsAndReward reward) {
        // The goal is five stamps, so 3 stamps gives 2 remaining, formatted as "2". Callers pass 1
        // to 4 stamps, which keeps the result between 1 and 4.
        int remainingReferrals = 5 - reward.Model.NoOfStamps;
        String noOfRemainingReferrals = String.valueOf(remainingReferrals);

        String friendOrFriends = "";
        // The plural word is filled in only for English. In other languages the second format
        // argument is an empty string, so the translated string must not depend on it.
        if (MyApplication.localeManager.getLanguage().equals("en")) {
            friendOrFriends = getResources().getQuantityString(R.plurals.friends, remainingReferrals);
        }

        description.setText(String.format(getResources().getString(
                R.string.label_reward_page_desc_3), noOfRemainingReferrals, friendOrFriends));
    }

    private void shareApp() {
        Intent sharingIntent = new Intent(Intent.ACTION_SEND);
        sharingIntent.setType("text/plain");

        // The share message format receives the current invite code text first and the app link
        // second.
        String message = String.format(getString(R.string.message_share_app),
                inviteCode.getText(), "http://short.example/app");
        sharingIntent.putExtra(Intent.EXTRA_TEXT, message);

        // createChooser shows the app picker on every share instead of reusing a default target.
        startActivity(Intent.createChooser(sharingIntent, getString(R.string.title_share_app)));
    }

}
