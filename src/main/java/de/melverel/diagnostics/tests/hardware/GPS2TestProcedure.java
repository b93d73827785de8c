/*
 * Runs a timed satellite-reception check. After an instruction screen and a fine-location
 * permission check, init registers location updates and one satellite-status listener: the
 * GnssStatus callback where GnssUtil reports support, otherwise the legacy GpsStatus listener.
 * Each status event counts satellites whose signal exceeds SNR_THRESHOLD, redraws a bar chart
 * grouped by constellation, updates two counters and appends 1 or 0 to resultList. A 15-second
 * CountDownTimer drives the progress bar. When it finishes, the share of 1s decides pass or fail
 * and a result screen appears, where Continue removes the listeners and completes the test.
 */
package de.melverel.diagnostics.tests.hardware;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.location.GnssStatus;
import android.location.GpsSatellite;
import android.location.GpsStatus;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.github.mikephil.charting.charts.BarChart;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.BarDataSet;
import com.github.mikephil.charting.data.BarEntry;
import com.github.mikephil.charting.interfaces.datasets.IBarDataSet;

import de.melverel.diagnostics.R;
import de.melverel.diagnostics.engine.DiagMessageType;
import de.melverel.diagnostics.engine.Diagnostics;
import de.melverel.diagnostics.engine.HardwareTestProcedure;
import de.melverel.diagnostics.utils.gps.GnssUtil;
import de.melverel.diagnostics.utils.xml.ConfigurationException;
import de.melverel.diagnostics.utils.xml.XMLUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.xml.sax.Attributes;

public class GPS2TestProcedure extends HardwareTestProcedure {

	/**
	 * Progress bar scale; the timer maps its ticks onto 0..MAX_PROGRESS.
	 */
	private static final int MAX_PROGRESS = 100;
	/**
	 * Tick length in milliseconds; together with MILLIS_IN_FUTURE this gives 15000 / 100 = 150
	 * ticks per run.
	 */
	private static final int COUNT_DOWN_INTERWAL = 100;
	private static final int MILLIS_IN_FUTURE = 15000;

	/**
	 * A sample counts as good only with more than 3 strong satellites, so at least 4.
	 */
	private static final int IN_USE_THRESHOLD = 3;
	/**
	 * More than half of all samples must be good; exactly half fails, because the comparison is
	 * strict.
	 */
	private static final float SUCCESS_THRESHOLD = 0.5f;
	private static final float SNR_THRESHOLD = 5f;

	/**
	 * Request code passed with the fine-location permission request in runTest.
	 */
	private final int MY_PERMISSIONS_REQUEST_READ_FINE_LOCATION = 200;


	/**
	 * Counts timer ticks in the current run; startTimer resets it to 0.
	 */
	private int timeMultiplier = 0;

	private LocationManager locationManager;
	private GpsStatus.Listener gpsStatusListener;
	private GnssStatus.Callback gnssStatusListener;
	private LocationListener locationListener;
	private BarChart chart;
	/**
	 * One entry per satellite-status event, 1 or 0; init and repeatGPSTest recreate it so each run
	 * is scored only on its own samples.
	 */
	private ArrayList<Integer> resultList;
	private ProgressBar mProgressBar;
	private CountDownTimer mCountDownTimer;
	/**
	 * Root of the currently inflated screen; every findViewById below depends on goToScreen having
	 * set it first.
	 */
	transient LinearLayout lin = null;
	private TextView inUseValueTextView;
	private TextView inViewValueTextView;

	@Override
	protected void initializeTransientFields() {

	}

	@Override
	protected boolean isConfigurationObligatory() {
		return false;
	}

	@Override
	protected void verify() throws ConfigurationException {

	}

	@Override
	protected void onNestedXMLElementStarted(String qName, Attributes attrs) {

	}

	@Override
	protected void onNestedXMLElementEnded(String qName) {

	}

	@Override
	public void initialize(Attributes attrs) {
		// The parent's attribute handling runs before the image name is resolved.
		super.initialize(attrs);

		// resolve name of the test image and get its res id
		imgIconId = Diagnostics.get().ctx.getResources()
				.getIdentifier(XMLUtils.getAttribute(attrs, "test_img_res_name",
						"TestSpeaker"), "drawable",
						Diagnostics.get().ctx.getPackageName());


	}

