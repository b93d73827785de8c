package de.meldalio.simpleactivation.sdk.common.file

import android.net.Uri
import de.meldalio.simpleactivation.sdk.core.navigation.parseBackupDate as parseDate
import de.meldalio.simpleactivation.sdk.core.navigation.parseBackupTime as parseTime
import de.meldalio.simpleactivation.sdk.core.navigation.toUri as fileUri
import de.meldalio.simpleactivation.sdk.core.navigation.waitUntil as waitFor
import java.io.File

/*
 * The backup file helpers of core.navigation under this package name.
 */

fun File.parseBackupDate(): String = parseDate()

fun File.parseBackupTime(): String = parseTime()

fun File.toUri(): Uri = fileUri()

fun waitUntil(millis: Long, condition: () -> Boolean) = waitFor(millis, condition)
