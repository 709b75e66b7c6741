/*
 * Parcelable details of the person assigned to a job: their vehicle, contact details, names,
 * description and role.
 */
package com.garnelor.breakdownservice.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Although it extends BaseResponse, the status code and description are not written to the parcel,
 * so an unparcelled copy has them at 0 and null.
 */
public class JobAssignee extends BaseResponse implements Parcelable {

    public String VehicleId;

    public String VehicleType;

    public String VehicleBrand;

    public String VehicleModel;

    public String PhoneNumber;

    public int FollowerID;

    public String Name;

    public String ProfilePic;

    public String Email;
    public String FullName;

    public String Description;

    public int RoleID;

    public String RoleName;

    /**
     * The only constructor; it reads values in exactly the order writeToParcel writes them, so
     * adding a field means changing both methods together.
     */
    protected JobAssignee(Parcel in) {
        VehicleId = in.readString();
        VehicleType = in.readString();
        VehicleBrand = in.readString();
        VehicleModel = in.readString();
        PhoneNumber = in.readString();
        FollowerID = in.readInt();
        Name = in.readString();
        ProfilePic = in.readString();
        Email = in.readString();
        FullName = in.readString();
        Description = in.readString();
        RoleID = in.readInt();
        RoleName = in.readString();
    }

    public static final Creator<JobAssignee> CREATOR = new Creator<JobAssignee>() {
        @Override
        public JobAssignee createFromParcel(Parcel in) {
            return new JobAssignee(in);
        }

        @Override
        public JobAssignee[] newArray(int size) {
            return new JobAssignee[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Strings and ints are interleaved as in the constructor: for example, FollowerID is the
        // sixth value and RoleID the twelfth.
        dest.writeString(VehicleId);
        dest.writeString(VehicleType);
        dest.writeString(VehicleBrand);
        dest.writeString(VehicleModel);
        dest.writeString(PhoneNumber);
        dest.writeInt(FollowerID);
        dest.writeString(Name);
        dest.writeString(ProfilePic);
        dest.writeString(Email);
        dest.writeString(FullName);
        dest.writeString(Description);
        dest.writeInt(RoleID);
        dest.writeString(RoleName);
    }
}
