/*
 * Request body of country code and phone number, set once by the constructor and exposed through
 * no accessors.
 */
package com.garnelor.breakdownservice.model;

public class IsBypassPhoneNumberVerificationInput {
    private String CountryCode;
    private String PhoneNumber;

    public IsBypassPhoneNumberVerificationInput(String countryCode, String phoneNumber) {
        super();
        this.CountryCode = countryCode;
        this.PhoneNumber = phoneNumber;
    }

}
