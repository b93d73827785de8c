/*
 * Loads the diagnostic flow from raw XML resources into one shared model and answers queries about
 * it. The first constructor call registers the object as the instance returned by get() and reads
 * hardware-button flags. It then parses the flow, test configuration, solutions and result
 * evaluation in that order, sorts groups and tests, and validates them, throwing on bad
 * configuration. Test iteration goes through TestIterator, which first drops tests the device
 * cannot run from their groups. setAllTestsToRun and setTestListFromGroupID therefore build
 * Diagnostics' run list from the filtered set, and the counting methods read results from
 * Diagnostics' tests and solutions lists.
 */
package de.melverel.diagnostics.engine;

import android.content.pm.PackageManager;
import android.os.Build;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;
import android.view.ViewConfiguration;

import de.melverel.diagnostics.R;
import de.melverel.diagnostics.utils.io.Logger;
import de.melverel.diagnostics.utils.math.MathUtils;
import de.melverel.diagnostics.utils.xml.ConfigurationException;
import de.melverel.diagnostics.utils.xml.SerializableObject;
import de.melverel.diagnostics.utils.xml.XMLUtils;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;

import timber.log.Timber;

/**
 * Main parsing and storage facade class for configured Nodes (Tests and Fixes).
 *
 */
public class DiagnosticsModel extends SerializableObject implements Iterable<TestGroup> {

    private static final long serialVersionUID = -1991470850074627899L;
    /**
     * The process-wide model returned by get(). Only a constructor call that finds it null sets
     * it, and purge() clears it, so the next construction parses again.
     */
    private static DiagnosticsModel instance = null;

    public final List<TestGroup> testGroups = new ArrayList<>();
    public final List<IssueGroup> issueGroups = new ArrayList<>();
    final List<Fix> fixes = new ArrayList<>();

    /**
     * These default to true, so without a Diagnostics instance or below the API level check no
     * button test is filtered out by TestIterator.
     */
    private boolean bHasHardwareMenuButton = true;
    private boolean bHasHardwareBackButton = true;
    private boolean bHasHardwareHomeButton = true;

    private List<APIFeatureInfo> featuresToCheck;


    public DiagnosticsModel() {



        // A constructor call made while an instance exists leaves this object's lists empty and
        // does not replace the registered instance; only the allTestsFinished reset below runs for
        // it.
        if (instance == null) {
            instance = this;

            if (Diagnostics.get() != null) {

                // The flags are read only on API levels above HONEYCOMB_MR2; older devices keep
                // the defaults.
                if (Build.VERSION.SDK_INT > Build.VERSION_CODES.HONEYCOMB_MR2) {
                    bHasHardwareMenuButton = ViewConfiguration.get(Diagnostics.get().ctx).hasPermanentMenuKey();
                    bHasHardwareBackButton = KeyCharacterMap.deviceHasKey(KeyEvent.KEYCODE_BACK);
                    bHasHardwareHomeButton = KeyCharacterMap.deviceHasKey(KeyEvent.KEYCODE_HOME);
                }
            }

            // Checked parser exceptions are wrapped unchecked, so the constructor need not declare
            // them. Validation runs only after all four files are parsed, because it checks
            // evaluators and procedure configuration that the later files attach.
            try {
                parseConfigurationFromXML();
            } catch (Exception e) {
                throw new RuntimeException(e);
            }

            assertConfigurationValid();
        }
        Diagnostics.get().allTestsFinished = false;
    }

    public List<Fix> getAllFixes() {
        return fixes;
    }

    public static DiagnosticsModel get() {
        return instance;
    }

    public static void purge() {
        instance = null;
    }

    /**
     * The flow is parsed and sorted first, so the groups and tests exist before the other files
     * are read into them.
     */
    private void parseConfigurationFromXML() throws Exception {
        parseFlow();
        parseTestProcedureConfigurations();
        parseEvalutorsAndFixes();
    }

    private void parseFlow() throws Exception {
        InputStream in = getFlowStream();
        XMLUtils.parseXML(in, new FlowConfigurationParser(this));
        sortTestsByOrder();
    }

