/*
 * Holds a single vehicle model name as a public field.
 */
package com.garnelor.breakdownservice.model;

public class VehicleModel {
    public String ModelName;
}
