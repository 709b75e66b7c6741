/*
 * Shows a scrolling list of batteries, one row each with image, brand, description, model, price
 * and an optional monthly instalment. Taps on a row's specs and select buttons are passed to the
 * Listener given at construction. Rows only accumulate through addBatteries, which rebinds the
 * whole list.
 */
package com.garnelor.breakdownservice.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.garnelor.breakdownservice.R;
import com.garnelor.breakdownservice.model.Battery;
import com.garnelor.breakdownservice.util.ImageUtils;
import com.garnelor.breakdownservice.util.MiscUtils;

import java.util.ArrayList;
import java.util.List;

public class BatteryListAdapter extends RecyclerView.Adapter<BatteryListAdapter.ViewHolder> {

    /**
     * Grows only through addBatteries; nothing here removes entries.
     */
    private ArrayList<Battery> batteries = new ArrayList<>();

    private Listener listener;

    public BatteryListAdapter(Listener listener) {
        this.listener = listener;
    }

    /**
     * Appends rather than replaces, so passing the same batteries twice shows them twice.
     * notifyDataSetChanged rebinds every visible row.
     */
    public void addBatteries(List<Battery> batteries) {
        this.batteries.addAll(batteries);
        notifyDataSetChanged();
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        final Battery battery = batteries.get(holder.getAdapterPosition());

        ImageUtils.loadImage(holder.imageView, battery.Image);
        holder.titleView.setText(battery.Brand);
        holder.descriptionView.setText(battery.Description);
        holder.modelView.setText(battery.Model);
        // Price must be a numeric string: "120.5" is parsed to 120.5 before formatting, while null
        // or non-numeric text makes parseDouble throw during binding.
        holder.priceView.setText("RM " + MiscUtils.formatTwoDecimals(Double.parseDouble(battery.Price)));

        // Check if the monthly instalment information exists for this battery
        if (battery.InstalmentPerMonth == null || battery.InstalmentPerMonth.isEmpty()) {
            // Rows are recycled, so the text is cleared explicitly or a previous battery's
            // instalment would remain visible.
            holder.instalmentView.setText("");
        } else {
            // Set instalment amount per month, accounting for text templates
            String instalmentPerMonth = String.format(holder.instalmentView.getContext().getString(R.string.label_instalment), "RM " + battery.InstalmentPerMonth);
            holder.instalmentView.setText(instalmentPerMonth);
        }

        // Listeners are set again on every bind so a recycled row reports its current battery, not
        // the one it showed before.
        holder.specsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                listener.onSpecsClicked(battery);
            }
        });

        holder.selectButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The position is read at click time, so it reflects moves since binding; it can
                // be RecyclerView.NO_POSITION (-1) if the row is no longer in the data.
                listener.onBatterySelected(battery, holder.getAdapterPosition());
            }
        });
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because the RecyclerView attaches the row itself.
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.layout_list_item_battery, parent, false);
        return new ViewHolder(parent.getContext(), view);
    }

    @Override
    public int getItemCount() {
        return batteries.size();
    }

    /**
     * Implemented by the screen that hosts the list; the adapter calls it from the button
     * listeners set in onBindViewHolder.
     */
    public interface Listener {
        void onSpecsClicked(Battery battery);
        void onBatterySelected(Battery battery, int position);
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {

        public ImageView imageView;
        public TextView titleView;
        public TextView descriptionView;
        public TextView modelView;
        public TextView priceView;
        public TextView instalmentView;
        public Button specsButton;
        public Button selectButton;

        public Context context;

        public ViewHolder(Context context, View itemView) {
            super(itemView);
            this.imageView = itemView.findViewById(R.id.imageView);
            this.titleView = itemView.findViewById(R.id.textViewTitle);
            this.descriptionView = itemView.findViewById(R.id.textViewDesc);
            this.modelView = itemView.findViewById(R.id.textViewModel);
            this.priceView = itemView.findViewById(R.id.textViewPrice);
            this.instalmentView = itemView.findViewById(R.id.textViewInstalment);
            this.specsButton = itemView.findViewById(R.id.btnCheckSpecs);
            this.selectButton = itemView.findViewById(R.id.btnSelect);
            this.context = context;
        }
    }
}
