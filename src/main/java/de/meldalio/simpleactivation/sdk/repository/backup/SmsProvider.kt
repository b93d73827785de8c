/*
 * Declares the SMS source for backups. Its companion holds the content root and the parsed Uri
 * that SmsBackupProvider queries, and getSms loads one message back from its Uri.
 */
package de.meldalio.simpleactivation.sdk.repository.backup

import android.net.Uri
import android.os.Build
import de.meldalio.simpleactivation.sdk.repository.model.BackupSms
import de.meldalio.simpleactivation.sdk.repository.model.Provider
import de.meldalio.simpleactivation.sdk.repository.model.Sms

interface SmsProvider: Provider<BackupSms> {
    companion object SmsUris {
        val contentRoot = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
            "content://sms"
        else
            "content://sms/"

        val contentUri: Uri = Uri.parse(contentRoot)
    }

    fun getSms(uri: Uri): Sms?
}
