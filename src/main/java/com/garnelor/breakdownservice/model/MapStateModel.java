/*
 * Map position with zoom, bearing and tilt, all public and mutable.
 */
package com.garnelor.breakdownservice.model;

public class MapStateModel {
    public double Latitude;
    public double Longitude;
    public float Zoom;
    public float Bearing;
    public float Tilt;
}
