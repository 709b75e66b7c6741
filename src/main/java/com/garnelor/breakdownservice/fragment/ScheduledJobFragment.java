/*
 * Shows a scheduled-job notice on top of the questionnaire base fragment, reusing the
 * mechanic-searching layout. onViewCreated sets the screen name and marks the job state as
 * SCHEDULED. Every onResume then calls updateScheduledView, which reads the current user state
 * from UserSession. For state 12 it writes a description with the job id, time and day; for any
 * other state it passes the state to updateUserState. newInstance stores the given time as epoch
 * milliseconds in the arguments.
 */
package com.garnelor.breakdownservice.fragment;

import android.os.Bundle;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.garnelor.breakdownservice.R;
import com.garnelor.breakdownservice.UserSession;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class ScheduledJobFragment extends BaseQuestionnaireFragment {

    /**
     * "h:mm a" gives an hour without a leading zero plus an AM/PM marker, e.g. "2:05 PM"; the
     * English locale keeps that marker fixed.
     */
    private static final SimpleDateFormat timeFormat = new SimpleDateFormat("h:mm a", Locale.ENGLISH);
    private static final SimpleDateFormat dateFormat = new SimpleDateFormat("dd MMM yyyy", Locale.ENGLISH);

    public static ScheduledJobFragment newInstance(Date scheduled) {
        ScheduledJobFragment f = new ScheduledJobFragment();
        Bundle args = new Bundle();
        // Requires a non-null date; getTime on null would throw before the fragment is returned.
        args.putLong("scheduled_timestamp", scheduled.getTime());
        f.setArguments(args);
        return f;
    }

    /* ### Class method goes below */
    public void updateScheduledView() {

        int jobState = UserSession.getInstance().getCurrentUserState();
        // 12: the user's job is scheduled
        if (jobState == 12) {
            Date scheduledTime = UserSession.getInstance().getScheduledTime();
            String time = timeFormat.format(scheduledTime);
            // A time falling on the current day shows the today label instead of a date; other
            // days use two-digit day, short English month and four-digit year.
            String date = DateUtils.isToday(scheduledTime.getTime()) ? getString(R.string.label_today) : dateFormat.format(scheduledTime);
            // The format arguments go in the order job id, time, day, which the string resource
            // must match.
            String description = getString(R.string.label_job_scheduled, UserSession.getInstance().getCurrentJobId(), time, date);

            jobStateDescText.setText(description);
            updateServiceType();

        } else {
            // Any other state is handed to the base class with true, letting it move away from the
            // scheduled view when the job has changed.
            updateUserState(jobState, true);
        }
    }

    /* ### Overrides methods goes below */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_mechanic_searching, container, false);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Refreshes on every resume, so a change in job state made while the screen was hidden
        // shows up when the user returns.
        updateScheduledView();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Sets the base class's screen name for this screen, then records the SCHEDULED state.
        screenName = "Scheduled Job Notice";
        updateJobState(JOB_STATE.SCHEDULED);
    }

}
