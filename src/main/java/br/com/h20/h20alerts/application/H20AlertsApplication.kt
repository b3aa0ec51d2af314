/*
 * Stores the application context in a static field and sets up UserPrefModel's preferences when
 * the process starts, before any activity runs.
 */
package br.com.h20.h20alerts.application

import android.app.Application
import android.content.Context

import br.com.h20.h20alerts.model.UserPrefModel

class H20AlertsApplication : Application() {

    companion object {
        lateinit var appContext: Context
    }

    override fun onCreate() {
        super.onCreate()
        appContext = applicationContext
        UserPrefModel.init(appContext)
    }
}
