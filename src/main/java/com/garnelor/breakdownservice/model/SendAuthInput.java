/*
 * Input for an auth request carrying a user name, email, country code and phone number. The
 * constructor takes the email last, after the phone number.
 */
package com.garnelor.breakdownservice.model;

public class SendAuthInput {
    public String UserName;
    public String Email;
    public String CountryCode;
    public String PhoneNumber;

    public SendAuthInput(String userName, String countryCode, String phoneNumber, String email) {
        UserName = userName;
        CountryCode = countryCode;
        PhoneNumber = phoneNumber;
        Email = email;
    }
}
