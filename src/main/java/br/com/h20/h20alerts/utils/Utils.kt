package br.com.h20.h20alerts.utils

import android.widget.EditText

import br.com.h20.h20alerts.model.UserPrefModel

import com.amazonaws.mobileconnectors.cognitoidentityprovider.CognitoUserSession

object Utils {
    /**
     * The ID token is what the backend and the dashboard take as the access token.
     */
    fun saveToken(session: CognitoUserSession?) {
        if (session == null) return
        UserPrefModel.accessToken = session.idToken.jwtToken
        session.refreshToken?.token?.let { UserPrefModel.refreshToken = it }
    }
}

/**
 * Shows message as the field's error when validator rejects its text, and clears the error otherwise.
 */
fun EditText.validate(validator: (String) -> Boolean, message: String) {
    error = if (validator(text.toString())) null else message
}
