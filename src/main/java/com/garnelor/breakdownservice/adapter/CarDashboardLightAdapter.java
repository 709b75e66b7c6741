/*
 * Pages through dashboard warning lights, one page per CarDashboardLightModel constant in
 * declaration order. Each page is inflated from the constant's own layout and filled with its
 * title, icon, meaning and suggested action. A constant can add a button, whose label text is
 * passed to the Listener when tapped.
 */
package com.garnelor.breakdownservice.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.viewpager.widget.PagerAdapter;

import com.garnelor.breakdownservice.R;
import com.garnelor.breakdownservice.model.ResourceCenter.CarDashboardLightModel;

public class CarDashboardLightAdapter extends PagerAdapter {

    private Context context;
    private Listener listener;

    public CarDashboardLightAdapter(Context context, Listener listener) {
        this.context = context;
        this.listener = listener;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        // The page object is the view that instantiateItem added, so removing it here frees that
        // page.
        container.removeView((View) object);
    }

    @Override
    public int getCount() {
        // The page count follows the enum, so adding a constant adds a page.
        return CarDashboardLightModel.values().length;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        // The enum order sets the page order: position 0 shows the first declared constant.
        final CarDashboardLightModel model = CarDashboardLightModel.values()[position];

        // Every layout a constant names must contain the ids looked up below; if one is missing,
        // findViewById returns null and setting text on it throws.
        ViewGroup layout = (ViewGroup) LayoutInflater.from(context).inflate(model.getLayoutResId(), container, false);
        TextView titleView = layout.findViewById(R.id.textViewTitle);
        titleView.setText(context.getString(model.getTitleResId()));
        // The icon is placed above the title text.
        titleView.setCompoundDrawablesWithIntrinsicBounds(null, ContextCompat.getDrawable(context, model.getIconResId()), null, null);
        TextView meaningView = layout.findViewById(R.id.textViewMeaning);
        meaningView.setText(context.getString(model.getMeaningResId()));
        TextView actionView = layout.findViewById(R.id.textViewAction);
        actionView.setText(context.getString(model.getActionResId()));
        ViewGroup lightColorView = layout.findViewById(R.id.viewLightColours);
        // The colour legend appears only on pages whose constant asks for the ABS light.
        lightColorView.setVisibility(model.getShowABSLight() ? View.VISIBLE : View.GONE);

        Button button = layout.findViewById(R.id.btnRequest);

        if (model.getShowButton()) {
            // Kept final for the click listener; the listener receives the resolved label text,
            // not the resource id.
            final String buttonText = context.getString(model.getButtonTextResId());
            button.setText(buttonText);
            button.setVisibility(View.VISIBLE);
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A null listener makes the button a no-op instead of throwing.
                    if (listener != null) {
                        listener.onActionRequested(buttonText);
                    }
                }
            });
        } else {
            button.setVisibility(View.GONE);
        }

        // The pager expects this method to add the page itself; the returned view is the key that
        // isViewFromObject compares against.
        container.addView(layout);

        return layout;
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }

    public interface Listener {
        void onActionRequested(String action);
    }
}
