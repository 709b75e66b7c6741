/*
 * Screen shown while help is being found for a job. It reads the current user state from
 * UserSession and then either updates the questionnaire's job state or replaces itself with the
 * pending or scheduled job screen. handleJobState runs once when the view is created. It runs
 * again whenever refreshState, reloadState or recheckState is called; all three do the same thing.
 * Screen replacements are skipped while the activity is paused.
 */
package com.garnelor.breakdownservice.fragment;

import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.garnelor.breakdownservice.R;
import com.garnelor.breakdownservice.UserSession;

public class MechanicSearchingFragment extends BaseQuestionnaireFragment {

    public static MechanicSearchingFragment newInstance() {
        return new MechanicSearchingFragment();
    }

    private void handleJobState() {
        // Statuses 2, 11 and 5 only update the job state. Status 3 updates it and opens the
        // pending screen 2000 ms later, 12 and 4 replace this screen at once, and 0 and 9 reset
        // the user state. Any other value does nothing.
        int jobStatus = UserSession.getInstance().getCurrentUserState();
        if (jobStatus == 2)
            updateJobState(JOB_STATE.START);
        else if (jobStatus == 11)
            updateJobState(JOB_STATE.ASSIGN);
        else if (jobStatus == 5)
            updateJobState(JOB_STATE.ASSIGN);

        else if (jobStatus == 3) {
            updateJobState(JOB_STATE.ACCEPT);

            //show the pending job screen 2 sec later
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    // These checks run when the 2000 ms delay expires, not when it is posted. A
                    // screen that has already moved to PendingJobFragment in the meantime is
                    // therefore not replaced again.
                    if (!activity.isPaused)
                        if (!(activity.getCurrentFragment() instanceof PendingJobFragment)) {
                            replaceFragment(PendingJobFragment.newInstance(), false);
                    }
                }
            }, 2000);
        }


        else if (jobStatus == 12) {
            // Skipped while isPaused is set. A later refreshState, reloadState or recheckState call
            // runs the same check again.
            if (!activity.isPaused)
                replaceFragment(ScheduledJobFragment.newInstance(UserSession.getInstance().getScheduledTime()), false);
        }

        else if (jobStatus == 4) {
            if (!activity.isPaused) {
                replaceFragment(PendingJobFragment.newInstance(), false);
            }
        }

        else if (jobStatus == 0 || jobStatus == 9) {
            updateUserState(0, true);
        }
    }

    public void refreshState() {
        handleJobState();
    }

    public void reloadState() {
        handleJobState();
    }

    public void recheckState() {
        handleJobState();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_mechanic_searching, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Set before handleJobState, which may replace this fragment straight away.
        screenName = "Searching For Help";

        handleJobState();

        activity.trackScreen("Show searching for mechanic");
    }


    @Override
    protected boolean shouldShowToolbar() {
        return false;
    }
}
