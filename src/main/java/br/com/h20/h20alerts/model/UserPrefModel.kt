/*
 * Each property delegates to stringPref or booleanPref, whose getValue and setValue go to prefs on
 * every access and use the property's own name as the key, so renaming a property orphans its
 * stored value. init must run before any property is read or written, because prefs is lateinit
 * and throws until it is set.
 */
package br.com.h20.h20alerts.model

import android.content.Context
import android.content.SharedPreferences

import kotlin.properties.ReadWriteProperty
import kotlin.reflect.KProperty

/**
 * The app's stored settings, kept in SharedPreferences under their property names, so that a login
 * survives a restart.
 */
object UserPrefModel {
    /**
     * Set only by init and read by both delegates, so no value is cached apart from it.
     */
    private lateinit var prefs: SharedPreferences

    fun init(context: Context) {
        prefs = context.getSharedPreferences("h20alerts_user", Context.MODE_PRIVATE)
    }

    var accessToken by stringPref()
    var refreshToken by stringPref()
    var instance by stringPref()
    var customer by stringPref()
    var phoneNumber by stringPref()
    var fcmToken by stringPref()
    var cognitoSub by stringPref()
    var isLoggedIn by booleanPref()
    var firstLogin by booleanPref()

    private fun stringPref() = object : ReadWriteProperty<Any, String> {
        // A missing key reads as an empty string, and so does a stored null.
        override fun getValue(thisRef: Any, property: KProperty<*>) = prefs.getString(property.name, "") ?: ""
        // apply() writes to disk in the background but updates the in-memory map at once, so a
        // read right after a write sees the new value.
        override fun setValue(thisRef: Any, property: KProperty<*>, value: String) = prefs.edit().putString(property.name, value).apply()
    }

    private fun booleanPref() = object : ReadWriteProperty<Any, Boolean> {
        // A flag that was never set reads as false.
        override fun getValue(thisRef: Any, property: KProperty<*>) = prefs.getBoolean(property.name, false)
        override fun setValue(thisRef: Any, property: KProperty<*>, value: Boolean) = prefs.edit().putBoolean(property.name, value).apply()
    }
}
