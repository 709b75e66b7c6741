/*
 * Plain holder for a promotion code with its description, value and type.
 */
package com.garnelor.breakdownservice.model;

public class PromoCode {
    public int PromotionCodeID;
    public String PromotionCode;
    public String Description;
    public double Value;
    public String Type;
}
