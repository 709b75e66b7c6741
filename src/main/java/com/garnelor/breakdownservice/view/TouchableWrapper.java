/*
 * Wraps child views so that a listener hears each touch down and touch up before the frame
 * dispatches the event as usual. The listener's return values are ignored and cannot keep the
 * event from the children. Moves and cancels go only to the children.
 */
package com.garnelor.breakdownservice.view;

import android.content.Context;
import android.view.MotionEvent;
import android.widget.FrameLayout;

public class TouchableWrapper extends FrameLayout {

    public interface CustomTouchListener {
        boolean onTouchDown(MotionEvent ev);
        boolean onTouchUp(MotionEvent ev);
    }

    private CustomTouchListener touchListener;

    public TouchableWrapper(Context context) {
        super(context);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Multi-touch pointer down and up actions match neither case, so only the first finger's
        // down and the last finger's up reach the listener.
        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN:
                if (touchListener != null) {
                    touchListener.onTouchDown(ev);
                }
                break;

            case MotionEvent.ACTION_UP:
                if (touchListener != null) {
                    touchListener.onTouchUp(ev);
                }
                break;
        }
        return super.dispatchTouchEvent(ev);
    }

    public void setCustomTouchListener(CustomTouchListener listener) {
        this.touchListener = listener;
    }
}
