/*
 * Shows a yes/no confirmation dialog for cancelling a job, using the activity's string resources
 * for the title and buttons and handing the caller's listener to the dialog.
 */
package com.garnelor.breakdownservice.util;

import com.garnelor.breakdownservice.BaseActivity;
import com.garnelor.breakdownservice.R;
import com.garnelor.breakdownservice.fragment.YesNoDialogFragment;

public class AlertUtils {

    public static void showCancelJobDialog(BaseActivity activity, YesNoDialogFragment.YesNoDialogListener listener) {
        YesNoDialogFragment yesNoDialog = YesNoDialogFragment.newInstance(null,
                activity.getString(R.string.title_cancel_job_confirmation),
                activity.getString(R.string.btn_text_go_back),
                activity.getString(R.string.btn_text_yes),
                listener);

        // The tag names this dialog in the activity's support fragment manager.
        yesNoDialog.show(activity.getSupportFragmentManager(), "CancelJobDialog");
    }

}
