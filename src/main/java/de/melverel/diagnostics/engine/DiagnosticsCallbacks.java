/*
 * Connects a FragmentActivity's lifecycle, its back key, and test and solution events to the
 * Diagnostics singleton, and swaps the fragments in its container. onCreate must run first: it
 * registers this object as Diagnostics.get().diagCallback and sets idaID to -100, which means no
 * test is requested. A test requested through the runTests and testID intent extras is started
 * from onResume after a delay. Otherwise onAttachedToWindow shows the test groups fragment.
 * lastFragmentClassName, kept by switchToFragment, steers the back key.
 */
package de.melverel.diagnostics.engine;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentTransaction;

import de.melverel.diagnostics.R;
import de.melverel.diagnostics.utils.os.OSUtils;

public class DiagnosticsCallbacks {
    private FragmentActivity act;
    public boolean diagnosticsAborted = false;
    public boolean resetFragmentView;
    /**
     * The test id requested by the intent. -100 means none, 115 opens the malware scan screen, 116
     * the junk cleaner, and any other value starts a direct test run.
     */
    public int idaID;
    /**
     * Class name of the fragment last passed to switchToFragment, or empty. It is compared with
     * string resources that hold fragment class names, the same ones getFragmentFromConfig loads.
     */
    private String lastFragmentClassName = "";
    public Fragment testsRunningFragment;

    /**
     * When set, it takes over the back key completely.
     */
    public Diagnostics.OnBackKeyListener testSecurityFragment;

    public DiagnosticsCallbacks(FragmentActivity activity) {
        act = activity;
    }

    public void onCreate(Bundle savedInstanceState) {
        testsRunningFragment = null;
        diagnosticsAborted = false;
        idaID = -100;
        // keep current callback reference in the diagnostics class
        Diagnostics.get().diagCallback = this;
    }

    public void onPause() {
        Diagnostics.get().pause();
    }

    /**
     * Ignores a null test and any completion that arrives after all tests have finished.
     */
    public void onTestCompleted(Test completedTest) {
        if (completedTest != null && !Diagnostics.get().allTestsFinished) {
            Diagnostics.get().completeTestAndRunNext(completedTest, -2);
        }
    }


    // once all tests are done, clears the requested test id and resets the GUI
    public void allTestsDone(Activity diagActivity) {
        // Writing -100 back into the testID extra makes later reads of the intent see that no test
        // is requested.
        if (Diagnostics.get().allTestsDone())
        {
            Intent intent = diagActivity.getIntent();
            intent.putExtra("testID", -100);
            diagActivity.setIntent(intent);
            // reset GUI
            Diagnostics.get().resetGUIAfterHWTest();
        }
    }

    public void onBackPressed() {
        if (Diagnostics.get().diagCallback != null && Diagnostics.get().diagCallback.testSecurityFragment != null) {
            Diagnostics.get().diagCallback.testSecurityFragment.handleBackPressed();
        }
        else {
            // Pops one entry, or two when the running-tests fragment is still added. The activity
            // finishes instead when the security groups screen was shown last or the back stack
            // holds at most one entry.
            if (!lastFragmentClassName.equals(act.getString(R.string.diagSecurityGroupsFragment))
                    && act.getSupportFragmentManager().getBackStackEntryCount() > 1) {

                if (testsRunningFragment != null && testsRunningFragment.isAdded()) {
                    act.getSupportFragmentManager().popBackStackImmediate();
                }
                act.getSupportFragmentManager().popBackStackImmediate();
            } else {
                act.finish();
            }
            // After backing out of the test security screen, the groups screen is recorded as
            // current, so the next back press finishes the activity.
            if (lastFragmentClassName.equals(act.getString(R.string.diagTestSecurityFragment))) {
                lastFragmentClassName = act.getString(R.string.diagSecurityGroupsFragment);
            }
        }
    }

    public void onSolutionCompleted(Solution solution) {
        // The activity must implement Solution.ProgressListener, or this cast throws.
        Diagnostics.get().completeFixAndRunNext((Solution.ProgressListener)act, Diagnostics.get().getTestsWithSolutions());
        // ensure that fragment only changes, if there is no more feedback required
        if (Diagnostics.get().currentTest == null && !act.isFinishing()) {
            // Shows the overall result fragment when no tests with solutions remain, otherwise the
            // fixes results fragment, in both cases on the back stack.
            Fragment frag = (Diagnostics.get().getTestsWithSolutions().size()<1) ? getFragmentFromConfig(act.getString(R.string.diagResultFragment), null) : getFragmentFromConfig(act.getString(R.string.diagFixesResultsFragment), null);
            switchToFragment(frag, true, true);
        }
    }

    public void onSolutionSkipped(Solution solution) {
        Diagnostics.get().completeFixAndRunNext((Solution.ProgressListener)act, Diagnostics.get().getTestsWithSolutions());
    }

    public void onSolutionProgress(Solution solution, float progress) {
    }

