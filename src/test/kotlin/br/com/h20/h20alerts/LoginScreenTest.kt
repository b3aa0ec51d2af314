package br.com.h20.h20alerts

import android.content.Intent
import android.widget.EditText
import br.com.h20.h20alerts.activity.LoginActivity
import br.com.h20.h20alerts.activity.MainActivity
import br.com.h20.h20alerts.model.UserPrefModel
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class LoginScreenTest {

    @Test
    fun emptyFieldsShowTheirErrors() {
        val activity = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        activity.findViewById<android.view.View>(R.id.btnLogin).performClick()
        assertEquals(activity.getString(R.string.meg_empty_phone_number), activity.findViewById<EditText>(R.id.txtInputPhoneNumber).error)
        assertEquals(activity.getString(R.string.msg_empty_password), activity.findViewById<EditText>(R.id.txtInputPassword).error)
    }
}
