/*
 * Holds a mechanic-assignment request in public mutable fields: issue, schedule, vehicle, contact,
 * status, branch and map coordinates, with no behavior.
 */
package com.garnelor.breakdownservice.model.Test;

import java.util.Date;

public class AssignMechanicInput {

    public int IssueID;

    public Date ScheduledTimestamp;

    public boolean IsScheduleJob;

    public int FollowerID;

    public String VehicleID;

    public String ContactNumber;

    public int Status;

    public String BranchID;

    public String Branch;

    public double LocationLat;

    public double LocationLng;


}
