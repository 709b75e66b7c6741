/*
 * Shows the resource center in ResourceCenterFragment under a toolbar with an up button, sending
 * users without a registered session to SignInActivity. onCreate adds the fragment only when none
 * with its tag exists, so a recreated activity keeps the restored one. Back from that fragment
 * opens the main screen; back from any other fragment falls through to the default handling.
 */
package com.garnelor.breakdownservice;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;

import androidx.appcompat.widget.Toolbar;

import com.garnelor.breakdownservice.fragment.ResourceCenterFragment;
import com.garnelor.breakdownservice.util.ToolbarNavigationUtil;

public class ResourceCenterActivity extends BaseActivity {

    public ImageButton navigationButton;
    private View container;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Returns before setContentView, so container and navigationButton stay null on this path.
        if (!UserSession.isUserRegistered()) {
            startActivityWithTransition(new Intent(this, SignInActivity.class), 0, 0);
            return;
        }
        setContentView(R.layout.activity_resource_center);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        ViewGroup actionBarLayout = (ViewGroup) toolbar.findViewById(R.id.layoutActionBar);

        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        navigationButton = (ImageButton) ToolbarNavigationUtil.findNavigationButton(toolbar);
        actionBarLayout.setVisibility(View.VISIBLE);

        ResourceCenterFragment fragment = (ResourceCenterFragment) getSupportFragmentManager()
                .findFragmentByTag("ResourceCenterFragment");
        // A fragment restored after recreation is found by its tag and is not added a second time.
        if (fragment == null) {
            commitFragment(ResourceCenterFragment.newInstance(), "ResourceCenterFragment", true, false);
        }
        container = findViewById(R.id.container);
    }

    /**
     * Uses the container found in onCreate, so it must not be called before onCreate has set the
     * content view.
     */
    public void resetContainerPadding() {
        container.setPadding(0, 0, 0, 0);
    }

    @Override
    public void onBackPressed() {
        currentFragment = getCurrentFragment();
        if (currentFragment instanceof ResourceCenterFragment) {
            openMain();
            return;
        }
        super.onBackPressed();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        final int id = item.getItemId();
        // The up arrow is routed through onBackPressed so it follows the same fragment rules as
        // the back key.
        if (id == android.R.id.home) {
            onBackPressed();
            return true;
        } else if (id == R.id.action_call_us) {
            callForHelp("");
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
