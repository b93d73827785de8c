package de.meldalio.simpleactivation.sdk.network

import okhttp3.MediaType
import okhttp3.MultipartBody
import okhttp3.RequestBody
import java.io.InputStream
import java.net.URLConnection

/**
 * Builds the multipart file part of a cloud upload.
 */
object PartFactory {

    private const val PART_NAME = "file"

    /** Reads the whole stream, closes it and wraps the bytes as the file part named fileName. */
    fun createPart(stream: InputStream, fileName: String): MultipartBody.Part {
        val bytes = stream.use { it.readBytes() }
        val mediaType = MediaType.parse(
            URLConnection.guessContentTypeFromName(fileName) ?: "application/octet-stream")
        return MultipartBody.Part.createFormData(PART_NAME, fileName, RequestBody.create(mediaType, bytes))
    }
}
