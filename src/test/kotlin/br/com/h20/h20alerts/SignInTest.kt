package br.com.h20.h20alerts

import android.view.View
import android.widget.EditText
import androidx.recyclerview.widget.RecyclerView
import br.com.h20.h20alerts.activity.LoginActivity
import br.com.h20.h20alerts.activity.MainActivity
import br.com.h20.h20alerts.model.UserPrefModel
import br.com.h20.h20alerts.service.H20FirebaseMessagingService
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import standin.StandInServer

@RunWith(RobolectricTestRunner::class)
class SignInTest {
    private lateinit var server: StandInServer

    @Before
    fun startStandIns() {
        AndroidKeyStoreHost.install()
        server = StandInServer.start()
    }

    private fun signIn(phone: String, password: String): LoginActivity {
        val activity = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        activity.findViewById<EditText>(R.id.txtInputPhoneNumber).setText(phone)
        activity.findViewById<EditText>(R.id.txtInputPassword).setText(password)
        activity.findViewById<View>(R.id.btnLogin).performClick()
        return activity
    }

    @Test
    fun signInPicksClientRegistersPhoneAndOpensMain() {
        Robolectric.buildService(H20FirebaseMessagingService::class.java).create().get().onNewToken("fcm-token-1")
        val activity = signIn("11987654321", "agua2024")
        val list = waitFor("client dialog") { ShadowDialog.getLatestDialog()?.findViewById<RecyclerView>(R.id.recyclerViewClientList)?.takeIf { it.childCount > 0 } }
        assertEquals(1, list.childCount)
        list.getChildAt(0).performClick()
        val next = waitFor("MainActivity") { shadowOf(activity).nextStartedActivity }
        assertEquals(MainActivity::class.java.name, next.component!!.className)
        assertEquals("acme_water", UserPrefModel.instance)
        assertEquals(1, server.backend.phoneDevices.size())
    }
}
