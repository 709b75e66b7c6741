/*
 * Makes a ViewPager wrap around: when the pager comes to rest on its first or last page after a
 * drag, it jumps to the other end without animation. onPageSelected records the current page, and
 * onPageScrollStateChanged triggers the check, which needs the pager's adapter to be set.
 */
package com.garnelor.breakdownservice.view;

import androidx.viewpager.widget.ViewPager;

public class CircularViewPagerHandler implements ViewPager.OnPageChangeListener {

    private ViewPager viewPager;

    private int position;
    private int scrollState;

    public CircularViewPagerHandler(final ViewPager viewPager) {
        this.viewPager = viewPager;
    }

    private void handleScrollState(final int state) {
        if (state == ViewPager.SCROLL_STATE_IDLE) {
            wrapIfNotSettling();
        }
    }

    private void wrapAround() {
        final int lastIndex = viewPager.getAdapter().getCount() - 1;
        if (position == 0) {
            viewPager.setCurrentItem(lastIndex, false);
        }
        else if (position == lastIndex) {
            viewPager.setCurrentItem(0, false);
        }
    }

    private boolean isSettling() {
        return scrollState == ViewPager.SCROLL_STATE_SETTLING;
    }

    private void wrapIfNotSettling() {
        if (!isSettling()) {
            wrapAround();
        }
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    @Override
    public void onPageSelected(final int position) {
        this.position = position;
    }

    @Override
    public void onPageScrollStateChanged(final int state) {
        handleScrollState(state);
        // The state is stored after handling, so the check sees the previous state. An idle that
        // ends a settle, which is a normal page change, does not wrap. An idle straight after
        // dragging, as when pulling past the first or last page, does wrap.
        scrollState = state;
    }
}
