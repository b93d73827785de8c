/*
 * Adds the cached JWT as the Authorization header of each outgoing OkHttp request and renews it
 * when needed. A token that fails the local expiry check is never sent: intercept goes straight to
 * renewToken, which clears the cache, blocks for a fresh token from CoreClient and sends with it.
 * After sending, a 403 leads to one renewal and retry, while a 503 or a network failure surfaces
 * as an IOException; any other reply passes through.
 */
package de.meldalio.android.thc.backendclient.core;

import android.util.Log;

import com.google.common.io.BaseEncoding;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

import de.meldalio.android.thc.backendclient.core.model.JwtTokenPayload;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.concurrent.TimeUnit;

import okhttp3.Interceptor;
import okhttp3.Response;

class JwtAuthInterceptor implements Interceptor {

    private static final String TAG = JwtAuthInterceptor.class.getSimpleName();
    private static final int HTTP_INVALID_TOKEN = 403;
    private static final int HTTP_INVALID_ISSUER = 503;
    private final CoreClient mCoreClient;

    JwtAuthInterceptor(final CoreClient coreClient) {
        mCoreClient = coreClient;
    }

    @Override
    public Response intercept(final Interceptor.Chain chain) throws IOException {
        // Every request through this interceptor runs under this lock, one at a time. Concurrent
        // calls therefore can't refresh the token in parallel, but each also waits out the others'
        // network calls and refreshes.
        synchronized (this) {
            String jwtToken = mCoreClient.getCachedJwtToken();
            Response response;
            if (isJwtTokenExpired(jwtToken, System.currentTimeMillis())) {
                return renewToken(chain);
            } else {
                response = authorizeAndProceed(chain, jwtToken);
                // Everything passes through except a null response (network failure), a 403 or a
                // 503. For example, 200 and 404 are returned, while 403 and 503 fall to the else
                // branch.
                if (response != null && (response.isSuccessful() || response.code() != HTTP_INVALID_TOKEN) && response.code() != HTTP_INVALID_ISSUER) {
                    return response;
                } else {
                    if (response != null && response.code() == HTTP_INVALID_TOKEN) {
                        // A 403 clears the token and retries once with a fresh one. The retried
                        // response is returned as is, even if it is again 403. The 403 is closed
                        // first: OkHttp makes no new request while a response is still open.
                        response.close();
                        return renewToken(chain);
                    }
                    // Reached for a null response or a 503; the message carries the status code
                    // when a response exists.
                    throw new IOException("Error while trying to upload" + (response != null ? "; Errorcode " + response.code() : ""));
                }
            }
        }
    }

    private Response renewToken(final Interceptor.Chain chain) throws IOException {
        mCoreClient.clearCachedJwtToken();
        try {
            // blockingSingle holds this thread until the refresh emits one token. RxJava delivers
            // errors wrapped, so an IOException cause is rethrown unwrapped and stays a checked
            // IOException for OkHttp's caller.
            final Response response = authorizeAndProceed(chain, mCoreClient.refreshAuthToken().blockingSingle());
            if (response == null) {
                throw new IOException("Error while trying to upload");
            }
            return response;
        } catch (final Throwable t) {
            if (t.getCause() instanceof IOException) {
                throw (IOException) t.getCause();
            } else {
                throw t;
            }
        }
    }

    /**
     * Sets the raw token as the header, replacing any existing Authorization value. An IOException
     * from the chain is logged and turned into null, which both callers treat as failure.
     */
    private Response authorizeAndProceed(final Interceptor.Chain chain, final String jwtToken) {
        try {
            return chain.proceed(chain.request().newBuilder().header("Authorization", jwtToken).build());
        } catch (IOException e) {
            Log.e(TAG, e.getMessage(), e);
            return null;
        }
    }

    /**
     * Check if the JWT token is expired
     *
     * @param jwtToken    the JWT token to check
     * @param currentTime the current time in milliseconds
     * @return true if the token is malformed or its expiry date has been reached
     */
    public static boolean isJwtTokenExpired(final String jwtToken, final long currentTime) {
        String[] splittedToken = jwtToken.split("\\.");
        if (splittedToken.length != 3) {
            return true;
        }
        String payloadBase64String = splittedToken[1];
        try {
            byte[] payloadBytes = BaseEncoding.base64Url().decode(payloadBase64String);
            final JwtTokenPayload payload = new Gson().fromJson(new String(payloadBytes, "UTF-8"), JwtTokenPayload.class);
            Log.d(TAG, "Token Times curr  " + TimeUnit.MILLISECONDS.toSeconds(currentTime) + " expi " + payload.getExpiryDate());
            // exp is compared in seconds. For example, a currentTime of 5,999 ms truncates to 5 s,
            // so with exp 6 the token is still valid; at 6,000 ms it counts as expired.
            return TimeUnit.MILLISECONDS.toSeconds(currentTime) < payload.getExpiryDate() ? false : true;
        } catch (JsonSyntaxException | UnsupportedEncodingException e) {
            return true;
        }
    }
}
