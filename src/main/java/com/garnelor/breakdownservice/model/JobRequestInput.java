/*
 * Full job request: the base fields plus schedule, service, tow destination, battery, pricing,
 * promo code, reward and source fields.
 */
package com.garnelor.breakdownservice.model;

public class JobRequestInput extends BaseJobRequestInput {

    public String ScheduledTimestamp;

    public String BreakdownService;

    public String TowLocation;

    public double TowLocationLat;

    public double TowLocationLng;

    public String TowDistanceInKM;

    public String TowTravelTime;

    public String BatteryBrand;

    public String BatteryModel;

    public String Discount;

    public String Charge;

    /**
     * Same types as the reward list and deduction in AvailableReferralRewardModel, while the other
     * amounts here are strings.
     */
    public int[] RewardIDList;

    public int RewardDeduct;

    public String JobPrice;

    public String PromoCode;

    public String PromoCodeType;

    public String PromoCodeValue;

    public String SubmittedSource;
    public String WorkshopName;
}
