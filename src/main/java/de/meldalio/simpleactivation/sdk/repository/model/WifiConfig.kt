/*
 * Gson-mapped Wi-Fi entry holding one address from the "address" JSON key.
 */
package de.meldalio.simpleactivation.sdk.repository.model

import com.google.gson.annotations.SerializedName

data class WifiConfig(@SerializedName("address") var address: String) {
    override fun toString(): String {
        return "WifiConfig(address=$address)"
    }
}
