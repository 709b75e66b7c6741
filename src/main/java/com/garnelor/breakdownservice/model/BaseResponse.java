/*
 * Status code and description inherited by each response type; both fields are read only through
 * getters.
 */
package com.garnelor.breakdownservice.model;

public class BaseResponse {

    private int ReturnCode;

    private String ReturnDesc;

    public int getReturnCode() {
        return ReturnCode;
    }

    public String getReturnDesc() {
        return ReturnDesc;
    }
}
