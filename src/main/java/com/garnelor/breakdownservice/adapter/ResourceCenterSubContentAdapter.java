/*
 * Lists resource center entries whose icons switch between grey and colored images as they are
 * touched and tapped. Each bind resets a row to its grey image and white title. A touch listener
 * swaps in the colored image on press and back to grey on release or cancel. A click keeps the
 * colored image, turns the title red and calls the Listener with the row's position half a second
 * later.
 */
package com.garnelor.breakdownservice.adapter;

import android.os.Handler;
import android.os.SystemClock;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.garnelor.breakdownservice.R;
import com.garnelor.breakdownservice.model.ResourceCenter.ResourceCenterSubContentModel;
import com.garnelor.breakdownservice.util.ImageUtils;

import java.util.ArrayList;

public class ResourceCenterSubContentAdapter extends RecyclerView.Adapter<ResourceCenterSubContentAdapter.ViewHolder> {

        private ArrayList<ResourceCenterSubContentModel> models;
        private Listener listener;
        /**
         * Shared by every row, so the one-second guard in onClick blocks taps on any item, not
         * just the one tapped last.
         */
        private long lastClickTime = 0;

        public interface Listener{
            void onItemClick(int position);
        }

        public ResourceCenterSubContentAdapter(ArrayList<ResourceCenterSubContentModel> models, Listener listener){
            this.models = models;
            this.listener = listener;
        }

        @Override
        public void onBindViewHolder(final ViewHolder holder, int position) {
            final ResourceCenterSubContentModel model = models.get(position);

            holder.titleText.setText(model.getTitleResId());
            ImageUtils.setImageResource(holder.imageView, model.getImageGreyResId());
            // Resets the red title that a previous click on this recycled row left behind.
            holder.titleText.setTextColor(holder.itemView.getResources().getColor(R.color.theme_color_white));
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if(listener != null) {
                        // With elapsed realtime, a tap 800 ms after the last accepted one returns
                        // here, while one at 1200 ms goes ahead; taps are also ignored while no
                        // listener is set.
                        if (SystemClock.elapsedRealtime() - lastClickTime < 1000)
                            return;
                        lastClickTime = SystemClock.elapsedRealtime();

                        ImageUtils.setImageResource(holder.imageView, model.getImageResId());
                        holder.titleText.setTextColor(holder.itemView.getResources().getColor(R.color.theme_color_red));

                        // The callback runs 500 ms later on the current thread's looper and reads
                        // the position at that time, so it reflects any moves in between.
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                listener.onItemClick(holder.getAdapterPosition());
                            }
                        }, 500);
                    }
                }
            });

            holder.itemView.setOnTouchListener(new View.OnTouchListener() {

                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    switch (event.getAction()) {
                        case MotionEvent.ACTION_DOWN:
                            ImageUtils.setImageResource(holder.imageView, model.getImageResId());
                            break;

                        case MotionEvent.ACTION_UP:
                        case MotionEvent.ACTION_CANCEL:
                            ImageUtils.setImageResource(holder.imageView, model.getImageGreyResId());
                            break;
                    }
                    // Returning false leaves the event to the view's own handling, so the click
                    // still fires. On release the grey image is set first, and onClick then puts
                    // the colored one back.
                    return false;
                }
            });
        }

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.layout_list_item_resource_center_sub_content, parent, false);
            ViewHolder holder = new ViewHolder(view);
            return holder;
        }

        @Override
        public int getItemCount() {
            return models.size();
        }

        public static class ViewHolder extends RecyclerView.ViewHolder {
            public TextView titleText;
            public ImageView imageView;

            private ViewHolder(View itemView) {
                super(itemView);

                titleText = itemView.findViewById(R.id.textViewTitle);
                imageView = itemView.findViewById(R.id.imageViewResourceCenter);
            }
        }
}
