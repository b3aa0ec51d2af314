/*
 * Tests MainActivity's tabs, the dashboard WebView's session handshake, the about page's sign-out
 * and the push service. tab selects a bottom-navigation item, or with null only waits, and returns
 * the fragment in the container once it has the wanted type. The dashboard test plays the WebView
 * host by hand: it fires onPageFinished and answers each evaluateJavascript callback in turn,
 * checking the order of the scripts and the reload. Tests that sign in call startHost themselves,
 * and destroyMains ends every MainActivity they started after each test.
 */
package br.com.h20.h20alerts

import android.app.NotificationManager
import android.os.Bundle
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AppCompatDelegate
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import br.com.h20.h20alerts.activity.LoginActivity
import br.com.h20.h20alerts.activity.MainActivity
import br.com.h20.h20alerts.fragment.AlertsFragment
import br.com.h20.h20alerts.fragment.MoreOptionsFragment
import br.com.h20.h20alerts.fragment.WebViewFragment
import br.com.h20.h20alerts.model.UserPrefModel
import br.com.h20.h20alerts.service.H20FirebaseMessagingService
import com.amazonaws.services.cognitoidentityprovider.model.NotAuthorizedException
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.firebase.messaging.RemoteMessage
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
class MainScreenTest {
    @After
    fun endMainActivities() = destroyMains()

    /**
     * The fragment now in the container, or null before any transaction has committed.
     */
    private fun MainActivity.shown(): Fragment? = supportFragmentManager.findFragmentById(R.id.container)

    private inline fun <reified T : Fragment> MainActivity.tab(item: Int?): T {
        // A null item selects nothing, so the call only waits; this is how the first tab and the
        // result of a back press are checked.
        item?.let { findViewById<BottomNavigationView>(R.id.navigation).selectedItemId = it }
        return waitFor(T::class.java.simpleName) { shown() as? T }
    }

    @Test
    @Config(qualifiers = "night")
    fun tabsSwitchTitleFollowsBackWalksThemAndDayModeIsForced() {
        startHost()
        val main = signInToMain()
        val first = main.tab<WebViewFragment>(null)
        assertEquals(AppCompatDelegate.MODE_NIGHT_NO, AppCompatDelegate.getDefaultNightMode())
        assertEquals("Painel", main.supportActionBar!!.title)
        main.tab<AlertsFragment>(R.id.navigation_home)
        assertEquals("Alertas", main.supportActionBar!!.title)
        main.tab<MoreOptionsFragment>(R.id.navigation_more_options)
        assertEquals("Mais Opções", main.supportActionBar!!.title)
        // Going back to the dashboard creates a new WebViewFragment rather than reusing the first
        // one.
        assertNotSame(first, main.tab<WebViewFragment>(R.id.navigation_dashboard))
        assertEquals("Painel", main.supportActionBar!!.title)

        // Back walks the tab history in reverse: dashboard, then more options, then alerts.
        main.onBackPressed()
        main.tab<MoreOptionsFragment>(null)
        main.onBackPressed()
        main.tab<AlertsFragment>(null)
        assertEquals("Alertas", main.supportActionBar!!.title)
    }

