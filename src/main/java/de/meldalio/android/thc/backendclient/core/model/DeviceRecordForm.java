/*
 * Request body that pairs an application id under "aid" with the device record nested under "dvc".
 */
package de.meldalio.android.thc.backendclient.core.model;

import com.google.gson.annotations.SerializedName;

public class DeviceRecordForm {
    @SerializedName("aid")
    private String mApplicationId;

    @SerializedName("dvc")
    private DeviceRecord mDeviceRecord;

    public DeviceRecordForm(final String applicationId, final DeviceRecord deviceRecord) {
        mApplicationId = applicationId;
        mDeviceRecord = deviceRecord;
    }
}
