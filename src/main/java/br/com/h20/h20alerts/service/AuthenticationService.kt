/*
 * Wraps Cognito access for the app. Construction immediately builds a caching credentials provider
 * that logs in with the given token, then an identity-provider client that uses those credentials.
 * refreshToken uses that client to exchange a refresh token for a new ID token and stores it in
 * UserPrefModel.accessToken, which HeaderInterceptor reads for outgoing requests.
 * getCognitoUserPool does not touch that state and builds its own anonymous client.
 */
package br.com.h20.h20alerts.service

import android.content.Context

import br.com.h20.h20alerts.R
import br.com.h20.h20alerts.model.UserPrefModel

import com.amazonaws.ClientConfiguration
import com.amazonaws.auth.AnonymousAWSCredentials
import com.amazonaws.auth.CognitoCachingCredentialsProvider
import com.amazonaws.mobileconnectors.cognitoidentityprovider.CognitoUserPool
import com.amazonaws.regions.Region
import com.amazonaws.regions.Regions
import com.amazonaws.services.cognitoidentityprovider.AmazonCognitoIdentityProviderClient
import com.amazonaws.services.cognitoidentityprovider.model.AdminInitiateAuthRequest

class AuthenticationService(private val context: Context, token: String) {
    private var provider: AmazonCognitoIdentityProviderClient? = null
    private var credential: CognitoCachingCredentialsProvider? = null

    fun buildCredential(token: String) {
        val cognitoIdentityId = context.getString(R.string.identityPoolId)
        val regions = Regions.US_EAST_1
        credential =
                CognitoCachingCredentialsProvider(context, cognitoIdentityId, regions)
        // The logins key names the user pool as identity provider, for example
        // cognito-idp.<region>.amazonaws.com/<poolId>, and maps it to the token.
        val providerName = String.format("cognito-idp.%s.amazonaws.com/%s", context.getString(R.string.region), context.getString(R.string.poolId))
        val logins: MutableMap<String, String> = HashMap()
        logins[providerName] = token
        credential!!.logins = logins
        // This must come after the credential assignment, since the new client is built from
        // whatever credential holds at that moment.
        createProvider()
    }

    fun createProvider() {
        provider = AmazonCognitoIdentityProviderClient(credential)
    }

    fun refreshToken(token: String) {
        try {
            val initiateAuthRequest: AdminInitiateAuthRequest = buildRefreshTokenRequest(token)
            // Any failure, including a null provider, is caught below and leaves the stored access
            // token unchanged.
            val authResponse = provider!!.adminInitiateAuth(initiateAuthRequest)
            UserPrefModel.accessToken = authResponse.authenticationResult.idToken
        } catch (e: Exception) {
            print(e)
        }
    }

    fun buildRefreshTokenRequest(token: String): AdminInitiateAuthRequest {
        val initiateAuthRequest = AdminInitiateAuthRequest()
        initiateAuthRequest.authFlow = "REFRESH_TOKEN_AUTH"
        initiateAuthRequest.authParameters = mapOf("REFRESH_TOKEN" to token)
        initiateAuthRequest.clientId = context.getString(R.string.clientId)
        initiateAuthRequest.userPoolId = context.getString(R.string.poolId)
        return initiateAuthRequest
    }

    fun getProvider(): AmazonCognitoIdentityProviderClient? {
        return provider
    }

    fun getCredentials(): CognitoCachingCredentialsProvider? {
        return credential
    }

    fun getCognitoUserPool(): CognitoUserPool {
        val userPoolID = context.getString(R.string.poolId)
        val clientID = context.getString(R.string.clientId)
        val clientSecret: String? = null
        val cidp = AmazonCognitoIdentityProviderClient(AnonymousAWSCredentials(),
                ClientConfiguration())
        cidp.setRegion(Region.getRegion(context.getString(R.string.region)))
        return CognitoUserPool(context, userPoolID, clientID, clientSecret,
                cidp)
    }

    /**
     * This runs after the property initializers above, so the null defaults are set first and then
     * replaced; placed before them, those initializers would reset both fields to null.
     */
    init {
        buildCredential(token)
    }
}
