/*
 * Shows accident guide entries as a list, each with title and description taken from string
 * resource ids, an optional step label and a separator between entries. The adapter keeps the list
 * passed to its constructor, so later changes to that list need a notify call before they appear.
 */
package com.garnelor.breakdownservice.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.garnelor.breakdownservice.R;
import com.garnelor.breakdownservice.model.ResourceCenter.CarAccidentGuideModel;

import java.util.ArrayList;

public class CarAccidentGuideDetailsAdapter extends RecyclerView.Adapter<CarAccidentGuideDetailsAdapter.ViewHolder> {

    private ArrayList<CarAccidentGuideModel> models;

    public CarAccidentGuideDetailsAdapter(ArrayList<CarAccidentGuideModel> models) {
        this.models = models;
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        final CarAccidentGuideModel model = models.get(holder.getAdapterPosition());
        holder.descriptionView.setText(model.getDescResId());
        holder.titleView.setText(model.getTitleResId());
        if (model.isShowStepNumber()) {
            // Steps are numbered by row position, starting at 1: the first row reads step 1 and
            // the third reads step 3, even if earlier rows hide their step label.
            holder.stepView.setText(String.format(holder.context.getString(R.string.label_step), position + 1));
            holder.stepView.setVisibility(View.VISIBLE);
        } else {
            // GONE rather than INVISIBLE, so a hidden step label takes no space in the row.
            holder.stepView.setVisibility(View.GONE);
        }

        // Show horizontal separator if it is not the last item
        holder.separatorView.setVisibility(holder.getAdapterPosition() != models.size() - 1 ? View.VISIBLE : View.GONE);
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.layout_list_item_car_accident, parent, false);
        return new ViewHolder(parent.getContext(), view);
    }

    @Override
    public int getItemCount() {
        return models.size();
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {

        private TextView stepView;
        private TextView titleView;
        private TextView descriptionView;
        private View separatorView;

        private Context context;

        /**
         * Private, yet still callable from onCreateViewHolder because the holder is nested in this
         * adapter.
         */
        private ViewHolder(Context context, View itemView) {
            super(itemView);
            this.stepView = itemView.findViewById(R.id.textViewStep);
            this.titleView = itemView.findViewById(R.id.textViewTitle);
            this.descriptionView = itemView.findViewById(R.id.textViewDesc);
            this.separatorView = itemView.findViewById(R.id.viewSeparatorHorizontal);
            this.context = context;
        }
    }
}
