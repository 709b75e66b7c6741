/*
 * Builds a row with a title, a description and an optional right icon from the td* attributes,
 * inflated into this RelativeLayout. Colours, icon and icon visibility are applied once in the
 * constructor. After that, the getters and setters work on the kept views, and taps on the icon's
 * wrapping layout are passed on to the icon.
 */
package com.garnelor.breakdownservice.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.garnelor.breakdownservice.R;

public class CompoundTitleAndDescView extends RelativeLayout {

    private TextView titleView;
    private TextView descView;
    private ImageView iconView;
    private ViewGroup layoutIcon;

    public CompoundTitleAndDescView(Context context, AttributeSet attrs) {
        super(context, attrs);

        final TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.CompoundTitleAndDescView, 0, 0);
        final String title = typedArray.getString(R.styleable.CompoundTitleAndDescView_tdTitle);
        final String desc = typedArray.getString(R.styleable.CompoundTitleAndDescView_tdDesc);
        final Drawable icon = typedArray.getDrawable(R.styleable.CompoundTitleAndDescView_tdIcon);
        // 0 = visible, 1 = invisible, 2 = gone
        final int enableIcon = typedArray.getInteger(R.styleable.CompoundTitleAndDescView_tdIconVisibility, icon == null ? 2 : 0);
        final int colorTitle = typedArray.getColor(R.styleable.CompoundTitleAndDescView_tdTitleColor, Color.BLACK);
        // Black is the default and the marker for unset, and only non-black colours are applied,
        // so an explicit black keeps the layout's own colours.
        final int colorDesc = typedArray.getColor(R.styleable.CompoundTitleAndDescView_tdDescColor, Color.BLACK);

        typedArray.recycle();

        final LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.layout_list_item_title_desc, this, true);

        titleView = (TextView) findViewById(R.id.textViewTitle);
        descView = (TextView) findViewById(R.id.textViewDesc);
        iconView = (ImageView) findViewById(R.id.icon);
        layoutIcon = (ViewGroup) findViewById(R.id.layoutIcon);

        titleView.setText(title);
        descView.setText(desc);

        if (colorTitle != Color.BLACK) {
            titleView.setTextColor(colorTitle);
        }
        if (colorDesc != Color.BLACK) {
            descView.setTextColor(colorDesc);
        }

        isInEditMode();

        if (icon != null) {
            iconView.setBackground(icon);
        }

        // A value outside 0 to 2 matches no case and leaves the icon's visibility as the layout
        // defines it.
        switch (enableIcon) {
            case 0:
                iconView.setVisibility(View.VISIBLE);
                break;

            case 1:
                iconView.setVisibility(View.INVISIBLE);
                break;

            case 2:
                iconView.setVisibility(View.GONE);
                break;
        }

        // Taps on the larger icon container are forwarded to the icon, so a click listener set on
        // getRightIcon() also fires for taps around it.
        layoutIcon.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {

                iconView.performClick();
            }
        });
    }

    public String getDescription() {
        // String.valueOf accepts any CharSequence, spanned text included.
        return String.valueOf(descView.getText());
    }

    /**
     * Returns the live TextView, so callers can style or change it directly.
     */
    public TextView getDescriptionTextView() {
        return descView;
    }

    public ImageView getRightIcon() {
        return iconView;
    }

    public String getTitle() {
        return String.valueOf(titleView.getText());
    }

    public void setDescription(String description) {
        descView.setText(description);
    }

    public void setImageVisible(boolean visible) {
        // Hiding uses GONE, so the icon's space collapses; INVISIBLE can only be reached through
        // the attribute.
        iconView.setVisibility(visible == true ? View.VISIBLE : View.GONE);
    }

    public void setTitle(String title) {
        titleView.setText(title);
    }
}
