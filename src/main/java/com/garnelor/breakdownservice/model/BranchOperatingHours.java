/*
 * Opening rule for a branch: one nullable flag per weekday plus start and end times kept as
 * strings.
 */
package com.garnelor.breakdownservice.model;

public class BranchOperatingHours {

    public String BranchID;
    public String ID;

    public String Desc;

    public Boolean Mon;
    public Boolean Tue;
    public Boolean Wed;
    public Boolean Thurs;
    public Boolean Fri;
    public Boolean Sat;
    public Boolean Sun;

    public String StartTime;
    public String EndTime;
}
