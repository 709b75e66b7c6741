/*
 * Paged response carrying a list of PendingJobDetail items.
 */
package com.garnelor.breakdownservice.model;

import java.util.List;

public class PendingJobResponse extends BasePagingResponse {
    public List<PendingJobDetail> List;
}