	@Override
	protected void runTest() {

		showInstructions(R.string.AUDIO_INSTRUCTIONS_MESSAGE, imgIconId, R.string.CONTINUE,
				new View.OnClickListener() {
					@Override
					public void onClick(View view) {

						// Disabling the button stops a second tap from calling init again, which
						// would register the listeners twice and start a second timer.
						btnAction.setEnabled(false);
						Diagnostics.get().getCurrentListener().
								onMessageToListener(null, Diagnostics.MSG_ID_REQUEST_HIDE_NAVIGATION, DiagMessageType.REQUESTFEATURE, "", "", "", "", 0);
						// The layout must exist before init, because init and initChart look up
						// their views in lin.
						goToScreen(R.layout.test_gps2);

						// A permission request is made whenever fine location is denied.
						// Coarse alone does not go to init(), which needs the GPS provider.
						if (Build.VERSION.SDK_INT >= 23) {
							if (ActivityCompat.checkSelfPermission(gui.getApplicationContext(),
									Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {

								// init is not called on this path; onPermissionGranted starts it
								// once the grant for fine location arrives.
								ActivityCompat.requestPermissions(gui,
										new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
										MY_PERMISSIONS_REQUEST_READ_FINE_LOCATION);

							} else {
								init();
							}
						} else {
							init();
						}


					}
				}
		);
	}

	/**
	 * Clears the container and inflates the layout with a throwaway parent and attachToRoot false,
	 * so layout params are resolved without attaching; setUpGUIForCustomLayout then receives the
	 * new root.
	 */
	private void goToScreen(int resource) {
		test.testContainer.removeAllViewsInLayout();
		lin = (LinearLayout) LayoutInflater.from(gui).inflate(resource, new LinearLayout(gui), false);
		setUpGUIForCustomLayout(lin);
	}

	/**
	 * Rebuilds the measuring screen and clears the samples but keeps the listeners from init
	 * registered; they write through the fields reassigned here, so they update the new views.
	 */
	private void repeatGPSTest() {

		goToScreen(R.layout.test_gps2);
		initChart();

		resultList = new ArrayList<Integer>();

		mProgressBar = (ProgressBar) lin.findViewById(R.id.progressbar);
		inUseValueTextView = (TextView) lin.findViewById(R.id.inUseValueTextView);
		inViewValueTextView = (TextView) lin.findViewById(R.id.inViewValueTextView);
		startTimer();



	}

	private void startTimer() {
		timeMultiplier = 0;
		mProgressBar.setProgress(timeMultiplier);
		// Fires onTick about every 100 ms for 15 s. The listeners keep adding samples during this
		// window.
		mCountDownTimer = new CountDownTimer(MILLIS_IN_FUTURE, COUNT_DOWN_INTERWAL) {

			@Override
			public void onTick(long millisUntilFinished) {

				timeMultiplier++;

				// Integer math maps ticks to percent, for example tick 75 gives 75 * 100 / 150 =
				// 50.
				mProgressBar.setProgress(timeMultiplier * MAX_PROGRESS / (MILLIS_IN_FUTURE / COUNT_DOWN_INTERWAL));

			}

			@Override
			public void onFinish() {
				timeMultiplier++;
				// The last onTick may land short of 150 ticks, so the bar is forced to full here.
				mProgressBar.setProgress(MAX_PROGRESS);
				// Scores whatever resultList holds at this moment and switches to the result
				// screen.
				initGPSResultScreen(isGPSWorking());
			}


		};
		mCountDownTimer.start();
	}

	/**
	 * Lint is silenced because both callers reach init only after fine location is granted or the
	 * SDK is below 23.
	 */
	@SuppressLint("MissingPermission")
	private void init() {

		initChart();

		resultList = new ArrayList<Integer>();

		mProgressBar = (ProgressBar) lin.findViewById(R.id.progressbar);
		inUseValueTextView = (TextView) lin.findViewById(R.id.inUseValueTextView);
		inViewValueTextView = (TextView) lin.findViewById(R.id.inViewValueTextView);

		locationManager = (LocationManager) gui.getSystemService(Context.LOCATION_SERVICE);
		initLocationListener();

		// Minimum time and distance of 0 ask for every update. locationListener discards the
		// positions; the GPS request keeps the provider active so satellite-status events arrive.
		locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0, locationListener);
		locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, locationListener);
		timeMultiplier = 0;
		startTimer();


		// The same GnssUtil check in removeGPSListeners picks the matching unregister call, so
		// both must stay in step.
		if (GnssUtil.isGnssStatusListenerSupported()) {
			initGnssCallback();
			locationManager.registerGnssStatusCallback(gnssStatusListener);
		} else {
			initGpsStatusListener();
			//noinspection deprecation
			locationManager.addGpsStatusListener(gpsStatusListener);
		}
	}

