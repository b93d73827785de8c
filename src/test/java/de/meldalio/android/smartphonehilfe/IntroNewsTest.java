package de.meldalio.android.smartphonehilfe;

import static de.meldalio.android.smartphonehilfe.AppFlow.app;
import static de.meldalio.android.smartphonehilfe.AppFlow.idle;
import static de.meldalio.android.smartphonehilfe.AppFlow.nextStarted;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import de.meldalio.android.smartphonehilfe.engine.App;
import de.meldalio.android.smartphonehilfe.gui.DiagnosticsActivity;
import de.meldalio.android.smartphonehilfe.gui.IntroNewsActivity;
import de.meldalio.android.smartphonehilfe.gui.StartScreenActivity;
import de.melverel.diagnostics.utils.io.PreferenceUtils;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The release-notes pager of the first run pages through its items and closes into the home
 * screen, marking the notes as read.
 */
@RunWith(RobolectricTestRunner.class)
public class IntroNewsTest {

    @After
    public void tearDown() {
        AppFlow.reset();
    }

    @Test
    public void introPagesThroughItsItemsAndContinuesToHome() {
        Robolectric.buildActivity(StartScreenActivity.class).setup();
        idle(App.get().switchToStartScreenAfterMs);
        IntroNewsActivity intro = Robolectric.buildActivity(IntroNewsActivity.class, nextStarted()).setup().get();
        ViewPager pager = intro.findViewById(R.id.viewPager);

        // from API 28 the data transfer page is left out: speed test, then security
        assertEquals(2, pager.getAdapter().getCount());
        assertEquals(View.GONE, intro.findViewById(R.id.third_indicator).getVisibility());
        assertEquals(app().getString(R.string.RELEASE_NOTES_1_TITLE), header(intro, 0));
        pager.setCurrentItem(1);
        idle(1000);
        assertEquals(1, pager.getCurrentItem());
        assertEquals(app().getString(R.string.RELEASE_NOTES_3_TITLE), header(intro, 1));

        intro.findViewById(R.id.btn_tutorial_continue).performClick();
        assertEquals("true", PreferenceUtils.getPrefs(app(), "has_read_release_notes"));
        assertTrue(intro.isFinishing());
        assertEquals(DiagnosticsActivity.class.getName(), nextStarted().getComponent().getClassName());
    }

    @Test
    public void theBackKeyLeavesTheIntro() {
        IntroNewsActivity intro = Robolectric.buildActivity(IntroNewsActivity.class).setup().get();

        intro.onBackPressed();

        assertTrue(intro.isFinishing());
    }

    private static String header(IntroNewsActivity intro, int page) {
        View pageView = intro.getSupportFragmentManager()
                .findFragmentByTag("android:switcher:" + R.id.viewPager + ":" + page).getView();
        return ((TextView) pageView.findViewById(R.id.txt_tutorial)).getText().toString();
    }
}
