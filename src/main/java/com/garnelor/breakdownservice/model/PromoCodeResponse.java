/*
 * Response wrapper whose Model carries a single PromoCode.
 */
package com.garnelor.breakdownservice.model;

public class PromoCodeResponse extends BaseResponse {
    public PromoCode Model;
}
