/*
 * Referral and stamp counts, a list of RewardListItem entries, and a referral code.
 */
package com.garnelor.breakdownservice.model;

import java.util.List;

public class RewardModel {

    public int NoOfReferrals;
    public int NoOfStamps;
    public List<RewardListItem> RewardList;
    public String ReferralCode;
}