    private InputStream getFlowStream() {
        return Diagnostics.get().ctx.getResources().openRawResource(R.raw.flow);
    }

    /**
     * Rebuilds Diagnostics' run list from the tests of the group with this IDA id whose order in
     * flow is not -1, and marks each picked test and its group selected. The old list is cleared
     * in place before it is replaced, so any other holder of it sees it empty. Iterating
     * allTests() also drops tests the device cannot run.
     */
    public void setTestListFromGroupID(int groupIDA) {
        if (Diagnostics.get().tests != null) {
            Diagnostics.get().tests.clear();
        }
        ArrayList<Test> pickedTests = new ArrayList<>();

        for (Test t : DiagnosticsModel.get().allTests()) {
            if (t.getTestGroup().getIdaId() == groupIDA && t.getOrderInFlow() != -1) {
                t.getTestGroup().setSelectedToRun(true);
                t.setSelectedToRun(true);

                pickedTests.add(t);
            }
        }
        Diagnostics.get().tests = pickedTests;
    }

    /**
     * Same as setTestListFromGroupID without the group filter: every iterated test whose order in
     * flow is not -1 is picked.
     */
    public void setAllTestsToRun() {
        if (Diagnostics.get().tests != null) {
            Diagnostics.get().tests.clear();
        }
        ArrayList<Test> pickedTests = new ArrayList<>();

        for (Test t : DiagnosticsModel.get().allTests()) {
            if (t.getOrderInFlow() != -1) {
                t.getTestGroup().setSelectedToRun(true);
                t.setSelectedToRun(true);

                pickedTests.add(t);
            }
        }
        Diagnostics.get().tests = pickedTests;
    }

    private void parseTestProcedureConfigurations() throws Exception {
        InputStream in = Diagnostics.get().ctx.getResources().openRawResource(R.raw.tests_config);
        XMLUtils.parseXML(in, new ProcedureConfigurationParser(this));
    }

    private void parseEvalutorsAndFixes() throws Exception {
        InputStream in = Diagnostics.get().ctx.getResources().openRawResource(R.raw.solutions);
        XMLUtils.parseXML(in, new SolutionConfigurationParser(this));

        in = Diagnostics.get().ctx.getResources().openRawResource(R.raw.results_evaluation);
        XMLUtils.parseXML(in, new ResultsEvaluationConfigurationParser(this));
    }

    /**
     * Parses tests_config again into the current model, outside the constructor's sequence.
     */
    void reloadTestProcedureConfigurations() throws Exception {
        parseTestProcedureConfigurations();
    }

    /**
     * Issues are parsed apart from the constructor; any failure is logged and swallowed, keeping
     * whatever the parser added before the error.
     */
    void parseIssues() {
        try {
            InputStream in = Diagnostics.get().ctx.getResources().openRawResource(R.raw.issues);
            XMLUtils.parseXML(in, new IssuesConfigurationParser(this));
        } catch (Exception ex) {
            Logger.error("IssueParser", ex.toString());
        }
    }

    /**
     * Sorts each group's tests by their natural order, then numbers them. Groups are then sorted
     * by nOrder and numbered by position, and the prerequisite check compares both numberings.
     */
    private void sortTestsByOrder() {
        for (TestGroup tg : testGroups) {
            Collections.sort(tg.tests);
            int indexInFlow = 0;
            for (int ii = 0; ii < tg.tests.size(); ii++) {
                // A test with nOrder -1 takes no slot: the counter steps back first, so it shares
                // the previous test's index, or gets -1 when first. Example: A, B(-1), C gives A
                // 0, B 0, C 1.
                if (tg.tests.get(ii).nOrder == -1) {
                    indexInFlow--;
                }
                tg.tests.get(ii).nIndexInFlow = indexInFlow;
                indexInFlow++;
            }
        }
        Collections.sort(testGroups, new Comparator<TestGroup>() {
            @Override
            public int compare(TestGroup tg1, TestGroup tg2) {
                return MathUtils.compareInt(tg1.nOrder, tg2.nOrder);
            }
        });
        for (int ii = 0; ii < testGroups.size(); ii++) {
            testGroups.get(ii).nIndexInFlow = ii;
        }
    }

