/*
 * Fetches a buyback price quote for the device at most once a week and passes it to the rest of
 * the app. checkPrice is the only entry point. It returns early when offline, or when the
 * timestamp stored under PREV_TEQCYCLE_REQUEST_KEY is less than a week old. Otherwise a background
 * thread stores a new timestamp and builds a GET query from the device's type allocation code and
 * internal memory size. It then reads the JSON reply, saves price and link to preferences and
 * announces them with a local broadcast, using the stream helpers to turn the HTTP body into a
 * string.
 */
package de.meldalio.android.smartphonehilfe.utils.io;

import android.content.Context;
import android.content.Intent;
import android.telephony.TelephonyManager;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import de.meldalio.android.smartphonehilfe.engine.App;
import de.melverel.diagnostics.utils.io.Logger;
import de.melverel.diagnostics.utils.io.PreferenceUtils;
import de.melverel.diagnostics.utils.math.MathUtils;
import de.melverel.diagnostics.utils.network.NetworkUtils;
import de.melverel.diagnostics.utils.os.MemoryUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

public class TeqCycleRequest {

    /**
     * Preference key holding the epoch milliseconds of the last attempted request as a decimal
     * string; checkPrice reads it to throttle, and the worker thread rewrites it.
     */
    public static final String PREV_TEQCYCLE_REQUEST_KEY = "prefs_key_prev_teqcycle_request";

    // TAC =  IMEI at top 8 digits

    private String getIMEI() {
        // Stays empty when the telephony call throws SecurityException, so callers must cope with
        // an empty result.
        String deviceIMEI = "";
        TelephonyManager mTelephonyManager = (TelephonyManager)
                de.meldalio.android.smartphonehilfe.engine.App.get().getSystemService(Context.TELEPHONY_SERVICE);
        try {
            // From API 29 only privileged apps may read the IMEI; the TAC needs no permission.
            deviceIMEI = android.os.Build.VERSION.SDK_INT >= 29 ? mTelephonyManager.getTypeAllocationCode() : mTelephonyManager.getDeviceId();
        } catch(SecurityException e) {}
        // On API 29 and above this is only the 8-digit type allocation code, not a full 15-digit
        // IMEI.
        return deviceIMEI;
    }

    public String readFullyAsString(InputStream inputStream, String encoding)
            throws IOException {
        // Buffers the whole stream in memory, then decodes it with the named charset; an unknown
        // charset name throws UnsupportedEncodingException, an IOException subtype.
        return readFully(inputStream).toString(encoding);
    }

    private ByteArrayOutputStream readFully(InputStream inputStream)
            throws IOException {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        byte[] buffer = new byte[1024];
        int length = 0;
        // Copies in chunks of up to 1024 bytes until read returns -1; the stream is left open, so
        // closing it stays with the caller.
        while ((length = inputStream.read(buffer)) != -1) {
            baos.write(buffer, 0, length);
        }
        return baos;
    }


