package de.melverel.diagnostics.engine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.HashSet;
import java.util.Set;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The configuration shipped in res/raw loads through Diagnostics and DiagnosticsModel.
 */
@RunWith(RobolectricTestRunner.class)
// the manifest's Application, engine.App: the app's security procedures read texts through App.get()
public class DiagnosticsConfigurationTest {

    @Before
    public void freshModel() {
        DiagnosticsModel.purge();
    }

    @Test
    public void shippedConfigurationLoadsAndBuildsAGroupsTestList() throws Exception {
        new Diagnostics(RuntimeEnvironment.getApplication());
        DiagnosticsModel model = DiagnosticsModel.get();

        Set<Integer> groupIds = new HashSet<>();
        Set<String> procedures = new HashSet<>();
        for (TestGroup group : model.testGroups) {
            groupIds.add(group.getIdaId());
            for (de.melverel.diagnostics.engine.Test test : group.tests) {
                procedures.add(test.getTestProcedure().getClass().getName());
                assertNotNull(test.getName() + " has no evaluator", test.resultEvaluator);
            }
        }
        for (Fix fix : model.getAllFixes()) {
            procedures.add(fix.getFixProcedure().getClass().getName());
        }
        assertTrue(groupIds.containsAll(java.util.Arrays.asList(2, 3, 5, 6, 7, 200)));

        // every concrete test and fix procedure of the engine and of the app is named in the configuration
        for (String name : concreteProcedureClasses()) {
            assertTrue(name + " is not configured", procedures.contains(name));
        }

        model.setTestListFromGroupID(3);
        assertFalse(Diagnostics.get().tests.isEmpty());
        for (de.melverel.diagnostics.engine.Test test : Diagnostics.get().tests) {
            assertEquals(3, test.getTestGroup().getIdaId());
            assertTrue(test.isSelectedToRun());
        }
    }

    private static Set<String> concreteProcedureClasses() throws java.io.IOException {
        Set<String> names = new HashSet<>();
        for (String pkg : new String[] {"de.melverel.diagnostics.tests", "de.melverel.diagnostics.fixes",
                "de.meldalio.android.smartphonehilfe.tests"}) {
            // every class folder: the build also puts the app's Kotlin classes into test-classes
            for (java.net.URL url : java.util.Collections.list(TestProcedure.class.getClassLoader()
                    .getResources(pkg.replace('.', '/')))) {
                collect(new File(url.getPath()), pkg, names);
            }
        }
        assertFalse(names.isEmpty());
        return names;
    }

    private static void collect(File dir, String pkg, Set<String> names) {
        for (File f : dir.listFiles()) {
            if (f.isDirectory()) {
                collect(f, pkg + "." + f.getName(), names);
            } else if (f.getName().endsWith(".class") && !f.getName().contains("$")) {
                try {
                    Class<?> c = Class.forName(pkg + "." + f.getName().replace(".class", ""));
                    boolean procedure = TestProcedure.class.isAssignableFrom(c) || FixProcedure.class.isAssignableFrom(c);
                    if (procedure && !java.lang.reflect.Modifier.isAbstract(c.getModifiers())) {
                        names.add(c.getName());
                    }
                } catch (ClassNotFoundException e) {
                    throw new AssertionError(e);
                }
            }
        }
    }
}
