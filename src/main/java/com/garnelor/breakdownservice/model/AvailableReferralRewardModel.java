/*
 * Reward ids plus a deduction amount, matching JobRequestInput's two reward fields.
 */
package com.garnelor.breakdownservice.model;

public class AvailableReferralRewardModel {
    public int[] RewardIDList;

    public int RewardDeduct;
}
