package de.meldalio.simpleactivation.sdk.repository.cloud

import de.meldalio.simpleactivation.sdk.network.PartFactory
import de.meldalio.simpleactivation.sdk.repository.model.CloudFile
import okhttp3.ResponseBody
import rx.Observable
import java.io.InputStream

class CloudRepository(private val cloudEndpoint: CloudEndpoint) {

    /**
     * Emits the profile's file list as one item. If the profile or its files are null, the item is
     * null rather than an empty list.
     */
    fun getUserFiles(user: String): Observable<List<CloudFile>> {
        return cloudEndpoint
                .getUserProfile(user)
                .flatMap { userData -> Observable.just(userData?.files) }
    }

    fun downloadFile(user: String, cloudFile: CloudFile): Observable<ResponseBody> {
        return cloudEndpoint.downloadFile(user, cloudFile.storageReference)
    }

    /**
     * fileName is used both as the fullpath query and as the name of the multipart part.
     */
    fun uploadFile(user: String, fileName: String, stream: InputStream): Observable<CloudFile> {
        return cloudEndpoint.uploadFile(user, fileName,
                PartFactory.createPart(stream, fileName))
    }

}
