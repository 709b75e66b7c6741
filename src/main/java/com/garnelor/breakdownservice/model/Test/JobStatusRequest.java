/*
 * Public-field holder for a job request ID, a status string, a reason and a creator ID.
 */
package com.garnelor.breakdownservice.model.Test;

public class JobStatusRequest {
    public int JobRequestID;

    public String Status;

    public String Reason;

    public int CreatedBy;
}
