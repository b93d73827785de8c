/*
 * Pairs an app's name with its package path, both mapped by Gson and non-null in Kotlin.
 */
package de.meldalio.simpleactivation.sdk.repository.model

import com.google.gson.annotations.SerializedName

data class AppInfo(@SerializedName("name") val name: String,
				   @SerializedName("package_path") val packagePath : String) {
	override fun toString(): String {
		return "AppInfo(name=$name, packagePath=$packagePath)"
	}
}