	/**
	 * Unregisters whichever status listener init chose, then nulls the fields. This runs only from
	 * the Continue button.
	 */
	private void removeGPSListeners() {
		locationManager.removeUpdates(locationListener);
		if (GnssUtil.isGnssStatusListenerSupported()) {
			locationManager.unregisterGnssStatusCallback(gnssStatusListener);
		} else {
			//noinspection deprecation
			locationManager.removeGpsStatusListener(gpsStatusListener);
		}
		gpsStatusListener = null;
		gnssStatusListener = null;
		locationListener = null;
		locationManager = null;
	}

	private void initGPSResultScreen(final boolean result) {

		// Reuses the speaker/microphone result layout and its view ids.
		goToScreen(R.layout.test_speaker_microphone_result);

		TextView resultText = (TextView) lin.findViewById(R.id.speaker_mic_test_result_tv);
		ImageView resultIcon = (ImageView) lin.findViewById(R.id.speaker_mic_test_result_iv);
		Button repeatButton = (Button) lin.findViewById(R.id.speaker_mic_test_repeat_btn);
		Button continueButton = (Button) lin.findViewById(R.id.speaker_mic_test_cont_btn);

		// result is captured as final so the click can pass it to completeTest after the listeners
		// are removed.
		continueButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				removeGPSListeners();
				completeTest(result);
			}
		});


		// A pass hides Repeat. A fail shows it and wires it to repeatGPSTest.
		if (result) {
			resultText.setText(gui.getResources().getString(R.string.GPS_OKAY));
			resultIcon.setImageDrawable(gui.getResources().getDrawable(R.drawable.ic_status_ok));
			repeatButton.setVisibility(View.GONE);
		} else {
			resultText.setText(gui.getResources().getString(R.string.GPS_NOT_OKAY));
			resultIcon.setImageDrawable(gui.getResources().getDrawable(R.drawable.ic_status_problem));
			repeatButton.setVisibility(View.VISIBLE);
			repeatButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					repeatGPSTest();
				}
			});
		}

	}


	/**
	 * Static chart setup with touch disabled. The left axis is fixed at 0..105, labels are hidden,
	 * and only white axis lines are drawn.
	 */
	private void initChart() {
		chart = (BarChart) lin.findViewById(R.id.chart1);

		chart.setDrawGridBackground(false);
		chart.getDescription().setEnabled(false);
		chart.setTouchEnabled(false);
		chart.setDragEnabled(false);
		chart.setScaleEnabled(false);
		chart.setPinchZoom(false);

		YAxis yAxisLeft = chart.getAxisLeft();

		yAxisLeft.setDrawLabels(false);
		yAxisLeft.setDrawAxisLine(true);
		yAxisLeft.setDrawGridLines(false);
		yAxisLeft.setDrawZeroLine(true);
		yAxisLeft.setAxisLineColor(Color.WHITE);
		yAxisLeft.setAxisLineWidth(2f);
		yAxisLeft.setAxisMaximum(105f);
		yAxisLeft.setAxisMinimum(0f);

		XAxis xAxis = chart.getXAxis();
		xAxis.setDrawGridLines(false);
		xAxis.setPosition(XAxis.XAxisPosition.BOTTOM);
		xAxis.setDrawAxisLine(true);
		xAxis.setDrawLabels(false);

		xAxis.setAxisLineColor(Color.WHITE);
		xAxis.setAxisLineWidth(2f);
		xAxis.setTextColor(Color.WHITE);


	}

	/**
	 * Legacy listener path, used when GnssUtil reports no GnssStatus support. Only
	 * GPS_EVENT_SATELLITE_STATUS is handled; other events are ignored.
	 */
	private void initGpsStatusListener() {

		gpsStatusListener = new GpsStatus.Listener() {

			@Override
			public void onGpsStatusChanged(int event) {
				switch (event) {
					case GpsStatus.GPS_EVENT_SATELLITE_STATUS:

						// Passing null makes the manager return a new GpsStatus on each event.
						GpsStatus gpsStatus = locationManager.getGpsStatus(null);

						Iterable<GpsSatellite> satellites = gpsStatus.getSatellites();

						Iterator<GpsSatellite> satIterator;

						ArrayList<SatelliteInfo> data = new ArrayList<SatelliteInfo>();

						satIterator = satellites.iterator();

						int visibleSatellites = 0;
						int usedSatellites = 0;

						while (satIterator.hasNext()) {
							GpsSatellite gpsSatellite = satIterator.next();

							visibleSatellites++;

							boolean _inFix = gpsSatellite.usedInFix();

							if (gpsSatellite.toString() != null) {
								GnssUtil.GnssType gnss = GnssUtil.getGnssType(gpsSatellite.getPrn());
								SatelliteInfo si = new SatelliteInfo(gpsSatellite.getPrn(), GnssUtil.getSatelliteName(gnss), gpsSatellite.getSnr(),
										gpsSatellite.getAzimuth(),
										gpsSatellite.getElevation());
								data.add(si);
								// A satellite counts as in use by signal strength alone (snr > 5),
								// not by usedInFix.
								if (si.snr > SNR_THRESHOLD) {
									usedSatellites++;
								}
							}
						}

						setData(data);

						inViewValueTextView.setText(visibleSatellites + "");
						inUseValueTextView.setText(usedSatellites + "");

						// For example, 4 satellites above the threshold add 1, while 3 add 0.
						if (usedSatellites > IN_USE_THRESHOLD) {
							resultList.add(1);
						} else {
							resultList.add(0);
						}


						break;
				}

			}
		};
	}


	/**
	 * Averages the 0/1 samples. With 60 samples, 31 ones give 0.517 and pass, while 30 give 0.5
	 * and fail. An empty list gives 0/0 = NaN, and NaN > 0.5 is false, so the result is a fail.
	 */
	private boolean isGPSWorking() {
		int sum = 0;
		for (Integer integer : resultList) {
			sum += integer;
		}


		return ((float) sum / (float) resultList.size()) > SUCCESS_THRESHOLD;
	}


	private void initGnssCallback() {

		// Modern status path. Only onSatelliteStatusChanged does work; carrier-to-noise density
		// from getCn0DbHz fills the snr slot.
		gnssStatusListener = new GnssStatus.Callback() {
			public void onFirstFix(int ttffMillis) {
			}

			@Override
			public void onStarted() {
			}

			@Override
			public void onStopped() {
			}

			public void onSatelliteStatusChanged(GnssStatus status) {

				int satIndex = 0;
				// GnssStatus accessors need API N or later. On older versions the event is dropped
				// and no sample is added.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {

					int numOfSats = status.getSatelliteCount();
					int usedSatellites = 0;

					ArrayList<SatelliteInfo> data = new ArrayList<SatelliteInfo>();

					while (satIndex < numOfSats) {

						// The constellation type and satellite id together select the GnssType
						// used for the chart group name.
						GnssUtil.GnssType gnss = GnssUtil.getGnssConstellationType(status.getConstellationType(satIndex), status.getSvid(satIndex));

						SatelliteInfo si = new SatelliteInfo(status.getSvid(satIndex), GnssUtil.getSatelliteName(gnss), status.getCn0DbHz(satIndex),
								status.getAzimuthDegrees(satIndex),
								status.getElevationDegrees(satIndex));

						data.add(si);

						if (si.snr > SNR_THRESHOLD) {
							usedSatellites++;
						}

						satIndex++;
					}

					setData(data);

					inViewValueTextView.setText(numOfSats + "");
					inUseValueTextView.setText(usedSatellites + "");

					if (usedSatellites > IN_USE_THRESHOLD) {
						resultList.add(1);
					} else {
						resultList.add(0);
					}

				}
			}


		};
	}

	private void initLocationListener() {
		// Positions are read but nothing is stored. This listener only satisfies the
		// requestLocationUpdates calls.
		locationListener = new LocationListener() {

			@Override
			public void onLocationChanged(Location location) {
				if (location != null) {
					location.getLatitude();
					location.getLongitude();
					location.getAccuracy();
				}
			}

			@Override
			public void onStatusChanged(String provider, int status, Bundle extras) {

			}

			@Override
			public void onProviderEnabled(String provider) {

			}

			@Override
			public void onProviderDisabled(String provider) {

			}


		};
	}


	/**
	 * One satellite sample per status event; setData reads only gnss and snr.
	 */
	private class SatelliteInfo {
		private int prn;
		private String gnss;
		private float snr;
		private float azimuth;
		private float elevation;

		public SatelliteInfo(int prn, String gnss, float snr, float azimuth, float elevation) {
			this.prn = prn;
			this.gnss = gnss;
			this.snr = snr;
			this.azimuth = azimuth;
			this.elevation = elevation;
		}
	}


	/**
	 * Groups samples into one bar data set per constellation name. A global index n gives every
	 * bar its own x slot, so for names A, A, B the bars sit at x 0 and 1 under A and at x 2 under
	 * B.
	 */
	private void setData(ArrayList<SatelliteInfo> yList) {


		int[] colors = {
				ContextCompat.getColor(gui.getApplicationContext(), android.R.color.holo_orange_light),
				ContextCompat.getColor(gui.getApplicationContext(), android.R.color.holo_blue_light),
				ContextCompat.getColor(gui.getApplicationContext(), android.R.color.holo_orange_light),
				ContextCompat.getColor(gui.getApplicationContext(), android.R.color.holo_green_light),
				ContextCompat.getColor(gui.getApplicationContext(), android.R.color.holo_red_light),
				ContextCompat.getColor(gui.getApplicationContext(), android.R.color.holo_blue_dark),
				ContextCompat.getColor(gui.getApplicationContext(), android.R.color.holo_purple),
				ContextCompat.getColor(gui.getApplicationContext(), android.R.color.holo_green_dark),
				ContextCompat.getColor(gui.getApplicationContext(), android.R.color.holo_red_dark),
				ContextCompat.getColor(gui.getApplicationContext(), android.R.color.holo_orange_dark)};


		HashMap<String, List<BarEntry>> yVals = new HashMap<>();

		ArrayList<IBarDataSet> dataSets = new ArrayList<IBarDataSet>();

		// The HashMap keeps no order, so legend records names in first-seen order and fixes the
		// data-set index i.
		ArrayList<String> legend = new ArrayList<String>();

		int n = 0;

		for (SatelliteInfo item : yList) {
			String prn = item.gnss;
			float snr = item.snr;
			if (yVals.get(prn) == null) {
				yVals.put(prn, new ArrayList<BarEntry>());
				legend.add(prn);
			}
			yVals.get(prn).add(new BarEntry(n, snr));
			n++;
		}


		BarDataSet[] barDataSets = new BarDataSet[yVals.size()];

		for (int i = 0; i < legend.size(); i++) {

			barDataSets[i] = new BarDataSet(yVals.get(legend.get(i)), legend.get(i));
			barDataSets[i].setDrawIcons(false);
			// Picks colors i and i+5 modulo 10, so the first five groups get distinct pairs and
			// group 10 repeats group 0.
			int startColor1 = colors[i  % 10];
			int endColor1 = colors[(i + 5) % 10];
			barDataSets[i].setColor(startColor1, endColor1);
			dataSets.add(barDataSets[i]);

			// The chart data is rebuilt from the growing dataSets on every pass, and the last pass
			// shows all groups. With an empty list the loop never runs and the chart keeps its
			// previous data.
			BarData data = new BarData(dataSets);
			data.setValueTextSize(10f);
			data.setBarWidth(0.9f);

			chart.setData(data);
			chart.invalidate();

		}


	}

	@Override
	public int getTestImgIconId() {
		// Reports 0; the imgIconId resolved in initialize is used only by the instruction screen
		// in runTest.
		return 0;
	}

	@Override
	public void onPermissionGranted(String perm) {
		switch (perm) {
			case Manifest.permission.ACCESS_FINE_LOCATION:
				init();
				break;
		}
	}


}
