/*
 * Wraps one auth code, passed to the constructor, in a public field.
 */
package com.garnelor.breakdownservice.model;

public class VerifyAuthInput {
    public String AuthCode;

    public VerifyAuthInput(String authCode){
        this.AuthCode=authCode;
    }
}
