package com.garnelor.breakdownservice.model;

import java.util.List;

/**
 * One page of job summaries. PageNumber and TotalCount come from the parent class.
 */
public class JobHistoryResponse extends BasePagingResponse {
    public List<JobSummary> List;
}
