/*
 * Declares the backend REST endpoints as a Retrofit interface whose calls return RxJava streams,
 * and builds its implementation. create puts HeaderInterceptor into an OkHttp client and hands
 * that client to Retrofit with Gson conversion. Every request made through the returned client
 * therefore carries the authorization and instance headers when it is sent.
 */
package br.com.h20.h20alerts.rest

import android.content.Context

import br.com.h20.h20alerts.model.UserPrefModel
import br.com.h20.h20alerts.`object`.AlertHistoryEmbedded
import br.com.h20.h20alerts.`object`.AlertsEmbedded
import br.com.h20.h20alerts.`object`.ConditionEmbedded
import br.com.h20.h20alerts.`object`.PhoneDevice
import br.com.h20.h20alerts.`object`.User
import br.com.h20.h20alerts.`object`.UserEmbedded

import io.reactivex.Completable
import io.reactivex.Observable

import okhttp3.OkHttpClient

import retrofit2.Retrofit
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory
import retrofit2.converter.gson.GsonConverterFactory
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Path
import retrofit2.http.Query

interface H20ApiClient {
    @GET("alerts")
    fun getAlerts(): Observable<AlertsEmbedded>

    @get:GET("users")
    val users: Observable<UserEmbedded>

    @GET("users/search/findByCognitoSub?")
    fun findByCognitoSub(@Query("cognitoSub") cognitoSub: String): Observable<User>

    @GET("alertHistoryGroups/{alertHistoryId}/conditions")
    fun getConditionAlertHistoryGroupById(@Path("alertHistoryId") alertHistoryId: Long): Observable<ConditionEmbedded>

    @GET("alertHistories/search/findByAlertId?")
    fun getAlertHistoryById(@Query("id") alertId: Long): Observable<AlertHistoryEmbedded>

    /**
     * Completable reports only completion or error, and no response body is converted.
     */
    @POST("phoneDevices")
    fun savePhone(@Body phoneDevice: PhoneDevice): Completable

    companion object {
        fun create(baseContext: Context): H20ApiClient {
            val builder = OkHttpClient.Builder()
            builder.addInterceptor(HeaderInterceptor(UserPrefModel.accessToken, UserPrefModel.instance))
            val okHttpClient = builder.build()
            // The RxJava2 adapter lets methods return Observable and Completable, and Gson maps
            // JSON bodies to and from the model types.
            val retrofit = Retrofit.Builder()
                    .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                    .addConverterFactory(GsonConverterFactory.create())
                    .baseUrl("https://api.alerts-backend.example/")
                    .client(okHttpClient)
                    .build()
            // Each call builds a new OkHttp client and a new Retrofit instance.
            return retrofit.create(H20ApiClient::class.java)
        }
    }
}
