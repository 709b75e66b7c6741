/*
 * A response that adds a list of vehicle models to BaseResponse.
 */
package com.garnelor.breakdownservice.model;

import java.util.List;

public class VehicleModelListResponse extends BaseResponse {
    public List<VehicleModel> List;
}
