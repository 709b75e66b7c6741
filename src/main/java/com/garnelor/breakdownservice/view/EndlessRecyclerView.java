/*
 * A RecyclerView that asks its listener for more items as the user scrolls near the end of the
 * list. setup stores the listener and attaches a scroll listener that compares the visible window
 * with the item count. Outside the no-position case, that listener raises onLoadMore once and then
 * waits until the item count grows.
 */
package com.garnelor.breakdownservice.view;

import android.content.Context;
import android.util.AttributeSet;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

public class EndlessRecyclerView extends RecyclerView {

    private Listener listener;

    private boolean fixedSize = true;

    public EndlessRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void setHasFixedSize(boolean hasFixedSize) {

        this.fixedSize = hasFixedSize;
    }

    public void setup(Listener listener) {

        this.listener = listener;

        setHasFixedSize(fixedSize);

        // setup needs a LinearLayoutManager to be set already. Any other manager fails this cast,
        // and no manager at all leaves a null that fails on the first scroll.
        final LinearLayoutManager layoutManager = (LinearLayoutManager) this.getLayoutManager();

        // Each setup call adds another scroll listener with its own state, so calling setup twice
        // doubles the onLoadMore calls.
        addOnScrollListener(new RecyclerView.OnScrollListener() {

            // State is kept per setup call. After a request, loading stays true until
            // totalItemCount grows beyond previousTotal.
            private boolean loading = false;
            private int previousTotal = 0;

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {

                super.onScrolled(recyclerView, dx, dy);

                final int visibleItemCount = layoutManager.getChildCount();
                final int totalItemCount = layoutManager.getItemCount();
                final int firstVisibleItem = layoutManager.findFirstVisibleItemPosition();

                if (loading && totalItemCount > previousTotal) {

                    loading = false;
                    previousTotal = totalItemCount;
                }

                final int loadThreshold = 5;
                // Worked example: with threshold 5, visibleItemCount 0, totalItemCount 20 and
                // firstVisibleItem 15, 20 ≤ 20 triggers a load. NO_POSITION triggers it
                // even while loading.
                if (firstVisibleItem == RecyclerView.NO_POSITION || (!loading && (totalItemCount - visibleItemCount <= (firstVisibleItem + loadThreshold)))) {

                    // Calls the listener stored by the latest setup call, which must not be null.
                    EndlessRecyclerView.this.listener.onLoadMore();

                    // This blocks further loads until the item count grows. If a load adds no
                    // items, only the no-position case can trigger another.
                    loading = true;
                }
            }

        });
    }

    @Override
    public boolean isInEditMode() {

        return true;
    }

    public interface Listener {

        void onLoadMore();
    }
}
