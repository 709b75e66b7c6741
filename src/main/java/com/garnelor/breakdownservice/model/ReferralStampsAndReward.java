/*
 * Response wrapper whose Model carries a RewardModel.
 */
package com.garnelor.breakdownservice.model;

public class ReferralStampsAndReward extends BaseResponse {
    public RewardModel Model;
}
