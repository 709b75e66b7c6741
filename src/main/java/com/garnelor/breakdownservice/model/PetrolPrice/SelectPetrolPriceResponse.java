/*
 * A paged response that adds a list of petrol price rows to whatever BasePagingResponse carries.
 */
package com.garnelor.breakdownservice.model.PetrolPrice;

import com.garnelor.breakdownservice.model.BasePagingResponse;

import java.util.List;

public class SelectPetrolPriceResponse extends BasePagingResponse {

    public List<SelectPetrolPriceListItem> List;
}
