/*
 * Response wrapper carrying a list of SelectSlideshowItem entries.
 */
package com.garnelor.breakdownservice.model;

import java.util.List;

public class SelectSlideshowResponse extends BaseResponse {
    public List<SelectSlideshowItem> List;
}
