/*
 * Shows the current session user's job history as a paged list that keeps loading as the user
 * scrolls. loadJobHistory requests ten jobs per page from the job web service and appends them to
 * an adapter that lives as long as the fragment. The fields page, loading, loaded and endReached
 * decide whether another request may start. onResume requests the first page, and the recycler
 * view's load-more callback requests later ones. Tapping a job opens its details with this
 * fragment as the result target, and a cancelled result resets paging.
 */
package com.garnelor.breakdownservice.fragment;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ViewFlipper;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;

import com.garnelor.breakdownservice.R;
import com.garnelor.breakdownservice.UserSession;
import com.garnelor.breakdownservice.adapter.JobHistoryAdapter;
import com.garnelor.breakdownservice.model.JobHistoryResponse;
import com.garnelor.breakdownservice.model.JobSummary;
import com.garnelor.breakdownservice.util.WebServiceUtils;
import com.garnelor.breakdownservice.view.EndlessRecyclerView;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class JobHistoryFragment extends BaseURIFragment {

    /**
     * Zero-based index of the next page to request; it advances only after a 200 response.
     */
    private int page = 0;
    /**
     * Set once a 200 or 404 reply arrives, so onResume does not request again after returning to
     * this screen.
     */
    private boolean loaded = false;
    private boolean endReached = false;
    /**
     * Stops overlapping requests when onResume and the scroll listener both fire before a reply
     * arrives.
     */
    private boolean loading = false;
    private JobHistoryAdapter adapter;
    private ViewFlipper flipper;

    private void loadJobHistory() {
        if (endReached || loading) {
            return;
        }
        loading = true;
        activity.showProgressBar(true);
        // Arguments are the session user ID, the zero-based page and a page size of 10, which the
        // end-of-list check below also assumes.
        WebServiceUtils.getJobWebService(getContext()).getJobHistory(UserSession.getInstance().getUserID(), page, 10, new Callback<JobHistoryResponse>() {
            @Override
            public void success(JobHistoryResponse jobHistoryResponse, Response response) {
                // loading is cleared before the activity check, so a reply that arrives after
                // detaching does not leave later loads blocked.
                loading = false;
                if (!isFragmentActive())
                    return;

                activity.showProgressBar(false);

                if (jobHistoryResponse.getReturnCode() == 200) {
                    if (jobHistoryResponse.List.size() >= 0) {
                        adapter.addJobs(jobHistoryResponse.List);
                    }
                    loaded = true;
                    page++;

                    // The end is judged from the server's own PageNumber and TotalCount. For
                    // example, TotalCount 25 with PageNumber 1 gives 25 <= 20, which is false, so
                    // loading continues; PageNumber 2 gives 25 <= 30, which sets endReached.
                    if (jobHistoryResponse.TotalCount <= (jobHistoryResponse.PageNumber + 1) * 10) {
                        endReached = true;
                    }
                }

                else if (jobHistoryResponse.getReturnCode() == 404) {
                    // A 404 counts as no further jobs rather than an error; the empty-state child
                    // is shown only when no jobs were loaded before.
                    loaded = true;
                    endReached = true;
                    if (adapter.getItemCount() == 0 && flipper.getDisplayedChild() != 1) {
                        flipper.setDisplayedChild(1); //no matches
                    }
                }

                else {
                    // Any other return code, like the failure path below, leaves page and the
                    // flags unchanged, so the next load asks for the same page again.
                    showLoadError();
                }


            }

            @Override
            public void failure(RetrofitError retrofitError) {
                loading = false;
                if (!isFragmentActive())
                    return;
                activity.showProgressBar(false);
                Log.e("JobHisListFrag", "Error getting job history list");
                showLoadError();
            }
        });
    }

    public static JobHistoryFragment newInstance() {
        JobHistoryFragment fragment = new JobHistoryFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    private void showLoadError() {
        AlertDialogFragment dialog = AlertDialogFragment.newInstance(null, getString(R.string.title_load_job_history_unsuccessful));
        dialog.show(activity.getSupportFragmentManager(), "jobhistorylistener");
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 1 is the one attached to the details fragment in onJobClick. Once loaded is
        // false, the next onResume fetches page 0 into the cleared adapter.
        if (requestCode == 1) {
            //Refresh the data
            if (resultCode == Activity.RESULT_CANCELED) {
                loaded = false;
                page = 0;
                endReached = false;
                adapter.clearJobs();
            }

        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        activity.setCurrentFragment(this);

        // Created in onCreate rather than with the view, so loaded jobs survive view recreation
        // and onViewCreated only reattaches them.
        adapter = new JobHistoryAdapter(new JobHistoryAdapter.Listener() {
            @Override
            public void onJobClick(JobSummary job, int position) {
                // getArguments is non-null only because newInstance attaches an empty Bundle; the
                // tapped position is stored there.
                getArguments().putInt("SelectedJobIndex", position);
                Fragment fragment = JobDetailsFragment.newInstance(job.JobRequestID);
                fragment.setTargetFragment(JobHistoryFragment.this, 1); //set target for result so its caught using onActivityResult
                activity.showFragmentIfActive(fragment, true);
            }
        });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_job_history, container, false);
    }

    @Override
    public void onResume() {
        super.onResume();

        if (!loaded) {
            loadJobHistory();
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        LinearLayoutManager layoutManager = new LinearLayoutManager(activity, LinearLayoutManager.VERTICAL, false);
        EndlessRecyclerView recyclerView = (EndlessRecyclerView) view.findViewById(R.id.recyclerView);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(adapter);
        // Scrolling near the end calls loadJobHistory, which returns at once while a request is in
        // flight or once the end is reached.
        recyclerView.setup(new EndlessRecyclerView.Listener() {
            @Override
            public void onLoadMore() {
                loadJobHistory();
            }
        });

        flipper = (ViewFlipper) view.findViewById(R.id.viewFlipperJobHistory);
        // Each new view starts on the list child; the 404 branch may switch to child 1.
        flipper.setDisplayedChild(0);
    }
}
