/*
 * Declares the fleet and settings lookups as Retrofit GET calls. Each method's parameters become
 * query-string fields, and the reply arrives on its Callback. Most calls carry an operator ID,
 * written as optid or optID depending on the call. Vehicle models take a manufacturer string, and
 * batteries take a manufacturer and a model.
 */
package com.garnelor.breakdownservice.webservice;

import com.garnelor.breakdownservice.model.BatteryListResponse;
import com.garnelor.breakdownservice.model.JobAssigneeLocationResponse;
import com.garnelor.breakdownservice.model.JobPriceResponse;
import com.garnelor.breakdownservice.model.PetrolPrice.SelectPetrolPriceResponse;
import com.garnelor.breakdownservice.model.SelectBranchOperatingHoursResponse;
import com.garnelor.breakdownservice.model.ServiceCentersResponse;
import com.garnelor.breakdownservice.model.VehicleManufactYearListResponse;
import com.garnelor.breakdownservice.model.VehicleManufacturerListResponse;
import com.garnelor.breakdownservice.model.VehicleModelListResponse;

import retrofit.Callback;
import retrofit.http.GET;
import retrofit.http.Query;

public interface FleetWebService {
    /**
     * Both integer IDs go into the query string, and the reply carries the assignee's location.
     */
    @GET("/track/SelectDriverLocation")
    void getAssigneeLocation(@Query("ManjalinkID") int manjaLinkID,
                             @Query("optID") int optID,
                             Callback<JobAssigneeLocationResponse> callback);

    @GET("/setting/SelectPetrolPrice")
    void getSelectPetrolPrice(@Query("optid") int optID,
                              Callback<SelectPetrolPriceResponse> callback);

    /**
     * Battery brand and model are sent under the query names Manufacturer and model.
     */
    @GET("/setting/SelectBattery")
    void getBatteryList(@Query("optid") int optid,
                        @Query("Manufacturer") String BatteryBrand,
                        @Query("model") String BatteryModel,
                        Callback<BatteryListResponse> callback);

    /**
     * Paged: PageNumber and PageSize are passed as given. The coordinates are written as decimal
     * text, for example 3.139 becomes Latitude=3.139.
     */
    @GET("/setting/SelectWorkshopWithLocation")
    void getWorkShopList(@Query("optID") int optID,
                         @Query("Latitude") double Latitude,
                         @Query("Longitude") double Longitude,
                         @Query("PageNumber") int PageNumber,
                         @Query("PageSize") int PageSize,
                         Callback<ServiceCentersResponse> callback);

    @GET("/setting/SelectManufacturer")
    void getVehicleBrands(@Query("optid") int optID,
                          Callback<VehicleManufacturerListResponse> callback);

    @GET("/setting/SelectModel")
    void getVehicleModels(@Query("optid") int optID,
                          @Query("manufacturer") String VehicleBrand,
                          Callback<VehicleModelListResponse> callback);

    /**
     * The only call here with no query fields.
     */
    @GET("/setting/SelectVehicleRegistrationYears")
    void getVehicleYears(Callback<VehicleManufactYearListResponse> callback);


    /**
     * Thirteen query fields. The coordinate parameters are primitive doubles and are therefore
     * always sent, while a null String is left out of the URL by Retrofit.
     */
    @GET("/setting/SelectBreakdownServicePricing")
    void getServicePrice(@Query("optid") int optid,
                         @Query("BreakdownType") String BreakdownType,
                         @Query("BreakdownService") String BreakdownService,
                         @Query("VehicleBrand") String VehicleBrand,
                         @Query("VehicleModel") String VehicleModel,
                         @Query("BreakdownLocationLat") double BreakdownLocationLat,
                         @Query("BreakdownLocationLong") double BreakdownLocationLong,
                         @Query("TowLocationLat") double TowLocationLat,
                         @Query("TowLocationLong") double TowLocationLong,
                         @Query("Language") String language,
                         @Query("VehicleID") String VehicleID,
                         @Query("BatteryBrand") String BatteryBrand,
                         @Query("BatteryModel") String BatteryModel,
                         Callback<JobPriceResponse> callback);

    /**
     * Uses the /asset path, unlike the /setting and /track calls above.
     */
    @GET("/asset/selectbranchoperatinghours")
    void getBranchOperatingHours(@Query("optid") int optid,
                         @Query("BranchID") int BranchID,
                         Callback<SelectBranchOperatingHoursResponse> callback);
}
