/*
 * Price quote for a job: distance, duration, price, discount and its type, payment remarks and
 * service description, all kept as strings.
 */
package com.garnelor.breakdownservice.model;

public class JobPriceResponse extends BaseResponse {

    private String DistanceInKM;

    private String DurationText;

    private String Price;

    private String Discount;

    private String DiscountType;

    private String PaymentRemarks;

    private String ServiceDescription;

    /**
     * Every field has a getter, but only distance, duration and price can be changed through
     * setters.
     */
    public String getDiscount() {
        return Discount;
    }

    public String getDistanceInKM() {
        return DistanceInKM;
    }

    public String getDurationText() {
        return DurationText;
    }

    public String getDiscountType() {
        return DiscountType;
    }

    public String getPaymentRemarks() {
        return PaymentRemarks;
    }

    public String getPrice() {
        return Price;
    }

    public String getServiceDescription() {
        return ServiceDescription;
    }

    public void setDistanceInKM(String distanceInKM) {
        this.DistanceInKM = distanceInKM;
    }

    public void setDurationText(String durationText) {
        this.DurationText = durationText;
    }

    public void setPrice(String price) {
        this.Price = price;
    }
}
