/*
 * Sizes the pager to the height of its current page and ignores the user's own swipes. Pages are
 * found by the tag "viewpager_item_" plus their position, so each page view must carry that tag. A
 * page change calls requestLayout so that onMeasure runs again for the new page.
 */
package com.garnelor.breakdownservice.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import androidx.viewpager.widget.ViewPager;

public class ResizeableViewPager extends ViewPager {
    public ResizeableViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
        initPageChangeListener();
    }

    private void initPageChangeListener() {
        addOnPageChangeListener(new SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                requestLayout();
            }
        });
    }

    View findCurrentPageView(ViewPager pager) {
        try {
            // Page 2 is looked up by tag viewpager_item_2; with no tagged view the result is null
            // and the pager keeps its given height.
            return pager.findViewWithTag("viewpager_item_" + pager.getCurrentItem());
        } catch (Exception e) {
            return null;
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        View view = findCurrentPageView(this);
        if (view != null) {
            // Measured with unbounded height so the page reports its full content height, which
            // then becomes an exact height for the pager.
            view.measure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
            heightMeasureSpec = MeasureSpec.makeMeasureSpec(view.getMeasuredHeight(), MeasureSpec.EXACTLY);
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        // Both touch methods return false, so swipes never move between pages; pages change only
        // through calls in code.
        return false;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return false;
    }
}
