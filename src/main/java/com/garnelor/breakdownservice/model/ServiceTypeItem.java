/*
 * One service offered by a workshop that can be passed through an Android Parcel, and can appear
 * inside ServiceCenter.ServiceList.
 */
package com.garnelor.breakdownservice.model;

import android.os.Parcel;
import android.os.Parcelable;

public class ServiceTypeItem implements Parcelable {
    public int ServiceID;
    public String ServiceName;
    public String BreakdownType;

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(ServiceID);
        dest.writeString(ServiceName);
        dest.writeString(BreakdownType);
    }

    /**
     * Reads the ID, the name and the breakdown type in the same order writeToParcel writes them.
     */
    protected ServiceTypeItem(Parcel in) {
        ServiceID = in.readInt();
        ServiceName = in.readString();
        BreakdownType = in.readString();
    }

    public static final Parcelable.Creator<ServiceTypeItem> CREATOR = new Parcelable.Creator<ServiceTypeItem>() {
        @Override
        public ServiceTypeItem createFromParcel(Parcel source) {
            return new ServiceTypeItem(source);
        }

        @Override
        public ServiceTypeItem[] newArray(int size) {
            return new ServiceTypeItem[size];
        }
    };
}
