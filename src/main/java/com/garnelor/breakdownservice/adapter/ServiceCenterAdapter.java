/*
 * Shows service centers as RecyclerView rows with logo, workshop name, address and distance text.
 * addCenters appends a batch and redraws all rows; nothing here removes centers. Tapping the row,
 * its address or its name passes that row's ServiceCenter to the Listener given at construction.
 */
package com.garnelor.breakdownservice.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.garnelor.breakdownservice.R;
import com.garnelor.breakdownservice.model.ServiceCenter;
import com.garnelor.breakdownservice.util.ImageUtils;

import java.util.ArrayList;
import java.util.List;

public class ServiceCenterAdapter extends RecyclerView.Adapter<ServiceCenterAdapter.ViewHolder> {

        private ArrayList<ServiceCenter> centers = new ArrayList<>();
        private Listener listener;

        public interface Listener{
            void onCenterClick(ServiceCenter serviceCenter);
        }

        public ServiceCenterAdapter(Listener listener){
            this.listener = listener;
        }

        /**
         * The given list's elements are added to this adapter's own list, so later changes to the
         * caller's list do not show until they are added again.
         */
        public void addCenters(List<ServiceCenter> centers){
            this.centers.addAll(centers);
            notifyDataSetChanged();
        }

        @Override
        public void onBindViewHolder(ViewHolder holder, int position) {
            final ServiceCenter center = centers.get(holder.getAdapterPosition());
            ImageUtils.loadImage(holder.logoImage, center.Logo);
            holder.locationText.setText(center.WorkshopName);
            holder.addressText.setText(center.Address);

            // Distance text is shown as given, and a missing value displays "0km" instead of an
            // empty field.
            if(center.Distance == null)
                holder.distanceText.setText("0km");
            else
                holder.distanceText.setText(center.Distance);

            // One listener that captures this bind's center is shared by the row and both text
            // views, so a tap on any of them reports the same center; each rebind replaces it.
            View.OnClickListener listener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ServiceCenterAdapter.this.listener.onCenterClick(center);
                }
            };

            holder.itemView.setOnClickListener(listener);
            holder.addressText.setOnClickListener(listener);
            holder.locationText.setOnClickListener(listener);
        }

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.layout_list_item_detail_location, parent, false);
            ViewHolder holder = new ViewHolder(view);
            return holder;
        }

        @Override
        public int getItemCount() {
            return centers.size();
        }

        public static class ViewHolder extends RecyclerView.ViewHolder {
            public TextView locationText;
            public TextView addressText;
            public TextView distanceText;
            public ImageView logoImage;

            public ViewHolder(View itemView) {
                super(itemView);

                locationText = (TextView) itemView.findViewById(R.id.textViewLocation);
                addressText = (TextView) itemView.findViewById(R.id.textViewAddress);
                distanceText = (TextView) itemView.findViewById(R.id.textViewDistance);
                logoImage = (ImageView) itemView.findViewById(R.id.imageView);
            }
        }
}