    /**
     * A fragment that is already added is only shown. Otherwise it replaces the container's
     * content, but only if the container view exists; its id is resolved from a resource name. db
     * decides whether the change joins the back stack.
     */
    public void switchToFragment(Fragment targetFrag, boolean keepState, boolean db) {
        lastFragmentClassName = targetFrag != null ? targetFrag.getClass().getName() : "";
        FragmentTransaction tx = act.getSupportFragmentManager().beginTransaction();
        if (targetFrag != null && targetFrag.isAdded()) {
            tx.show(targetFrag);
        } else {
            if (act.findViewById(OSUtils.getResId(act.getString(R.string.diagFragmentContainerID), R.id.class)) != null) {
                tx.replace(OSUtils.getResId(act.getString(R.string.diagFragmentContainerID), R.id.class), targetFrag);
                if (db) tx.addToBackStack(""); // Send the transaction to the back stack.
            }
        }
        // make sure transaction is not committed in invalid context (e.g. because activity is finishing)
        if (!act.isFinishing() && act.getIntent() != null) {
            // commitAllowingStateLoss lets the commit go through even after the activity state was
            // saved, though the change can then be lost on a restore.
            tx.commitAllowingStateLoss(); // finally commit
        }
    }

    /**
     * Builds a fragment from a class name through its public no-argument constructor. It returns
     * null when the class is missing or cannot be created, and sets arguments only when they are
     * given.
     */
    public Fragment getFragmentFromConfig(String fragment, Bundle arguments) {
        Fragment frag = null;
        Class c = null;
        try {
            c = Class.forName(fragment);
        } catch (ClassNotFoundException x) {
            x.printStackTrace();
        }
        if (c != null)
        {
            try {
                frag = (Fragment) c.getConstructor().newInstance();
                if (arguments != null)
                    frag.setArguments(arguments);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return frag;
    }

    public boolean wasRemoteTestRequested(Activity activity) {
        // True only when the activity and its intent exist and the runTests extra is true.
        return activity != null && activity.getIntent() != null && activity.getIntent().getBooleanExtra("runTests", false);
    }


    /**
     * idaID is taken from the testID extra, 0 if absent, before Diagnostics resumes. The requested
     * screen or test starts 500 ms later on the main looper.
     */
    public void onResume(Activity activity) {
        if (activity.getIntent().getBooleanExtra("runTests",false)) {
            idaID = activity.getIntent().getIntExtra("testID", 0);
        }
        Diagnostics.get().resume();
        if (activity.getIntent().getBooleanExtra("runTests", false)) {
            new Handler(activity.getMainLooper()).postDelayed(new Runnable() {
                @Override
                public void run() {
                    // special case for malware scan and junk cleaner
                    boolean startDirectTest = (idaID != -100 && idaID != 115 && idaID != 116);
                    if (idaID == 115) {
                        // start Malware scan
                        switchToFragment(getFragmentFromConfig(Diagnostics.get().ctx.getString(R.string.diagMalwareScanFragment), null), false, false);
                    } else if (idaID == 116) {
                        // start Junk Cleaner
                        if (Diagnostics.get().currentTest == null) {
                            switchToFragment(getFragmentFromConfig(Diagnostics.get().ctx.getString(R.string.diagJunkCleanerFragment), null), false, false);
                        }
                    }

                    // A direct test runs only when no test is current. An added running-tests
                    // fragment is rerun through onViewCreated, otherwise a new one is shown with
                    // auto_start true. idaID returns to -100 only on this path, so 115 and 116
                    // stay set.
                    if (startDirectTest) {
                        // if some test is running and processing GUI -> just wait until done through callback
                        if (!(Diagnostics.get().currentTest != null && Diagnostics.get().currentTest.getTestProcedure().isProcessingGUI) && Diagnostics.get().currentTest == null) {
                            // start test just by updating the GUI
                            if (idaID >= 0 && Diagnostics.get().diagCallback != null && Diagnostics.get().diagCallback.testsRunningFragment != null && Diagnostics.get().diagCallback.testsRunningFragment.isAdded()) {
                                if (!(Diagnostics.get().currentTest != null && (Diagnostics.get().currentTest.getIdaId() == 159 || Diagnostics.get().currentTest.getIdaId() == 133))) {
                                    // simply update the fragement again to run the next test i.e. display status and start method
                                    Diagnostics.get().diagCallback.testsRunningFragment.onViewCreated(Diagnostics.get().diagCallback.testsRunningFragment.getView(), Diagnostics.get().diagCallback.testsRunningFragment.getArguments());
                                }
                            } else if (Diagnostics.get().currentTest == null) {
                                Fragment testsRunningFragment = getFragmentFromConfig(Diagnostics.get().ctx.getString(R.string.diagTestRunningFragment), null);
                                Bundle bundle = new Bundle();
                                bundle.putBoolean("auto_start", true);
                                testsRunningFragment.setArguments(bundle);
                                switchToFragment(testsRunningFragment, true, true);
                            }
                            // reset idaID to continue retriggering through resume ONLY on request from remote
                            idaID = -100;
                        }
                    }
                }
            }, 500);
        }
    }

    /**
     * Shows the test groups fragment only when no test id is requested and the intent does not ask
     * to run tests.
     */
    public void onAttachedToWindow(Activity activity) {
        Diagnostics.get().resume();
        if (idaID < 0 && !activity.getIntent().getBooleanExtra("runTests", false)) {
            switchToFragment(getFragmentFromConfig(Diagnostics.get().ctx.getString(R.string.diagTestGroupsFragment), null), true, true);
        }
    }
}
