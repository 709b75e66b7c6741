/*
 * Parcelable battery offer with its brand, price, availability flags, spec list and instalment
 * text.
 */
package com.garnelor.breakdownservice.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

public class Battery implements Parcelable {
    public int BatteryID;

    public String Model;

    public String Price;

    public String Brand;

    public int BrandID;

    public String Image;

    public String Description;

    public boolean IsAvailable;
    public boolean IsDefault;

    /**
     * Created at declaration so the parcel constructor can fill an existing list; a fresh instance
     * starts with it empty rather than null.
     */
    public ArrayList<BatterySpec> SpecList = new ArrayList<BatterySpec>();

    public String InstalmentPerMonth;

    public Battery() {
    }

    public static final Creator<Battery> CREATOR = new Creator<Battery>() {
        @Override
        public Battery createFromParcel(Parcel in) {
            return new Battery(in);
        }

        @Override
        public Battery[] newArray(int size) {
            return new Battery[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(BatteryID);
        dest.writeString(Model);
        dest.writeString(Price);
        dest.writeString(Brand);
        dest.writeInt(BrandID);
        dest.writeString(Image);
        dest.writeString(Description);
        // Booleans travel as ints, 1 for true and 0 for false, and are read back as any non-zero
        // value meaning true.
        dest.writeInt(IsAvailable ? 1 : 0);
        dest.writeInt(IsDefault ? 1 : 0);
        // Write order must match the parcel constructor exactly, since values are read back by
        // position; each spec is written through BatterySpec's own writeToParcel.
        dest.writeTypedList(SpecList);
        dest.writeString(InstalmentPerMonth);
    }

    protected Battery(Parcel in) {
        this();
        BatteryID = in.readInt();
        Model = in.readString();
        Price = in.readString();
        Brand = in.readString();
        BrandID = in.readInt();
        Image = in.readString();
        Description = in.readString();
        IsAvailable = in.readInt() != 0;
        IsDefault = in.readInt() != 0;
        // readTypedList appends into the list created at declaration, building each element with
        // BatterySpec.CREATOR.
        in.readTypedList(SpecList, BatterySpec.CREATOR);
        InstalmentPerMonth = in.readString();
    }

}
