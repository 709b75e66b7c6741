/*
 * Carries one questionnaire answer. The constructor sets the question ID, the job request ID and
 * the answer text, and the class has no getters or setters.
 */
package com.garnelor.breakdownservice.model;

public class QuestionnaireAnswerInput {
    private int QuestionID;
    private int JobRequestID;
    private String Answer;

    public QuestionnaireAnswerInput(int questionID, int jobRequestID, String answer) {
        QuestionID = questionID;
        JobRequestID = jobRequestID;
        Answer = answer;
    }
}
