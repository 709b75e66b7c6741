/*
 * The same consumer and vehicle list as ConsumerVehicles, plus the base status.
 */
package com.garnelor.breakdownservice.model;

import java.util.ArrayList;

public class ConsumerVehiclesResponse extends BaseResponse {

    public UserInfo ConsumerInfo;

    public ArrayList<Vehicle> VehicleList;
}
