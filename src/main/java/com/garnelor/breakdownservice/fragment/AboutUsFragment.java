/*
 * Shows a static information screen. It inflates its layout, wires two buttons to the hosting
 * MainActivity's openAboutPage and openWebsite, makes links in the privacy text tappable and fills
 * a version label. The activity field comes from BaseFragment and is set on attach, so the click
 * handlers depend on the fragment still being attached.
 */
package com.garnelor.breakdownservice.fragment;

import android.os.Bundle;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.garnelor.breakdownservice.R;
import com.garnelor.breakdownservice.util.MiscUtils;

public class AboutUsFragment extends BaseMenuFragment {
    public static AboutUsFragment newInstance() {
        // The arguments are an empty Bundle because the screen takes no parameters.
        AboutUsFragment fragment = new AboutUsFragment();
        fragment.setArguments(new Bundle());
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_about_us, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        ((Button) view.findViewById(R.id.btnVisitOurWebSite)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AboutUsFragment.this.activity.openAboutPage();
            }
        });
        ((Button) view.findViewById(R.id.btnConnectFacebook)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AboutUsFragment.this.activity.openWebsite();
            }
        });
        ((TextView) view.findViewById(R.id.textPrivacyInfo)).setMovementMethod(LinkMovementMethod.getInstance());
        String appVersion = "1.8.13";
        // " release" is appended only when analytics are not allowed, giving "1.8.13 release". The
        // result fills the app_version format string.
        if (!MiscUtils.isAnalyticsAllowed()) {
            appVersion = appVersion + " release";
        }
        ((TextView) view.findViewById(R.id.textViewVersionName)).setText(getString(R.string.app_version, appVersion));
    }
}
