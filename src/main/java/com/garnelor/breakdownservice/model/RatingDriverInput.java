/*
 * Input carrying a job request ID with a rating and comment.
 */
package com.garnelor.breakdownservice.model;

public class RatingDriverInput {
    public int JobRequestID;
    public double Rating;
    public String Comment;
}
