/*
 * Response wrapper whose Model is a single boolean result.
 */
package com.garnelor.breakdownservice.model;

public class QuestionnaireAnswerResponse extends BaseResponse {
    public boolean Model;
}
