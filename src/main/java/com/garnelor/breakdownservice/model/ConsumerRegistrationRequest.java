/*
 * Registration request body: phone with country code and a verified flag, gcmregid and deviceId,
 * email, user name, source, referral code and a restore id.
 */
package com.garnelor.breakdownservice.model;

public class ConsumerRegistrationRequest {
    public String CountryCode;
    public String PhoneNumber;
    public boolean PhoneVerified;
    public String gcmregid;
    public String deviceId;
    public String Email;
    public String UserName;
    public String Source;
    public String ReferralCode;
    public String FreshchatRestoreID;
}
