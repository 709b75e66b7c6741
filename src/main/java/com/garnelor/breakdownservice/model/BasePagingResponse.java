/*
 * Adds the current page number and total count to the base status.
 */
package com.garnelor.breakdownservice.model;

public class BasePagingResponse extends BaseResponse {

    public int PageNumber;
    public int TotalCount;
}
