package de.meldalio.android.smartphonehilfe;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.google.android.material.navigation.NavigationView;
import com.tealium.library.Tealium;

import de.meldalio.android.smartphonehilfe.engine.App;
import de.meldalio.android.smartphonehilfe.gui.DiagnosticsActivity;
import de.meldalio.android.smartphonehilfe.gui.StartScreenActivity;
import de.meldalio.android.smartphonehilfe.utils.DialogUtils;
import de.meldalio.android.smartphonehilfe.utils.gui.WTGActivity;
import de.melverel.diagnostics.utils.io.PreferenceUtils;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import timber.log.Timber;

/**
 * Steps through the app as a user does, for the app's tests: start it from the launcher, follow
 * the screens it starts, tap drawer items and dialog buttons.
 */
public final class AppFlow {

    private AppFlow() {
    }

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Runs what the main thread has due within the next ms milliseconds of the test clock. */
    public static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /**
     * Runs the main thread until the condition holds, for work the app does on its own threads
     * (HTTP requests, the diagnostics engine's timers); fails after about 30 seconds.
     */
    public static void waitFor(String what, BooleanSupplier condition) {
        for (int i = 0; i < 1500; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                break;
            }
        }
        throw new AssertionError("timed out waiting for " + what);
    }

    /** The next screen the app started, or null. */
    public static Intent nextStarted() {
        return shadowOf(app()).getNextStartedActivity();
    }

    /**
     * Starts the app from its launcher as a returning user (release notes read, privacy notice
     * accepted) and opens the home screen the splash starts.
     */
    public static DiagnosticsActivity startHome() {
        PreferenceUtils.writeToPrefs(app(), "has_read_release_notes", "true");
        PreferenceUtils.writeToPrefs(app(), "data_privacy_seen", true);
        Robolectric.buildActivity(StartScreenActivity.class).setup();
        idle(App.get().switchToStartScreenAfterMs);
        return Robolectric.buildActivity(DiagnosticsActivity.class, nextStarted()).setup().get();
    }

    /** Taps an item of the navigation drawer; the app handles it 300 ms later. */
    public static void tapDrawerItem(WTGActivity activity, int itemId) {
        NavigationView drawer = activity.findViewById(R.id.navigation_view);
        drawer.getMenu().performIdentifierAction(itemId, 0);
        idle(300);
    }

    /** The text of the dialog the app shows last (DialogUtils). */
    public static String dialogText() {
        TextView desc = DialogUtils.getDialog().getDialog().findViewById(R.id.txt_dialog_desc);
        return desc.getText().toString();
    }

    /** Taps a button of the dialog the app shows last. */
    public static void tapDialogButton(DialogAction which) {
        ((MaterialDialog) DialogUtils.getDialog().getDialog()).getActionButton(which).performClick();
        idle(0);
    }

    /** Taps the (only) link in a text view. */
    public static void tapLink(TextView text) {
        ClickableSpan[] links = ((Spanned) text.getText()).getSpans(0, text.length(), ClickableSpan.class);
        links[0].onClick(text);
        idle(0);
    }

    /**
     * Undoes what outlives a test in this process: the tracking library's state and the log
     * trees that each App start plants.
     */
    public static void reset() {
        Tealium.disable();
        Tealium.clearTrackedEvents();
        Timber.uprootAll();
        // LocalBroadcastManager keeps one instance per process: the screens of a finished test
        // would go on receiving the next test's broadcasts
        try {
            Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
            instance.setAccessible(true);
            instance.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }
}
