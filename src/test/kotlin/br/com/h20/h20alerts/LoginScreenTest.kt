/*
 * Checks LoginActivity on its own. Empty fields each get their own error and the login button
 * stays visible. A stored login skips the form, and the forgot-password button sends out a view
 * Intent. No test here calls startHost, so none of them signs in against the server.
 */
package br.com.h20.h20alerts

import android.content.Intent
import android.view.View
import android.widget.EditText
import br.com.h20.h20alerts.activity.LoginActivity
import br.com.h20.h20alerts.activity.MainActivity
import br.com.h20.h20alerts.model.UserPrefModel
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class LoginScreenTest {

    @Test
    fun emptyFieldShowsItsErrorWithoutSigningIn() {
        // An empty phone with a password filled in: only the phone field gets an error.
        val activity = typeLogin("", "secret")
        assertEquals(activity.getString(R.string.meg_empty_phone_number), activity.findViewById<EditText>(R.id.txtInputPhoneNumber).error)
        assertNull(activity.findViewById<EditText>(R.id.txtInputPassword).error)
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.btnLogin).visibility)

        // Filling the phone and clearing the password, then clicking again, must clear the phone's
        // earlier error, so each click checks both fields again.
        activity.findViewById<EditText>(R.id.txtInputPhoneNumber).setText("11987654321")
        activity.findViewById<EditText>(R.id.txtInputPassword).setText("")
        activity.findViewById<View>(R.id.btnLogin).performClick()
        assertNull(activity.findViewById<EditText>(R.id.txtInputPhoneNumber).error)
        assertEquals(activity.getString(R.string.msg_empty_password), activity.findViewById<EditText>(R.id.txtInputPassword).error)
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.btnLogin).visibility)
    }

    @Test
    fun storedLoginGoesStraightToMain() {
        // Set before the activity is built, because the activity checks the flag while it is being
        // set up.
        UserPrefModel.isLoggedIn = true
        val activity = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        // MainActivity is started at once, with no typing, and the login screen finishes.
        assertEquals(MainActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
        assertTrue(activity.isFinishing)
    }

    @Test
    fun forgotPasswordOpensTheResetPage() {
        val activity = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        activity.findViewById<View>(R.id.btnForgotPassword).performClick()
        val intent = shadowOf(activity).nextStartedActivity
        // The reset page opens as an ACTION_VIEW Intent for the URL, not inside the app.
        assertEquals(Intent.ACTION_VIEW, intent.action)
        assertEquals("https://admin.company.example/forgot", intent.dataString)
    }
}
