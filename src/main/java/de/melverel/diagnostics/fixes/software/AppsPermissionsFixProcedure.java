package de.melverel.diagnostics.fixes.software;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import de.melverel.diagnostics.R;
import de.melverel.diagnostics.engine.Diagnostics;
import de.melverel.diagnostics.engine.FixOption;
import de.melverel.diagnostics.engine.FixProcedure;
import de.melverel.diagnostics.engine.TestResult;
import de.melverel.diagnostics.fixes.FixOptionAdapter;
import de.melverel.diagnostics.tests.software.AppsPermissionsTestProcedure;
import de.melverel.diagnostics.utils.math.MathUtils;
import de.melverel.diagnostics.utils.os.OSUtils;
import de.melverel.diagnostics.utils.xml.ConfigurationException;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Stack;

import org.xml.sax.Attributes;

public class AppsPermissionsFixProcedure extends FixProcedure 
{
	/**
	 * Lists installed apps flagged by the triggering test result, lets the user select some, and
	 * uninstalls them one at a time through the system ACTION_DELETE dialog. run inflates the
	 * layout, wires the adapter and the uninstall and skip buttons, and builds the list. Each
	 * uninstall result and each resume rebuild the list from the test data, keeping only apps
	 * still installed. The list size at the first build is stored as a baseline, so skipping after
	 * some removals counts as a partial success. Subclasses supply other data through
	 * getInstalledAppsList and getPermissionsString.
	 */
	private static final long serialVersionUID = -7087154917111292729L;

	/**
	 * Request code for the uninstall dialog, matched in onActivityResult.
	 */
	protected static final int CODE_UNINSTALL_APP = 552;	

	/**
	 * Transient views, looked up again from the activity on every run.
	 */
	protected transient View btnSkip;
	protected transient View btnUninstallApps;

	/**
	 * Selected apps waiting to be uninstalled; popped one per dialog, so they are removed in
	 * reverse list order.
	 */
	protected final Stack<FixOption> appsToUninstall = new Stack<FixOption>();
	
	/**
	 * Not transient, so the baseline below is captured only once per instance.
	 */
	private boolean isFirstTime = true;
	protected int problematicAppsAtStartOfFix = 0;

	// Ctor.
	public AppsPermissionsFixProcedure() { /* Nothing. */ }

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
	
	// --------------------------------------------------------------
	// Fix controller functions.
	// --------------------------------------------------------------

