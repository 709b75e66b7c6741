/*
 * Common job request body: consumer, vehicle, breakdown location as text with latitude and
 * longitude, breakdown type and free-text description.
 */
package com.garnelor.breakdownservice.model;

public class BaseJobRequestInput {

    public UserInfo ConsumerInfo;

    public Vehicle VehicleInfo;

    public String BreakdownLocation;

    public double BreakdownLocationLat;

    public double BreakdownLocationLng;

    public String BreakdownType;

    public String Description;
}
