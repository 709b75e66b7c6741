/*
 * Response wrapper pairing the base status with one referral reward model.
 */
package com.garnelor.breakdownservice.model;

public class AvailableReferralReward extends BaseResponse {
    public AvailableReferralRewardModel Model;
}
