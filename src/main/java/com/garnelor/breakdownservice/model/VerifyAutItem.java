/*
 * Holds a user's name, country code, phone number and email, each defaulting to an empty string.
 */
package com.garnelor.breakdownservice.model;

public class VerifyAutItem {
    public String UserName = "" ;
    public String CountryCode= "";
    public String PhoneNumber= "";
    public String Email= "";

}
