/*
 * Response carrying a list of batteries under the base status.
 */
package com.garnelor.breakdownservice.model;

import java.util.List;

public class BatteryListResponse extends BaseResponse {
    public List<Battery> List;
}
