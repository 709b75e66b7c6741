/*
 * Holds a job request submitted from a site in public mutable fields, including customer details,
 * scheduling flags, charge, key-value pairs and vehicles.
 */
package com.garnelor.breakdownservice.model.Test;

import com.garnelor.breakdownservice.model.KeyValue;
import com.garnelor.breakdownservice.model.Vehicle;

import java.util.List;

public class InsertJobRequestFromSiteInput {
    /**
     * DueDate and ScheduledTimestamp are plain strings here, unlike the Date in
     * AssignMechanicInput, so their format is set by whoever fills them.
     */
    public String DueDate;

    public String Subject;

    public String ScheduledTimestamp;

    public String StatusID;

    public String Comment;

    public String Assignee;

    public String ContactNo;

    public String CreatedBy;

    public String BreakdownType;

    public String CountryCode;

    public String FullName;

    public String Email;

    /**
     * The flags use boxed Boolean, so each can be null when unset, while the int fields default to
     * 0.
     */
    public Boolean IsScheduleJob;

    public Boolean PhoneVerified;

    public Boolean IsScheduledActivated;

    public int ManjalinkID;

    public String ManjalinkDisplayName;

    public String EnquiryID;
    public String BreakdownServiceUserID;

    public List<KeyValue> keyValueList;

    public List<Vehicle> VehicleList;

    public String BreakdownService;

    public int Charge;

    public Boolean IsPendingJob;
}
