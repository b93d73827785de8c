package de.melverel.diagnostics.engine;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.Resources;

import de.melverel.diagnostics.R;
import de.melverel.diagnostics.utils.xml.XMLUtils;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.xml.sax.helpers.DefaultHandler;

/**
 * The configuration parsers and the model's validation reject broken configuration.
 */
@RunWith(RobolectricTestRunner.class)
// the manifest's Application, engine.App: the shipped configuration, loaded in emptyModel, needs App.get()
public class ConfigurationErrorsTest {

    private static final String GROUP = "<test_group ida_id='2' name='G' order='0' anim_progress='@drawable/status_ok'"
            + " icon='@drawable/status_ok' icon_inverted='@drawable/status_ok' title='@string/OK'"
            + " title_while_running='@string/OK' fixes_suggestion='@string/OK' tip='@string/OK'"
            + " description='@string/OK' redirects_to_support_if_problem='false'>";

    private static String test(String name, int order, String procedure, String prereq) {
        return "<test order='" + order + "' ida_id='" + (900 + order) + "' name='" + name + "' is_interactive='false'"
                + " procedure='" + procedure + "' title='@string/OK' description='@string/OK'>"
                + (prereq == null ? "" : "<prereqs name='" + prereq + "'/>") + "</test>";
    }

    private static String flow(String body) {
        return "<flow>" + GROUP + body + "</test_group></flow>";
    }

    private DiagnosticsModel model;

    @Before
    public void emptyModel() {
        DiagnosticsModel.purge();
        new Diagnostics(RuntimeEnvironment.getApplication());
        // the shipped model is the instance now, so this one stays empty
        model = new DiagnosticsModel();
    }

    @Test
    public void flowParserRejectsWrongStructureUnknownPrerequisitesAndClasses() throws Exception {
        assertFails(new FlowConfigurationParser(model), "<flow><test_groups/></flow>", "Unexpected tag 'test_groups'");
        assertFails(new FlowConfigurationParser(model), "<flow>" + test("A", 1, ".software.OSVersionTestProcedure", null)
                + "</flow>", "must be inside 'test_group'");
        assertFails(new FlowConfigurationParser(model), flow(test("A", 1, ".software.OSVersionTestProcedure", "B")
                + test("B", 2, ".software.OSVersionTestProcedure", null)), "comes after 'A'");
        assertFails(new FlowConfigurationParser(model), flow(test("A", 1, ".software.NoSuchProcedure", null)),
                "NoSuchProcedure");
    }

    @Test
    public void procedureAndEvaluationParsersRejectTestsAndFiltersTheFlowLacks() throws Exception {
        // one test per evaluator case: a test's evaluator is set up once
        XMLUtils.parseXML(stream(flow(test("A", 1, ".software.OSVersionTestProcedure", null)
                + test("B", 2, ".software.OSVersionTestProcedure", null)
                + test("C", 3, ".software.OSVersionTestProcedure", null))), new FlowConfigurationParser(model));

        assertFails(new ProcedureConfigurationParser(model), "<tests_config><test name='Z'/></tests_config>",
                "Test Z has configured procedure but is not present in flow");
        assertFails(new ResultsEvaluationConfigurationParser(model),
                "<results_evaluation><test name='Z'/></results_evaluation>", "not present in flow");
        assertFails(new ResultsEvaluationConfigurationParser(model), "<results_evaluation><test name='A'>"
                + "<filter operator='list_contains' evaluation='ok'/></test></results_evaluation>", "can't be empty");
        assertFails(new ResultsEvaluationConfigurationParser(model), "<results_evaluation><test name='B'>"
                + "<filter operator='is_true' evaluation='ok' solution='NoSuchFix'/></test></results_evaluation>",
                "NoSuchFix");
        assertFails(new ResultsEvaluationConfigurationParser(model), "<results_evaluation><test name='C'>"
                + "</test></results_evaluation>", "List of filters can't be empty");
    }

    @Test
    public void modelRejectsEmptyGroupsLatePrerequisitesAndMissingObligatoryConfiguration() {
        assertInvalid("<flow>" + GROUP + "</test_group></flow>", "doesn't define any subtests");
        // B is declared first but ordered after A, which needs it
        assertInvalid(flow(test("B", 5, ".software.OSVersionTestProcedure", null)
                + test("A", 1, ".software.OSVersionTestProcedure", "B")), "will be executed after 'A'");
        assertInvalid(flow(test("W", 1, ".network.WifiConnectedTestProcedure", null)),
                "requires custom configuration");
    }

    private static void assertInvalid(String flowXml, String message) {
        DiagnosticsModel.purge();
        Context app = RuntimeEnvironment.getApplication();
        Resources base = app.getResources();
        Resources resources = new Resources(base.getAssets(), base.getDisplayMetrics(), base.getConfiguration()) {
            @Override
            public InputStream openRawResource(int id) {
                if (id == R.raw.flow) return stream(flowXml);
                if (id == R.raw.tests_config) return stream("<tests_config/>");
                if (id == R.raw.solutions) return stream("<solutions/>");
                return stream("<results_evaluation/>");
            }
        };
        try {
            new Diagnostics(new ContextWrapper(app) {
                @Override
                public Resources getResources() {
                    return resources;
                }
            });
            fail("accepted: " + flowXml);
        } catch (RuntimeException e) {
            assertTrue(e.getMessage(), e.getMessage().contains(message));
        }
    }

    private static void assertFails(DefaultHandler parser, String xml, String message) {
        try {
            XMLUtils.parseXML(stream(xml), parser);
            fail("accepted: " + xml);
        } catch (Exception e) {
            StringBuilder all = new StringBuilder();
            for (Throwable t = e; t != null; t = t.getCause()) all.append(t).append('\n');
            assertTrue(all.toString(), all.toString().contains(message));
        }
    }

    private static InputStream stream(String xml) {
        return new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8));
    }
}
