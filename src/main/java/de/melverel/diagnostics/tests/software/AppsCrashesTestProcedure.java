/*
 * Detects apps that crashed with a fatal exception by scanning a log on a background AsyncTask; a
 * log file in the app's private pcFiles directory is read instead of the device log when present.
 * A first pass collects process-start lines and the pids of FATAL EXCEPTION lines, plus a package
 * name from the line after each. A second pass maps fatal pids back to package names through the
 * process-start lines. Each hit increments a per-package counter in appsLogCatData, which a chain
 * of filters then narrows to installed, non-whitelisted, non-system apps other than this one, and
 * the result carries the highest count, the map and a top-ten report.
 */
package de.melverel.diagnostics.tests.software;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Build;

import de.melverel.diagnostics.R;
import de.melverel.diagnostics.engine.Diagnostics;
import de.melverel.diagnostics.engine.TestProcedure;
import de.melverel.diagnostics.engine.TestResult;
import de.melverel.diagnostics.utils.io.Logger;
import de.melverel.diagnostics.utils.os.OSUtils;
import de.melverel.diagnostics.utils.xml.ConfigurationException;
import de.melverel.diagnostics.utils.xml.XMLUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.xml.sax.Attributes;

public class AppsCrashesTestProcedure extends TestProcedure {
    private static final long serialVersionUID = 4170998447754670397L;
    /**
     * Used only to scale progress, since the log's line count is not known while streaming it.
     */
    private static final int ESTIMATED_LINES_IN_LOGCAT = 5000;
    private String sAppsReport;

    private String TAG = "SmartphoneHilfe / AppCrashesTest";
    /**
     * Raw ActivityManager "Start proc" lines from the first pass, read by the second pass.
     */
    private ArrayList<String> packNameLines = new ArrayList<>();
    private ArrayList<String> fatalPackageNames = new ArrayList<>();
    /**
     * Pids seen on FATAL EXCEPTION lines; a start line whose pid is in here counts as a crash of
     * that package.
     */
    private ArrayList<Integer> pidsFatalException = new ArrayList<>();
    /**
     * Stored lowercase so the whitelist filter compares case-insensitively.
     */
    private ArrayList<String> whitelistedPackageNames = new ArrayList<>();
    /**
     * Keyed by package name; the filter methods replace this map with a new TreeMap, so it stays
     * sorted by package name.
     */
    private Map<String, AppsCrashesTestProcedure.AppLogCatData> appsLogCatData = new TreeMap<>();

    /**
     * Progress is pushed every 10 lines or entries, not on each one.
     */
    private int updateIntProgressBar = 10;

    /**
     * Passed to processTestGUI only; completeTest reports a separate TestResult.
     */
    TestResult result = new TestResult();

    ////////////////////////// override methods//////////////////

    @Override
    public void onNestedXMLElementStarted(String localName, Attributes attributes) {
        // Each white_list_app element adds one package; other nested tags are only logged.
        if (localName.equals("white_list_app")) {
            String _packageName = XMLUtils.getAttribute(attributes, "package_name", "TestAppsCrashes");
            whitelistedPackageNames.add(_packageName.toLowerCase());
        } else {
            Logger.warn(TAG, "unknown nested tag: " + localName);
        }
    }

    @Override
    public void onNestedXMLElementEnded(String localName) {
        return;  // nothing to do
    }

    @Override
    protected boolean isConfigurationObligatory() {
        // Configuration is optional, so the whitelist may be empty and filters nothing.
        return false;
    }

    @Override
    public void initialize(Attributes attr) {
    }

    @Override
    protected void initializeTransientFields() {
    }

    @Override
    public void verify() throws ConfigurationException {
    }

