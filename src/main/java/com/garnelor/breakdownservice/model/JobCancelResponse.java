/*
 * Base status plus a status string with a getter and setter.
 */
package com.garnelor.breakdownservice.model;

public class JobCancelResponse extends BaseResponse {
    private String Status;

    public String getStatus() {
        return Status;
    }

    public void setStatus(String status) {
        Status = status;
    }
}
