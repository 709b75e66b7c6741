/*
 * Modal dialog that shows one battery's image, price and key-value spec rows, with an OK button to
 * close it. newInstance stores the battery as JSON in the fragment arguments, and onAttach keeps
 * the host MainActivity. onCreateDialog builds a window with no title. onViewCreated then reads
 * the JSON back and fills the views.
 */
package com.garnelor.breakdownservice.fragment;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.google.gson.Gson;
import com.garnelor.breakdownservice.MainActivity;
import com.garnelor.breakdownservice.R;
import com.garnelor.breakdownservice.model.Battery;
import com.garnelor.breakdownservice.model.BatterySpec;
import com.garnelor.breakdownservice.util.ImageUtils;
import com.garnelor.breakdownservice.util.MiscUtils;

public class BatterySpecsDialogFragment extends DialogFragment
{
    /**
     * Set on the first attach only. The host must be a MainActivity, or the cast in onAttach
     * throws.
     */
    private MainActivity activity;
    private Battery battery;

    public BatterySpecsDialogFragment()
    {
        // Required empty public constructor
    }

    public static BatterySpecsDialogFragment newInstance(Battery battery)
    {
        BatterySpecsDialogFragment fragment = new BatterySpecsDialogFragment();

        Bundle args = new Bundle();
        Gson gson = new Gson();
        // Storing JSON in the arguments lets the battery be rebuilt when the system recreates the
        // fragment, since arguments are restored with it.
        args.putString("Battery", gson.toJson(battery));

        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public void onAttach(Context context)
    {
        super.onAttach(context);

        if (activity == null)
        {
            activity = (MainActivity) context;
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState)
    {
        Dialog dialog = new Dialog(activity, getTheme());
        // Touches outside the dialog do not close it. OK closes it, and the back key still
        // cancels, as setCancelable is left at its default.
        dialog.setCanceledOnTouchOutside(false);
        Window window = dialog.getWindow();
        // The no-title feature has to be requested before the dialog's content is set, which
        // happens after this method returns.
        window.requestFeature(Window.FEATURE_NO_TITLE);
        return dialog;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        return inflater.inflate(R.layout.dialog_battery_specs, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);

        LinearLayout specList = view.findViewById(R.id.layoutList);
        // Clears any children placed in the list container by the layout before the spec rows are
        // added.
        specList.removeAllViewsInLayout();

        // If the argument is missing, the battery stays null, and the image, price and specs are
        // left as they are in the layout.
        String batteryJson = getArguments().getString("Battery");
        if (batteryJson != null)
        {
            battery = new Gson().fromJson(batteryJson, Battery.class);
        }

        if (battery != null)
        {
            ImageView batteryImage = view.findViewById(R.id.image);
            ImageUtils.loadImage(batteryImage, battery.Image);

            TextView priceView = view.findViewById(R.id.textViewPrice);
            // Price is a string parsed as a double, so a null or non-numeric value throws here.
            // The formatted result is prefixed with "RM" and a space.
            priceView.setText(String.format("%s %s", "RM", MiscUtils.formatTwoDecimals(Double.parseDouble(battery.Price))));
        }

        if (battery != null)
        {
            if (battery.SpecList != null && !battery.SpecList.isEmpty())
            {
                // Adds one row per spec in list order, with Key as the title and Value as the
                // description. A null or empty list adds no rows.
                for (int i = 0; i < battery.SpecList.size(); i++)
                {
                    View item = View.inflate(activity, R.layout.layout_list_item_title_desc_3, null);

                    BatterySpec spec = battery.SpecList.get(i);
                    TextView title = item.findViewById(R.id.textViewTitle);
                    TextView desc = item.findViewById(R.id.textViewDescription);

                    title.setText(spec.Key);
                    desc.setText(spec.Value);

                    specList.addView(item);
                }
            }
        }

        Button btnOK = view.findViewById(R.id.btnOK);
        btnOK.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                dismiss();
            }
        });
    }
}
