// Stand-in for AWS Cognito, a sign-in service that is not rebuilt here: it answers the calls the
// AWS Android SDK makes for the app's jobs, for the users and groups in stubs/data.json.
// User pool (cognito-idp): InitiateAuth USER_SRP_AUTH -> PASSWORD_VERIFIER challenge ->
// RespondToAuthChallenge -> tokens; InitiateAuth / AdminInitiateAuth REFRESH_TOKEN_AUTH; GetUser;
// AdminListGroupsForUser; ListGroups; GlobalSignOut (revokes the user's refresh tokens).
// Identity pool (cognito-identity): GetId, GetCredentialsForIdentity (made-up keys, never checked).
// It does NOT check the SRP proof, so any password signs a known user in, nor the SigV4 signatures.
// ID and access tokens are HS256 JWTs with sub and exp, which AlertsBackend checks.
package standin

import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.sun.net.httpserver.HttpExchange

import java.math.BigInteger
import java.security.SecureRandom
import java.util.Base64
import java.util.UUID

class CognitoStandIn(private val server: StandInServer) {
    private val random = SecureRandom()
    private val refreshTokens = HashMap<String, String>()

    fun reset() = refreshTokens.clear()

    private fun user(username: String?): JsonObject? =
        server.data["users"].asJsonArray.map { it.asJsonObject }.firstOrNull { it["username"].asString == username }

    fun handle(exchange: HttpExchange, identityPool: Boolean) {
        val operation = exchange.requestHeaders.getFirst("X-Amz-Target").orEmpty().substringAfter('.')
        val request = JsonParser().parse(exchange.requestBody.reader().readText()).asJsonObject
        val response = try {
            if (identityPool) identity(operation) else userPool(operation, request)
        } catch (e: CognitoError) {
            return reply(exchange, 400, JsonObject().apply { addProperty("__type", e.type); addProperty("message", e.message) }, "application/x-amz-json-1.1")
        }
        reply(exchange, 200, response, "application/x-amz-json-1.1")
    }

    private class CognitoError(val type: String, message: String) : Exception(message)

    private fun identity(operation: String) = JsonObject().apply {
        /**
         * Unlike Cognito, which gives back the same IdentityId for the same logins, every GetId
         * and GetCredentialsForIdentity call here makes a new random one and ignores the request
         * body.
         */
        addProperty("IdentityId", "us-east-1:" + UUID.randomUUID())
        if (operation == "GetCredentialsForIdentity") add("Credentials", JsonObject().apply {
            addProperty("AccessKeyId", "ASIASTANDIN" + random.nextInt(1000000))
            addProperty("SecretKey", UUID.randomUUID().toString())
            addProperty("SessionToken", UUID.randomUUID().toString())
            addProperty("Expiration", System.currentTimeMillis() / 1000 + 3600)
        })
    }

    private fun userPool(operation: String, request: JsonObject): JsonObject = when (operation) {
        "InitiateAuth", "AdminInitiateAuth" -> {
            val parameters = request["AuthParameters"].asJsonObject
            if (request["AuthFlow"].asString == "USER_SRP_AUTH") passwordVerifierChallenge(knownUser(parameters["USERNAME"].asString))
            else {
                val username = refreshTokens[parameters["REFRESH_TOKEN"]?.asString]
                    ?: throw CognitoError("NotAuthorizedException", "Invalid Refresh Token")
                tokens(knownUser(username), null)
            }
        }
        "RespondToAuthChallenge" -> {
            val user = knownUser(request["ChallengeResponses"].asJsonObject["USERNAME"].asString)
            tokens(user, UUID.randomUUID().toString().also { refreshTokens[it] = user["username"].asString })
        }
        "GetUser" -> {
            val user = knownUser(accessTokenUser(request))
            JsonObject().apply {
                addProperty("Username", user["username"].asString)
                add("UserAttributes", JsonArray().apply {
                    // Unlike Cognito, which returns all of the user's attributes, this gives only
                    // sub and phone_number, and phone_number is filled with the username.
                    listOf("sub" to user["sub"].asString, "phone_number" to user["username"].asString).forEach { (name, value) ->
                        add(JsonObject().apply { addProperty("Name", name); addProperty("Value", value) })
                    }
                })
            }
        }
        "AdminListGroupsForUser" -> groups(knownUser(request["Username"].asString)["groups"].asJsonArray.map { it.asString })
        "ListGroups" -> groups(null)
        "GlobalSignOut" -> {
            val username = accessTokenUser(request)
            refreshTokens.values.removeAll { it == username }
            JsonObject()
        }
        else -> throw CognitoError("InvalidParameterException", "$operation is not served by the stand-in")
    }

    private fun knownUser(username: String?) = user(username) ?: throw CognitoError("UserNotFoundException", "User does not exist.")

    private fun accessTokenUser(request: JsonObject): String =
        server.verifyJwt(request["AccessToken"]?.asString)?.get("username")?.asString
            ?: throw CognitoError("NotAuthorizedException", "Access Token has been revoked")

    private fun passwordVerifierChallenge(user: JsonObject) = JsonObject().apply {
        addProperty("ChallengeName", "PASSWORD_VERIFIER")
        add("ChallengeParameters", JsonObject().apply {
            addProperty("USERNAME", user["username"].asString)
            addProperty("USER_ID_FOR_SRP", user["username"].asString)
            addProperty("SALT", BigInteger(128, random).toString(16))
            addProperty("SRP_B", BigInteger(3000, random).setBit(2999).toString(16))
            addProperty("SECRET_BLOCK", Base64.getEncoder().encodeToString(ByteArray(64).also { random.nextBytes(it) }))
        })
    }

    private fun tokens(user: JsonObject, refreshToken: String?) = JsonObject().apply {
        val now = System.currentTimeMillis() / 1000
        fun jwt(use: String) = server.signJwt(JsonObject().apply {
            addProperty("sub", user["sub"].asString)
            addProperty("token_use", use)
            addProperty(if (use == "id") "cognito:username" else "username", user["username"].asString)
            addProperty("iat", now)
            addProperty("exp", now + 3600)
            addProperty("jti", UUID.randomUUID().toString())
        })
        add("AuthenticationResult", JsonObject().apply {
            addProperty("IdToken", jwt("id"))
            addProperty("AccessToken", jwt("access"))
            refreshToken?.let { addProperty("RefreshToken", it) }
            addProperty("ExpiresIn", 3600)
            addProperty("TokenType", "Bearer")
        })
    }

    private fun groups(names: List<String>?) = JsonObject().apply {
        add("Groups", JsonArray().apply {
            server.data["groups"].asJsonArray.map { it.asJsonObject }.filter { names == null || it["name"].asString in names }.forEach {
                add(JsonObject().apply {
                    addProperty("GroupName", it["name"].asString)
                    addProperty("Description", it["description"].asString)
                    addProperty("UserPoolId", "us-east-1_H20Alerts")
                })
            }
        })
    }
}