    /**
     * Walks all tests group by group in flow order. Each construction first removes from the
     * shared group lists the tests this device cannot run, so the removal lasts and affects every
     * later reader of testGroups.
     */
    private class TestIterator implements Iterator<Test> {

        private TestGroup curTestGroup;
        private int curTestIndex, curGroupIndex;

        TestIterator() {
            for (TestGroup group : testGroups) {
                for (int i = 0; i < group.tests.size(); i++) {
                    Test t = group.tests.get(i);

                    //Remove Test if Mobile doesn't have Menu Button or Fingerprint API under 6.0
                    boolean shouldRemoveTest = false;

                    //remove MenuButton test when device has no hardware button
                    if (!bHasHardwareMenuButton && t.getName().equals("TestHardwareButtonMenu")) {
                        shouldRemoveTest = true;
                    }

                    //remove flashlight test when no flashlight in device
                    shouldRemoveTest |= !Diagnostics.get().ctx.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH)
                            && t.getName().equals("TestFlashlight");

                    //CPU stress test is removed from Android O on
                    if (Build.VERSION.SDK_INT >= 26 && t.getName().equals("TestStressCPU")) {
                        shouldRemoveTest = true;
                    }
                    //fingerprint test only from Android 6.0 on
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M && t.getName().equals("TestFingerprint")) {
                        shouldRemoveTest = true;
                    }

                    if (!bHasHardwareBackButton && t.getName().equals("TestHardwareButtonBack")) {
                        shouldRemoveTest = true;
                    }

                    // Removal is by object, and i steps back so the test that shifted into slot i
                    // is checked next.
                    if (shouldRemoveTest) {

                        group.tests.remove(t);
                        i--;
                    }

                }
            }

