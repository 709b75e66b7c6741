/*
 * A response that adds a single VerifyAutItem to BaseResponse.
 */
package com.garnelor.breakdownservice.model;

public class VerifyAuthResponse extends BaseResponse {
    public VerifyAutItem Item;
}
