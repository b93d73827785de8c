package de.melverel.diagnostics.tests.battery;

import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import de.melverel.diagnostics.R;
import de.melverel.diagnostics.engine.Diagnostics;
import de.melverel.diagnostics.engine.HardwareTestProcedure;
import de.melverel.diagnostics.engine.TestResult;
import de.melverel.diagnostics.services.DeviceIdleReceiverService;
import de.melverel.diagnostics.services.PeriodicMonitoringService;
import de.melverel.diagnostics.services.ScreenReceiverService;
import de.melverel.diagnostics.tests.battery.monitors.BatteryMonitor;
import de.melverel.diagnostics.tests.battery.monitors.MonitoringStatus;
import de.melverel.diagnostics.tests.battery.monitors.datas.BatteryCycleSingleton;
import de.melverel.diagnostics.utils.xml.ConfigurationException;

import java.util.Calendar;
import java.util.GregorianCalendar;

import org.xml.sax.Attributes;

/**
 * Asks for consent, checks usage access, and starts the background monitoring services once per
 * process.
 */
public class BatteryBackgroundTestProcedure extends HardwareTestProcedure
{
	public static final int REQUEST_READ_PHONE_STATE = 0;

	private TextView permission_message;

	// Every minute
	public static final int period = 60 * 1000;

	private transient RelativeLayout lin = null;

	private final int alarm_id = 4732;


	/**
	 * The test's own text view is used only when the test is in the list with solutions and its
	 * index is below textViews.size(); otherwise get would throw, so the shared txtView is used
	 * instead.
	 */
	void setDescriptionAsTestStarted()
	{
		TestResult res = new TestResult();

		res.comment = "Running";
		res.data = "";

		boolean res1, res2, res3;
		res1 = res.comment != null;
		res2 = Diagnostics.get().getTestsWithSolutions().indexOf(test) != -1;
		res3 = Diagnostics.get().getTestsWithSolutions().indexOf(test) < Diagnostics.get().textViews.size();
		if (res1 & res2 & res3)
		{
			Diagnostics.get().textViews.get(Diagnostics.get().getTestsWithSolutions().indexOf(test)).setVisibility(View.VISIBLE);
			Diagnostics.get().textViews.get(Diagnostics.get().getTestsWithSolutions().indexOf(test)).setText(res.comment);
		}
		else if (Diagnostics.get().txtView != null)
		{
			Diagnostics.get().txtView.setVisibility(View.VISIBLE);
			Diagnostics.get().txtView.setText(test.getReadableResult());
		}
	}

	@Override
	protected void runTest()
	{
		TestResult result = new TestResult();

		// Once cycle monitoring has started, the consent dialog is skipped and the running layout
		// is shown directly.
		if (MonitoringStatus.CYCLE_MONITORING != 1)
		{
			// Inflate dialog
			LayoutInflater inflater = LayoutInflater.from(gui.getApplicationContext());

			// Get layout
			View dialogLayout = inflater.inflate(R.layout.diag_background_battery_test, null);

			// runProcess is called only from the OK button, so closing the dialog any other way
			// starts nothing.
			final AlertDialog materialDialog = new AlertDialog.Builder(gui).setView(dialogLayout).show();

			TextView data_policy_tv = (TextView) dialogLayout.findViewById(R.id.data_policy_tv);
			Button ok_btn = (Button) dialogLayout.findViewById(R.id.ok_btn);

			data_policy_tv.setText(R.string.background_battery_test_policiy);

			data_policy_tv.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{

				}
			});

			ok_btn.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					materialDialog.cancel();

