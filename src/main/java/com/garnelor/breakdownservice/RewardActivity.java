/*
 * Shows rewards in RewardFragment under a toolbar with an up button, sending users without a
 * registered session to SignInActivity. Back from RewardFragment opens the main screen, and the up
 * arrow takes the same route. Unlike the resource center screen, it shows a new fragment on every
 * onCreate, without looking for a restored one.
 */
package com.garnelor.breakdownservice;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;

import androidx.appcompat.widget.Toolbar;

import com.garnelor.breakdownservice.fragment.RewardFragment;
import com.garnelor.breakdownservice.util.ToolbarNavigationUtil;

public class RewardActivity extends BaseActivity {

    public ImageButton navigationButton;

    @Override
    public void onBackPressed() {
        currentFragment = getCurrentFragment();
        // Any fragment other than RewardFragment gets the default back handling.
        if (currentFragment instanceof RewardFragment) {
            openMain();
            return;
        }
        super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Returns before setContentView, so navigationButton stays null on this path.
        if (!UserSession.isUserRegistered()) {
            startActivityWithTransition(new Intent(this, SignInActivity.class), 0, 0);
            return;
        }
        setContentView(R.layout.activity_reward);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        ViewGroup actionBarLayout = (ViewGroup) toolbar.findViewById(R.id.layoutActionBar);

        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        navigationButton = (ImageButton) ToolbarNavigationUtil.findNavigationButton(toolbar);
        actionBarLayout.setVisibility(View.VISIBLE);

        // Runs on every onCreate, including recreation after a configuration change, with no tag
        // lookup first.
        showFragment(RewardFragment.newInstance(), true, false);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        final int id = item.getItemId();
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
