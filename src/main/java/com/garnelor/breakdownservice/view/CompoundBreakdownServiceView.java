/*
 * Inflates a title-and-description list item into this LinearLayout and fills it from the cbTitle,
 * cbDesc, cbColorTitle and cbColorDesc attributes. The two TextViews found after inflation back
 * the getters and setters, so the text can be changed from code later.
 */
package com.garnelor.breakdownservice.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.garnelor.breakdownservice.R;

public class CompoundBreakdownServiceView extends LinearLayout {

    private TextView descView;
    private TextView titleView;

    public CompoundBreakdownServiceView(Context context, AttributeSet attrs) {
        super(context, attrs);

        final TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.CompoundBreakdownView, 0, 0);
        final String title = typedArray.getString(R.styleable.CompoundBreakdownView_cbTitle);
        final String desc = typedArray.getString(R.styleable.CompoundBreakdownView_cbDesc);
        // White is both the default and the marker for unset, and a colour is applied only when it
        // differs from white. An explicit white attribute therefore leaves the layout's own text
        // colour in place.
        final int colorTitle = typedArray.getColor(R.styleable.CompoundBreakdownView_cbColorTitle, Color.WHITE);
        final int colorDesc = typedArray.getColor(R.styleable.CompoundBreakdownView_cbColorDesc, Color.WHITE);

        typedArray.recycle();

        final LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Attaching to this view as root lets the inflated children be found with findViewById
        // right after.
        inflater.inflate(R.layout.layout_list_item_breakdown_sub_type, this, true);

        titleView = (TextView) findViewById(R.id.textViewTitle);
        descView = (TextView) findViewById(R.id.textViewDesc);

        titleView.setText(title);
        descView.setText(desc);

        if (colorTitle != Color.WHITE) {
            titleView.setTextColor(colorTitle);
        }
        if (colorDesc != Color.WHITE) {
            descView.setTextColor(colorDesc);
        }

        isInEditMode();
    }

    public String getDescription() {
        // The cast holds only while the TextView stores its text as a String; spanned text would
        // throw ClassCastException.
        return (String) descView.getText();
    }

    public String getTitle() {
        return (String) titleView.getText();
    }

    public void setDescription(String description) {
        descView.setText(description);
    }

    public void setTitle(String title) {
        titleView.setText(title);
    }
}
