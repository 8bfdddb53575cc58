/*
 * Builds Retrofit clients for the content server, each bound to one base URL, with Moshi reading
 * JSON and RxJava 2 adapting the Observable methods. Callers usually pass a full feed URL to
 * split. It builds an API for the URL's folder and returns the rest of the URL, which the caller
 * passes as the @Url argument of one interface method. Observable calls run on whatever schedulers
 * the caller subscribes with, and suspend calls run in the caller's coroutine. Every split or
 * createAPI call builds a new Retrofit instance; nothing is reused.
 */
package com.norvario.core.base.coordinators

import com.norvario.core.features.all_in_one.Department
import com.norvario.core.features.dynamic_water_calculator.WaterCalcFeed
import com.norvario.core.features.file_gallery.FileGalleryItem
import com.norvario.core.features.form.FormFeed
import com.norvario.core.features.word_game.WordGameFeed
import com.norvario.core.models.AudioVideoPlaylistFeed
import com.norvario.core.models.BlogItem
import com.norvario.core.models.MainManifestFeed
import com.norvario.core.models.MapV4Feed
import com.norvario.core.models.MedicationCalculatorFeed
import com.norvario.core.models.SubmenuObject
import com.squareup.moshi.Moshi
import com.squareup.moshi.kotlin.reflect.KotlinJsonAdapterFactory
import io.reactivex.Observable
import retrofit2.Retrofit
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory
import retrofit2.converter.moshi.MoshiConverterFactory
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.POST
import retrofit2.http.Url

/** The content server's API. Feeds answer {"data": ...}; posts answer {"success", "message", ...}. */
object APICoordinator {

    /**
     * Wrapper for feeds whose JSON puts the payload under "data". Moshi fills it through the
     * Kotlin reflection adapter.
     */
    data class APIResponse<T>(val data: T)

    /**
     * Retrofit reads the generic parameter and return types of these methods by reflection. This
     * keeps Kotlin from writing them to the Java signatures as wildcard types.
     */
    @JvmSuppressWildcards
    interface API {
        @GET
        fun getManifest(@Url url: String): Observable<MainManifestFeed>

        @GET
        fun getSubmenu(@Url url: String): Observable<SubmenuObject>

        @GET
        fun getPageFeed(@Url url: String): Observable<APIResponse<BlogItem>>

        @GET
        fun getAudioPlaylistFeed(@Url url: String): Observable<APIResponse<AudioVideoPlaylistFeed>>

        @GET
        fun getWaterCalcFeed(@Url url: String): Observable<APIResponse<WaterCalcFeed>>

        @GET
        fun getPDFFeed(@Url url: String): Observable<APIResponse<List<FileGalleryItem>>>

        @GET
        fun getMapFeed(@Url url: String): Observable<APIResponse<MapV4Feed>>

        @GET
        fun getDepartments(@Url url: String): Observable<APIResponse<List<Department>>>

        @GET
        fun getForm(@Url url: String): Observable<APIResponse<FormFeed>>

        /**
         * As a suspend function, Retrofit returns the parsed body or throws on a failed or non-2xx
         * call. The key is sent as the X-API-Key header.
         */
        @GET
        suspend fun getWordGame(@Url path: String, @Header("X-API-Key") xAPIKey: String): APIResponse<WordGameFeed>

        @GET
        suspend fun getMedicationCalculatorFeed(@Url path: String, @Header("X-API-Key") xAPIKey: String): APIResponse<MedicationCalculatorFeed>

        /**
         * Sends body as a JSON object and returns the whole JSON answer as a map. Callers pick
         * keys such as "message" out of it.
         */
        @POST
        suspend fun post(@Url url: String, @Body body: Map<String, Any?>): Map<String, Any?>
    }

    /**
     * KotlinJsonAdapterFactory builds Kotlin classes through their constructors, so a key missing
     * from the JSON takes the parameter's default value.
     */
    val moshi: Moshi = Moshi.Builder().add(KotlinJsonAdapterFactory()).build()

    /** baseURL must end with '/'. */
    fun retrofit(baseURL: String): Retrofit = Retrofit.Builder()
        .baseUrl(baseURL)
        .addConverterFactory(MoshiConverterFactory.create(moshi))
        .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
        .build()

    fun createAPI(baseURL: String): API = retrofit(baseURL).create(API::class.java)

    /** An API for the folder of url, and the rest of url, to call it with. */
    fun split(url: String): Pair<API, String> =
        createAPI(url.substring(0, url.lastIndexOf('/') + 1)) to url.substring(url.lastIndexOf('/') + 1)
}
