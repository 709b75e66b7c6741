/*
 * Response wrapper whose Model carries one QuestionnaireModel question.
 */
package com.garnelor.breakdownservice.model;

public class Questionnaire extends BaseResponse {
    public QuestionnaireModel Model;
}
