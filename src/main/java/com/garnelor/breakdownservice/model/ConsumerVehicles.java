/*
 * A consumer's profile together with the list of their vehicles.
 */
package com.garnelor.breakdownservice.model;

import java.util.ArrayList;

public class ConsumerVehicles {

    public UserInfo ConsumerInfo;

    public ArrayList<Vehicle> VehicleList;
}
