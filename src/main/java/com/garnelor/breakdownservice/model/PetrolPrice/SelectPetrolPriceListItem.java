/*
 * One petrol price row: the effective date, petrol name, price and difference, held as nullable
 * public fields.
 */
package com.garnelor.breakdownservice.model.PetrolPrice;

import java.util.Date;

public class SelectPetrolPriceListItem {
    public Date EffectiveDate;
    public String Petrol;
    public Float Price;
    public Float Difference;
}
