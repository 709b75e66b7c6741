/*
 * Wraps a manufacturer title and carries it through a Parcel as one string.
 */
package com.garnelor.breakdownservice.model;

import android.os.Parcel;
import android.os.Parcelable;

public class VehicleManufacturer implements Parcelable {

    /**
     * The only constructor builds from a Parcel, reading back the single string that writeToParcel
     * writes.
     */
    protected VehicleManufacturer(Parcel in){
        this.ManufacturerTitle=in.readString();
    }
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.ManufacturerTitle);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<VehicleManufacturer> CREATOR = new Creator<VehicleManufacturer>() {
        @Override
        public VehicleManufacturer createFromParcel(Parcel in) {
            return new VehicleManufacturer(in);
        }

        @Override
        public VehicleManufacturer[] newArray(int size) {
            return new VehicleManufacturer[size];
        }
    };

    /**
     * Public and mutable; both parcel methods pass it through, so a null title round-trips as
     * null.
     */
    public String ManufacturerTitle ;
}