    ///////////////////////////////////// main ///////////////////////////////////////
    @Override
    public void run() {
        printWhiteListPackages();

        try {
            durationOfTest = 5000;
            if (Diagnostics.bShowGUIInTests) {
                processTestGUI(result);
            }
            // The whole pipeline runs in doInBackground, and the outcome is delivered back through
            // onPostExecute.
            new TaskParseLogcat().execute();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    //////////////////////// gather data ////////////////////////////////

    private boolean gotFileFromPC(String filename) {
        return new File(filename).exists();
    }

    /**
     * Reads the log line by line and fills packNameLines, pidsFatalException and
     * fatalPackageNames, reporting progress between fraction_start and fraction_end.
     */
    private void parseLogCat(float fraction_start, float fraction_end) throws Exception {
        float fraction_range = fraction_end - fraction_start;
        // we use the logcat of the phone, or a logcat file from the pc for debugging
        BufferedReader bufferedReader = null;
        Process process = null;

        ContextWrapper cw = new ContextWrapper(Diagnostics.get().ctx);
        String sFilepath = cw.getDir("pcFiles", Context.MODE_PRIVATE).getAbsolutePath() + "/logcat_file.txt";
        // The file from the private pcFiles directory takes precedence over the live log.
        if (gotFileFromPC(sFilepath)) { // do not remove this check!
            Logger.info(TAG, "reading config file: " + sFilepath);
            FileInputStream fis = new FileInputStream(sFilepath);
            bufferedReader = new BufferedReader(new InputStreamReader(fis));
        } else if (Build.VERSION.SDK_INT >= 16) {
            process = Runtime.getRuntime().exec("ls");
            bufferedReader = new BufferedReader(new InputStreamReader(process.getInputStream()));
        } else { // older sdk level: read logcat directly
            // With -d, logcat dumps the current buffer and exits, so the read loop ends.
            process = Runtime.getRuntime().exec("logcat -d");
            bufferedReader = new BufferedReader(new InputStreamReader(process.getInputStream()));
        }
        String line = "";
        int i = 0;
        try {
        while ((line = bufferedReader.readLine()) != null) {
            // Thread.interrupted clears the flag, so it is set again before returning; returning
            // here skips the duplicate removal at the end, but the finally block still closes the
            // reader.
            if ((Thread.interrupted())) {
                Thread.currentThread().interrupt();
                return;  //abort
            }
            /*example for "Start proc" lines:
			 * 01-17 00:09:34.373  727  785 I ActivityManager: Start proc org.thoughtcrime.securesms for broadcast org.thoughtcrime.securesms/.SmsReceiver: pid=1147 uid=10042 gids={50042, 1015, 1028, 3003}
			 */
            if (line.contains("ActivityManager") && line.contains("Start proc") && line.contains("pid=")) {
                packNameLines.add(line);
            }
            /*example for FATAL EXCEPTION
			 * 01-17 00:09:44.913 15584 15584 E AndroidRuntime: FATAL EXCEPTION: main
			 */
            if (line.contains("FATAL EXCEPTION")) {
                Logger.warn(TAG, "fatal line found");
                int pid = getPidFromLine(line);
                if (pid > 0) {
                    Logger.warn("fatal PID", "" + pid);
                    if (!pidsFatalException.contains(pid)) {
                        pidsFatalException.add(pid);
                    }
                }

                // read the next entry and look for a package name in it
                bufferedReader.mark(10000);
                line = bufferedReader.readLine();
                if (null != line) {
                    addPackageNameFromLine(line);
                }
                bufferedReader.reset();
            }
            i++;
            if (i % updateIntProgressBar == 0) {
                float percentage = Math.min(1.0f, i / (float) ESTIMATED_LINES_IN_LOGCAT);
                percentage = percentage * fraction_range + fraction_start;
                test.updateProgress(percentage);
            }
        }
        } finally {
            // The finally block ends the logcat process and closes the reader even when reading
            // fails.
            if (process != null) {
                process.destroy();
            }
            bufferedReader.close();
        }
        removeDuplicatesFromPids();
    }

    /**
     * Takes the text between "ComponentInfo{" and the next slash; for
     * "ComponentInfo{com.example.app/com.example.app.Main}" the package is "com.example.app".
     */
    private void addPackageNameFromLine(String line) {
        int pos = line.indexOf("ComponentInfo{") + "ComponentInfo{".length();
        int slashPos = line.indexOf("/", pos);
        if (slashPos > pos) {
            String packageName = line.substring(pos, slashPos);
            Logger.info(TAG, packageName);
            fatalPackageNames.add(packageName);
            insertPackagenameToData(packageName);
        }
    }

    /**
     * Collapses repeated pids through a HashSet; the list order is not preserved.
     */
    private void removeDuplicatesFromPids() {
        HashSet hs = new HashSet();
        hs.addAll(pidsFatalException);
        pidsFatalException.clear();
        pidsFatalException.addAll(hs);
    }

    /**
     * For each start line whose pid is fatal, the package after "Start proc " is counted as one
     * more crash.
     */
    private void parsePackageNameLines(float fraction_start, float fraction_end) throws Exception {
        float fraction_range = fraction_end - fraction_start;

        int i = 0;
        int nPackNameLines = packNameLines.size();
        for (String line : packNameLines) {
            // we actually have a packageName line
            // parse PID from it as : pid=1147 uid=...
            // len("pid=") is 4
            int posStart = line.indexOf("pid=") + 4;
            // Cuts from after "pid=" to one character before "uid"; for "pid=1147 uid=10042" this
            // yields "1147".
            String sPID = line.substring(posStart, line.indexOf("uid", posStart) - 1);
            int pid = parsePidFromString(sPID);
            if (pid > 0) {
                if (isPidFatal(pid)) {
                    // we got one with fatal exception
                    String pkgName = "";
                    // Package is the word after "Start proc "; for "Start proc com.example.app for
                    // broadcast" it is "com.example.app".
                    posStart = line.indexOf("Start proc") + "Start proc".length() + 1;
                    pkgName = line.substring(posStart, line.indexOf(" ", posStart));
                    Logger.info("found Line", pkgName);
                    fatalPackageNames.add(pkgName);
                    insertPackagenameToData(pkgName);
                }
            }
            i++;
            if (i % updateIntProgressBar == 0) {
                // Unlike the first pass, this divides by the real line count; with 20 lines, at i
                // = 10 progress is 0.5 * 0.29 + 0.61 = 0.755.
                float percentage = Math.min(1.0f, i / (float) nPackNameLines);
                percentage = percentage * fraction_range + fraction_start;
                test.updateProgress(percentage);
            }
        }
    }

    /**
     * The first sighting creates an entry with count 1 and a fixed placeholder name; later
     * sightings only increment the count.
     */
    private void insertPackagenameToData(String sPackageName) {
        if (!appsLogCatData.containsKey(sPackageName)) {
            AppsCrashesTestProcedure.AppLogCatData data = new AppsCrashesTestProcedure.AppLogCatData();
            data.sPackageName = sPackageName;
            data.nFatalExceptions = 1;
            data.sAppName = "unbekannt";
            appsLogCatData.put(sPackageName, data);
        } else {
            appsLogCatData.get(sPackageName).nFatalExceptions++;
        }
    }

    /**
     * Only packages recorded as fatal and present in the map get the installed flag and their
     * label; an exception from one package is logged, and the loop continues with the others.
     */
    private void addAppNamesToData() {
        // get package manager instance
        PackageManager pm = Diagnostics.get().ctx.getPackageManager();
        // get all installed packages
        List<PackageInfo> packages = pm.getInstalledPackages(0);
        for (PackageInfo packageInfo : packages) {
            try {
                String sPackageName = packageInfo.packageName;
                if (fatalPackageNames.contains(sPackageName)) {
                    Logger.warn("trying:", sPackageName);
                    if (appsLogCatData.containsKey(sPackageName)) {
                        AppsCrashesTestProcedure.AppLogCatData data = appsLogCatData.get(sPackageName);
                        data.isStillInstalled = true;
                        data.sAppName = packageInfo.applicationInfo.loadLabel(pm).toString();
                    }
                }
            } catch (Exception e) {
                Logger.error(TAG, "can't get appName by PackageName");
            }
        }
    }

    /**
     * The Integer is unboxed before the == comparison, so values are compared, not objects.
     */
    private boolean isPidFatal(int pid) {
        for (Integer storedFatalPid : pidsFatalException) {
            if (storedFatalPid == pid) {
                return true;
            }
        }
        return false;
    }


    ////////////////////// handle garbage //////////////////////

    private int parsePidFromString(String s) {
        // Any text that does not parse, including an empty string, gives -1, and callers skip pids
        // that are not positive.
        int nPid = -1;
        try {
            nPid = Integer.valueOf(s);
        } catch (Exception e) {
            nPid = -1;
        }
        return nPid;
    }

    /**
     * Parses the number between the first "(" and the first ")" after skipping leading spaces, so
     * "( 1234)" gives 1234; a missing or misordered pair gives -1.
     */
    private int getPidFromLine(String line) {
        int start = line.indexOf("(") + 1;
        int end = line.indexOf(")");
        if (end < start) {
            return -1;
        }
        char space = '\u0020';
        while (space == line.charAt(start)) {
            // skip leading white space before the pid
            start++;
        }
        String sPID = line.substring(start, end);
        int nPID = -1;
        try {
            nPID = Integer.valueOf(sPID);
        } catch (Exception e) {
            nPID = -1;
        }

        return nPID;
    }


    ////////////////// build view representation of result //////////////////////

    protected class TaskParseLogcat extends AsyncTask<Context, Integer, Exception> {
        @Override
        protected Exception doInBackground(Context... params) {
            try {
                // Ranges 0.30-0.60 and 0.61-0.90 leave 0.90-1.00 for report building.
                parseLogCat(0.30f, 0.60f);
                parsePackageNameLines(0.61f, 0.90f);
                // This must run before removeAppsNoLongerInstalled, because isStillInstalled
                // starts false and an entry not marked here would be dropped.
                addAppNamesToData();
                removeAppsNoLongerInstalled();
                removeUsFromAppsList();
                removeWhitelistedAppsFromList();
                removeAppsWithNoProblems();
                removeSystemAppsFromList();
                displayIntermediateResults();
                buildStringRepresentationOfResult();                // creates a report and saves it to sAppsReport
            } catch (Exception e) {
                e.printStackTrace();
                Logger.error(TAG, "Error: " + e);
                // Returning the exception instead of throwing hands it to onPostExecute, which
                // reports the test as impossible.
                return e;
            }
            return null;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
        }

        @Override
        protected void onPostExecute(Exception exception) {   // exception may be null
            super.onPostExecute(exception);
            // The error text replaces $ERROR in the localized message; an exception without a
            // message uses a generic text.
            if (exception != null) { // there was an error
                String message = exception.getMessage();
                if (null != message) {
                    test.onResultImpossible(Diagnostics.get().ctx.getString(R.string.APPS_CRASHES_ERROR_MESSAGE).replace("$ERROR", message));
                } else {
                    test.onResultImpossible(Diagnostics.get().ctx.getString(R.string.APPS_CRASHES_ERROR_UNKNOWN));
                }
            } else {
                completeTest();
            }
        }
    }

    private void completeTest() {
        TestResult result = new TestResult();
        // data holds the highest crash count of any remaining app, and the count of apps fills
        // $APPS in the readable result.
        result.data = getMaxFatalCrashesPerApp();
        result.additionalData = appsLogCatData;
        result.comment = sAppsReport;
        if (appsLogCatData.size() > 0) {
            result.readableResult = Diagnostics.get().ctx.getString(R.string.APPS_CRASHES_NUM_BAD_APPS).replace("$APPS", appsLogCatData.size() + "");
        } else {
            result.readableResult = Diagnostics.get().ctx.getString(R.string.APPS_CRASHES_NO_BAD_APPS);
        }
        test.onCompleted(result);
    }

    /**
     * Returns the largest nFatalExceptions among entries with a package name; counts 3, 1, 5 give
     * 5, and an empty map gives 0.
     */
    private int getMaxFatalCrashesPerApp() {
        Logger.info(TAG, "Looking for crashy apps...");
        int nMaxFatalEx = 0;
        for (AppsCrashesTestProcedure.AppLogCatData data : appsLogCatData.values()) {
            int nFatalEx = data.nFatalExceptions;
            if (nFatalEx > 0) {
                if (null != data.sPackageName) {
                    Logger.info("bad app:", data.sPackageName + " : " + nFatalEx + " FatalExceptions");
                    if (nFatalEx > nMaxFatalEx) {
                        nMaxFatalEx = nFatalEx;
                    }
                }
            }
        }
        return nMaxFatalEx;
    }

    private void buildStringRepresentationOfResult() {
        Collection<AppsCrashesTestProcedure.AppLogCatData> c = appsLogCatData.values();
        ArrayList<AppsCrashesTestProcedure.AppLogCatData> list = new ArrayList<>();
        list.addAll(0, c);
        Collections.sort(list, new Comparator<AppsCrashesTestProcedure.AppLogCatData>() {
            @Override
            public int compare(AppsCrashesTestProcedure.AppLogCatData lhs, AppsCrashesTestProcedure.AppLogCatData rhs) {
                // The comparator sorts descending by crash count, so the report starts with the
                // app that crashed most.
                return rhs.nFatalExceptions - lhs.nFatalExceptions;
            }
        });
        int nCount = list.size();
        // The report lists at most ten apps, numbered from 1.
        int nMax = Math.min(10, nCount);
        if (nMax > 0) {
            StringBuilder sb = new StringBuilder();
            sb.append(Diagnostics.get().ctx.getString(R.string.APPS_CRASHES_REPORT_BEGIN));
            for (int i = 0; i < nMax; i++) {
                AppsCrashesTestProcedure.AppLogCatData data = list.get(i);
                if (0 != data.nFatalExceptions) {
                    sb.append(i + 1);
                    sb.append(". ");
                    if (null != data.sAppName) {
                        sb.append(data.sAppName);
                    } else {
                        if (data.tags.size() > 0) {
                            int tagCount = data.tags.size();
                            for (int i2 = 0; i2 < tagCount; i2++) {
                                if (i2 > 0) {
                                    sb.append(", ");
                                }
                                sb.append(data.tags.get(i2));
                            }
                        } else {
                            sb.append(Diagnostics.get().ctx.getString(R.string.APPS_CRASHES_REPORT_UNKNOWN_APP));
                        }

                        // Progress spans 0.90 to 1.00 over the listed entries; for example, i = 5
                        // of nMax = 10 gives 0.95.
                        float percentage = i / (float) nMax;
                        test.updateProgress(0.90f + (percentage * 0.10f));
                    }
                    sb.append('\n');
                }
            }
            sAppsReport = sb.toString();
        } else {
            sAppsReport = Diagnostics.get().ctx.getString(R.string.APPS_CRASHES_NO_BAD_APPS);
        }
        Logger.dbg(TAG, "AppsCrashesTestProcedure report:");
        Logger.dbg(TAG, sAppsReport);
    }

    @Override
    public void abort() {
    }

    /**
     * Keeps only entries with a non-empty package name that OSUtils does not report as a system
     * app; an exception from that check drops the entry.
     */
    private void removeSystemAppsFromList() {
        Map<String, AppsCrashesTestProcedure.AppLogCatData> clean = new TreeMap<>();
        for (String key : appsLogCatData.keySet()) {
            AppsCrashesTestProcedure.AppLogCatData data = appsLogCatData.get(key);
            if (data.sPackageName != null && data.sPackageName.length() != 0) {
                try {
                    if (!OSUtils.isAppSystemApp(data.sPackageName)) {
                        clean.put(key, data);
                    }
                } catch (Exception e) {
                }
            }
        }
        appsLogCatData = clean;
    }

    private void displayIntermediateResults() {
        for (String key : appsLogCatData.keySet()) {
            AppsCrashesTestProcedure.AppLogCatData data = appsLogCatData.get(key);
            if (null != data) {
                Logger.info(TAG, "" + data.toStringAllFields());
            }
        }
    }

    /**
     * Keeps entries with at least one fatal exception.
     */
    private void removeAppsWithNoProblems() {
        Map<String, AppsCrashesTestProcedure.AppLogCatData> clean = new TreeMap<>();
        for (String key : appsLogCatData.keySet()) {
            AppsCrashesTestProcedure.AppLogCatData data = appsLogCatData.get(key);
            if (data.nFatalExceptions > 0) {
                clean.put(key, data);
            }
        }
        appsLogCatData = clean;
    }

    private void removeAppsNoLongerInstalled() {
        Map<String, AppsCrashesTestProcedure.AppLogCatData> clean = new TreeMap<>();
        for (String key : appsLogCatData.keySet()) {
            AppsCrashesTestProcedure.AppLogCatData data = appsLogCatData.get(key);
            if (data.isStillInstalled) {
                clean.put(key, data);
            }
        }
        appsLogCatData = clean;
    }

    private void removeUsFromAppsList() {
        for (String key : appsLogCatData.keySet()) {
            AppsCrashesTestProcedure.AppLogCatData data = appsLogCatData.get(key);
            if (data.sPackageName != null) {
                // check whether this packageName is us
                if (data.sPackageName.equals(Diagnostics.get().ctx.getPackageName())) {
                    // The loop breaks right after removing, so the key-set iterator is never
                    // advanced after the map changes.
                    appsLogCatData.remove(key);
                    break;
                }
            }
        }
    }

    private void removeWhitelistedAppsFromList() {
        Map<String, AppsCrashesTestProcedure.AppLogCatData> clean = new TreeMap<>();
        for (String key : appsLogCatData.keySet()) {
            AppsCrashesTestProcedure.AppLogCatData data = appsLogCatData.get(key);
            // Entries without a package name are kept, because they cannot match the whitelist.
            if (data.sPackageName == null || !whitelistedPackageNames.contains(data.sPackageName.toLowerCase())) {
                clean.put(key, data);
            }
        }
        appsLogCatData = clean;
    }

    private void printWhiteListPackages() {
        Logger.dbg(getClass().getName(), "Apps:");
        for (String sApp : whitelistedPackageNames) {
            Logger.dbg(" ", sApp);
        }
    }

    /**
     * One app's crash record: package, display label, crash count, optional tags used in the
     * report when there is no label, and whether the package is installed.
     */
    public static class AppLogCatData extends AppsPermissionsTestProcedure.DangerousAppData implements Serializable {
        private static final long serialVersionUID = -8801397775203568206L;
        public String sAppName;
        public String sPackageName;
        public int nFatalExceptions;
        public ArrayList<String> tags = new ArrayList<String>();
        /**
         * Set only by addAppNamesToData; entries left false are removed before the report.
         */
        public boolean isStillInstalled = false;

        @Override
        public String toStringAllFields() {
            String result = "\nsPackageName: " + sPackageName + "\n";
            result += "sAppName: " + sAppName + "\n";
            result += "nFatalExceptions: " + nFatalExceptions + "\n";
            result += "isStillInstalled: " + isStillInstalled + "\n";
            return result;
        }
    }
}
