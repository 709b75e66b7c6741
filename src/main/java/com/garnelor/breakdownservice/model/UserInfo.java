/*
 * Carries a user's profile, including contact details, verification and registration flags, a
 * referral code and a Freshchat restore id, and can be passed between Android components as a
 * Parcelable. writeToParcel and the Parcel constructor must write and read the same nine fields in
 * the same order, because a Parcel stores values by position.
 */
package com.garnelor.breakdownservice.model;

import android.os.Parcel;
import android.os.Parcelable;

public class UserInfo implements Parcelable {
    /**
     * String fields start as empty strings and Boolean flags as false, so a default-built instance
     * has no null fields; UserId stays 0 until set.
     */
    private int UserId;
    private String UserName = "";
    private String CountryCode= "";
    private String PhoneNumber= "";
    private String Email= "";
    private Boolean IsRightAfterRegistration = false;
    private Boolean PhoneVerified = false;
    private String ReferralCode = "";
    private String FreshchatRestoreID = "";
    public String getCountryCode() {
        return CountryCode;
    }

    public String getEmail() {
        return Email;
    }

    public String getFreshchatRestoreID() {
        return FreshchatRestoreID;
    }

    public String getPhoneNumber() {
        return PhoneNumber;
    }

    public Boolean getPhoneVerified() {
        return PhoneVerified;
    }

    public String getReferralCode() {
        return ReferralCode;
    }

    public int getUserId() {
        return UserId;
    }

    public String getUserName() {
        return UserName;
    }

    public Boolean isRightAfterRegistration() {
        return IsRightAfterRegistration;
    }

    public void setCountryCode(String countryCode) {
        CountryCode = countryCode;
    }

    public void setEmail(String email) {
        Email = email;
    }

    public void setFreshchatRestoreID(String freshchatRestoreID) {
        FreshchatRestoreID = freshchatRestoreID;
    }

    public void setPhoneNumber(String phoneNumber) {
        PhoneNumber = phoneNumber;
    }

    public void setPhoneVerified(Boolean phoneVerified) {
        PhoneVerified = phoneVerified;
    }

    public void setRightAfterRegistration(Boolean rightAfterRegistration) {
        IsRightAfterRegistration = rightAfterRegistration;
    }

    public void setUserId(int userId) {
        UserId = userId;
    }

    public void setUserName(String userName) {
        UserName = userName;
    }

    public UserInfo() {
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(this.UserId);
        dest.writeString(this.UserName);
        dest.writeString(this.CountryCode);
        dest.writeString(this.PhoneNumber);
        dest.writeString(this.Email);
        dest.writeByte((byte) (this.PhoneVerified ? 1 : 0));
        // Boolean.TRUE.equals treats a null flag as false, so a null flag is written as 0.
        dest.writeByte((byte) (Boolean.TRUE.equals(this.IsRightAfterRegistration) ? 1 : 0));
        dest.writeString(this.ReferralCode);
        dest.writeString(this.FreshchatRestoreID);
    }
    /**
     * Builds a profile without an id: UserId stays 0, both flags stay false and FreshchatRestoreID
     * stays empty.
     */
    public UserInfo(String UserName, String CountryCode, String PhoneNumber, String Email, String ReferralCode) {
        this.UserName=UserName;
        this.CountryCode=CountryCode;
        this.PhoneNumber=PhoneNumber;
        this.Email=Email;
        this.ReferralCode=ReferralCode;
    }
    /**
     * Here PhoneNumber comes before CountryCode, the reverse of the other constructor; both are
     * Strings, so a swapped call still compiles. IsRightAfterRegistration stays false and
     * FreshchatRestoreID stays empty.
     */
    public UserInfo(int UserId, String UserName, String PhoneNumber, String CountryCode, String Email, Boolean PhoneVerified) {
        this.UserId=UserId;
        this.CountryCode=CountryCode;
        this.UserName=UserName;
        this.PhoneNumber=PhoneNumber;
        this.Email=Email;
        this.PhoneVerified=PhoneVerified;
        this.ReferralCode="";
    }
    /**
     * Reads the fields in exactly the order writeToParcel wrote them; each flag byte becomes true
     * for any nonzero value.
     */
    protected UserInfo(Parcel in) {
        this.UserId = in.readInt();
        this.UserName = in.readString();
        this.CountryCode = in.readString();
        this.PhoneNumber = in.readString();
        this.Email = in.readString();
        this.PhoneVerified = in.readByte() != 0;
        this.IsRightAfterRegistration = in.readByte() != 0;
        this.ReferralCode = in.readString();
        this.FreshchatRestoreID = in.readString();
    }

    /**
     * Parcelable requires this static CREATOR so Android can rebuild instances and arrays from a
     * Parcel.
     */
    public static final Parcelable.Creator<UserInfo> CREATOR = new Parcelable.Creator<UserInfo>() {
        @Override
        public UserInfo createFromParcel(Parcel source) {
            return new UserInfo(source);
        }

        @Override
        public UserInfo[] newArray(int size) {
            return new UserInfo[size];
        }
    };
}
