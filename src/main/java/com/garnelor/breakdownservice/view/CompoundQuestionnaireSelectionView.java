/*
 * Shows one questionnaire choice as a single title line, read from the selectionTitle attribute or
 * set later through setText. Both paths pass the text through MiscUtils.normalizeTitleCase before
 * it is displayed, so the shown title never bypasses it.
 */
package com.garnelor.breakdownservice.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.garnelor.breakdownservice.R;
import com.garnelor.breakdownservice.util.MiscUtils;

public class CompoundQuestionnaireSelectionView extends LinearLayout {

    private TextView titleView;

    public CompoundQuestionnaireSelectionView(Context context) {
        // For views built in code: with null attributes the styled lookup finds no title, so null
        // is passed to normalizeTitleCase as it is.
        this(context, null);
    }

    public CompoundQuestionnaireSelectionView(Context context, AttributeSet attrs) {
        super(context, attrs);

        final TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.CompoundQuestionnaireSelectionView, 0, 0);

        final String title = typedArray.getString(R.styleable.CompoundQuestionnaireSelectionView_selectionTitle);

        typedArray.recycle();

        final LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        inflater.inflate(R.layout.layout_selection_item_questionnaire, this, true);

        titleView = (TextView) findViewById(R.id.textViewTitle);

        titleView.setText(MiscUtils.normalizeTitleCase(title));
    }

    public void setText(String title) {
        titleView.setText(MiscUtils.normalizeTitleCase(title));
    }
}
