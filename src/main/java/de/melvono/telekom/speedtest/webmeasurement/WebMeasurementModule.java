/*
 * Times how long a WebView takes to load each site in a list, one after another, and reports the
 * average. measureLoadingTime clears caches and resets the list, then schedules a TimerTriggered.
 * That task hops from the Timer thread to mHandler and runs mDisplayNextPage, which advances the
 * index, installs a fresh WaitPageLoadedClient and loads the URL. That client times from
 * onPageStarted to onPageFinished, arms a per-page timeout on the main looper, and either
 * schedules the next page after 1000 ms or finishes. mTimeout, isTimeoutExpired and isCancelled
 * are shared by these callbacks and decide which branch runs.
 */
package de.melvono.telekom.speedtest.webmeasurement;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class WebMeasurementModule {

	private static int connectionTimeout;
	private long mStartTime;
	private WebListener mListener;
	private WebView mWebView;
	private List<Long> mLoadTimes = new ArrayList<>();
	private final ArrayList<String> mSitesToDisplay = new ArrayList<>();
	private final Timer mTimer = new Timer("LoadNext");
	/**
	 * new Handler() binds to the looper of the constructing thread, so the module must be created
	 * on a thread that has one.
	 */
	private final Handler mHandler = new Handler();
	/**
	 * -1 means no page loaded yet, so the first getNext yields 0.
	 */
	private int mIndex = -1;
	/**
	 * Stays true while the current page can still time out; onPageFinished clears it.
	 */
	private boolean mTimeout = true;
	private boolean isTimeoutExpired = false;
	private boolean isCancelled = false;

	/**
	 * Measures Page Loading Time for the given Web object
	 *
	 * @param webView           WebView object on which webpages would be loaded.
	 * @param sites             List of website URLs as Strings
	 * @param connectionTimeout Timout in miliseconds if loading time exceeds maximum
	 * @param callback          Callback on status change
	 */
	public void measureLoadingTime(View webView, String[] sites, int connectionTimeout, WebListener callback) {
		if (webView == null || !(webView instanceof WebView)) {
			callback.onError("Incorrect View!");
			return;
		}

		mWebView = (WebView) webView;
		mListener = callback;
		mWebView.getSettings().setAppCacheEnabled(false);
		mWebView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
		mWebView.clearCache(true); //Clears memory and disk cache
		mLoadTimes.clear();
		fillSitesToDisplay(Arrays.asList(sites));
		WebMeasurementModule.connectionTimeout = connectionTimeout;
		// The first page starts 500 ms later on the Timer thread.
		mTimer.schedule(createTimerTask(), 500);
	}

	/**
	 * Each page gets its own instance, because a TimerTask can be scheduled only once;
	 * mRunOnFinished is the task for the next page.
	 */
	private class WaitPageLoadedClient extends WebViewClient {

		private final TimerTask mRunOnFinished;
		private final Timer mTimer;
		private final Integer mDelay;

		private WaitPageLoadedClient(Timer timer, TimerTask runOnFinished, Integer delay) {
			this.mRunOnFinished = runOnFinished;
			this.mTimer = timer;
			this.mDelay = delay;
		}

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			mStartTime = System.currentTimeMillis();
			mListener.onStart(mSitesToDisplay.get(mIndex), mStartTime);
			// Armed for every page, not only the first; the check below lets only this page's
			// runnable time it out.
			mTimeout = true;
			final int pageIndex = mIndex;

			Runnable runnable = () -> {
				if (mTimeout && !isCancelled && mIndex == pageIndex) {
					isTimeoutExpired = true;
					mWebView.stopLoading();
					mListener.onPageError(mSitesToDisplay.get(mIndex), "Connection timeout");
				}
			};

			Handler activityMainHandler = new Handler(Looper.getMainLooper());
			activityMainHandler.postDelayed(runnable, connectionTimeout);
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			if (!isTimeoutExpired && !isCancelled) {

				mTimeout = false;
				long endTime = System.currentTimeMillis();
				mListener.onPageFinished(mSitesToDisplay.get(mIndex), endTime);
				mLoadTimes.add(endTime - mStartTime);

				// More sites remain unless this was the last index.
				if (mIndex != mSitesToDisplay.size() - 1) {
					mTimer.schedule(mRunOnFinished, mDelay);
				} else {
					completeWithAverageLoadTime();
				}
			} else {
				if (isCancelled) {
					mListener.onError("Cancelled!");
				} else {
					// Reset so that the next page is judged on its own; the timed-out page adds
					// nothing to mLoadTimes.
					isTimeoutExpired = false;
					if (mIndex != mSitesToDisplay.size() - 1) {
						mTimer.schedule(mRunOnFinished, mDelay);
					} else if (mLoadTimes.isEmpty()) {
						mListener.onError("Connection timeout");
					} else {
						completeWithAverageLoadTime();
					}
				}
			}
		}

		@Override
		public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
			super.onReceivedError(view, request, error);
			mListener.onPageError(mSitesToDisplay.get(mIndex), error.toString());
		}
	}

	/**
	 * Reports the average load time of the pages that finished in time.
	 */
	private void completeWithAverageLoadTime() {
		// Callers ensure mLoadTimes is not empty. Integer division truncates: 120, 250 and 301 ms
		// give 671 / 3 = 223.
		long totalTime = 0;
		for (Long time : mLoadTimes) {
			totalTime += time;
		}

		mListener.onComplete(totalTime / mLoadTimes.size());
	}

	private TimerTask createTimerTask() {
		return new TimerTriggered(mHandler, mDisplayNextPage);
	}

	private class TimerTriggered extends TimerTask {

		Handler mHandler;
		Runnable mOnTriggered;

		private TimerTriggered(Handler handler, Runnable onTriggered) {
			this.mHandler = handler;
			this.mOnTriggered = onTriggered;
		}

		@Override
		public void run() {
			// Runs on the Timer thread, so the WebView work is posted to mHandler; after cancel
			// the timer is shut down instead.
			if (!isCancelled) {
				mHandler.post(mOnTriggered);
			} else {
				mTimer.cancel();
				mTimer.purge();
			}
		}
	}

	private Runnable mDisplayNextPage = new Runnable() {
		@Override
		public void run() {
			if (!isCancelled) {
				final String pathTimePair = getNext();

				mWebView.setWebViewClient(new WaitPageLoadedClient(mTimer, createTimerTask(), 1000));
				mWebView.setWebChromeClient(new WebChromeClient() {
					@Override
					public void onProgressChanged(WebView view, int progress) {
						// Progress updates stop once the run is cancelled or the page has timed
						// out.
						if(!isCancelled && !isTimeoutExpired){
							mListener.onProgress(pathTimePair, progress);
						}
					}
				});
				mWebView.loadUrl(pathTimePair);
			}
		}

	};

	private void fillSitesToDisplay(List<String> siteList) {
		mIndex = -1;
		mSitesToDisplay.clear();
		mSitesToDisplay.addAll(siteList);
	}

	private String getNext() {
		// Pre-increment then modulo keeps the index in range; with three sites it goes -1 → 0, 1,
		// 2.
		mIndex = ++mIndex % mSitesToDisplay.size();

		return mSitesToDisplay.get(mIndex);
	}

	/**
	 * The flag stops the timer tasks, the page runnable and the progress reports, and stopLoading
	 * ends the page that is loading now.
	 */
	public void cancel() {
		isCancelled = true;
		if (mWebView != null) {
			mWebView.stopLoading();
		}
	}
}
