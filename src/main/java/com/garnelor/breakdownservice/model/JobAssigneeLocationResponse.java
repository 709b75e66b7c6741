/*
 * Vehicle details with a latitude, longitude and timestamp string, on top of the base status.
 */
package com.garnelor.breakdownservice.model;

public class JobAssigneeLocationResponse extends BaseResponse {
    public String VehicleId;
    public String VehicleType;

    public String VehicleBrand;
    public String VehicleModel;

    public double Latitude;
    public double Longitude;

    public String Timestamp;
}
