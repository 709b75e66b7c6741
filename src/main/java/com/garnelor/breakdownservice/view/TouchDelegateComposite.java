package com.garnelor.breakdownservice.view;

import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.TouchDelegate;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * This TouchDelegate class allows to combine as many delegates as necessary.
 */
public class TouchDelegateComposite extends TouchDelegate {

    /**
     * The composite's own bounds are empty. It only forwards events to its delegates.
     */
    private static final Rect EMPTY_RECT = new Rect();
    private final List<TouchDelegate> delegates = new ArrayList<TouchDelegate>();

    /**
     * Constructs a new TouchDelegateComposite for the specified View.
     */
    private TouchDelegateComposite(View uiView) {
        super(EMPTY_RECT, uiView);
    }

    /**
     * Appends a new <code>TouchDelegate</code> to this composite.
     *
     * @param delegate the delegate to append to this composite
     */
    private void addDelegate(TouchDelegate delegate) {
        if (delegate != null) delegates.add(delegate);
    }

    /**
     * Expand a view's touch area.
     *
     * @param uiView      the view to get a TouchDelegate for
     * @param touchTarget the view on which the update is posted
     * @param expand      Expand the touch area by this pixel count.
     */
    public static void expandTouchArea(
            final View uiView, final View touchTarget, final float expand) {
        // Posted so the hit rect is read on the UI thread after pending layout, when bounds are
        // set.
        touchTarget.post(new Runnable() {
            @Override
            public void run() {
                Rect bounds = new Rect();
                // Side effect: the view is re-enabled every time its area is expanded.
                uiView.setEnabled(true);
                uiView.getHitRect(bounds);

                // Rect fields are ints, so each compound assignment truncates. For example, with
                // top at 100 and expand at 10.7, 100 - 10.7 = 89.3, and top becomes 89.
                bounds.top -= expand;
                bounds.left -= expand;
                bounds.right += expand;
                bounds.bottom += expand;

                // The delegate is installed on the parent, and only when the parent is a View.
                if (View.class.isInstance(uiView.getParent())) {
                    TouchDelegate touchDelegate = ((View) uiView.getParent()).getTouchDelegate();
                    TouchDelegate delegate = new TouchDelegate(bounds, uiView);
                    if (touchDelegate != null) {
                        // Keeps any delegate already on the parent. It appends to an existing
                        // composite, or wraps the old delegate and the new one together. Calling
                        // this twice for one view adds a second delegate.
                        if (TouchDelegateComposite.class.isInstance(touchDelegate)) {
                            TouchDelegateComposite.class.cast(touchDelegate).addDelegate(delegate);
                        } else {
                            TouchDelegateComposite composite = new TouchDelegateComposite(uiView);
                            composite.addDelegate(touchDelegate);
                            composite.addDelegate(delegate);
                            touchDelegate = composite;
                        }
                    } else
                        touchDelegate = delegate;
                    ((View) uiView.getParent()).setTouchDelegate(touchDelegate);
                }
            }
        });
    }

    /**
     * Forwards the touch event to the delegates.
     *
     * @param event The touch event received by the parent.
     * @return true if any of the delegates consumed the touch event; otherwise false
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        float x = event.getX();
        float y = event.getY();

        boolean res = false;

        for (TouchDelegate delegate : delegates) {
            // Restores the original coordinates before each delegate, because a TouchDelegate may
            // shift the event's location.
            event.setLocation(x, y);
            // The delegate is called before res is checked, so every delegate receives the event
            // even after one has consumed it.
            if (delegate.onTouchEvent(event) || res) res = true;
        }

        return res;
    }
}
