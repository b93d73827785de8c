package de.meldalio.simpleactivation.sdk.network

import android.content.ContentResolver
import android.content.Context
import android.graphics.Bitmap
import android.net.Uri
import android.os.Environment
import android.provider.MediaStore
import android.provider.OpenableColumns
import okhttp3.ResponseBody
import okio.Okio
import timber.log.Timber
import java.io.File
import java.io.FileOutputStream

/**
 * File name and path helpers. Callers reach the functions either directly or through helper,
 * which is this same object.
 */
object FileUtils {

    @JvmField
    val helper: FileUtils = this

    /**
     * The path of a file relative to root, with a leading separator: /storage/emulated/0/DCIM/a.jpg
     * under /storage/emulated/0 gives /DCIM/a.jpg, or /DCIM with excludeFileName. A path outside
     * root, or already relative, is kept as it is.
     */
    fun getRelativePath(path: String, root: File, excludeFileName: Boolean = true): String {
        val rootPath = root.absolutePath
        val relativePath = if (path.startsWith("$rootPath/")) path.substring(rootPath.length) else path
        return if (excludeFileName) relativePath.substringBeforeLast('/', "") else relativePath
    }

    /** The last segment of the path, e.g. a.jpg for /DCIM/a.jpg. */
    fun getFileNameFromPath(path: String): String = path.substringAfterLast('/')

    /** The file name without its extension, e.g. base for base.apk. */
    fun getBaseFileName(file: File): String = file.nameWithoutExtension

    fun isFileReadable(file: File): Boolean = file.exists() && file.isFile && file.canRead()

    /**
     * The file system path behind a file or content Uri; null when a content Uri has no path.
     */
    fun getPathFromUri(context: Context, uri: Uri): String? {
        if (uri.scheme == null || uri.scheme == ContentResolver.SCHEME_FILE) {
            return uri.path
        }
        return try {
            context.contentResolver.query(uri, arrayOf(MediaStore.MediaColumns.DATA), null, null, null)?.use { cursor ->
                val column = cursor.getColumnIndex(MediaStore.MediaColumns.DATA)
                if (column >= 0 && cursor.moveToFirst()) cursor.getString(column) else null
            }
        } catch (e: Exception) {
            Timber.w(e, "No path for $uri")
            null
        }
    }

    /**
     * The name the provider shows for the Uri, else its last path segment; empty for a null Uri.
     */
    fun getDisplayName(uri: Uri?, context: Context): String {
        if (uri == null) {
            return ""
        }
        val displayName = try {
            context.contentResolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)?.use { cursor ->
                val column = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME)
                if (column >= 0 && cursor.moveToFirst()) cursor.getString(column) else null
            }
        } catch (e: Exception) {
            Timber.w(e, "No display name for $uri")
            null
        }
        return displayName ?: uri.lastPathSegment ?: ""
    }

    /**
     * Writes the body into the Downloads folder under fileName. Returns the file's Uri, or
     * Uri.EMPTY when nothing could be written.
     */
    fun downloadToFile(context: Context, body: ResponseBody, fileName: String): Uri {
        val folder = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)
        val file = File(folder, getFileNameFromPath(fileName))
        return try {
            folder.mkdirs()
            val sink = Okio.buffer(Okio.sink(file))
            sink.use { it.writeAll(body.source()) }
            Uri.fromFile(file)
        } catch (e: Exception) {
            Timber.w(e, "Cannot write ${file.path}")
            file.delete()
            Uri.EMPTY
        } finally {
            body.close()
        }
    }

    /** Saves the bitmap as PNG into file; false when there is none or saving fails. */
    fun saveBitmap(file: File, bitmap: Bitmap?): Boolean {
        if (bitmap == null) {
            return false
        }
        return try {
            file.parentFile?.mkdirs()
            FileOutputStream(file).use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        } catch (e: Exception) {
            Timber.w(e, "Cannot save bitmap to ${file.path}")
            false
        }
    }
}
