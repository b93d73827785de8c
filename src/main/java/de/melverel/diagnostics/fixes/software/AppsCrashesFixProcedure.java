/*
 * Reuses the selection-and-uninstall screen of AppsPermissionsFixProcedure but fills it from crash
 * data. getInstalledAppsList reads the triggering test result's additionalData as a map of
 * AppLogCatData. Each still-installed app becomes a FixOption whose issue count is its number of
 * fatal exceptions, labelled "crash" or "crashes". reportResult passes the message through to fix,
 * and abort does nothing.
 */
package de.melverel.diagnostics.fixes.software;

import de.melverel.diagnostics.engine.Diagnostics;
import de.melverel.diagnostics.engine.FixOption;
import de.melverel.diagnostics.engine.TestResult;
import de.melverel.diagnostics.tests.software.AppsCrashesTestProcedure;
import de.melverel.diagnostics.utils.os.OSUtils;
import de.melverel.diagnostics.utils.xml.ConfigurationException;

import java.util.ArrayList;
import java.util.Map;

import org.xml.sax.Attributes;

public class AppsCrashesFixProcedure extends AppsPermissionsFixProcedure
{
	private static final long serialVersionUID = -7087154917356292729L;
    
    // Ctor.
	public AppsCrashesFixProcedure() { /* Nothing. */ }
	
	@Override
    protected void initialize(Attributes attributes) throws ConfigurationException
	{
	}
	
	@Override
    protected void verify() throws ConfigurationException
	{
	}
	
	@Override
    protected void initializeTransientFields()
	{
		// Nothing.
	}
	
	// --------------------------------------------------------------------------
	@Override
	void reportResult(int resultCode, String a_strMessage)
	{
		// Same as the parent's reportResult: code and message go straight to fix, with no cleanup.
		fix.onFixProcedureCompleted( resultCode, a_strMessage );
	}
	
	// --------------------------------------------------------------
	/*  (non-Javadoc)
	 * @see de.melverel.diagnostics.fixes.software.AppsPermissionsFixProcedure#getInstalledAppsList()
	 */
	@Override
	protected ArrayList<FixOption> getInstalledAppsList()
	{
		ArrayList<FixOption> apps = new ArrayList<FixOption>(); // the apps to uninstall
		TestResult tr = getTriggeringTestResult();
		// Unchecked cast with no null check: a triggering test result whose additionalData is such
		// a map is a precondition here, unlike the parent's null-tolerant version.
		Map<String, AppsCrashesTestProcedure.AppLogCatData> dangerousApps = (Map<String, AppsCrashesTestProcedure.AppLogCatData>)tr.additionalData;
		
		for( AppsCrashesTestProcedure.AppLogCatData dangerousAppData : dangerousApps.values() )
		{
			if (OSUtils.isApplicationInstalled(dangerousAppData.sPackageName))
			{
				FixOption app = new FixOption();
				app.title = dangerousAppData.sAppName;
				try {
					// The icon resource ID comes from ApplicationInfo; any lookup failure is
					// ignored and leaves imgResID at its default.
					app.imgResID = Diagnostics.get().ctx.getPackageManager().getApplicationInfo(dangerousAppData.sPackageName, 0).icon;
				}catch (Exception e) { /* ignore */}
				app.packageName = dangerousAppData.sPackageName;
				app.additionalData = dangerousAppData.toStringAllFields();
				app.numIssues = dangerousAppData.nFatalExceptions;
				// Apps with more than 5 bad permissions start out selected for uninstall.
				if (dangerousAppData.badPermissions.size() > 5) {/* many bad permissions - pre-selected */
					app.isSelected = true;
				}
				// For example, 3 fatal exceptions give "3 crashes" and 1 gives "1 crash".
				app.subTitle = dangerousAppData.nFatalExceptions + " " + getPermissionsString(dangerousAppData.nFatalExceptions);
				apps.add(app);
			}
		}

		// Sorted with the parent's comparator and, unlike the parent's list, not reversed, so it
		// keeps the comparator's ascending order by numIssues.
		sortAppsByNumProblems(apps);
		return apps;
	}
	
	@Override
	protected String getPermissionsString(int count)
	{
		String permissionsString = "crashes";
		if (count == 1)
		{
			permissionsString = "crash";
		}
		return permissionsString;
	}

	
	
	@Override
    public int runSilent()
	{
		return 1;
	}

    @Override
    protected void abort() {}
}
