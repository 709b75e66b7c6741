/*
 * Declares the consumer account calls as a Retrofit interface. Each method sends one HTTP request
 * to the path in its annotation and passes the parsed reply, or the failure, to its Callback
 * instead of returning it. POST methods serialize their model argument as the request body, and
 * GET methods put their arguments in the query string. The base address comes from the adapter
 * that builds the implementation.
 */
package com.garnelor.breakdownservice.webservice;

import com.garnelor.breakdownservice.model.BaseResponse;
import com.garnelor.breakdownservice.model.ConsumerRegistrationRequest;
import com.garnelor.breakdownservice.model.ConsumerVehicles;
import com.garnelor.breakdownservice.model.ConsumerVehiclesResponse;
import com.garnelor.breakdownservice.model.IsBypassPhoneNumberVerificationInput;
import com.garnelor.breakdownservice.model.SelectSlideshowResponse;
import com.garnelor.breakdownservice.model.SignupResponse;
import com.garnelor.breakdownservice.model.UserInfo;
import com.garnelor.breakdownservice.model.VerifyAuthInput;
import com.garnelor.breakdownservice.model.VerifyAuthResponse;

import retrofit.Callback;
import retrofit.http.Body;
import retrofit.http.GET;
import retrofit.http.POST;
import retrofit.http.Query;

public interface BreakdownServiceWebService {
    @POST("/Consumer/IsBypassPhoneNumberVerification")
    void IsBypassPhoneNumberVerification(
            @Body IsBypassPhoneNumberVerificationInput request,
            Callback<BaseResponse> callback);
    /**
     * Replies with VerifyAuthResponse, while the other calls without a specific model reply with
     * BaseResponse.
     */
    @POST("/auth/VerifyAuth")
    void verifyAuth(
            @Body VerifyAuthInput request,
            Callback<VerifyAuthResponse> callback);
    @POST("/Consumer/ConsumerRegister")
    void consumerRegister(
            @Body ConsumerRegistrationRequest request,
            Callback<SignupResponse> callback);
    @POST("/Consumer/UpdateLastActiveTime")
    void updateActiveTime(
            @Body UserInfo request,
            Callback<BaseResponse> callback);

    /**
     * Takes the same ConsumerVehicles body as updateVehicles but posts it to a Consumer endpoint
     * rather than a Vehicle one.
     */
    @POST("/Consumer/updateConsumerInfoAndVehicles")
    void updateConsumerInfoAndVehicles(
            @Body ConsumerVehicles request,
            Callback<BaseResponse> callback);

    @POST("/Vehicle/InsertUpdateVehicle")
    void updateVehicles(
            @Body ConsumerVehicles request,
            Callback<BaseResponse> callback);

    /**
     * Sent as CountryCode and PhoneNumber query fields, so the consumer is identified by phone
     * number rather than by a numeric ID.
     */
    @GET("/Consumer/SelectConsumerInfoAndVehicles")
    void getConsumerInfoAndVehicles(
            @Query("CountryCode") String countryCode,
            @Query("PhoneNumber") String phoneNumber,
            Callback<ConsumerVehiclesResponse> callback);

    /**
     * size is an int and goes into the query string as plain digits next to the screen name.
     */
    @GET("/app/SelectSlideshow")
    void selectSlideshow(
            @Query("screen") String screen,
            @Query("size") int size,
            Callback<SelectSlideshowResponse> callback);

    /**
     * Posts the same UserInfo body type that updateActiveTime uses, to a separate validation
     * endpoint.
     */
    @POST("/Consumer/PhoneNumberValidate")
    void postPhoneNumberValidate(
            @Body UserInfo userInfo,
            Callback<BaseResponse> callback);
}
