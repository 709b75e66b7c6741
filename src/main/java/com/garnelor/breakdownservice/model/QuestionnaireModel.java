/*
 * One questionnaire question with its position, total count, status name and answer selections.
 */
package com.garnelor.breakdownservice.model;

import java.util.ArrayList;

public class QuestionnaireModel {
    public int TotalCount;
    public int QuestionNumber;
    public String StatusName;
    public String Question;
    public int QuestionID;
    public ArrayList<String> Selections;
}
