/*
 * Checks on a background thread whether an HTTP GET to sCheckUrl answers with 200 or 302, as a
 * sign that the data connection works. The constructor sets isCheckingHttpResponse and
 * onPostExecute clears it, so a caller can poll that flag and then read httpResponseResult. The
 * execute parameters are ignored.
 */
package de.melverel.diagnostics.tests.network;

import android.os.AsyncTask;
import android.util.Log;

import java.net.HttpURLConnection;
import java.net.URL;

public class CheckHttpRequestForAPNAsyncTask extends AsyncTask<String, Void, Boolean> {

	/**
	 * The page whose answer tells that the data connection works.
	 */
	public static String sCheckUrl = "http://www.google.com";

	/**
	 * Applied as the connect timeout in milliseconds and narrowed to int when set.
	 */
	private final long apnWaitForHttpSuccessResponse;
	public boolean isCheckingHttpResponse = false;
    public boolean httpResponseResult = false;
	public CheckHttpRequestForAPNAsyncTask(final long aPNWaitForHttpSuccessResponse)
	{
		this.apnWaitForHttpSuccessResponse = aPNWaitForHttpSuccessResponse;
        isCheckingHttpResponse = true;
	}

	@Override
	protected Boolean doInBackground(String... params) {
		HttpURLConnection urlConnection = null;
		try
		{
			URL myUrl = new URL(sCheckUrl);
			urlConnection = (HttpURLConnection)myUrl.openConnection();
			urlConnection.setDoOutput(false);
			urlConnection.setConnectTimeout((int)apnWaitForHttpSuccessResponse);
			urlConnection.setRequestMethod("GET");
			urlConnection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			urlConnection.connect();
			// A redirect (302) counts as success just like 200; any other status, such as 404, is
			// logged and gives false.
			if ((urlConnection.getResponseCode() != 200) && (urlConnection.getResponseCode() != 302)) {
				Log.d("CheckHttpResponse", "statuscode: "+urlConnection.getResponseCode());
                httpResponseResult = false;
				urlConnection.disconnect();
				return false;
			} else {
                Log.d("CheckHttpResponse", "statuscode 200");
                httpResponseResult = true;
                urlConnection.disconnect();
                return true;
            }
		} catch (Exception e)
		{
			// Any exception, such as a malformed URL, a connect timeout or no network, yields
			// false and closes the connection if it was opened.
			e.printStackTrace();
            httpResponseResult = false;
			if (urlConnection != null) {
				urlConnection.disconnect();
			}
			return false;
		}

	}

	@Override
	protected void onPostExecute(Boolean result) {
        // Runs on the main thread after doInBackground has returned, so the flag drops only after
        // httpResponseResult has been written.
        isCheckingHttpResponse = false;
	}
}
