/*
 * Collects small helpers used around backups: Gson conversion to and from strings and UTF-8 bytes,
 * a polling wait, runners that swallow exceptions, and file-name tests that pick pending backup,
 * desktop backup and hash files out of a listing. Each find function uses first and throws
 * NoSuchElementException when nothing matches, so callers check with the matching contains
 * function first. The date and time parsers read fixed underscore-separated positions of a backup
 * file name.
 */
package de.meldalio.simpleactivation.sdk.core.navigation

import android.annotation.SuppressLint
import android.net.Uri
import android.os.Handler
import android.os.Looper
import com.google.gson.Gson
import java.io.File
import java.text.SimpleDateFormat

/**
 * A new Gson instance is built on every call, and the result type comes only from clazz, so
 * generic parameters of T are not restored.
 */
infix fun <T> String.fromJson(clazz: Class<T>): T {
    return Gson().fromJson(this, clazz)
}

inline fun <T> ByteArray.fromJsonBytes(clazz: Class<T>): T {
    return toString(Charsets.UTF_8).fromJson(clazz)
}

fun Any.toJson(): String {
    return Gson().toJson(this)
}

fun Any.toJsonBytes(): ByteArray {
    return toJson().toByteArray(Charsets.UTF_8)
}

/**
 * The condition is checked before the first sleep, so this returns at once if it already holds;
 * otherwise it blocks the calling thread, rechecking every millis ms, with no timeout.
 */
fun waitUntil(millis: Long, condition: () -> Boolean) {
    while(!condition()) {
        Thread.sleep(millis)
    }
}

fun runOnMainThread(operation: () -> Unit) {
    Handler(Looper.getMainLooper()).post(operation)
}

/**
 * Runs the operations one after another on the calling thread through runSafely, so an Exception
 * from one is printed and the rest still run.
 */
fun runAllOnMainThread(vararg operations: () -> Unit) {
    operations.forEach {
        runSafely(it)
    }
}

fun runSafely(operation: () -> Unit) {
    try {
        operation()
    } catch (t: Exception) {
        t.printStackTrace()
    }
}

fun Array<out File>.containsPendingBackupFile(): Boolean {
    return any { it.isPendingBackupFile() }
}
fun Array<out File>.findPendingBackupFile(): File {
    return first { it.isPendingBackupFile() }
}
/**
 * Matches the substring anywhere in the name, so a name such as x_PART_2 also counts.
 */
fun File.isPendingBackupFile(): Boolean {
    return name.contains("backup_file.unconfirmed")
            || name.contains("PART_")
            || name.contains("END_")
}

fun Array<out File>.findDesktopBackupFile(): File {
    return first { it.isDesktopBackupFile() }
}
fun File.isDesktopBackupFile(): Boolean {
    return name.contains("DESKTOP_SA_Backup")
}

fun Array<out File>.containsPrimaryHashFile(): Boolean {
    return any { it.isPrimaryHashFile() }
}
fun Array<out File>.findPrimaryHashFile(): File {
    return first { it.isPrimaryHashFile() }
}
fun File.isPrimaryHashFile(): Boolean {
    return name.contains("96496c3f-b6f8-4bbc-bf7e-e81c01c91007.sha")
}

fun Array<out File>.containsSecondaryHashFile(): Boolean {
    return any { file -> file.name.contains("1b3b9d7f-b78b-4eda-bac5-8f32ced5dd27.sha") }
}
fun File.isSecondaryHashFile(): Boolean {
    return name.contains("b8676fae-b362-40b8-bf4a-c9828a4f82b3.sha")
}

fun File.isKnownHashFile(): Boolean {
    // Matches the primary name or the same name that containsSecondaryHashFile searches for.
    return isPrimaryHashFile() || name.contains("1b3b9d7f-b78b-4eda-bac5-8f32ced5dd27.sha")
}

fun File.toUri(): Uri = Uri.fromFile(this)

@SuppressLint("SimpleDateFormat")
fun File.parseBackupDate(): String {
    // Expects at least four underscore-separated tokens, with the date as yyyyMMdd in the fourth;
    // fewer tokens throw IndexOutOfBoundsException, and a token that cannot be parsed makes parse
    // throw ParseException. The month name is written in the default locale.
    val backUpDate = name.split("_")[3]
    return SimpleDateFormat("yyyyMMdd")
            .parse(backUpDate)
            ?.run ( SimpleDateFormat("dd MMMM yyyy")::format )
                ?: throw IllegalStateException("Cannot parse backup date")
}

@SuppressLint("SimpleDateFormat")
fun File.parseBackupTime(): String {
    // Reads the fifth token as HHmmss and drops the seconds, so 093000 becomes 09:30; parse
    // ignores text after the matched digits, such as a file extension.
    val backUpTime = name.split("_")[4]
    return SimpleDateFormat("HHmmss")
            .parse(backUpTime)
            ?.run ( SimpleDateFormat("HH:mm")::format )
                ?: throw IllegalStateException("Cannot parse backup time")
}

/**
 * The functions above for callers that name them through BackupUtils, with the receiver as the
 * first argument.
 */
object BackupUtils {
    fun <T> fromJson(json: String, clazz: Class<T>): T = json.fromJson(clazz)

    fun toJson(value: Any): String = value.toJson()

    fun toJsonBytes(value: Any): ByteArray = value.toJsonBytes()

    /**
     * Fully qualified so the call reaches the top-level function rather than this member, which
     * would call itself.
     */
    fun runSafely(operation: () -> Unit) = de.meldalio.simpleactivation.sdk.core.navigation.runSafely(operation)

    fun runAllOnMainThread(vararg operations: () -> Unit) =
        de.meldalio.simpleactivation.sdk.core.navigation.runAllOnMainThread(*operations)

    fun containsPendingBackupFile(files: Array<out File>): Boolean = files.containsPendingBackupFile()

    fun findPendingBackupFile(files: Array<out File>): File = files.findPendingBackupFile()

    fun isPendingBackupFile(file: File): Boolean = file.isPendingBackupFile()

    fun findDesktopBackupFile(files: Array<out File>): File = files.findDesktopBackupFile()

    fun isDesktopBackupFile(file: File): Boolean = file.isDesktopBackupFile()

    fun containsPrimaryHashFile(files: Array<out File>): Boolean = files.containsPrimaryHashFile()

    fun findPrimaryHashFile(files: Array<out File>): File = files.findPrimaryHashFile()

    fun isPrimaryHashFile(file: File): Boolean = file.isPrimaryHashFile()

    fun containsSecondaryHashFile(files: Array<out File>): Boolean = files.containsSecondaryHashFile()

    fun isSecondaryHashFile(file: File): Boolean = file.isSecondaryHashFile()

    fun isKnownHashFile(file: File): Boolean = file.isKnownHashFile()

    fun toUri(file: File): Uri = file.toUri()
}
