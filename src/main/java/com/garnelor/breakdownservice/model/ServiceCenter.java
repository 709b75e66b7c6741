/*
 * Describes a workshop, covering contact details, coordinates, flags, and its list of
 * ServiceTypeItem services, and lets it be passed through an Android Parcel. writeToParcel and the
 * Parcel constructor must keep the same field order. Booleans travel as single bytes, 1 for true
 * and 0 for false. ServiceList is preceded by a presence byte so that a null list survives the
 * round trip.
 */
package com.garnelor.breakdownservice.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

public class ServiceCenter implements Parcelable {
    public int WorkshopID;
    public String WorkshopName;
    public String Address;
    public String CountryCode;
    public String ContactNumber;
    public String OperatingHours;
    public double Latitude;
    public double Longitude;
    public boolean IsRecommended;
    public boolean Available;
    public String Website;
    public String Description;
    public String Logo;
    /**
     * Starts as an empty list for instances built with the no-argument constructor; the Parcel
     * constructor sets it to null when the presence byte is 0.
     */
    public ArrayList<ServiceTypeItem> ServiceList = new ArrayList<>();
    public String Distance;
    public boolean IsDetailShown;


    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(this.WorkshopID);
        dest.writeString(this.WorkshopName);
        dest.writeString(this.Address);
        dest.writeString(this.CountryCode);
        dest.writeString(this.ContactNumber);
        dest.writeString(this.OperatingHours);
        dest.writeDouble(this.Latitude);
        dest.writeDouble(this.Longitude);
        dest.writeByte((byte) (IsRecommended ? 1 : 0));
        dest.writeByte((byte) (Available ? 1 : 0));
        dest.writeString(this.Website);
        dest.writeString(this.Description);
        dest.writeString(this.Logo);
        // A presence byte of 0 marks a null list and 1 marks a list that follows; the reader
        // checks this byte before calling readList.
        if (ServiceList == null) {
            dest.writeByte((byte) 0);
        } else {
            dest.writeByte((byte) 1);
            dest.writeList(this.ServiceList);
        }
        dest.writeString(this.Distance);
        dest.writeByte((byte) (IsDetailShown ? 1 : 0));
    }

    public ServiceCenter() {
    }

    protected ServiceCenter(Parcel in) {
        this.WorkshopID = in.readInt();
        this.WorkshopName = in.readString();
        this.Address = in.readString();
        this.CountryCode = in.readString();
        this.ContactNumber = in.readString();
        this.OperatingHours = in.readString();
        this.Latitude = in.readDouble();
        this.Longitude = in.readDouble();
        this.IsRecommended = in.readByte() != 0;
        this.Available = in.readByte() != 0;
        this.Website = in.readString();
        this.Description = in.readString();
        this.Logo = in.readString();
        if (in.readByte() == 1) {
            this.ServiceList = new ArrayList<>();
            // The ServiceTypeItem class loader is needed so readList can rebuild the list
            // elements.
            in.readList(this.ServiceList, ServiceTypeItem.class.getClassLoader());
        } else {
            this.ServiceList = null;
        }
        this.Distance = in.readString();
        this.IsDetailShown = in.readByte() != 0;
    }

    /**
     * Parcelable requires this CREATOR to rebuild instances and to allocate typed arrays of them.
     */
    public static final Creator<ServiceCenter> CREATOR = new Creator<ServiceCenter>() {
        @Override
        public ServiceCenter createFromParcel(Parcel source) {
            return new ServiceCenter(source);
        }

        @Override
        public ServiceCenter[] newArray(int size) {
            return new ServiceCenter[size];
        }
    };
}
