/*
 * Shows a fragment with the "title" and "desc" extras passed on from the launching intent, under a
 * fixed action-bar title. After setup, a posted task removes the home, up and drawer indicators
 * and the toolbar's navigation icon.
 */
package de.meldalio.android.smartphonehilfe.gui;

import android.os.Bundle;

import de.meldalio.android.smartphonehilfe.R;
import de.meldalio.android.smartphonehilfe.fragments.WhatIsBeingTestedFragment;
import de.meldalio.android.smartphonehilfe.utils.gui.WTGActivity;

public class WhatIsBeingTestedActivity extends WTGActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_what_is_being_tested);
        // Requires the intent to carry an extras bundle; getExtras() returns null otherwise.
        String title = getIntent().getExtras().getString("title");
        String desc = getIntent().getExtras().getString("desc");

        setUpActionBar(false, getString(R.string.WHAT_IS_BEING_TESTED));

        WhatIsBeingTestedFragment fragment = new WhatIsBeingTestedFragment();
        Bundle args = new Bundle();
        args.putString("title", title);
        args.putString("desc", desc);
        fragment.setArguments(args);

        switchToFragment(fragment, false, false);

        // Posted so it runs after onCreate returns, overriding the navigation settings applied
        // during action-bar setup.
        mToolbar.post(() -> {
            if (getSupportActionBar() == null)
                return;

            getSupportActionBar().setDisplayShowHomeEnabled(false);
            getSupportActionBar().setDisplayHomeAsUpEnabled(false);
            getSupportActionBar().setHomeButtonEnabled(false);
            drawerToggle.setHomeAsUpIndicator(null);
            drawerToggle.syncState();
            drawerToggle.setDrawerIndicatorEnabled(false);
            mToolbar.setNavigationIcon(null);
        });
    }
}
