/*
 * Keeps the backend's copy of this device's details current. updateDeviceInfo builds a record from
 * Build fields and the package manager, then compares it with the record cached in
 * CoreDataRepository. It sends the record through CoreClient only when nothing is cached, a field
 * changed, or the cached timestamp is more than 60 days old. The record is cached only on an HTTP
 * success, and only transport failures reach the caller's RegisterCallback. The returned
 * Observable emits the previously cached record, not the result of the send.
 */
package de.meldalio.android.thc.backendclient.core;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Log;

import com.google.common.base.Optional;

import de.meldalio.android.thc.backendclient.core.model.DeviceRecord;
import de.meldalio.android.thc.backendclient.core.storage.CoreDataRepository;

import io.reactivex.Observable;

import java.util.concurrent.TimeUnit;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Sends and caches device information.
 */
class DeviceRegistrationController {

    static final String TAG = DeviceRegistrationController.class.getSimpleName();
    /**
     * 60 days is 5,184,000,000 ms, which is beyond the int range, so the value is kept as a long.
     */
    private static final long UPDATE_DEVICE_INFO_DAYS_IN_MILLIS = TimeUnit.DAYS.toMillis(60L);
    private static final String OS_NAME = "Android";
    private CoreClient mBackendClient;
    /**
     * Holds the last accepted record and the timestamp that isDeviceInfoExpired measures against.
     */
    CoreDataRepository mSdkDataRepository;

    DeviceRegistrationController(final CoreClient backendClient, final CoreDataRepository sdkDataRepository) {
        mBackendClient = backendClient;
        mSdkDataRepository = sdkDataRepository;
    }

    /**
     * Updates device info if stored info is different from current or is older than 60 days.
     */
    public Observable<?> updateDeviceInfo(final Context context,
                                          final String applicationId,
                                          final CoreClient.RegisterCallback callback) {
        final DeviceRecord currentDeviceInfo = getCurrentDeviceInfo(context);
        // The current record and the cached one are both read when this method is called; only the
        // flatMap body, and so the send, waits until something subscribes. Optional.fromNullable
        // turns an empty cache (null) into an absent value.
        return Observable.just(Optional.fromNullable(mSdkDataRepository.getDeviceInfo()))
                .flatMap(deviceRecordOptional -> {
                    // Example: a cached record that is identical and 10 days old causes no send.
                    // An absent cache starts one, and so does a cached app version "1.0" against a
                    // current "1.1".
                    if (!deviceRecordOptional.isPresent() ||
                            isDeviceInfoExpired(System.currentTimeMillis(), deviceRecordOptional.get(), currentDeviceInfo)) {
                        // if storage is empty or info is expired
                        mBackendClient.sendDeviceInfo(applicationId, currentDeviceInfo, new Callback<ResponseBody>() {
                            @Override
                            public void onResponse(final Call<ResponseBody> call, final Response<ResponseBody> response) {
                                // Retrofit calls onResponse for any HTTP reply, including error
                                // status codes, so the record is stored only when the server
                                // accepted it. Only transport failures reach onFailure.
                                if (response.isSuccessful()) {
                                    // Later calls compare against this stored record; a failed or
                                    // rejected send leaves the old one, so the next call sees the
                                    // same difference and sends again.
                                    mSdkDataRepository.storeDeviceInfo(currentDeviceInfo);
                                }
                            }

                            @Override
                            public void onFailure(final Call<ResponseBody> call, final Throwable t) {
                                Log.e(TAG, t.getMessage(), t);
                                // RegisterCallback hears only about transport failures; a
                                // successful or HTTP-error reply never calls it.
                                callback.onError(t);
                            }
                        });
                    }
                    // Emits the Optional read before any send, whether or not a send was started.
                    return Observable.just(deviceRecordOptional);
                });
    }

    public DeviceRecord getCurrentDeviceInfo(final Context context) {
        return new DeviceRecord(Build.MANUFACTURER,
                Build.MODEL,
                getApplicationName(context),
                getApplicationVersion(context),
                OS_NAME,
                Build.VERSION.RELEASE);
    }

    /**
     * The comparison is strict: a timestamp exactly 60 days old is not expired, while one 61 days
     * old (diff 5,270,400,000 ms) is. Any field that differs under DeviceRecord.equals also counts
     * as expired.
     */
    private boolean isDeviceInfoExpired(
            final long currentTimestamp,
            final DeviceRecord deviceRecordStored,
            final DeviceRecord currentDeviceRecord) {
        final long timestamp = mSdkDataRepository.getDeviceInfoTimestamp();

        final long diff = currentTimestamp - timestamp;
        final boolean equals = deviceRecordStored.equals(currentDeviceRecord);
        return diff > UPDATE_DEVICE_INFO_DAYS_IN_MILLIS || !equals;
    }

    /**
     * Falls back to "unknown" when the package isn't found or a NullPointerException is thrown
     * along the way.
     */
    private String getApplicationName(final Context context) {
        try {
            PackageManager pManager = context.getPackageManager();
            ApplicationInfo aInfo = pManager.getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            return (String) pManager.getApplicationLabel(aInfo);
        } catch (final PackageManager.NameNotFoundException | NullPointerException e) {
            return "unknown";
        }
    }

    private String getApplicationVersion(final Context context) {
        try {
            PackageManager pManager = context.getPackageManager();
            PackageInfo pInfo = pManager.getPackageInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            return pInfo.versionName;
        } catch (final PackageManager.NameNotFoundException e) {
            return "unknown";
        }
    }
}
