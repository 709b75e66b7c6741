/*
 * Paged response carrying a list of ServiceCenter entries.
 */
package com.garnelor.breakdownservice.model;

import java.util.List;

public class ServiceCentersResponse extends BasePagingResponse {
    public List<ServiceCenter> List;
}
