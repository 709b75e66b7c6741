/*
 * A ViewPager that tells a registered listener when the user lifts a finger from a gesture the
 * pager handles itself.
 */
package com.garnelor.breakdownservice.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.viewpager.widget.ViewPager;

public class CustomViewPager extends ViewPager {

    OnUserTouchListener touchListener;

    float touchDownX;

    public CustomViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {

        // Masking strips the pointer bits so only the action code is compared.
        if ((event.getAction() & MotionEvent.ACTION_MASK) == MotionEvent.ACTION_DOWN) {
            touchDownX = event.getX();
        }

        return super.onInterceptTouchEvent(event);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {

        // Only gestures delivered to the pager's own onTouchEvent count, meaning those it
        // intercepted or that no child consumed. A tap that a child handles never reaches here.
        if ((event.getAction() & MotionEvent.ACTION_MASK) == MotionEvent.ACTION_UP) {
            notifyTouchUp();
        }

        return super.onTouchEvent(event);
    }

    /**
     * This overloads rather than overrides View.setOnTouchListener, since the parameter type
     * differs, so the standard touch listener slot is unaffected.
     */
    public void setOnTouchListener(OnUserTouchListener touchListener) {

        this.touchListener = touchListener;
    }

    private void notifyTouchUp() {

        if (touchListener != null) {
            touchListener.onUserTouch();
        }
    }

    public interface OnUserTouchListener {

        void onUserTouch();
    }

}
