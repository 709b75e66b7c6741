/*
 * Request body naming the job to cancel and the reason given.
 */
package com.garnelor.breakdownservice.model;

public class CancelJobRequestInput {

    public int JobRequestID;

    public String Reason;
}
