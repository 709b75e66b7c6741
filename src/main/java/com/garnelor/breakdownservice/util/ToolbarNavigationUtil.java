/*
 * Returns the first ImageButton among the toolbar's direct children, or null when there is none.
 * When the toolbar had no navigation content description, a temporary one is set for the search
 * and cleared afterwards, so it ends as it started.
 */
package com.garnelor.breakdownservice.util;

import android.text.TextUtils;
import android.view.View;
import android.widget.ImageButton;

import androidx.appcompat.widget.Toolbar;

import java.util.ArrayList;

public class ToolbarNavigationUtil {

    public static View findNavigationButton(Toolbar toolBar) {
        boolean hasContentDescription = !TextUtils.isEmpty(toolBar.getNavigationContentDescription());
        String navBtnContentDescription = hasContentDescription ? toolBar.getNavigationContentDescription().toString() : "navigationIcon";
        toolBar.setNavigationContentDescription(navBtnContentDescription);
        ArrayList<View> potentialViews = new ArrayList<View>();
        // Children are scanned in order, so any ImageButton placed before the navigation button
        // would be returned instead.
        for (int i = 0; i < toolBar.getChildCount(); ++i) {
            View currentView = toolBar.getChildAt(i);
            boolean isImageButton = currentView instanceof ImageButton;
            if (isImageButton) {
                potentialViews.add(currentView);
            }
        }
        View navigationBtn = null;
        if (potentialViews.size() > 0) {
            navigationBtn = potentialViews.get(0);
        }
        if (!hasContentDescription) {
            toolBar.setNavigationContentDescription(null);
        }
        return navigationBtn;
    }

}
