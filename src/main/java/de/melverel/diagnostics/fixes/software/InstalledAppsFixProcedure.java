/*
 * Runs an app install or uninstall step, either from buttons in a fix screen or silently from an
 * extras map, and reports the outcome as a local broadcast. A silent run first sets up a
 * package-change watch. On Android O and later this is a 500 ms poll of the package manager, and
 * in every case there is an 18 s main-thread timeout. The poll, the PackageChangeReceiver and the
 * timeout all report through sendResultToInteract, and static flags shared by all instances stop a
 * stale timeout from reporting. Uninstalls wait on a stack and start one at a time, each through a
 * system delete screen whose result triggers the next.
 */
package de.melverel.diagnostics.fixes.software;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.ChangedPackages;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import de.melverel.diagnostics.R;
import de.melverel.diagnostics.engine.DiagMessageType;
import de.melverel.diagnostics.engine.Diagnostics;
import de.melverel.diagnostics.engine.FixOption;
import de.melverel.diagnostics.engine.FixProcedure;
import de.melverel.diagnostics.utils.io.Logger;
import de.melverel.diagnostics.utils.xml.ConfigurationException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Stack;
import java.util.Timer;
import java.util.TimerTask;

import org.xml.sax.Attributes;

import timber.log.Timber;

public class InstalledAppsFixProcedure extends FixProcedure {

    /**
     * The message id of the confirm dialog; onAnswerFromListener acts only on answers that carry
     * this id.
     */
    public static final long MSG_ID_UNINSTALL_APPS_CONFIRM_MEMORY = 329;

    private static final long serialVersionUID = 6453179903504598431L;

    /**
     * The request code passed to startActivityForResult, which onActivityResult checks to tell
     * that an uninstall screen has returned.
     */
    private static final int CODE_UNINSTALL_APP = 552;
    private int nTitleResId;
    private int nSubHeaderResId;
    private int nBlueScreenInfo;
    private int nHeaderResId;
    private int nMessageNoApps;
    private int nMessageNoAppsMemoryTooSmall;

    /**
     * A stack, so pop order is the reverse of push order: the last matching or selected app in the
     * list is uninstalled first.
     */
    private final Stack<FixOption> appsToUninstall = new Stack<>();
    /**
     * Reset at the start of each silent run and set only after a broadcast is actually sent; the
     * 18 s timeout reports only while it is false.
     */
    private static boolean resultSubmitted;
    private static Timer packageChangeTimer;
    /**
     * The baseline taken when polling starts; getChangedPackages with this number returns null
     * until a package changes after that point.
     */
    private static int changedPackagesSequence;
    /**
     * Bumped by each checkAppsInstallStateChanged call; each timeout keeps its own value, so only
     * the newest run's timeout can report.
     */
    private static int runGeneration;
    /**
     * Shared by every instance and the receiver below. Every 500 ms it reports 123 with eval 4 and
     * stops polling as soon as getChangedPackages returns changes made after polling started.
     * Before Android O it does nothing.
     */
    private static TimerTask timer = newPollTask();

