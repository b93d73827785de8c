package de.meldalio.simpleactivation.sdk.repository.cloud

import de.meldalio.simpleactivation.sdk.repository.model.CloudFile
import de.meldalio.simpleactivation.sdk.repository.model.UserData
import okhttp3.MultipartBody
import okhttp3.ResponseBody
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.Multipart
import retrofit2.http.POST
import retrofit2.http.Part
import retrofit2.http.Path
import retrofit2.http.Query
import rx.Observable

/**
 * Retrofit service for the cloud store. Each call identifies the user only through the x-user-id
 * header.
 */
interface CloudEndpoint {
    @POST("api/file")
    @Multipart
    abstract fun uploadFile(@Header("x-user-id") user: String, @Query("fullpath") storageReference: String, @Part fileData: MultipartBody.Part): Observable<CloudFile>


    @GET("api/profiles/json")
    abstract fun getUserProfile(@Header("x-user-id") user: String): Observable<UserData>

    /**
     * The leading slash resolves this path from the host root instead of under the base URL path,
     * unlike the other two calls.
     */
    @GET("/api/file/{storageReference}")
    abstract fun downloadFile(@Header("x-user-id") user: String, @Path("storageReference") storageReference: String): Observable<ResponseBody>

    public companion object {

    }
}
