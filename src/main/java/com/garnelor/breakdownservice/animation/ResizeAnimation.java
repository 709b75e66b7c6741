/*
 * Animates a view's layout height from startHeight to targetHeight. Each frame it writes the
 * interpolated height into the view's layout params and requests a layout, and willChangeBounds
 * reports true because the view's size changes.
 */
package com.garnelor.breakdownservice.animation;

import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Transformation;

public class ResizeAnimation extends Animation {
    int startHeight;
    final int targetHeight;
    View view;

    public ResizeAnimation(View view, int targetHeight, int startHeight) {
        this.view = view;
        this.targetHeight = targetHeight;
        this.startHeight = startHeight;
    }

    @Override
    protected void applyTransformation(float interpolatedTime, Transformation t) {
        // This is a linear mix truncated to int: start 100, target 300 and time 0.25 give 100 +
        // 200 * 0.25 = 150.
        int newHeight = (int) (this.startHeight + (this.targetHeight - this.startHeight) * interpolatedTime);
        this.view.getLayoutParams().height = newHeight;
        this.view.requestLayout();
    }

    @Override
    public boolean willChangeBounds() {
        return true;
    }
}
