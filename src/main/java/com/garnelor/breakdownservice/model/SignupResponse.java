/*
 * Response exposing Item as getUserID; if Item is null, the unboxing throws NullPointerException.
 */
package com.garnelor.breakdownservice.model;

public class SignupResponse extends BaseResponse {
    private Integer Item;

    public int getUserID(){
        return Item;
    }
}