    @Test
    fun dashboardGetsSessionIntoLocalStorageReloadsOnceAndShows() {
        startHost()
        val main = signInToMain()
        val dashboard = main.tab<WebViewFragment>(null)
        val web = shadowOf(dashboard.mWebView)
        // The session scripts run only after the page finishes loading, so the test first waits
        // for the load.
        waitFor("dashboard URL") { web.lastLoadedUrl == "https://admin.panel.example/main/dashboard" }

        // The host's part: the page finishes loading and its JavaScript answers each call.
        web.webViewClient.onPageFinished(dashboard.mWebView, web.lastLoadedUrl)
        // The next script is sent only after the previous callback is answered, so checking
        // lastEvaluatedJavascript before each answer proves the order: token, then database, then
        // customer.
        for (script in listOf("localStorage.setItem('idToken','${UserPrefModel.accessToken}');",
                "localStorage.setItem('database',\"acme_water\");", "localStorage.setItem('customer',\"Acme Water\");")) {
            assertEquals(script, web.lastEvaluatedJavascript)
            web.lastEvaluatedJavascriptCallback.onReceiveValue("null")
        }
        // After the third answer the page reloads and stays hidden until that reload finishes.
        assertEquals("location.reload()", web.lastEvaluatedJavascript)
        assertEquals(View.INVISIBLE, dashboard.mWebView.visibility)
        // The second onPageFinished shows the page and hides the loading spinner.
        web.webViewClient.onPageFinished(dashboard.mWebView, web.lastLoadedUrl)
        assertEquals(View.VISIBLE, dashboard.mWebView.visibility)
        assertEquals(View.GONE, dashboard.view!!.findViewById<View>(R.id.pbLoadingPage).visibility)

        // A sign-in failure that comes once the fragment has left its activity shows nothing.
        main.supportFragmentManager.popBackStackImmediate(null, FragmentManager.POP_BACK_STACK_INCLUSIVE)
        // The fragment is detached at this point, so its activity is null.
        assertNull(dashboard.activity)
        // Nothing is asserted after this call; the test passes as long as the handler does not
        // throw while it has no activity.
        dashboard.authenticationHandler().onFailure(NotAuthorizedException("expired"))
    }

    @Test
    fun aboutPageShowsTheAppAndSairSignsOut() {
        startHost()
        val main = signInToMain()
        val about = main.tab<MoreOptionsFragment>(R.id.navigation_more_options).view!!
        assertEquals(listOf("Monitore os recursos hídricos de forma inteligente.", "Versão 1.0", "Contato", "Contact us",
            "Visit our website", "Like us on Facebook", "Follow us on Instagram", "Sair"), texts(about))

        // Climbs from the label to its first clickable ancestor, because the row handles the click
        // rather than its text.
        var sair: View = about.findViewsWithText("Sair")
        while (!sair.isClickable) sair = sair.parent as View
        sair.performClick()
        val next = waitFor("LoginActivity") { shadowOf(main).nextStartedActivity }
        assertEquals(LoginActivity::class.java.name, next.component!!.className)
        // Signing out clears the stored login flag, finishes main and opens the login screen.
        assertFalse(UserPrefModel.isLoggedIn)
        assertTrue(main.isFinishing)
    }

    /**
     * Returns the first view whose text equals text exactly. The platform search also matches
     * substrings, ignoring case, so this narrows it down; first throws if nothing matches.
     */
    private fun View.findViewsWithText(text: String): View =
        ArrayList<View>().also { findViewsWithText(it, text, View.FIND_VIEWS_WITH_TEXT) }.first { (it as TextView).text == text }

    @Test
    fun pushTokenIsStoredAndMessageNotifiesWithLoginIntent() {
        val service = Robolectric.buildService(H20FirebaseMessagingService::class.java).create().get()
        // A null token stores nothing and leaves firstLogin false.
        service.onNewToken(null)
        assertFalse(UserPrefModel.firstLogin)
        // A real token is stored and sets firstLogin, which makes the next sign-in register the
        // phone.
        service.onNewToken("fcm-token-9")
        assertEquals("fcm-token-9", UserPrefModel.fcmToken)
        assertTrue(UserPrefModel.firstLogin)

        service.onMessageReceived(RemoteMessage(Bundle().apply {
            putString("gcm.n.e", "1")
            putString("gcm.n.title", "Nível baixo")
            putString("gcm.n.body", "Reservatório R1 abaixo de 20%")
        }))
        val app = RuntimeEnvironment.getApplication()
        // single() fails unless exactly one notification was posted.
        val notification = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications.single()
        assertEquals("H20_channel", notification.channelId)
        assertEquals("Nível baixo", shadowOf(notification).contentTitle)
        assertEquals("Reservatório R1 abaixo de 20%", shadowOf(notification).contentText)
        // Tapping the notification opens LoginActivity, which goes straight to main when a login
        // is stored.
        assertEquals(LoginActivity::class.java.name, shadowOf(notification.contentIntent).savedIntent.component!!.className)
    }
}
