/*
 * Row of a job history list: id, creation time, type, rating, charge, and payment and cancellation
 * flags.
 */
package com.garnelor.breakdownservice.model;

import java.util.Date;

public class JobSummary {
    public int JobRequestID;

    public Date CreatedTimestamp;

    public String BreakdownType;

    public float Rating;

    public double Charge;

    public boolean IsNoPayment;

    public boolean IsJobCancelled;
}
