/*
 * Inflates a resource-centre list item and fills it once from the rcTitle and rcIcon attributes.
 * No views are kept in fields and there are no setters, so the title and icon cannot be changed
 * through this class after construction.
 */
package com.garnelor.breakdownservice.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.garnelor.breakdownservice.R;

public class CompoundResourceCenterView extends RelativeLayout {

    public CompoundResourceCenterView(Context context, AttributeSet attrs) {
        super(context, attrs);

        final TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.CompoundResourceCenterView, 0, 0);
        final String title = typedArray.getString(R.styleable.CompoundResourceCenterView_rcTitle);
        final Drawable icon = typedArray.getDrawable(R.styleable.CompoundResourceCenterView_rcIcon);

        typedArray.recycle();

        final LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.layout_list_item_resource_center, this, true);

        TextView titleView = (TextView) findViewById(R.id.textViewTitle);
        ImageView iconView = (ImageView) findViewById(R.id.imageViewIcon);

        titleView.setText(title);

        // The icon becomes the ImageView's background, stretched to its bounds; without rcIcon the
        // layout's default look remains.
        if (icon != null) {
            iconView.setBackground(icon);
        }

        isInEditMode();
    }
}