	@Override
    protected void run(Activity fixActivity, ViewGroup rootView)
	{
		// currentFixActivity, used later in this method and in getInstalledAppsList, is not
		// assigned here.
		super.run(fixActivity, rootView);
		fixView = (ViewGroup) LayoutInflater.from( fixActivity ).inflate( R.layout.diag_fix_layout, rootView, false );
		// Top-level check-all checkbox.
		CheckBox chkCheckAll = (CheckBox) fixView.findViewById( R.id.diag_check_select_all );
		// Adapter.
		adapter = new FixOptionAdapter( fixActivity, getFixOptions(), chkCheckAll, fixView, false );

		btnUninstallApps = fixActivity.findViewById( btnFixID );

		btnUninstallApps.setOnClickListener( new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				uninstallSelectedApps();				
			}
		});
		
		btnSkip = fixActivity.findViewById( btnSkipID );

		btnSkip.setOnClickListener( new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				skipFix();
			}
		});
		
		// updateUninstallButton iterates options, so the list has to be built first.
		updateInstalledAppsList();
		// checkIfAppsListEmpty, called at the end of the list build, enables the button for any
		// non-empty list; this call narrows that to "at least one app pre-selected".
		updateUninstallButton();

		onRefresh();

		btnSkip.setEnabled(true);
		fixText = Diagnostics.get().ctx.getString( R.string.UNINSTALL_APPS );
		setUpGUIForCustomLayout( fixView );
		((TextView)fixView.findViewById( R.id.diag_fix_layout_title )).setText( currentFixActivity.getString(R.string.FIX_APPS_PERMISSIONS_HEADER) );
		((TextView)fixView.findViewById( R.id.diag_txt_state_info )).setText( currentFixActivity.getString(R.string.FIX_APPS_PERMISSIONS_INFO) );
		((ListView)fixView.findViewById( R.id.diag_fix_list )).setAdapter( adapter );
		// Adjust button text.
		if( btnUninstallApps instanceof TextView )
		{
			((TextView)btnUninstallApps).setText( R.string.UNINSTALL_APPS );
			((TextView)btnSkip).setText( R.string.SKIP );
		}
	}

	
	
	
	@Override
    public int runSilent()
	{
		return 1;
	}

	// --------------------------------------------------------------------------
	void reportResult(int resultCode, String a_strMessage)
	{
		fix.onFixProcedureCompleted( resultCode, a_strMessage );
	}


	protected void finishFix(int resultCode)
	{
		this.reportResult(resultCode, null);
	}
	
	protected void skipFix()
	{
		// Empty list gives 1; fewer apps than at the start gives 1 (for example, 4 at the start
		// and 3 now); an unchanged count gives 2 with the FIX_SKIPPED text.
		if( options.size() == 0 )//  no apps able to fix.
		{
			finishFix( 1 );
		} 
		else
		if (options.size() < problematicAppsAtStartOfFix)
		{ // partly successful fix
			finishFix( 1 );
		}
		else // skip fix.
		{
			this.reportResult(2, Diagnostics.get().ctx.getString( R.string.FIX_SKIPPED ) );
		}
	}
	
	protected void uninstallSelectedApps()
	{
		// Drops any apps left from an earlier uninstall run before queuing the current selection.
		appsToUninstall.clear();
		
		//first, put selected apps in stack, then start uninstallation
		for( FixOption fxo : options )
		{
			if(fxo.isSelected)
			{
				appsToUninstall.push(fxo);
			}
		}
		
		uninstallNextApp();
	}
		
	protected void uninstallNextApp()
	{
		// Reached empty only when nothing was selected, which reports 1 without uninstalling
		// anything.
		if(appsToUninstall.isEmpty())
		{
			finishFix(1);
		}
		else
		{
			FixOption fixOption = appsToUninstall.pop();
			uninstallApp(fixOption);
		}
	}
	
	protected void uninstallApp( FixOption fixOption )
	{
		Intent intent = new Intent(Intent.ACTION_DELETE);

		// The package: URI tells the system uninstall dialog which app to remove.
		intent.setData(Uri.parse("package:" + fixOption.packageName ));
		this.currentFixActivity.startActivityForResult(intent, CODE_UNINSTALL_APP );
	}
	
	@Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) 
	{
		// The dialog's resultCode is not checked. With apps still queued, the next dialog opens;
		// after the last one only the list is refreshed and finishFix is not called.
		if( CODE_UNINSTALL_APP == requestCode )
		{
			//Make sure no more apps in stack
			if(appsToUninstall.isEmpty())
			{
				updateInstalledAppsList();
			}
			else
			{
				uninstallNextApp();
			}
		}
		
		// Runs for every request code, so after the last uninstall the list is rebuilt twice.
		updateInstalledAppsList();
	}
	
	private void updateInstalledAppsList()
	{
		// The previous list is emptied before a freshly built list replaces it.
		if(options != null)
		{
			options.clear();
		}
		options = getInstalledAppsList();
		
		// Baseline taken only on the first build; for example, 4 apps here means that skipping
		// with 3 left reports 1.
		if(isFirstTime)
		{
			isFirstTime = false;
			problematicAppsAtStartOfFix = options.size();
		}
		
		onRefresh();
		checkIfAppsListEmpty();	
	}
	
	// --------------------------------------------------------------
	// Fix options manipulation.
	// --------------------------------------------------------------
	@Override
    protected void onRefresh()
	{
		// The adapter receives the current options and a string resource for the empty-list case.
		adapter.onRefresh( (ArrayList<FixOption>) getFixOptions(), R.string.FIX_SD_MEMORY_NO_APPS );
		super.onRefresh();
	}

	@Override
    protected List<FixOption> getFixOptions()
	{
		return options;
	}	
	
	// --------------------------------------------------------------
	protected ArrayList<FixOption> getInstalledAppsList()
	{		
		ArrayList<FixOption> options = new ArrayList<FixOption>(); // the apps to uninstall
		TestResult tr = getTriggeringTestResult();
		// No triggering result or no additionalData yields an empty list instead of an exception.
		Map<String, AppsPermissionsTestProcedure.DangerousAppData> dangerousApps = (tr != null && tr.additionalData != null)? (Map<String, AppsPermissionsTestProcedure.DangerousAppData>)tr.additionalData : null;
		
		if (dangerousApps != null)
		{
			for( AppsPermissionsTestProcedure.DangerousAppData dangerousAppData : dangerousApps.values() )
			{
				if (OSUtils.isApplicationInstalled(dangerousAppData.sPackageName))
				{
					FixOption app = new FixOption();
					app.title = dangerousAppData.sAppName;
					app.packageName = dangerousAppData.sPackageName;
					app.additionalData = dangerousAppData.badPermissions;
					// Entries include the blacklisted and non-market markers, each stored with a
					// trailing newline; those markers are subtracted below. For example, 6 entries
					// including the blacklisted marker give 5 with the subtitle "5 permissions,
					// <blacklisted text>".
					app.numIssues = dangerousAppData.badPermissions.size();
					try
					{
						app.icon = Diagnostics.get().ctx.getPackageManager().getApplicationIcon(dangerousAppData.sPackageName);
					}catch (Exception e) { /* ignore */}
					if (dangerousAppData.badPermissions.size() > 5)
					{/* many bad permissions - on top of list and pre-selected */
						app.isSelected = true;
					}

					// Placeholder swapped for the count once numIssues is final, so the count
					// stays in front of the marker texts.
					app.subTitle = "£££";
					if (dangerousAppData.badPermissions.contains(currentFixActivity.getString(R.string.TEST_APPS_PERMISSIONS_BLACKLISTED) + "\n"))
					{//blacklisted
						app.isSelected = true;
						app.numIssues--;
						app.subTitle += ", " + currentFixActivity.getString(R.string.TEST_APPS_PERMISSIONS_BLACKLISTED);
					}
					if (dangerousAppData.badPermissions.contains(currentFixActivity.getString(R.string.TEST_APPS_PERMISSIONS_NONMARKET) + "\n"))
					{//non-market
						app.numIssues--;
						app.subTitle += ", " + currentFixActivity.getString(R.string.TEST_APPS_PERMISSIONS_NONMARKET);
					}

					app.subTitle = app.subTitle.replace("£££", app.numIssues + " " + getPermissionsString(app.numIssues));

					// Kept only with more than 3 entries (markers included) or when blacklisted,
					// so an installed app with 3 entries and no blacklist marker is dropped. The
					// non-short-circuit | evaluates both sides.
					if ((dangerousAppData.badPermissions.size() > 3) | (dangerousAppData.badPermissions.contains(currentFixActivity.getString(R.string.TEST_APPS_PERMISSIONS_BLACKLISTED) + "\n")))
					{//more than 3 bad permissions plus all blacklisted
						options.add(app);
					}
				}
			}
		}

		// The ascending sort is reversed, so blacklisted apps come first and then the apps with
		// the most issues.
		sortAppsByNumProblems(options);
		Collections.reverse(options);
		return options;
	}
	
	protected void sortAppsByNumProblems(ArrayList<FixOption> options)
	{
		Collections.sort(options, new Comparator<FixOption>()
		{
			@Override
			public int compare( FixOption a_first, FixOption a_second )
			{
				// Blacklisting is detected from the subtitle text. Blacklisted apps sort after all
				// others, and within each group numIssues decides in ascending order.
				if (a_first.subTitle.contains(currentFixActivity.getString(R.string.TEST_APPS_PERMISSIONS_BLACKLISTED)) && a_second.subTitle.contains(currentFixActivity.getString(R.string.TEST_APPS_PERMISSIONS_BLACKLISTED)))
				{// both blacklisted
					return MathUtils.compareInt( a_first.numIssues, a_second.numIssues );
				}
				else if (a_first.subTitle.contains(currentFixActivity.getString(R.string.TEST_APPS_PERMISSIONS_BLACKLISTED)))
				{// first blacklisted
					return 1;
				}
				else if (a_second.subTitle.contains(currentFixActivity.getString(R.string.TEST_APPS_PERMISSIONS_BLACKLISTED)))
				{// second blacklisted
					return -1;
				}
				else if (!a_first.subTitle.contains(currentFixActivity.getString(R.string.TEST_APPS_PERMISSIONS_BLACKLISTED)))
				{// none blacklisted, so sort according to issues
					return MathUtils.compareInt( a_first.numIssues, a_second.numIssues );
				}
				return -1;
			}
		} );		
	}
	
	protected void checkIfAppsListEmpty()
	{
		// Enabled exactly when the list has at least one app, selected or not.
		if( options.isEmpty() )
		{
			// No apps to uninstall.
			btnUninstallApps.setEnabled( false ); // No items to choose.
		}
		else
		{
			btnUninstallApps.setEnabled( true ); // At least one item to choose.
		}
	}
	
	protected void updateUninstallButton()
	{
		// Enabled only when at least one app is selected.
		btnUninstallApps.setEnabled( this.isAtLeastOneAppSelected());
	}
	
	protected boolean isAtLeastOneAppSelected()
	{
		boolean isAnyAppSelected = false;
	
		for( FixOption app : options )
		{
			if( app.isSelected )
			{
				isAnyAppSelected = true;
				break;
			}
		}
		
		return isAnyAppSelected;
	}
	
	@Override
    protected void resume()
	{
		// Rebuilt on resume, so apps removed outside this screen also drop off the list.
		updateInstalledAppsList();
		updateUninstallButton();
		onRefresh();
	}	
	
	@Override
    protected void abort() 
	{
	}
	
	/**
	 * 1 gives "permission" and anything else, including 0, gives "permissions"; subclasses
	 * override it with their own wording.
	 */
	protected String getPermissionsString(int count)
	{
		String permissionsString = "permissions";
		if (count == 1)
		{
			permissionsString = "permission";
		}
		return permissionsString;
	}

}