    public void checkPrice() {
        // dont check if not online
        if(!NetworkUtils.isOnline(App.get())) return;

        // do only check once per week
        String prevRequest = PreferenceUtils.getPrefs(App.get(), PREV_TEQCYCLE_REQUEST_KEY);
        // An empty value means no request was ever stored, so the request goes ahead; a
        // non-numeric value would make Long.valueOf throw NumberFormatException on the calling
        // thread.
        if(!prevRequest.isEmpty()) {
            long prevRequestTime = Long.valueOf(prevRequest);
            // Elapsed milliseconds since the last attempt; the week constant below is computed in
            // int and stays under Integer.MAX_VALUE, so it does not overflow before the
            // comparison.
            long timeDiff = System.currentTimeMillis() - prevRequestTime;
            // one week: 7 * 24 * 60 * 60 * 1000 = 604800000
            if(timeDiff < (7 * 24 * 60 * 60 * 1000)) return;
        }

            // network activities like HttpUrlConnection has to be excuted outside the UI thread
        new Thread(new Runnable() {

            @Override
            public void run() {
                try {
                    String query = "";
                    String response = "";
                    // The timestamp is stored before the request is sent, so a failed or empty
                    // reply still blocks another attempt for a week.
                    PreferenceUtils.writeToPrefs(
                            App.get(),
                            PREV_TEQCYCLE_REQUEST_KEY,
                            "" + System.currentTimeMillis());
                    String webHost =  App.get().sBuybackPriceApiUrl;
                    String apiKey = "TEQCYCLE_API_KEY";
                    // Keeps the first 8 characters, the type allocation code, and pads with seven
                    // zeros to the 15-digit IMEI length; an identifier shorter than 8 characters
                    // makes substring throw, and the outer catch logs it and ends the attempt.
                    String valTAC = TeqCycleRequest.this.getIMEI().substring(0, 8) + "0000000";
                    // The cast applies to the bytesToMegabytes result before the integer division,
                    // so the value is truncated twice, e.g. 61035.2 becomes 61035, and 61035 /
                    // 1024 gives 59.
                    int valMemory = (int)MathUtils.bytesToMegabytes(MemoryUtils.getTotalInternalMemoryBytes()) / 1024;
                    query = "price"
                            +"?key=" + apiKey
                            +"&tac=" + valTAC
                            +"&memory=" + valMemory ;
                    // The query starting with price is appended to webHost with no separator, so
                    // webHost must already end where the path begins.
                    URL url = new URL(webHost + query);
                    HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                    conn.setRequestMethod("GET");
                    conn.setRequestProperty("Content-Type", "application/json");
                    try {
                        conn.connect();
                        // Only status 200 reads a body; any other status leaves response empty,
                        // which is handled below as an error.
                        if( conn.getResponseCode() == 200 ) {
                            InputStream inStream =  conn.getInputStream();
                            response = readFullyAsString(inStream, "UTF-8");
                        }
                    } finally {
                        // Runs whether or not connect or the read throws, releasing the connection
                        // before the outer catch sees the exception.
                        conn.disconnect();
                    }
                    // display some debug information (without the api key)
                    Logger.dbg("Handyankauf initial request: " + query.replace(apiKey, "***"));
                    Logger.dbg("Handyankauf reply: " + response);
                        // handle answer
                        if (response.isEmpty()) {
                            Logger.error("Teqcycle", "error: " + " No READ_PHONE_STATE permission given or network error");
                        } else {
                            JSONObject json = new JSONObject(response);
                            Integer priceValue = 0;
                            try {
                                // If getInt throws, the price is read as a double and truncated
                                // toward zero, e.g. 129.99 becomes 129; a missing Price key throws
                                // again and reaches the outer catch.
                                priceValue = json.getInt("Price");
                            } catch (Throwable t) {
                                priceValue = (int) (json.getDouble("Price"));
                            }
                            // getString throws JSONException when ContinueToUrl is absent, so for
                            // such a reply nothing is stored or broadcast.
                            String linkValue = json.getString("ContinueToUrl");
                            // sendbroadcast
                            Intent intentResultData = new Intent(
                                    "intent_handyankauf_result");
                            intentResultData.putExtra(
                                    "intent_extra_handyankauf_price",
                                    priceValue
                            );
                            intentResultData.putExtra(
                                    "intent_extra_handyankauf_link",
                                    linkValue
                            );
                            // write link and price to prefs (before the broadcast, whose
                            // receiver replaces the link when the price is 0)
                            PreferenceUtils.writeToPrefs(
                                    App.get(),
                                    "prefs_handyankauf_price",
                                    "" + priceValue);
                            PreferenceUtils.writeToPrefs(
                                    App.get(),
                                    "prefs_handyankauf_link",
                                    linkValue);
                            // The local broadcast reaches only receivers registered in this
                            // process for the action string above, and it is sent from the worker
                            // thread.
                            LocalBroadcastManager.getInstance(App.get()).
                                    sendBroadcast(intentResultData);
                        }
                } catch (Throwable t) {
                    // Any failure, including JSON and network errors, ends the attempt with only
                    // logging; the stored timestamp is kept.
                    t.printStackTrace();
                    Logger.error("Teqcycle", "error: "+ t);
                }
            }
        }).start(); // Teqcycle request in separate thread

    }
}