    /**
     * Builds a new task on every call, because a cancelled TimerTask cannot be scheduled again.
     */
    private static TimerTask newPollTask() {
        return new TimerTask() {
            @Override
            public void run() {
                // Runs on the Timer's background thread and looks up the current activity's
                // PackageManager on every tick.
                PackageManager pm = Diagnostics.get().getCurrentActivity().getPackageManager();
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    ChangedPackages cp = pm.getChangedPackages(changedPackagesSequence);
                    if (cp != null) {
                        Timber.d("@@@@@@@@@ packages changed %s", cp);
                        cancelTimers();
                        sendResultToInteract(123, "-", "-", (byte) 4);
                    }
                }
            }
        };
    }

    @Override
    protected void run(Activity _currentFixActivity, ViewGroup _currentFixLayout) {
        Diagnostics.get().currentFixProcedure = this;
        currentFixActivity = _currentFixActivity;
        currentFixLayout = _currentFixLayout;

        View btnFix = currentFixActivity.findViewById(btnFixID);
        // Without a fix button the method returns before wiring skip, setting the resource ids or
        // loading the app list.
        if (btnFix == null) {
            return;
        }

        btnFix.setOnClickListener(
                new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        uninstallSelectedAppsConfirm();
                    }
                }
        );

        View btnSkip = currentFixActivity.findViewById(btnSkipID);
        btnSkip.setOnClickListener(
                new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        skipFix();
                    }
                }
        );
        btnSkip.setEnabled(true);


        // Resource ids for the texts of the internal-memory fix screen.
        nTitleResId = R.string.TEST_GROUP_SOFTWARE_TITLE;
        nSubHeaderResId = R.string.TEST_INTERNAL_MEMORY_TITLE;
        nBlueScreenInfo = R.string.FIX_INTERNAL_MEMORY_INFO;
        nHeaderResId = R.string.FIX_INTERNAL_MEMORY_HEADER;
        nMessageNoApps = R.string.FIX_INTERNAL_MEMORY_NO_APPS;
        nMessageNoAppsMemoryTooSmall = R.string.FIX_INTERNAL_MEMORY_INTERNAL_TOO_SMALL;

        // Loads the options before the first refresh.
        updateInstalledAppsList();
        onRefresh();
    }

    @Override
    public void onRefresh() {
    }

    @Override
    protected void onNestedXMLElementStarted(String localName, Attributes l) {
    }

    @Override
    protected void initialize(Attributes attributes) throws ConfigurationException {
    }

    @Override
    protected void verify() throws ConfigurationException {
    }

    @Override
    protected final void abort() {
        /*nothing to do*/
    }

    @Override
    protected final void initializeTransientFields() {
        /*nothing to initialize here*/
    }

    @Override
    public int runSilent() {
        return 0;
    }

    private String getFixResultMessage() {
        // Falls back to "-" when the fix has no result text, so the broadcast extras are never
        // null.
        return (fix.sFixResult == null) ? "-" : fix.sFixResult;
    }

    @Override
    public int runSilent(HashMap<String, String> extras) {
        // Cleared so that this run's timeout is able to report.
        resultSubmitted = false;
        String uninstall = extras.get("Uninstall");
        String install = extras.get("Install");
        Logger.dbg("InstalledAppsFix param install: " + install + " uninstall: " + uninstall);

        // The watch is set up before any install or uninstall screen opens, so a change made on
        // that screen is caught.
        checkAppsInstallStateChanged();

        /*install app from the given uri*/
        if (!(install == null || install.isEmpty())) {
            // A non-empty install value wins and the uninstall value is ignored. It is opened as a
            // URI with ACTION_VIEW, and 1 means the result comes later from the watch; if no
            // activity handles it, eval 6 is sent at once and 0 is returned.
            try {
                Diagnostics.get().getCurrentActivity().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(install)));
            } catch (ActivityNotFoundException e) {
                cancelTimers();
                sendResultToInteract(fix.nTestIdaId, getFixResultMessage(), getFixResultMessage(), (byte) 6);
                return 0;
            }
            return 1;
        }

        /*uninstall app*/
        options = new ArrayList<>();
        // An app matches when its package name or its label equals the value, so "Foo" matches an
        // app labelled Foo. A null value matches nothing, because equals(null) is false.
        ArrayList<FixOption> installedApps = getInstalledAppsList();

        appsToUninstall.clear();
        for (FixOption f : installedApps) {
            if (f.packageName.equals(uninstall) || f.title.equals(uninstall))
                appsToUninstall.push(f);
        }

        /*no matching app installed -> send result to interact*/
        if (appsToUninstall.size() == 0) {
            // Nothing matched, so the watch is stopped and eval 6 is reported right away.
            cancelTimers();
            sendResultToInteract(fix.nTestIdaId, getFixResultMessage(), getFixResultMessage(), (byte) 6);
            return 0;
        }

        // Only the first app is started here; onActivityResult starts each of the rest.
        uninstallNextApp();
        return 1;
    }

    private static void sendResultToInteract(int ida_id, String result, String comment, byte eval) {
        // Returns without setting resultSubmitted, so a pending timeout can still try to report.
        if (Diagnostics.get() == null || Diagnostics.get().ctx == null)
            return;

        Intent intent = new Intent("interact_test_result");
        intent.putExtra("interact_test_result_ida_id", ida_id);
        intent.putExtra("interact_test_result_str", result);
        intent.putExtra("interact_test_result_comment", comment);
        intent.putExtra("interact_test_result_eval", eval);
        LocalBroadcastManager.getInstance(Diagnostics.get().ctx).sendBroadcast(intent);
        resultSubmitted = true;
    }

    private static void cancelTimers() {
        // Both the static Timer and the task are cancelled; nulling the Timer makes a later call
        // skip it. Any exception is only logged.
        try {
            if (packageChangeTimer != null) {
                packageChangeTimer.cancel();
                packageChangeTimer.purge();
                packageChangeTimer = null;
            }

            if (timer != null)
                timer.cancel();
        } catch (Exception e) {
            Timber.w(e.getMessage());
        }
    }

    // polls for changed packages; reports a failure result if nothing was submitted after 18 s
    private void checkAppsInstallStateChanged() {
        // Stops the previous run's poll before a new baseline is taken.
        cancelTimers();
        final int generation = ++runGeneration;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Querying from sequence 0 yields the current sequence number; a null result leaves
            // the baseline at 0.
            ChangedPackages base = Diagnostics.get().getCurrentActivity().getPackageManager().getChangedPackages(0);
            changedPackagesSequence = base == null ? 0 : base.getSequenceNumber();
            timer = newPollTask();
            packageChangeTimer = new Timer();
            packageChangeTimer.purge();
            // The first tick runs at once, then one every 500 ms.
            packageChangeTimer.schedule(timer, 0, 500);
        }

        Handler handler = new Handler(Looper.getMainLooper());
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // Example: run A gets generation 1 and run B starts 10 s later with generation 2.
                // When A's timeout fires at 18 s it sees 1 != 2 and stays silent.
                if (!resultSubmitted && generation == runGeneration) {
                    cancelTimers();
                    sendResultToInteract(fix.nTestIdaId, getFixResultMessage(), getFixResultMessage(), (byte) 6);
                }
            }
        }, 18000);
    }

    @Override
    protected List<FixOption> getFixOptions() {
        return options;
    }

    /**
     * Type 1 means the fix finished and type 2 means it was skipped.
     */
    final void reportResult(int type, String detail) {
        fix.onFixProcedureCompleted(type, detail);
    }

    @Override
    public void resume() {
        // Installed apps may change while the screen is away, so the list is checked again on
        // resume.
        updateInstalledAppsList();
        onRefresh();
    }

    private void finishFix() {
        reportResult(1, "");
    }

    private void skipFix() {
        reportResult(2, Diagnostics.get().ctx.getString(R.string.FIX_SKIPPED));
    }

    @Override
    public void onAnswerFromListener(long messageId, boolean yes) {
        if (messageId == MSG_ID_UNINSTALL_APPS_CONFIRM_MEMORY) {
            // Uninstalling starts only when the answer is false; the dialog is given the NO text
            // before the YES text.
            if (!yes) {
                uninstallSelectedApps();
            }
        }
    }

    private void uninstallSelectedAppsConfirm() {
        Diagnostics.get().listener
                .onMessageToListener(null,
                        MSG_ID_UNINSTALL_APPS_CONFIRM_MEMORY,
                        DiagMessageType.YESORNO,
                        Diagnostics.get().ctx.getString(R.string.UNINSTALL_APPS),
                        Diagnostics.get().ctx.getString(R.string.FIX_MEMORY_LOAD_UNINSTALL_APPS_CONFIRM),
                        Diagnostics.get().ctx.getString(R.string.NO),
                        Diagnostics.get().ctx.getString(R.string.YES),
                        0
                );
    }

    public void uninstallSelectedApps() {
        // Rebuilds the queue from the options that are selected; getInstalledAppsList marks every
        // app as selected.
        appsToUninstall.clear();
        for (FixOption f : options) {
            if (f.isSelected)
                appsToUninstall.push(f);
        }
        uninstallNextApp();
    }

    private void uninstallNextApp() {
        // Does nothing on an empty queue.
        if (!appsToUninstall.isEmpty()) {
            uninstallApp(appsToUninstall.pop());
        }
    }

    private void uninstallApp(FixOption app) {
        Intent intent = new Intent(Intent.ACTION_DELETE);
        // A package: URI opens the system uninstall screen; its result comes back to
        // onActivityResult under CODE_UNINSTALL_APP.
        intent.setData(Uri.parse("package:" + app.packageName));
        Diagnostics.get().getCurrentActivity().startActivityForResult(intent, CODE_UNINSTALL_APP);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Every returned uninstall screen moves the queue on, whatever resultCode it gives. With
        // two apps: pop A, A returns, pop B, B returns, the stack is empty and finishFix runs.
        if (CODE_UNINSTALL_APP == requestCode) {
            if (appsToUninstall.isEmpty()) {
                finishFix();
            } else {
                uninstallNextApp();
            }
        }
        // Runs after every activity result, not only after uninstall results.
        updateInstalledAppsList();
    }

    private void updateInstalledAppsList() {
        // Rebuilds only when the count differs, so the selection flags stay as they are otherwise;
        // the package list is queried twice here and once more on rebuild.
        if (options.size() != getInstalledAppsList().size()) {
            options.clear();
            options = getInstalledAppsList();
            onRefresh();
        }
    }

    private ArrayList<FixOption> getInstalledAppsList() {
        ArrayList<FixOption> lstAllApps = new ArrayList<>();
        // Returns an empty list when there is no current activity.
        if (Diagnostics.get().getCurrentActivity() == null) {
            Logger.dbg("Activity is null");
            return lstAllApps;
        }

        PackageManager pm = Diagnostics.get().getCurrentActivity().getPackageManager();
        String ownPackageName = Diagnostics.get().getCurrentActivity().getPackageName();

        List<PackageInfo> lstPackageInfo = pm.getInstalledPackages(0);
        for (PackageInfo p : lstPackageInfo) {
            // Each package has its own try, so one package whose label fails to load is skipped
            // without losing the rest.
            try {
                /*
                 * ignore system packages and
                 * do not offer to uninstall own app
                 */
                if (((p.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) == 0) &&
                        !p.applicationInfo.packageName.equalsIgnoreCase(ownPackageName)) {
                    // Each listed app starts out selected.
                    FixOption app = new FixOption();
                    app.title = p.applicationInfo.loadLabel(pm).toString();
                    app.packageName = p.packageName;
                    app.isSelected = true;
                    lstAllApps.add(app);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return lstAllApps;
    }

    /**
     * Handles package broadcasts outside any instance, with the same effect as the poll: stop the
     * watch and report 123 with eval 4.
     */
    public static class PackageChangeReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            Timber.d("@@@@@@@@@@@ package change received");

            if (intent.getData() != null) {
                String packageName = intent.getData().getEncodedSchemeSpecificPart();
                if (Diagnostics.get() == null || Diagnostics.get().ctx == null)
                    return;

                // A change to this app's own package is only logged; the report below is still
                // sent.
                if (packageName != null && packageName.equals(Diagnostics.get().ctx.getPackageName())) {
                    Timber.d("@@@@@@@@@@@ package change received but it is our app");
                }
            }

            // Runs for every received intent, including ones with no data.
            cancelTimers();
            sendResultToInteract(123, "-", "-", (byte) 4);
        }
    }
}
