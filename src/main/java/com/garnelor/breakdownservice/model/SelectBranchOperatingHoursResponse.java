/*
 * Response wrapper carrying a list of BranchOperatingHours rows.
 */
package com.garnelor.breakdownservice.model;

import java.util.List;

public class SelectBranchOperatingHoursResponse extends BaseResponse {
    public List<BranchOperatingHours> List;
}
