/*
 * A response that adds a list of integer manufacture years to BaseResponse.
 */
package com.garnelor.breakdownservice.model;

import java.util.List;

public class VehicleManufactYearListResponse extends BaseResponse {
    public List<Integer> List;
}
