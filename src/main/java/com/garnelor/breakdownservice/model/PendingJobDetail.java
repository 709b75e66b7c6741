/*
 * Holds one pending job's details and lets them travel through an Android Parcel. The Parcel
 * constructor reads fields in exactly the order writeToParcel writes them, so adding or reordering
 * a field needs the same change in both. The second constructor copies a subset of fields from a
 * JobDetailResponse.
 */
package com.garnelor.breakdownservice.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Date;

public class PendingJobDetail implements Parcelable {

    public int JobRequestID;
    public String Subject;
    public String Status;
    public Date CreatedTimestamp;
    public String CreatedBy;
    public int IssueStatusID;
    public JobAssignee Assignee;

    public String TowLocation;
    public double TowLocationLat;
    public double TowLocationLng;

    public String BreakdownLocation;
    public double BreakdownLocationLat;
    public double BreakdownLocationLng;

    public String Brand;
    public String Model;
    public int Year;
    public String BreakdownType;
    public String Description;
    public String VehicleID;
    public double Charge;
    public Date AssignedTimestamp;
    public float Rating;
    public String Comment;
    public Date CompletedTimestamp;
    public Date CancelledTimestamp;
    public String CancelledRemark;
    public String CompletedRemark;
    public Date ScheduledTimestamp;
    public String BreakdownService;
    public boolean IsAdhoc;

    /**
     * Each Date travels as a long of epoch milliseconds, with -1 standing for null.
     */
    protected PendingJobDetail(Parcel in) {
        JobRequestID = in.readInt();
        Subject = in.readString();
        Status = in.readString();
        long tmpCreatedTimestamp = in.readLong();
        CreatedTimestamp = tmpCreatedTimestamp != -1 ? new Date(tmpCreatedTimestamp) : null;
        CreatedBy = in.readString();
        IssueStatusID = in.readInt();
        // readValue reads back the type tag that writeValue wrote and can yield null; the
        // JobAssignee class loader is used to resolve the stored class.
        Assignee = (JobAssignee) in.readValue(JobAssignee.class.getClassLoader());
        TowLocation = in.readString();
        TowLocationLat = in.readDouble();
        TowLocationLng = in.readDouble();
        BreakdownLocation = in.readString();
        BreakdownLocationLat = in.readDouble();
        BreakdownLocationLng = in.readDouble();
        Brand = in.readString();
        Model = in.readString();
        Year = in.readInt();
        BreakdownType = in.readString();
        Description = in.readString();
        VehicleID = in.readString();
        Charge = in.readDouble();
        long tmpAssignedTimestamp = in.readLong();
        AssignedTimestamp = tmpAssignedTimestamp != -1 ? new Date(tmpAssignedTimestamp) : null;
        Rating = in.readFloat();
        Comment = in.readString();
        long tmpCompletedTimestamp = in.readLong();
        CompletedTimestamp = tmpCompletedTimestamp != -1 ? new Date(tmpCompletedTimestamp) : null;
        long tmpCancelledTimestamp = in.readLong();
        CancelledTimestamp = tmpCancelledTimestamp != -1 ? new Date(tmpCancelledTimestamp) : null;
        CancelledRemark = in.readString();
        CompletedRemark = in.readString();
        long tmpScheduledTimestamp = in.readLong();
        ScheduledTimestamp = tmpScheduledTimestamp != -1 ? new Date(tmpScheduledTimestamp) : null;
        BreakdownService = in.readString();
        // IsAdhoc is written as 1 or -1, so any value other than -1 reads as true.
        IsAdhoc = in.readInt() != -1;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(JobRequestID);
        dest.writeString(Subject);
        dest.writeString(Status);
        // A null date is written as -1L, which the Parcel constructor maps back to null.
        dest.writeLong(CreatedTimestamp != null ? CreatedTimestamp.getTime() : -1L);
        dest.writeString(CreatedBy);
        dest.writeInt(IssueStatusID);
        dest.writeValue(Assignee);
        dest.writeString(TowLocation);
        dest.writeDouble(TowLocationLat);
        dest.writeDouble(TowLocationLng);
        dest.writeString(BreakdownLocation);
        dest.writeDouble(BreakdownLocationLat);
        dest.writeDouble(BreakdownLocationLng);
        dest.writeString(Brand);
        dest.writeString(Model);
        dest.writeInt(Year);
        dest.writeString(BreakdownType);
        dest.writeString(Description);
        dest.writeString(VehicleID);
        dest.writeDouble(Charge);
        dest.writeLong(AssignedTimestamp != null ? AssignedTimestamp.getTime() : -1L);
        dest.writeFloat(Rating);
        dest.writeString(Comment);
        dest.writeLong(CompletedTimestamp != null ? CompletedTimestamp.getTime() : -1L);
        dest.writeLong(CancelledTimestamp != null ? CancelledTimestamp.getTime() : -1L);
        dest.writeString(CancelledRemark);
        dest.writeString(CompletedRemark);
        dest.writeLong(ScheduledTimestamp != null ? ScheduledTimestamp.getTime() : -1L);
        dest.writeString(BreakdownService);
        dest.writeInt(IsAdhoc ? 1 : -1);
    }

    @Override
    public int describeContents() {
        // 0 means the parcel carries no special objects such as file descriptors.
        return 0;
    }

    /**
     * Parcelable requires this CREATOR to rebuild instances and to allocate typed arrays of them.
     */
    public static final Creator<PendingJobDetail> CREATOR = new Creator<PendingJobDetail>() {
        @Override
        public PendingJobDetail createFromParcel(Parcel in) {
            return new PendingJobDetail(in);
        }

        @Override
        public PendingJobDetail[] newArray(int size) {
            return new PendingJobDetail[size];
        }
    };

    /**
     * Copies only these twelve fields; Subject, CreatedTimestamp, BreakdownLocation, Brand and the
     * rest stay null, zero or false.
     */
    public PendingJobDetail(JobDetailResponse response) {
        Assignee = response.Assignee;
        JobRequestID = response.JobRequestID;
        AssignedTimestamp = response.AssignedTimestamp;
        BreakdownLocationLat = response.BreakdownLocationLat;
        BreakdownLocationLng = response.BreakdownLocationLng;
        BreakdownType = response.BreakdownType;
        TowLocation = response.TowLocation;
        TowLocationLat = response.TowLocationLat;
        TowLocationLng = response.TowLocationLng;
        Status = response.Status;
        BreakdownService = response.BreakdownService;
        IsAdhoc = response.IsAdhoc;
    }
}
