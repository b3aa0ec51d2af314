/*
 * Signs in through LoginActivity against StandInServer and checks what the backend and
 * UserPrefModel hold afterwards. newFcmToken sets firstLogin through the push service before
 * signing in, and that flag decides whether a phone device is posted. The server's failing
 * counters make chosen requests fail a set number of times.
 */
package br.com.h20.h20alerts

import br.com.h20.h20alerts.model.UserPrefModel
import br.com.h20.h20alerts.service.H20FirebaseMessagingService
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import standin.StandInServer

@RunWith(RobolectricTestRunner::class)
class SignInTest {
    private lateinit var server: StandInServer
    private val app get() = RuntimeEnvironment.getApplication()

    @Before
    fun startStandIns() {
        server = startHost()
    }

    @After
    fun endMainActivities() = destroyMains()

    /** FCM hands the service a new token, as the host does on a first start. */
    private fun newFcmToken(token: String) =
        Robolectric.buildService(H20FirebaseMessagingService::class.java).create().get().onNewToken(token)

    @Test
    fun firstSignInPicksClientRegistersPhoneAndOpensMain() {
        newFcmToken("fcm-token-1")
        signInToMain("11987654321", "agua2024")
        // The chosen client's instance and name are stored.
        assertEquals("acme_water", UserPrefModel.instance)
        assertEquals("Acme Water", UserPrefModel.customer)
        assertTrue(UserPrefModel.isLoggedIn)
        // firstLogin is cleared once the phone is registered.
        assertFalse(UserPrefModel.firstLogin)
        val device = server.backend.phoneDevices.single().asJsonObject
        assertEquals("fcm-token-1", device["token"].asString)
        // The device's user is the self link of the signed-in user as the backend lists it.
        assertEquals("https://api.alerts-backend.example/users/1", device["user"].asString)
    }

    @Test
    fun groupsShownAreTheUsersOwnOrAllForSuperAdminWithoutHiddenOnes() {
        typeLogin("11987654321", "agua2024")
        assertEquals(listOf("Acme Water"), texts(clientList()))
        // Closing the first dialog means clientList waits for the one that the second login opens.
        ShadowDialog.getLatestDialog().dismiss()
        typeLogin("21912345678", "admin2024")
        assertEquals(listOf("Acme Water", "River Town Saneamento"), texts(clientList()))
    }

    @Test
    fun laterSignInSkipsPhoneRegistration() {
        signInToMain()
        // newFcmToken is never called here, so firstLogin stays false and no device is posted.
        assertEquals(0, server.backend.phoneDevices.size())
    }

    @Test
    fun failedDevicePostIsRetried() {
        newFcmToken("fcm-token-2")
        server.backend.failing["phoneDevices"] = 2
        signInToMain()
        // Two failures were queued; the counter at 0 and one stored device show that the post was
        // retried until it succeeded.
        assertEquals(0, server.backend.failing["phoneDevices"])
        assertEquals(1, server.backend.phoneDevices.size())
    }

    @Test
    fun unknownUserShowsUserNotFound() {
        typeLogin("11900000000", "whatever")
        // An unknown phone ends in the user_not_found dialog rather than a client list.
        waitFor("user_not_found dialog") { app.getString(R.string.user_not_found) in dialogTexts() }
    }

    @Test
    fun userMissingAtBackendShowsServerError() {
        newFcmToken("fcm-token-3")
        val login = typeLogin("31955550000", "novo2024")
        // This account signs in and lists a client, but the backend has no such user, so picking
        // the client ends in server_error.
        clientList().getChildAt(0).performClick()
        waitFor("server_error dialog") { app.getString(R.string.server_error) in dialogTexts() }
        // No activity is started and no login is stored, so the user stays on the login screen.
        assertNull(shadowOf(login).nextStartedActivity)
        assertFalse(UserPrefModel.isLoggedIn)
    }
}