            // With no groups curTestGroup stays null. hasNext still returns false without touching
            // it, because both its loop and its return condition short-circuit first.
            if (!testGroups.isEmpty()) {
                curTestGroup = testGroups.get(curGroupIndex);
            }
        }

        @Override
        public boolean hasNext() {
            // While a later group exists, moves past a used-up or empty current group, so next()
            // reads from a group that still has a test left.
            while (curGroupIndex < testGroups.size() - 1 && curTestIndex >= curTestGroup.tests.size()) {
                curGroupIndex++;
                curTestGroup = testGroups.get(curGroupIndex);
                curTestIndex = 0;
            }
            // False once past the last group or when the last group is used up. Example: groups
            // sized 2 and 0, group 0, index 2. The loop moves to group 1, index 0, and since 0 >=
            // 0 on the last group the result is false.
            return !(curGroupIndex >= testGroups.size() || (curGroupIndex == testGroups.size() - 1 && curTestIndex >= curTestGroup.tests.size()));
        }

        @Override
        public Test next() {
            if (!hasNext()) {
                throw new NoSuchElementException();
            }
            // "rollover" to next group and reset the testIndex
            if (curTestIndex >= curTestGroup.tests.size()) {
                curGroupIndex++;
                curTestGroup = testGroups.get(curGroupIndex);
                curTestIndex = 0;
            }

            // The post-increment returns the current test and moves to the next slot.
            return curTestGroup.getTestByIndex(curTestIndex++);
        }

        @Override
        public void remove() {
            throw new UnsupportedOperationException();
        }

    }

    /**
     * Visits testGroups by position in list order; curTestIndex counts groups here.
     */
    private class TestGroupIterator implements Iterator<TestGroup> {

        private int curTestIndex;

        @Override
        public boolean hasNext() {
            return curTestIndex < testGroups.size();
        }

        @Override
        public TestGroup next() {
            if (curTestIndex >= testGroups.size()) {
                throw new NoSuchElementException();
            }
            return testGroups.get(curTestIndex++);
        }

        @Override
        public void remove() {
            throw new UnsupportedOperationException();
        }

    }

    /**
     * Stops at the first ConfigurationException. A missing evaluator only logs a warning and does
     * not stop initialization.
     */
    private void assertConfigurationValid() throws ConfigurationException {
        assertHasTestGroups();
        assertAllGroupsHaveTestsInside();
        assertPrereqsExecutedBeforeDependentTests();
        assertAllTestsHaveEvaluators();
        assertAllTestsNeedingConfigHaveIt();
        Logger.dbg("DiagnosticsModel", "Initialized correctly");
    }

    private void assertHasTestGroups() {
        if (testGroups.isEmpty()) {
            throw new ConfigurationException("No test groups defined in flow!");
        }
    }

    private void assertAllGroupsHaveTestsInside() {
        for (TestGroup tg : testGroups) {
            if (tg.tests.isEmpty()) {
                throw new ConfigurationException("test group " + tg.getTitle() + " doesn't define any subtests!");
            }
        }
    }

    /**
     * A prerequisite in an earlier group always passes, and one in a later group fails. Within the
     * same group the tests' flow indices are compared and an equal index passes, as with -1 order
     * tests that share an index.
     */
    private void assertPrereqsExecutedBeforeDependentTests() {
        for (TestGroup tg : testGroups) {
            for (Test cur : tg.tests) {
                for (Test prerequisite : cur.prerequisites) {
                    if (prerequisite.testGroup.getIndexInFlow() < cur.testGroup.getIndexInFlow()) {
                        continue; // ok
                    }
                    if (prerequisite.testGroup.getIndexInFlow() > cur.testGroup.getIndexInFlow()) {
                        throw new ConfigurationException("Test '" + prerequisite.getName() + "' (group '" + prerequisite.testGroup.getName()
                                + "') is prerequisite of test '" + cur.getName() + "' (group '" + cur.testGroup.getName()
                                + "') but '" + prerequisite.testGroup.getName()
                                + "' will be executed later than '" + cur.testGroup.getName() + "'! Make sure in flow.xml that the prereqs"
                                + " are executed before tests which depend on them (see 'order' attribute)!");
                    }
                    if (prerequisite.getIndexInFlow() > cur.getIndexInFlow()) {
                        throw new ConfigurationException("Test '" + prerequisite.getName() + "' is prerequisite of "
                                + "test '" + cur.getName() + "' but will be executed after '" + cur.getName()
                                + "'! Make sure in flow.xml that the prereqs are executed before tests which depend on them (see 'order' attribute)!");
                    }
                }
            }
        }
    }

    private void assertAllTestsHaveEvaluators() {
        for (TestGroup tg : testGroups) {
            for (Test t : tg.tests) {
                if (t.resultEvaluator == null) {
                    Timber.w("test " + t.getName() + "(" + t.getIdaId() + ") has no result evaluator defined in results_evaluation.xml!");
                }
            }
        }
    }

    /**
     * Throws only for procedures that both demand configuration and were not marked configured by
     * the tests_config parse.
     */
    private void assertAllTestsNeedingConfigHaveIt() {
        for (TestGroup tg : testGroups) {
            for (Test t : tg.tests) {
                if (!t.procedure.bHasBeenConfigured && t.procedure.isConfigurationObligatory()) {
                    throw new ConfigurationException("test " + t.getName() + "(" + t.getIdaId() + ") "
                            + "requires custom configuration, but it was not found in tests_config.xml!");
                }
            }
        }
    }

    /**
     * Linear search that returns the first match in sorted flow order, or null; getFixByName
     * searches fixes the same way.
     */
    public Test getTestByName(String name) {
        for (TestGroup tg : testGroups) {
            for (Test t : tg.tests) {
                if (t.getName().equals(name)) {
                    return t;
                }
            }
        }
        return null;
    }

    public Fix getFixByName(String name) {
        for (Fix f : fixes) {
            if (f.getName().equals(name)) {
                return f;
            }
        }
        return null;
    }

    /**
     * Gives t's position in its own group, matched by IDA id rather than identity. A miss also
     * returns 0, which cannot be told apart from the first position.
     */
    public int getCurrentTestIdx(Test t) {
        int ret = 0;
        for (Test curTest : t.getTestGroup()) {
            if (curTest.getIdaId() == t.getIdaId()) {
                return ret;
            }
            ret++;
        }
        return 0;// test not found in its group
    }

    @Override
    protected void  initializeTransientFields() { }

    /**
     * Counts tests in Diagnostics' current run list whose result evaluation is 5 or 6.
     * getNumTestsWithFailures counts only 6 over the same list, so its count never exceeds this
     * one.
     */
    public int getNumTestsWithIssues() {
        int count = 0;
        for (Test t : Diagnostics.get().tests) {
            if (t.getResultEvaluation() == 5
                    || t.getResultEvaluation() == 6) {
                count++;
            }
        }
        return count;
    }

    public int getNumTestsWithFailures() {
        int count = 0;
        for (Test t : Diagnostics.get().tests) {
            if (t.getResultEvaluation() == 6) {
                count++;
            }
        }
        return count;
    }

    public int getNumTestsNotOk() {
        int count = 0;
        for (Test t : Diagnostics.get().tests) {
            if (t.isResultNotOk()) {
                count++;
            }
        }
        return count;
    }

    public int getNumSkippedTests() {
        int count = 0;
        for (Test t : Diagnostics.get().tests) {
            if (t.isResultAsSkipped()) {
                count++;
            }
        }
        return count;
    }

    public int getNumOfferedSolutions() {
        // A null solutions list counts as none, here and in the solution-result counters below,
        // which tally codes 0, 1, 3 and 2 respectively.
        if (Diagnostics.get().solutions == null) {
            return 0;
        }
        return Diagnostics.get().solutions.size();
    }

    public int getNumFailedSolutions() {
        int count = 0;
        if (Diagnostics.get().solutions != null) {
            for (Solution s : Diagnostics.get().solutions) {
                if (s.getSolutionResult() == 0) {
                    count++;
                }
            }
        }

        return count;
    }

    public int getNumSuccessSolutions() {
        int count = 0;
        if (Diagnostics.get().solutions != null) {
            for (Solution s : Diagnostics.get().solutions) {
                if (s.getSolutionResult() == 1) {
                    count++;
                }
            }
        }

        return count;
    }

    public int getNumPartialSuccessSolutions() {
        int count = 0;
        if (Diagnostics.get().solutions != null) {
            for (Solution s : Diagnostics.get().solutions) {
                if (s.getSolutionResult() == 3) {
                    count++;
                }
            }
        }

        return count;
    }

    public int getNumSkippedSolutions() {
        int count = 0;
        if (Diagnostics.get().solutions != null) {
            for (Solution s : Diagnostics.get().solutions) {
                if (s.getSolutionResult() == 2) {
                    count++;
                }
            }
        }

        return count;
    }

    /**
     * Keeps, in input order and in a new list, the given tests that have a proposed solution; the
     * input list is not changed.
     */
    public ArrayList<Test> findTestsWithSolutions(List<Test> tests) {
        ArrayList<Test> ret = new ArrayList<>();
        ret.clear();
        for (Test t : tests) {
            if (t.getProposedSolution() != null) {
                ret.add(t);
            }
        }

        return ret;
    }

    /**
     * Iterating the model itself yields groups. allTests() yields single tests and creates a fresh
     * TestIterator, with its filtering pass, on every call.
     */
    @Override
    public Iterator<TestGroup> iterator() {
        return new TestGroupIterator();
    }

    public Iterable<Test> allTests() {
        return new Iterable<Test>() {
            @Override
            public Iterator<Test> iterator() {
                return new TestIterator();
            }
        };
    }

    /*
     Additional Data
     */

    public void setAPIFeaturesList(List<APIFeatureInfo> featuresList){
        featuresToCheck = featuresList;
    }

    public List<APIFeatureInfo> getAPIFeaturesList(){
        return featuresToCheck;
    }

}
