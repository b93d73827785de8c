package de.melverel.diagnostics.engine;

import de.melverel.diagnostics.R;
import de.melverel.diagnostics.utils.xml.SerializableObject;

/**
 * At this object measurement results are stored: data, maxData, additionalData, a comment and a readable result.
 */
public class TestResult extends SerializableObject {

    private static final long serialVersionUID = -2029620808138591407L;

    /**
     * Nothing to restore: this class declares no transient fields.
     */
    @Override
    protected void initializeTransientFields() {
    }

    /**
     * The possible results of the test's evaluation, with their status images, XML attribute values
     * and standard result messages, indexed by the constants.
     */
    public interface Evaluation {
        /**
         * Each constant indexes IMG_RES_ID, STR_ATT_VALUE and STR_STD_RESULT_MESSAGE_RES_ID. All
         * three hold NUM_OF entries in this order, so a new value needs an entry in each array and
         * a higher NUM_OF.
         */
        public int NOT_RUN_NOT_SELECTED = 0;
        public int SKIPPED = 1;
        public int PREREQS_MISSING = 2;
        public int RESULT_IMPOSSIBLE = 3;
        public int OK = 4;
        public int WARNING = 5;
        public int PROBLEM = 6;
        public int CONFIG_ERROR = 7;
        /**
         * This is the count of values, not a value itself; it equals the length of each array
         * below.
         */
        public int NUM_OF = 8;
        /**
         * The first four evaluations all show the skipped image.
         */
        public int IMG_RES_ID[] = {Diagnostics.img_status_skipped,
                Diagnostics.img_status_skipped,
                Diagnostics.img_status_skipped,
                Diagnostics.img_status_skipped,
                Diagnostics.img_status_ok,
                Diagnostics.img_status_warn,
                Diagnostics.img_status_problem,
                R.drawable.config_error};
        public String STR_ATT_VALUE[] = {"not_run_not_selected",
                "skipped",
                "prereqs_missing",
                "result_impossible",
                "ok",
                "warning",
                "problem",
                "config_error"};
        /**
         * NOT_RUN_NOT_SELECTED and SKIPPED share the skipped message.
         */
        public int STR_STD_RESULT_MESSAGE_RES_ID[] =
                new int[]{R.string.TEST_SKIPPED_MESSAGE,
                        R.string.TEST_SKIPPED_MESSAGE,
                        R.string.TEST_PREREQS_MISSING_MESSAGE,
                        R.string.TEST_IMPOSSIBLE_STD_MESSAGE,
                        R.string.TEST_OK_MESSAGE,
                        R.string.TEST_WARNING_STD_MESSAGE,
                        R.string.TEST_PROBLEM_STD_MESSAGE,
                        R.string.TEST_CONFIG_ERROR_STD_MESSAGE};
    }

    /**
     * The result that the test determined.
     */
    public Object data;

    /**
     * The maximum result that the test determined.
     */
    public Object maxData;

    /**
     * Additional data of the test.
     */
    public Object additionalData;

    /**
     * The comment text of the result.
     */
    public String comment;

    /**
     * A readable description of the test result.
     */
    public String readableResult;
}
