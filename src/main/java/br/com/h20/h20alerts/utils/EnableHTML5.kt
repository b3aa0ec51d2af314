package br.com.h20.h20alerts.utils

import android.content.Context
import android.webkit.WebSettings

object EnableHTML5 {
    /**
     * Turns on the storage the dashboard's HTML5 page uses.
     */
    fun enable(settings: WebSettings, context: Context?) {
        settings.domStorageEnabled = true
        settings.databaseEnabled = true
        settings.cacheMode = WebSettings.LOAD_DEFAULT
        context?.let { settings.setGeolocationDatabasePath(it.filesDir.path) }
    }
}
