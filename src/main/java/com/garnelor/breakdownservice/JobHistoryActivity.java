/*
 * Shows the signed-in user's job history and its details inside the base activity's fragment
 * container. A user who is not registered is sent to sign-in instead, without an animation. The
 * history list is pushed onto the back stack, so onBackPressed sends the user to the main screen
 * from that list rather than popping to an empty container. It also handles the storage-permission
 * result: a grant starts the receipt download on a showing details fragment, and a denial explains
 * why it is needed and retries or opens the app's settings.
 */
package com.garnelor.breakdownservice;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.fragment.app.Fragment;

import com.garnelor.breakdownservice.fragment.JobDetailsFragment;
import com.garnelor.breakdownservice.fragment.JobHistoryFragment;
import com.garnelor.breakdownservice.util.ToolbarNavigationUtil;

public class JobHistoryActivity extends BaseActivity {

    /**
     * Found in the toolbar by ToolbarNavigationUtil after the up arrow is enabled.
     */
    public ImageButton navigationButton;

    @Override
    public void onBackPressed() {
        // Refreshed from the fragment manager, because the field is not updated when the back
        // stack is popped.
        currentFragment = getCurrentFragment();
        if (currentFragment instanceof JobHistoryFragment) {
            // openMain finishes this activity. This keeps the back press from popping the first
            // back-stack entry and leaving the container empty.
            openMain();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Without registration no layout is set. The activity goes straight to sign-in and
        // finishes.
        if (UserSession.isUserRegistered()) {
            setContentView(R.layout.activity_job_history);

            Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
            ViewGroup toolbarLayout = toolbar.findViewById(R.id.layoutActionBar);

            setSupportActionBar(toolbar);
            getSupportActionBar()
                .setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowTitleEnabled(false);
            navigationButton = (ImageButton) ToolbarNavigationUtil.findNavigationButton(toolbar);
            toolbarLayout.setVisibility(View.VISIBLE);

            // Added to the back stack without animation, so the list appears at once on entry.
            showFragment(JobHistoryFragment.newInstance(), true, false);
        } else {
            startActivityWithTransition(new Intent(this, SignInActivity.class), 0, 0);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                return true;
            case R.id.action_call_us:
                // The empty tag is replaced by the current fragment's screen name, or by "-".
                callForHelp("");
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        // Only request code 2 is handled. Other codes fall through untouched.
        if (requestCode == 2) {
            for (int x = 0; x < permissions.length; x++) {
                final String permission = permissions[x];
                // Each granted permission triggers a download, but only when a JobDetailsFragment
                // is the fragment showing.
                if (grantResults[x] == PackageManager.PERMISSION_GRANTED) {
                    // permission granted, run download task
                    Fragment fragment = getCurrentFragment();
                    if (fragment instanceof JobDetailsFragment) {
                        JobDetailsFragment jobDetailsFragment = (JobDetailsFragment) fragment;
                        jobDetailsFragment.downloadReceipt();
                    }
                } else {
                    // permission rejected
                    AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
                    alertDialogBuilder.setMessage(
                        getString(R.string.read_storage_permission_download_msg))
                        .setPositiveButton(getString(R.string.btn_text_ok),
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // After a denial, Android reports false here when it will no
                                    // longer show the request dialog. In that case the user is
                                    // sent to the app's settings page; otherwise the fragment asks
                                    // again.
                                    if (!ActivityCompat.shouldShowRequestPermissionRationale(JobHistoryActivity.this,
                                        permission)) {
                                        Intent intent = new Intent(
                                            android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                                        intent.setData(Uri.fromParts("package",
                                            JobHistoryActivity.this.getPackageName(), null));
                                        JobHistoryActivity.this.startActivityForResult(
                                            intent, 2);
                                    } else {
                                        dialog.dismiss();
                                        Fragment fragment = getCurrentFragment();
                                        if (fragment instanceof JobDetailsFragment) {
                                            JobDetailsFragment jobDetailsFragment =
                                                (JobDetailsFragment) fragment;
                                            jobDetailsFragment.checkPermissionAndDownload();
                                        }
                                    }
                                }
                            }).setNegativeButton(getString(R.string.btn_text_no_thanks),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        }).setCancelable(false);
                    alertDialogBuilder.show();
                }
            }
        }
    }
}
