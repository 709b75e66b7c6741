/*
 * Declares the job request calls as a Retrofit interface. GET calls read pending jobs, history,
 * details, questionnaires and referral rewards. POST calls create jobs, check promo codes, cancel
 * and rate jobs, and store questionnaire answers. Each reply reaches its Callback rather than
 * being returned. Query names differ in case and spelling from one endpoint to the next, so they
 * must be kept exactly as written.
 */
package com.garnelor.breakdownservice.webservice;

import com.garnelor.breakdownservice.model.AvailableReferralReward;
import com.garnelor.breakdownservice.model.BaseResponse;
import com.garnelor.breakdownservice.model.CancelJobRequestInput;
import com.garnelor.breakdownservice.model.JobCancelResponse;
import com.garnelor.breakdownservice.model.JobDetailResponse;
import com.garnelor.breakdownservice.model.JobHistoryResponse;
import com.garnelor.breakdownservice.model.JobRequestIDResponse;
import com.garnelor.breakdownservice.model.JobRequestInput;
import com.garnelor.breakdownservice.model.PendingJobResponse;
import com.garnelor.breakdownservice.model.PromoCodeResponse;
import com.garnelor.breakdownservice.model.Questionnaire;
import com.garnelor.breakdownservice.model.QuestionnaireAnswerInput;
import com.garnelor.breakdownservice.model.QuestionnaireAnswerResponse;
import com.garnelor.breakdownservice.model.RatingDriverInput;
import com.garnelor.breakdownservice.model.ReferralStampsAndReward;

import retrofit.Callback;
import retrofit.http.Body;
import retrofit.http.GET;
import retrofit.http.Headers;
import retrofit.http.POST;
import retrofit.http.Query;

public interface JobWebService {
    /**
     * Looked up by user ID, unlike the referral calls, which key on country code and phone number.
     */
    @GET("/jobrequest/SelectPendingJobRequest")
    void getPendingJobDetails(@Query("UserID") int userID,
                              Callback<PendingJobResponse> callback);
 @GET("/jobrequest/SelectQuestionnaire")
    void getQuestion(@Query("JobRequestID") int jobRequestID,
                     @Query("Language") String language,
                     Callback<Questionnaire> callback);

    @GET("/jobrequest/SelectReferralStampsAndReward")
    void getSelectReferralStampsAndReward(@Query("CountryCode") String countryCode,
                                          @Query("PhoneNumber") String phoneNumber,
                                          Callback<ReferralStampsAndReward> callback);

    @GET("/jobrequest/SelectAvailableReferralReward")
    void getSelectAvailableReferralReward(@Query("CountryCode") String countryCode,
                                          @Query("PhoneNumber") String phoneNumber,
                                          Callback<AvailableReferralReward> callback);

    /**
     * Paged: pageNumber and pageSize pass straight into the query string next to userId.
     */
    @GET("/jobrequest/SelectJobRequestHistoryByUserID")
    void getJobHistory(@Query("userId") int userID,
                       @Query("pageNumber") int pageNumber,
                       @Query("pageSize") int pageSize,
                       Callback<JobHistoryResponse> callback);
    /**
     * Uses the query name job_request_id, while getQuestion sends the same kind of ID as
     * JobRequestID.
     */
    @GET("/jobrequest/SelectJobRequestDetail")
    void getJobDetails(@Query("job_request_id") int jobRequestID,
                       Callback<JobDetailResponse> callback);

    @POST("/jobrequest/InsertJobRequest")
    void submitJobRequest(@Body JobRequestInput input,
                              Callback<JobRequestIDResponse> callback);

    /**
     * The fixed header ManjalinkID:1 is added to every answer submission, in addition to any
     * headers the adapter sets.
     */
    @POST("/jobrequest/InsertQuestionnaireAnswer")
    @Headers({
            "ManjalinkID:1"
    })
    void submitQuestionnaireAnswer(@Body QuestionnaireAnswerInput input,
                                       Callback<QuestionnaireAnswerResponse> callback);

    /**
     * Takes the same JobRequestInput type as submitJobRequest, so the promo check receives a full
     * job request body.
     */
    @POST("/jobrequest/VerifyPromotionCode")
    void verifyPromoCode(@Body JobRequestInput promoInput,
                       Callback<PromoCodeResponse> callback);

    /**
     * Posts a CancelJobRequestInput and replies with JobCancelResponse rather than BaseResponse.
     */
    @POST("/jobrequest/CancelJobRequest")
    void cancelJobRequest(@Body CancelJobRequestInput input,
                             Callback<JobCancelResponse> callback);

    @POST("/jobrequest/RateJobRequest")
    void submitRatingJobRequest(@Body RatingDriverInput ratingDriverInput,
                           Callback<BaseResponse> callback);
}
