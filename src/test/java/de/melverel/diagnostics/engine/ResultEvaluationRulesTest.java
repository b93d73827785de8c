package de.melverel.diagnostics.engine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The rules a group run rests on, with the shipped configuration: results_evaluation turns a
 * result into its evaluation code and fix through the first matching filter, a result whose type
 * does not fit the operator ends as config_error, and a test whose prerequisite failed is skipped.
 */
@RunWith(RobolectricTestRunner.class)
public class ResultEvaluationRulesTest {

    private static final int RESULT_IMPOSSIBLE = 3;
    private static final int OK = 4;
    private static final int WARNING = 5;
    private static final int PROBLEM = 6;
    private static final int CONFIG_ERROR = 7;

    private DiagnosticsModel model;

    @Before
    public void setUp() {
        DiagnosticsModel.purge();
        new Diagnostics(RuntimeEnvironment.getApplication());
        model = DiagnosticsModel.get();
    }

    @Test
    public void theFirstMatchingFilterGivesTheCodeAndTheFix() {
        model.setTestListFromGroupID(6);
        de.melverel.diagnostics.engine.Test timeout = model.getTestByName("TestBatteryScreenTimeout");

        assertEquals(OK, evaluate(timeout, 60000d));
        assertNull(timeout.getProposedSolution());
        // greater 60000
        assertEquals(WARNING, evaluate(timeout, 60001d));
        assertSame(model.getFixByName("FixScreenTimeout"), timeout.getProposedSolution());
        // a Double operator on Integer data does not fit
        assertEquals(CONFIG_ERROR, evaluate(timeout, 60001));

        de.melverel.diagnostics.engine.Test capacity = model.getTestByName("TestBatteryCapacity");
        assertEquals(WARNING, evaluate(capacity, 14.9d));
        assertEquals(OK, evaluate(capacity, 15d));

        de.melverel.diagnostics.engine.Test saver = model.getTestByName("TestBatteryEnergySaving");
        assertEquals(OK, evaluate(saver, true));
        assertEquals(WARNING, evaluate(saver, false));
        assertSame(model.getFixByName("FixBatterySaverMode"), saver.getProposedSolution());

        model.setTestListFromGroupID(2);
        // no SD card: null data
        assertEquals(RESULT_IMPOSSIBLE, evaluate(model.getTestByName("TestSDMemory"), null));
    }

    @Test
    public void aTestWhosePrerequisiteFailedIsSkipped() {
        model.setTestListFromGroupID(3);
        de.melverel.diagnostics.engine.Test connected = model.getTestByName("TestWifiConnected");
        de.melverel.diagnostics.engine.Test address = model.getTestByName("TestWifiIP");
        for (de.melverel.diagnostics.engine.Test test : Diagnostics.get().tests) {
            test.setSelectedToRun(test == address);
        }

        assertEquals(PROBLEM, evaluate(connected, false));
        assertSame(connected, address.getFirstMissingPrereq());

        // the run skips it without starting its procedure
        Diagnostics.get().completeTestAndRunNext(null, -2L);
        assertEquals(RESULT_IMPOSSIBLE, address.getResultEvaluation());
        assertEquals(RuntimeEnvironment.getApplication().getString(de.melverel.diagnostics.R.string.TEST_PREREQS_MISSING_MESSAGE)
                .replace("$TEST", connected.getTitle()), address.getResult().comment);

        // once the prerequisite is ok the test has none missing
        assertEquals(OK, evaluate(connected, true));
        assertNull(address.getFirstMissingPrereq());
    }

    private static int evaluate(de.melverel.diagnostics.engine.Test test, Object data) {
        TestResult result = new TestResult();
        result.data = data;
        test.onCompleted(result);
        return test.getResultEvaluation();
    }
}
