/*
 * Returns the id of a job request alongside the base status.
 */
package com.garnelor.breakdownservice.model;

public class JobRequestIDResponse extends BaseResponse {

    public int JobRequestID;
}
