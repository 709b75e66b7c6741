/*
 * Follows the same flow as the service variant, but in a RelativeLayout with an icon. The
 * attributes are read once, the layout is inflated into this view, and the two TextViews and the
 * ImageView found afterwards back the getters and setters. The title and description can be
 * changed later through setters, and the icon through setIcon or the view that getIcon returns.
 */
package com.garnelor.breakdownservice.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.garnelor.breakdownservice.R;
import com.garnelor.breakdownservice.util.ImageUtils;

/**
 * Uses the same CompoundBreakdownView attributes as CompoundBreakdownServiceView, plus the cbIcon
 * attribute. It is inflated into layout_list_item_breakdown_type.
 */
public class CompoundBreakdownTypeView extends RelativeLayout {

    private TextView descView;
    private TextView titleView;
    private ImageView iconView;

    public CompoundBreakdownTypeView(Context context, AttributeSet attrs) {
        super(context, attrs);

        final TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.CompoundBreakdownView, 0, 0);
        final String title = typedArray.getString(R.styleable.CompoundBreakdownView_cbTitle);
        final String desc = typedArray.getString(R.styleable.CompoundBreakdownView_cbDesc);
        // cbIcon is read only by this view. The service view ignores it.
        final Drawable icon = typedArray.getDrawable(R.styleable.CompoundBreakdownView_cbIcon);
        final int colorTitle = typedArray.getColor(R.styleable.CompoundBreakdownView_cbColorTitle, Color.WHITE);
        // As in the service view, white means unset, so an explicit white keeps the layout's own
        // text colour.
        final int colorDesc = typedArray.getColor(R.styleable.CompoundBreakdownView_cbColorDesc, Color.WHITE);

        typedArray.recycle();

        final LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.layout_list_item_breakdown_type, this, true);

        titleView = (TextView) findViewById(R.id.textViewTitle);
        descView = (TextView) findViewById(R.id.textViewDesc);
        iconView = (ImageView) findViewById(R.id.imageViewIcon);

        titleView.setText(title);
        descView.setText(desc);

        if (colorTitle != Color.WHITE) {
            titleView.setTextColor(colorTitle);
        }
        if (colorDesc != Color.WHITE) {
            descView.setTextColor(colorDesc);
        }

        isInEditMode();

        // The attribute icon is set as the ImageView's background, not its image, so it is
        // stretched to the view's bounds. Without cbIcon, the layout's own look stays.
        if (icon != null) {
            iconView.setBackground(icon);
        }
    }

    public String getDescription() {
        // The cast holds only while the text is stored as a String; spanned text would throw
        // ClassCastException.
        return (String) descView.getText();
    }

    /**
     * Returns the live ImageView, so callers can set listeners or images on it directly.
     */
    public ImageView getIcon() {
        return iconView;
    }

    public String getTitle() {
        return (String) titleView.getText();
    }

    public void setDescription(String description) {
        descView.setText(description);
    }

    /**
     * Takes a drawable resource id and hands it to ImageUtils, whereas the constructor sets the
     * cbIcon drawable as the background.
     */
    public void setIcon(int resId) {
        ImageUtils.setImageResource(iconView, resId);
    }

    public void setTitle(String title) {
        titleView.setText(title);
    }
}
