package br.com.h20.h20alerts

import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import br.com.h20.h20alerts.activity.LoginActivity
import br.com.h20.h20alerts.activity.MainActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.fail
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import standin.StandInServer

/** Runs the main looper until condition gives a non-null, non-false value, while background work goes on. */
fun <T> waitFor(what: String, condition: () -> T?): T {
    val end = System.currentTimeMillis() + 20000
    while (System.currentTimeMillis() < end) {
        shadowOf(Looper.getMainLooper()).idle()
        condition()?.let { if (it != false) return it }
        Thread.sleep(20)
    }
    fail("timed out waiting for $what")
    throw AssertionError()
}

/** The host's parts (AndroidKeyStore) and the stand-in server with its data fresh. */
fun startHost(): StandInServer {
    AndroidKeyStoreHost.install()
    return StandInServer.start()
}

/** Every text shown under view, in order. */
fun texts(view: View?): List<String> = when (view) {
    is TextView -> listOf(view.text.toString())
    is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
    else -> emptyList()
}

fun dialogTexts(): List<String> = texts(ShadowDialog.getLatestDialog()?.window?.decorView)

/** Types phone and password into a new login screen and taps the login button. */
fun typeLogin(phone: String, password: String): LoginActivity {
    val activity = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
    activity.findViewById<EditText>(R.id.txtInputPhoneNumber).setText(phone)
    activity.findViewById<EditText>(R.id.txtInputPassword).setText(password)
    activity.findViewById<View>(R.id.btnLogin).performClick()
    return activity
}

fun clientList(): RecyclerView = waitFor("client dialog") {
    ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }?.findViewById<RecyclerView>(R.id.recyclerViewClientList)?.takeIf { it.childCount > 0 }
}

/** Signs in through the login screen, picks the first client, and opens the MainActivity it starts. */
fun signInToMain(phone: String = "11987654321", password: String = "agua2024"): MainActivity {
    val login = typeLogin(phone, password)
    clientList().getChildAt(0).performClick()
    val next = waitFor("MainActivity") { shadowOf(login).nextStartedActivity }
    assertEquals(MainActivity::class.java.name, next.component!!.className)
    return Robolectric.buildActivity(MainActivity::class.java, next).setup().also { mains.add(it) }.get()
}

private val mains = mutableListOf<ActivityController<MainActivity>>()

/** Ends the MainActivities that signInToMain started, so that no dashboard of theirs goes on signing in. */
fun destroyMains() {
    mains.forEach { it.pause().stop().destroy() }
    mains.clear()
}
