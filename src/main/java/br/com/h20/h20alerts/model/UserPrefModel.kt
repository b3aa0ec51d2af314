package br.com.h20.h20alerts.model

import android.content.Context
import android.content.SharedPreferences

/**
 * The app's stored settings, kept in SharedPreferences so that a login survives a restart.
 */
object UserPrefModel {
    private lateinit var prefs: SharedPreferences

    fun init(context: Context) {
        prefs = context.getSharedPreferences("h20alerts_user", Context.MODE_PRIVATE)
    }

    private fun string(key: String) = prefs.getString(key, "") ?: ""
    private fun put(key: String, value: String?) = prefs.edit().putString(key, value).apply()

    var accessToken: String
        get() = string("accessToken")
        set(value) = put("accessToken", value)
    var refreshToken: String
        get() = string("refreshToken")
        set(value) = put("refreshToken", value)
    var instance: String
        get() = string("instance")
        set(value) = put("instance", value)
    var customer: String
        get() = string("customer")
        set(value) = put("customer", value)
    var phoneNumber: String
        get() = string("phoneNumber")
        set(value) = put("phoneNumber", value)
    var fcmToken: String
        get() = string("fcmToken")
        set(value) = put("fcmToken", value)
    var cognitoSub: String
        get() = string("cognitoSub")
        set(value) = put("cognitoSub", value)
    var isLoggedIn: Boolean
        get() = prefs.getBoolean("isLoggedIn", false)
        set(value) = prefs.edit().putBoolean("isLoggedIn", value).apply()
    var firstLogin: Boolean
        get() = prefs.getBoolean("firstLogin", false)
        set(value) = prefs.edit().putBoolean("firstLogin", value).apply()
}
