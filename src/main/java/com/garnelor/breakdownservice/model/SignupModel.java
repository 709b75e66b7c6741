/*
 * Plain holder for sign-up form state, including contact details, country index and verification
 * and terms flags.
 */
package com.garnelor.breakdownservice.model;

public class SignupModel {
    public String RequestID;
    public long MlilisCountDownStartTime;
    public String Name;
    public String Email;
    public String CountryCode;
    public String Number;
    public boolean IsVerificationInProgress;
    public boolean AgreeTnC;
    public int CountryCodeIndex;

}
