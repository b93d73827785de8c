/*
 * Holds one user's stored cloud data, including a JSON payload string that Gson turns into
 * UserInfo.
 */
package de.meldalio.simpleactivation.sdk.repository.model

import android.text.TextUtils
import com.google.gson.Gson

data class UserData(val count: Int,
                    val files: List<CloudFile>,
                    val filesInStorage: Int,
                    val payload: String,
                    val storageUsed: Int,
                    val username: String) {

    /**
     * True only when payload is neither null nor empty.
     */
    fun hasPayload() = !TextUtils.isEmpty(payload)

    /**
     * Compares originalFileName exactly; with no files the result is false.
     */
    fun hasFile(fileName: String): Boolean = files.any { it.originalFileName == fileName }

    fun getUserInfo(): UserInfo = Gson().fromJson(payload, UserInfo::class.java)
}
