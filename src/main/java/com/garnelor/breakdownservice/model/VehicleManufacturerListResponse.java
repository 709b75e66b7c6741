/*
 * A response that adds a list of vehicle manufacturers to BaseResponse.
 */
package com.garnelor.breakdownservice.model;

import java.util.List;

public class VehicleManufacturerListResponse extends BaseResponse {
    public List<VehicleManufacturer> List;
}
