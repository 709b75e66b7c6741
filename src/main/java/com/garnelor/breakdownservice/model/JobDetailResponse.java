/*
 * Full job record: assignee, timestamps, service and status, locations, pricing parts, battery,
 * vehicle, rating and remarks.
 */
package com.garnelor.breakdownservice.model;

import java.util.Date;

public class JobDetailResponse extends BaseResponse {
    public int JobRequestID;

    public JobAssignee Assignee;

    /**
     * Created, assigned, completed and cancelled times are Dates, but ScheduledTimestamp is a raw
     * string.
     */
    public Date CreatedTimestamp;

    public Date AssignedTimestamp;

    public String ScheduledTimestamp;

    public Date CompletedTimestamp;

    public Date CancelledTimestamp;

    public String BreakdownType;

    public String Status;

    public String BreakdownService;

    public int IssueStatusID;

    public String TowLocation;

    public String BreakdownLocation;

    public double BreakdownLocationLat;

    public double BreakdownLocationLng;

    public double TowLocationLat;

    public double TowLocationLng;

    public double Charge;

    public String Comment;

    public String CreatedBy;

    /**
     * Boxed Boolean, so unlike IsAdhoc it can hold null.
     */
    public Boolean IsNoPayment;

    public String BatteryModel;

    public String BatteryBrand;

    public String CompletedRemark;

    public String CancelledRemark;

    /**
     * Pricing parts are doubles here, whereas JobRequestInput sends JobPrice, PromoCodeValue and
     * Discount as strings.
     */
    public double JobPrice;

    public double PromoCodeValue;

    public String PromoCode;

    public double Surcharge;

    public double Discount;

    public String ReceiptFile;

    public String Brand;

    public String Model;

    public int Year;

    public boolean IsAdhoc;

    public String Description;

    public String VehicleID;

    public float Rating;

    public String StatusBeforeArchive;

    public double RewardDeduct;

    public String StatusDesc;
}
