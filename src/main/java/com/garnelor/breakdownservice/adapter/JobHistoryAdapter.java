/*
 * Shows past jobs as RecyclerView rows. Callers append a batch with addJobs or empty the list with
 * clearJobs, and either call redraws every row. Binding fills a row's date, service type and
 * charge, then picks one of three ViewFlipper children from the job's cancelled flag and rating. A
 * tap on the row or its transparent overlay reports the job and its current position to the
 * Listener given at construction.
 */
package com.garnelor.breakdownservice.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.ViewFlipper;

import androidx.recyclerview.widget.RecyclerView;

import com.garnelor.breakdownservice.R;
import com.garnelor.breakdownservice.model.JobSummary;
import com.garnelor.breakdownservice.view.RatingBarView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class JobHistoryAdapter extends RecyclerView.Adapter<JobHistoryAdapter.ViewHolder> {

    private ArrayList<JobSummary> jobs = new ArrayList<>();
    private Listener listener;
    /**
     * Static, so one formatter is built from the first bound row's string resource and then kept
     * for every adapter instance in the process.
     */
    private static SimpleDateFormat dateFormat;

    public interface Listener{
        void onJobClick(JobSummary jobSummary, int position);
    }

    public JobHistoryAdapter(Listener listener){
        this.listener = listener;
    }

    public void addJobs(List<JobSummary> jobs){
        this.jobs.addAll(jobs);
        notifyDataSetChanged();
    }

    public void clearJobs(){
        this.jobs.clear();
        notifyDataSetChanged();
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, final int position) {
        final JobSummary job = jobs.get(holder.getAdapterPosition());

        if(dateFormat == null)
            dateFormat = new SimpleDateFormat(holder.context.getString(R.string.label_job_timestamp), Locale.ENGLISH);
        holder.dateTimeText.setText(dateFormat.format(job.CreatedTimestamp));

        holder.serviceTypeText.setText(job.BreakdownType);

        // Paid jobs show the currency label and the charge to two decimals: a charge of 12.5 gives
        // the label followed by "12.50". Jobs marked no-payment show a fixed label instead.
        if(!job.IsNoPayment)
            holder.chargesText.setText(String.format(Locale.ENGLISH, "%s %.2f", holder.context.getString(R.string.label_rm), job.Charge));
        else
            holder.chargesText.setText(holder.context.getString(R.string.label_no_payment));



        // Child 0 is shown for cancelled jobs whatever their rating. Otherwise the rating is
        // truncated to int, so 3.7 shows child 2 with 3 stars, while 0.5 truncates to 0 and falls
        // through to child 1.
        if(job.IsJobCancelled){
            holder.viewFlipper.setDisplayedChild(0);
        }else if((int)job.Rating > 0){
            holder.viewFlipper.setDisplayedChild(2);
            holder.ratingBar.setStar((int)job.Rating);
        }else{
            holder.viewFlipper.setDisplayedChild(1);
        }

        // The job is captured when the row is bound, but the position is read when the row is
        // tapped, so it reflects any moves made since binding.
        View.OnClickListener listener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                JobHistoryAdapter.this.listener.onJobClick(job, holder.getAdapterPosition());
            }
        };

        holder.transparentView.setOnClickListener(listener);
        holder.itemView.setOnClickListener(listener);
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.layout_list_item_job_history, parent, false);
        ViewHolder holder = new ViewHolder(parent.getContext(), view);
        return holder;
    }

    @Override
    public int getItemCount() {
        return jobs.size();
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        public TextView dateTimeText;
        public TextView serviceTypeText;
        public TextView chargesText;
        public RatingBarView ratingBar;
        public ViewFlipper viewFlipper;
        public View transparentView;
        public Context context;

        public ViewHolder(Context context, View itemView) {
            super(itemView);

            dateTimeText = (TextView) itemView.findViewById(R.id.textViewDateTime);
            serviceTypeText = (TextView) itemView.findViewById(R.id.textViewServiceType);
            chargesText = (TextView) itemView.findViewById(R.id.textViewCharges);
            ratingBar = (RatingBarView) itemView.findViewById(R.id.ratingBar);
            viewFlipper = (ViewFlipper) itemView.findViewById(R.id.viewFlipper);
            transparentView = itemView.findViewById(R.id.viewTransparent);

            // The rating bar is only set from bound data in this adapter, so it is made
            // unclickable here once per holder.
            ratingBar.setClickable(false);

            this.context = context;
        }
    }
}