					// Run actual test
					runProcess();
				}
			});
		}
		else
		{
			setUpGUIForCustomLayout(R.layout.test_battery_background);
		}
	}

	private void runProcess()
	{
		// Usage stats access is checked through OPSTR_GET_USAGE_STATS, which needs API 21; on
		// older versions this method does nothing.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
		{
			//check for required permission
			boolean permissionGiven = true;
			try
			{
				PackageManager packageManager = gui.getPackageManager();
				ApplicationInfo applicationInfo = packageManager.getApplicationInfo(gui.getPackageName(), 0);
				AppOpsManager appOpsManager = (AppOpsManager) gui.getSystemService(Context.APP_OPS_SERVICE);
				// Only MODE_ALLOWED counts as granted; MODE_DEFAULT and the other modes are
				// treated as missing permission.
				int mode = appOpsManager.checkOpNoThrow(AppOpsManager.OPSTR_GET_USAGE_STATS,
						applicationInfo.uid, applicationInfo.packageName);
				permissionGiven = (mode == AppOpsManager.MODE_ALLOWED);
				if (!permissionGiven)
				{
					setUpGUIForCustomLayout(R.layout.test_battery_background_fail);
					permission_message = (TextView) gui.findViewById(R.id.permission_tv);
					// Nothing rechecks the permission on return from settings, so the user has to
					// start the test again.
					gui.startActivity(new Intent(Settings.ACTION_USAGE_ACCESS_SETTINGS));
					permission_message.setText("Start the test again!");
				}
				else
				{
					// Start monitoring process if it has not already started
					if ( MonitoringStatus.PERIODIC_MONITORING == 0)
					{
						// startMonitoring also has its own CYCLE_MONITORING check, so it returns
						// at once after the first call.
						startMonitoring();
					}
					setUpGUIForCustomLayout(R.layout.test_battery_background);
				}
			}
			catch (PackageManager.NameNotFoundException e)
			{
				// Failing to look up this app's own package is treated like missing permission.
				setUpGUIForCustomLayout(R.layout.test_battery_background_fail);
				permission_message = (TextView) gui.findViewById(R.id.permission_tv);
				gui.startActivity(new Intent(Settings.ACTION_USAGE_ACCESS_SETTINGS));
				permission_message.setText("Start the test again!");
			}
		}

	}

	/**
	 * CYCLE_MONITORING is set before any check, so a second call returns at once even if the first
	 * one only showed a dialog. PERIODIC_MONITORING is set only when the services actually start.
	 */
	public void startMonitoring()
	{
		// This should only be called once
		if ( MonitoringStatus.CYCLE_MONITORING == 0 )
			MonitoringStatus.CYCLE_MONITORING = 1;
		else
			return;

		// While charging, the level goes into the cycle singleton. A start time of 0 means none is
		// recorded yet.
		if (BatteryMonitor.isCharging(gui.getApplicationContext()))
		{
			//Another method for the battery cycle monitoring
			String battery_level = BatteryMonitor.getBatteryLevel(gui) + "";

			//Get the current time
			Calendar end_cal = new GregorianCalendar();

			//If starting cycle value is already set, then only the battery level is updated else the whole singleton is updated with starting cycle value too
			if (BatteryCycleSingleton.getInstance().getBatteryCycleData().getStarting_time() == 0)
			{
				// First record: now becomes the starting time.
				BatteryCycleSingleton.getInstance().setBatteryCycleData(end_cal.getTimeInMillis(), Float.parseFloat(battery_level));
			}
			else
			{
				// Keeps the recorded starting time and only updates the level.
				BatteryCycleSingleton.getInstance().setBatteryCycleData(BatteryCycleSingleton.getInstance().getBatteryCycleData().getStarting_time(), Float.parseFloat(battery_level));
			}
		}

		//Check whether the device is connected to power supply or not and check for its battery level
		if (BatteryMonitor.isCharging(gui.getApplicationContext()))
		{
			// Inflate dialog
			LayoutInflater inflater = LayoutInflater.from(gui.getApplicationContext());

			// Get layout
			View dialogLayout = inflater.inflate(R.layout.diag_power_connected, null);

			// While charging, monitoring is not started; only a notice is shown.
			final AlertDialog materialDialog = new AlertDialog.Builder(gui).setView(dialogLayout).show();

			Button ok_btn = (Button) dialogLayout.findViewById(R.id.ok_btn);

			ok_btn.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					materialDialog.cancel();
				}
			});
		}
			// User needs to have at least 30 % of battery to start monitoring
		else if ( (int)(Float.parseFloat(BatteryMonitor.getBatteryLevel(gui) + "") * 100.0f) < 30 )
		{
			// Inflate dialog
			LayoutInflater inflater = LayoutInflater.from(gui.getApplicationContext());

			// Get layout
			View dialogLayout = inflater.inflate(R.layout.diag_not_enough_battery, null);

			// The level is truncated after scaling: "0.295" gives 29 and shows this dialog, "0.45"
			// gives 45 and starts monitoring.
			final AlertDialog materialDialog = new AlertDialog.Builder(gui).setView(dialogLayout).show();

			Button ok_btn = (Button) dialogLayout.findViewById(R.id.ok_btn);

			ok_btn.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					materialDialog.cancel();
				}
			});

		}
		else
		{
			// Set before the services start, so runProcess will not call startMonitoring again.
			MonitoringStatus.PERIODIC_MONITORING = 1;

			// Start the monitoring which includes the service and the periodic monitoring
			Intent periodicIntent = new Intent(gui, PeriodicMonitoringService.class);
			// No CLASS_PATH extra is set here, so the service's notification has no activity to
			// open.
			gui.startService(periodicIntent);

			// Start monitoring screen state
			Intent screenIntent = new Intent(gui, ScreenReceiverService.class);
			gui.startService(screenIntent); // It will call onStartCommand according to service lifecycle

			// Start monitoring device idle state
			Intent deviceIdleIntent = new Intent(gui, DeviceIdleReceiverService.class);
			gui.startService(deviceIdleIntent);
		}
	}

	/**
	 * With a root and attachToRoot true, inflate returns that root, so the RelativeLayout cast
	 * holds whatever the layout's own root type is.
	 */
	private void setUpGUIForCustomLayout(int layout_id)
	{
		// Inflate into a new RelativeLayout as the parent
		lin = (RelativeLayout) (LayoutInflater.from(gui).inflate(layout_id, new RelativeLayout(gui), true));
		// Call for the super method of getting a relative layout and adding it to the root layout
		setUpGUIForCustomLayout(lin);
	}

	@Override
	public void abort()
	{

	}

	@Override
	protected void initializeTransientFields()
	{

	}

	@Override
	public void initialize(Attributes attributes)
	{

	}

	@Override
	protected boolean isConfigurationObligatory()
	{
		return false;
	}

	@Override
	protected void onNestedXMLElementStarted(String name, Attributes attributes)
	{

	}

	@Override
	protected void onNestedXMLElementEnded(String name)
	{

	}

	@Override
	protected void verify() throws ConfigurationException
	{

	}

	@Override
	public int getTestImgIconId()
	{
		return 0;
	}
}
