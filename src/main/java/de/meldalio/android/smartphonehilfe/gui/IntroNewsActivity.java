/*
 * Shows release notes as swipeable pages in a ViewPager, one IntroNewsFragment per IntroModel,
 * with a row of indicator views that follows the selected page. Below API 28 the list has three
 * pages; from API 28 on it has two, leaving out the data transfer page and hiding the third
 * indicator. Closing or continuing stores a read flag, opens DiagnosticsActivity and finishes this
 * screen.
 */
package de.meldalio.android.smartphonehilfe.gui;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import de.meldalio.android.smartphonehilfe.R;
import de.meldalio.android.smartphonehilfe.fragments.IntroNewsFragment;
import de.meldalio.android.smartphonehilfe.pojo.IntroModel;
import de.meldalio.android.smartphonehilfe.utils.gui.WTGActivity;
import de.melverel.diagnostics.utils.io.PreferenceUtils;

import java.util.ArrayList;
import java.util.List;

public class IntroNewsActivity extends WTGActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_intro_news);

        fragmentManager = getSupportFragmentManager();

        // The close icon and the continue button lead to the same exit, so the flag is written
        // whichever of them is used.
        findViewById(R.id.img_tutorial_close).setOnClickListener(v -> goToDiagnosticsScreen());
        findViewById(R.id.btn_tutorial_continue).setOnClickListener(v -> goToDiagnosticsScreen());

        //Model list items
        ViewPager viewPager = (ViewPager) findViewById(R.id.viewPager);
        // List order is page order, and the indicators in onPageSelected assume index 0 is the
        // first page.
        List<IntroModel> list = new ArrayList<>();
            list.add(new IntroModel(R.string.RELEASE_NOTES_1_TITLE, R.string.RELEASE_NOTES_1, R.drawable.testgroupspeedtest));
            //Only add the data transfer page below api 28
            if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                findViewById(R.id.third_indicator).setVisibility(View.GONE);
            } else {
                list.add(new IntroModel(R.string.RELEASE_NOTES_2_TITLE, R.string.RELEASE_NOTES_2, R.drawable.ic_home_data_transfer));
            }
            list.add(new IntroModel(R.string.RELEASE_NOTES_3_TITLE, R.string.RELEASE_NOTES_3, R.drawable.ic_onboarding_security));

        TutorialAdapter adapter = new TutorialAdapter(list, getSupportFragmentManager());

        viewPager.setAdapter(adapter);

        // Clears the translucent status flag, lets the window draw the bar background and colours
        // it white. This is skipped below API 21, where setStatusBarColor does not exist.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = getWindow();
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(ContextCompat.getColor(this, R.color.white));
        }
        viewPager.setCurrentItem(0); //makes sure the first page is shown

        viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {}

            @Override
            public void onPageSelected(int currentPosition) {
                switch (currentPosition) {
                    case 0:
                        findViewById(R.id.tutorial_1).setBackgroundResource(R.drawable.intro_active_progress);
                        findViewById(R.id.tutorial_2).setBackgroundResource(R.drawable.intro_inactive_progress);
                        findViewById(R.id.tutorial_3).setBackgroundResource(R.drawable.intro_inactive_progress);
                        findViewById(R.id.lin_tutorial_progress).setVisibility(View.VISIBLE);
                        break;
                    case 1:
                        findViewById(R.id.tutorial_1).setBackgroundResource(R.drawable.intro_inactive_progress);
                        findViewById(R.id.tutorial_2).setBackgroundResource(R.drawable.intro_active_progress);
                        findViewById(R.id.tutorial_3).setBackgroundResource(R.drawable.intro_inactive_progress);
                        findViewById(R.id.lin_tutorial_progress).setVisibility(View.VISIBLE);
                        break;
                    case 2:
                        findViewById(R.id.tutorial_1).setBackgroundResource(R.drawable.intro_inactive_progress);
                        findViewById(R.id.tutorial_2).setBackgroundResource(R.drawable.intro_inactive_progress);
                        findViewById(R.id.tutorial_3).setBackgroundResource(R.drawable.intro_active_progress);
                        findViewById(R.id.lin_tutorial_progress).setVisibility(View.VISIBLE);
                        break;
                    case 3:
                        findViewById(R.id.tutorial_1).setBackgroundColor(getResources().getColor(R.color.black));
                        findViewById(R.id.tutorial_2).setBackgroundColor(getResources().getColor(R.color.black));
                        findViewById(R.id.tutorial_3).setBackgroundColor(getResources().getColor(R.color.black));
                        findViewById(R.id.lin_tutorial_progress).setVisibility(View.GONE);
                        break;
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {}
        });
    }

    private void goToDiagnosticsScreen() {
        // Stored as the string "true". finish removes this screen, so back does not return to it.
        PreferenceUtils.writeToPrefs(IntroNewsActivity.this, "has_read_release_notes", "true");
        startActivity(new Intent(IntroNewsActivity.this, DiagnosticsActivity.class));
        finish();
    }


    @Override
    public void onPointerCaptureChanged(boolean hasCapture) {

    }

    /**
     * Builds one fragment per model on demand; position runs from 0 to list.size() - 1, as
     * getCount reports.
     */
    class TutorialAdapter extends FragmentPagerAdapter {

        private List<IntroModel> list;

        TutorialAdapter(List<IntroModel> list, FragmentManager fm) {
            super(fm);
            this.list = list;
        }

        @Override
        public Fragment getItem(int position) {
            return IntroNewsFragment.newInstance(list.get(position));
        }

        @Override
        public int getCount() {
            return list.size();
        }
    }
}
