/*
 * Builds the Retrofit client for the cloud backend, and from it the CloudEndpoint interface and
 * the CloudRepository that wraps it. The base URL flows from the mutable sApiUrl through the named
 * apiUrl string into provideRetrofit. Because CloudEndpoint is a singleton, sApiUrl must be
 * changed before the endpoint is first injected for the change to take effect.
 */
package de.meldalio.simpleactivation.sdk.di

import dagger.Module
import dagger.Provides
import de.meldalio.simpleactivation.sdk.repository.cloud.CloudEndpoint
import de.meldalio.simpleactivation.sdk.repository.cloud.CloudRepository
import javax.inject.Named
import javax.inject.Singleton
import retrofit2.Retrofit
import retrofit2.adapter.rxjava.RxJavaCallAdapterFactory
import retrofit2.converter.gson.GsonConverterFactory

@Module
class RetrofitModule {
    @Singleton
    @Provides
    fun provideCloudEndpoint(retrofit: Retrofit): CloudEndpoint =
        retrofit.create(CloudEndpoint::class.java)

    @Singleton
    @Provides
    fun provideCloudRepository(cloudEndpoint: CloudEndpoint) =
        CloudRepository(cloudEndpoint)

    @Provides
    @Named("apiUrl")
    fun provideApiUrl() = sApiUrl


    /**
     * Unscoped, so each injection builds a new Retrofit. The RxJava adapter lets endpoint methods
     * return RxJava types, and Gson converts the bodies. baseUrl throws if the string is not a
     * valid HTTP URL.
     */
    @Provides
    fun provideRetrofit(@Named("apiUrl") apiUrl: String): Retrofit = Retrofit.Builder()
        .baseUrl(apiUrl)
        .addCallAdapterFactory(RxJavaCallAdapterFactory.create())
        .addConverterFactory(GsonConverterFactory.create())
        .build()

    companion object {
        /** The cloud backend's base URL; tests point it at a local backend. */
        @JvmField
        var sApiUrl = "https://backend.example"
    }
}// end of class
