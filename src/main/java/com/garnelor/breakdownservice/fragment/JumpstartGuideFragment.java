/*
 * Walks the user through jump-starting a car as a pager of step images, keeping a caption and a
 * step counter in step with the selected page. The icon list, page layout and page-selected
 * listener are handed to the pager base class in onCreate. Each selection then calls showStep with
 * the page index. A button below the pager opens the vehicle chooser.
 */
package com.garnelor.breakdownservice.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.garnelor.breakdownservice.R;

public class JumpstartGuideFragment extends BasePagerFragment {

    /**
     * Pages in order; the seventh page reuses the first step's icon. The array length must match
     * stepLabelIds, because the page index is used directly as a label index.
     */
    private final Integer stepIconIds[] = {
            R.drawable.ic_step_1,
            R.drawable.ic_step_2,
            R.drawable.ic_step_3,
            R.drawable.ic_step_4,
            R.drawable.ic_step_5,
            R.drawable.ic_step_6,
            R.drawable.ic_step_1
    };

    private final Integer stepLabelIds[] = {
            R.string.label_how_to_jumpstart_step_1,
            R.string.label_how_to_jumpstart_step_2,
            R.string.label_how_to_jumpstart_step_3,
            R.string.label_how_to_jumpstart_step_4,
            R.string.label_how_to_jumpstart_step_5,
            R.string.label_how_to_jumpstart_step_6,
            R.string.label_how_to_jumpstart_step_7
    };

    private TextView instructionText;
    private TextView stepText;

    public static JumpstartGuideFragment newInstance() {
        return new JumpstartGuideFragment();
    }

    /**
     * The index is zero-based while the shown counter is one-based, so page 0 is formatted through
     * label_step as step 1.
     */
    private void showStep(int index) {
        instructionText.setText(getString(stepLabelIds[index]));
        stepText.setText(String.format(getString(R.string.label_step), index + 1));
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Icons, layout and listener are supplied before super.onCreate, so the pager base has
        // them during its own onCreate.
        setResourceIds(stepIconIds);
        setItemLayout(0);
        setListener(new Listener() {
            @Override
            public void onPageSelected(int position) {
                showStep(position);
            }
        });

        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_how_to_jumpstart_guide, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        instructionText = (TextView) view.findViewById(R.id.textViewInstruction);
        stepText = (TextView) view.findViewById(R.id.textViewStep);

        Button buttonRequestBattery = (Button) view.findViewById(R.id.btnRequestBattery);
        buttonRequestBattery.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.openChooseVehicle();
            }
        });

        // Fills in the texts for the first page as soon as the views exist, without waiting for a
        // selection callback.
        showStep(0);
    }
}
