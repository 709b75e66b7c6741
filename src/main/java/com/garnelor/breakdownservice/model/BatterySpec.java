/*
 * Parcelable key and value spec row of a battery, also tagged with battery and spec ids.
 */
package com.garnelor.breakdownservice.model;

import android.os.Parcel;
import android.os.Parcelable;

public class BatterySpec implements Parcelable {

    public int BatteryID;

    public int SpecID;

    public String Key;

    public String Value;

    public BatterySpec() {
    }

    public static final Creator<BatterySpec> CREATOR = new Creator<BatterySpec>() {
        @Override
        public BatterySpec createFromParcel(Parcel in) {
            return new BatterySpec(in);
        }

        @Override
        public BatterySpec[] newArray(int size) {
            return new BatterySpec[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Only Key and Value are written, so a copy read back from a parcel has BatteryID and
        // SpecID at 0.
        dest.writeString(Key);
        dest.writeString(Value);
    }

    protected BatterySpec(Parcel in) {
        // Reads in the same order that writeToParcel writes.
        Key = in.readString();
        Value = in.readString();
    }

}
