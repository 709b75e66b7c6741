package com.garnelor.breakdownservice.model;

import java.util.Date;

/**
 * A single reward entry: its amount, expiry date, claimed flag and referral details.
 */
public class RewardListItem {

    public int RewardID;
    public String RewardType;
    public int Amount;
    public Date ExpiryDate;
    public boolean IsClaimed;
    public String ReferralName;
    public String ReferralDesc;
    public String ReferralType;
}
