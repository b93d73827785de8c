/*
 * Bluetooth device name and address, stored by Gson under device_name and address.
 */
package de.meldalio.simpleactivation.sdk.repository.model

import com.google.gson.annotations.SerializedName

data class BluetoothConfig(
    @SerializedName("device_name") var deviceName: String,
    @SerializedName("address") var address: String
)
