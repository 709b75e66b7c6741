/*
 * Holds one vehicle's id, brand, model and year as strings, and can be passed through a Parcel.
 */
package com.garnelor.breakdownservice.model;

import android.os.Parcel;
import android.os.Parcelable;

public class Vehicle implements Parcelable {
    private String VehicleId;
    private String Brand;
    private String Model;
    private String Year;

    public String getBrand() {
        return Brand;
    }

    public String getModel() {
        return Model;
    }

    public String getVehicleId() {
        return VehicleId;
    }

    public String getYear() {
        return Year;
    }

    public void setBrand(String brand) {
        Brand = brand;
    }

    public void setModel(String model) {
        Model = model;
    }

    public void setVehicleId(String vehicleId) {
        VehicleId = vehicleId;
    }

    public void setYear(String year) {
        Year = year;
    }
    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Parameters arrive as brand, model, year, id, while the Parcel stores id first; all are
     * Strings, so swapped arguments compile unnoticed.
     */
    public Vehicle(String Brand, String Model,String Year,String VehicleId){
        this.Brand=Brand;
        this.Model=Model;
        this.Year=Year;
        this.VehicleId=VehicleId;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.VehicleId);
        dest.writeString(this.Brand);
        dest.writeString(this.Model);
        dest.writeString(this.Year);
    }

    /**
     * Reads id, brand, model and year in the order writeToParcel wrote them.
     */
    protected Vehicle(Parcel in) {
        this.VehicleId = in.readString();
        this.Brand = in.readString();
        this.Model = in.readString();
        this.Year = in.readString();
    }

    /**
     * Static CREATOR that Parcelable needs to rebuild Vehicle objects and arrays.
     */
    public static final Parcelable.Creator<Vehicle> CREATOR = new Parcelable.Creator<Vehicle>() {
        @Override
        public Vehicle createFromParcel(Parcel source) {
            return new Vehicle(source);
        }

        @Override
        public Vehicle[] newArray(int size) {
            return new Vehicle[size];
        }
    };
}
