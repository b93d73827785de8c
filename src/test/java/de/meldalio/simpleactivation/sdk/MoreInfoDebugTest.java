package de.meldalio.simpleactivation.sdk;

import static de.meldalio.android.smartphonehilfe.AppFlow.idle;
import static de.meldalio.android.smartphonehilfe.AppFlow.nextStarted;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import de.meldalio.android.smartphonehilfe.AppFlow;
import de.meldalio.android.smartphonehilfe.gui.StartScreenActivity;
import de.meldalio.simpleactivation.sdk.repository.local.AppSettings;
import de.meldalio.simpleactivation.sdk.repository.model.DeviceMode;
import de.meldalio.simpleactivation.sdk.ui.backup.BackupActivity;
import de.meldalio.simpleactivation.sdk.ui.more.MoreInfoTutorialActivity;
import de.meldalio.simpleactivation.sdk.ui.more.view.CirclePageIndicator;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The backup home's more-info button opens the backup tutorial: its pages, the indicator of
 * the pager and the swipe dialog. The debug drawer of every SDK screen holds the debug pages.
 */
@RunWith(RobolectricTestRunner.class)
public class MoreInfoDebugTest {

    @After
    public void tearDown() {
        AppFlow.reset();
    }

    @Test
    public void backupTutorialShowsItsPagesIndicatorAndSwipeDialog() {
        BackupActivity home = BackupFlowTest.openBackupHome();
        home.findViewById(R.id.moreInfoButton).performClick();
        idle(0);
        MoreInfoTutorialActivity tutorial = TransferFlow.start(MoreInfoTutorialActivity.class);

        DialogFragment swipe = (DialogFragment) tutorial.getSupportFragmentManager().findFragmentByTag("swipe_dialog");
        assertTrue(swipe.getDialog().isShowing());
        swipe.getDialog().findViewById(R.id.okButton).performClick();
        idle(0);
        assertFalse(swipe.isAdded());

        String[] titles = tutorial.getResources().getStringArray(R.array.backup_more_info_tutorial_titles);
        ViewPager pager = tutorial.findViewById(R.id.moreInfoPager);
        assertEquals(4, pager.getAdapter().getCount());
        assertEquals(titles[0], pageTitle(tutorial, pager));
        pager.setCurrentItem(3, false);
        idle(0);
        assertEquals(titles[3], pageTitle(tutorial, pager));

        // one dot per page in a row
        CirclePageIndicator indicator = tutorial.findViewById(R.id.moreInfoIndicator);
        indicator.measure(0, 0);
        assertTrue(indicator.getMeasuredWidth() > 3 * indicator.getMeasuredHeight());
    }

    @Test
    public void debugPagesOfTheBackupHomeShowAndChangeTheirSettings() {
        BackupActivity home = BackupFlowTest.openBackupHome();
        AppSettings settings = home.preferences;

        // backup page: the entry screen switched encryption on
        assertTrue(((RadioButton) home.findViewById(R.id.enableEncryptionRadioButton)).isChecked());
        home.findViewById(R.id.disableEncryptionRadioButton).performClick();
        assertFalse(settings.isDeviceLocked());
        // tracking page
        assertEquals(settings.isSyncEnabled(),
                ((RadioButton) home.findViewById(R.id.enableTrackingRadioButton)).isChecked());
        home.findViewById(R.id.enableTrackingRadioButton).performClick();
        assertTrue(settings.isSyncEnabled());
        // device type page: the new mode applies from the app's start
        home.findViewById(R.id.receiverRadioButton).performClick();
        assertEquals(DeviceMode.RECEIVE, DeviceMode.Companion.getDeviceMode(settings));
        Intent relaunch = nextStarted();
        assertEquals(StartScreenActivity.class.getName(), relaunch.getComponent().getClassName());
        assertTrue(home.isFinishing());
    }

    /** The title on the page the pager shows (FragmentPagerAdapter tags each page by position). */
    private static String pageTitle(MoreInfoTutorialActivity tutorial, ViewPager pager) {
        Fragment page = tutorial.getSupportFragmentManager().findFragmentByTag(
                "android:switcher:" + pager.getId() + ":" + pager.getCurrentItem());
        return ((TextView) page.requireView().findViewById(R.id.moreInfoTitle)).getText().toString();
    }
}
