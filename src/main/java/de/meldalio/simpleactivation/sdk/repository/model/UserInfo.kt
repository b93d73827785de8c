/*
 * Describes the settings bundle held in UserData's payload; each SerializedName key sets the JSON
 * field name Gson reads.
 */
package de.meldalio.simpleactivation.sdk.repository.model

import com.google.gson.annotations.SerializedName

data class UserInfo(@SerializedName("wifi_configs") var wifiConfigs: List<WifiConfig>,
                    @SerializedName("bluetooth_configs") var bluetoothConfigs: List<BluetoothConfig>,
                    @SerializedName("apps") var apps: List<AppInfo>,
                    @SerializedName("contacts") var contacts: List<Contact>)
