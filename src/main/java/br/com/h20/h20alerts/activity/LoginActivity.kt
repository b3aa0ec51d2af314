/*
 * Signs a user in to a Cognito user pool with a phone number and password, then lets them pick a
 * group before opening MainActivity. onCreate goes straight to signIn when UserPrefModel says the
 * user is already logged in. Otherwise the login button or the keyboard's Done action validates
 * the fields and calls auth, which opens the Cognito session on a background thread. The
 * authentication handler stores the token and the user's sub, exchanges the ID token for
 * identity-pool credentials and lists groups. The chosen group is saved, and the device is
 * registered on first login before signIn. Steps share state through UserPrefModel fields rather
 * than return values, so each later step depends on the earlier ones having written them.
 */
package br.com.h20.h20alerts.activity

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.text.SpannableString
import android.text.style.UnderlineSpan
import android.view.View
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.EditText

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager

import br.com.h20.h20alerts.R
import br.com.h20.h20alerts.Adapter.UserAdapter
import br.com.h20.h20alerts.application.H20AlertsApplication
import br.com.h20.h20alerts.model.UserPrefModel
import br.com.h20.h20alerts.`object`.PhoneDevice
import br.com.h20.h20alerts.rest.H20ApiClient
import br.com.h20.h20alerts.service.AuthenticationService
import br.com.h20.h20alerts.utils.Utils
import br.com.h20.h20alerts.utils.validate

import com.afollestad.materialdialogs.MaterialDialog
import com.amazonaws.AmazonClientException
import com.amazonaws.auth.CognitoCachingCredentialsProvider
import com.amazonaws.mobileconnectors.cognitoidentityprovider.CognitoDevice
import com.amazonaws.mobileconnectors.cognitoidentityprovider.CognitoUser
import com.amazonaws.mobileconnectors.cognitoidentityprovider.CognitoUserDetails
import com.amazonaws.mobileconnectors.cognitoidentityprovider.CognitoUserSession
import com.amazonaws.mobileconnectors.cognitoidentityprovider.continuations.AuthenticationContinuation
import com.amazonaws.mobileconnectors.cognitoidentityprovider.continuations.AuthenticationDetails
import com.amazonaws.mobileconnectors.cognitoidentityprovider.continuations.ChallengeContinuation
import com.amazonaws.mobileconnectors.cognitoidentityprovider.continuations.MultiFactorAuthenticationContinuation
import com.amazonaws.mobileconnectors.cognitoidentityprovider.handlers.AuthenticationHandler
import com.amazonaws.mobileconnectors.cognitoidentityprovider.handlers.GetDetailsHandler
import com.amazonaws.regions.Regions
import com.amazonaws.services.cognitoidentityprovider.AmazonCognitoIdentityProviderClient
import com.amazonaws.services.cognitoidentityprovider.model.AdminListGroupsForUserRequest
import com.amazonaws.services.cognitoidentityprovider.model.GroupType
import com.amazonaws.services.cognitoidentityprovider.model.InvalidParameterException
import com.amazonaws.services.cognitoidentityprovider.model.ListGroupsRequest
import com.amazonaws.services.cognitoidentityprovider.model.NotAuthorizedException
import com.amazonaws.services.cognitoidentityprovider.model.UserNotFoundException
import com.santalu.maskedittext.MaskEditText

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

import kotlinx.android.synthetic.main.activity_login.*
import kotlinx.android.synthetic.main.client_list_card.view.*

import org.jetbrains.anko.doAsync

class LoginActivity : AppCompatActivity() {

    lateinit var dialog: AlertDialog
    lateinit var builder: AlertDialog.Builder
    /**
     * Created in onCreate; auth dereferences it with !!, so login can only start after onCreate
     * has run.
     */
    var authService: AuthenticationService? = null
    /**
     * Holds the groups from the latest getUserGroups call: first the user's own groups, then every
     * pool group for a super admin. It is read on the UI thread only after both calls finish.
     */
    private var groupTypeList = listOf<GroupType>()
    val MAX_TRY_COUNT: Int = 7

    /**
     * Built on first use, which is inside savePhoneDevice, so a user who is already logged in
     * never creates it here.
     */
    internal val client by lazy { H20ApiClient.create(baseContext) }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Runs before the layout is set. If it calls signIn, finish() is requested, but the rest
        // of onCreate still executes.
        checkIfHasUserToStartActivity()

        builder = AlertDialog.Builder(this)
        setContentView(R.layout.activity_login)
        // Uses the application context and the stored access token; auth later takes the user pool
        // from this service.
        authService = AuthenticationService(H20AlertsApplication.appContext, UserPrefModel.accessToken)
        underlineForgotPasswordText()
        setListeners()

    }

    private fun setListeners() {

        btnLogin.setOnClickListener {
            checkAuth()
        }

        btnForgotPassword.setOnClickListener {
            openForgotPasswordLink()
        }

        // Returning true consumes every touch on the background layout, so tapping outside the
        // fields only dismisses the keyboard.
        constraintLayoutLogin.setOnTouchListener { _, _ ->
            hideKeyboard()
            true
        }

        // Only IME_ACTION_DONE submits the form and consumes the event; any other action returns
        // false so the default handling still applies.
        txtInputPassword.setOnEditorActionListener { _, actionId, _ ->
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                hideKeyboard()
                checkAuth()
                return@setOnEditorActionListener true
            }
            false
        }

    }

    private fun checkAuth() {
        if(validateFields()) {
            // The Brazilian country code is prepended to the field's rawText, e.g. "11987654321"
            // becomes "+5511987654321". The number is stored in preferences before authentication
            // succeeds.
            UserPrefModel.phoneNumber = "+55" + txtInputPhoneNumber.rawText
            auth(UserPrefModel.phoneNumber, txtInputPassword.text.toString())
        }
    }

    private fun hideKeyboard() {
        val manager: InputMethodManager = baseContext.getSystemService(Activity.INPUT_METHOD_SERVICE) as InputMethodManager
        // currentFocus can be null when no view has focus, in which case a null window token is
        // passed.
        manager.hideSoftInputFromWindow(currentFocus?.windowToken, 0)
    }

    private fun openForgotPasswordLink() {
        val openURL = Intent(Intent.ACTION_VIEW)
        openURL.data = Uri.parse("https://admin.company.example/forgot")
        startActivity(openURL)
    }

    private fun underlineForgotPasswordText () {
        val content = SpannableString(btnForgotPassword.text)
        // The span runs from 0 to the full text length, so the whole label is underlined.
        content.setSpan(UnderlineSpan(), 0, btnForgotPassword.text.length, 0)
        btnForgotPassword.text = content
    }

    private fun checkIfHasUserToStartActivity () {
        if (UserPrefModel.isLoggedIn) {
            signIn()
        }
    }

    /**
     * Must be called on the UI thread; callbacks from the background thread wrap it in
     * runOnUiThread. INVISIBLE keeps the button's layout space, so the screen does not shift while
     * loading.
     */
    internal fun startLoading(shouldStart: Boolean) {
        if (shouldStart) {
            btnLogin.visibility = View.INVISIBLE
            pbLogin.visibility = View.VISIBLE
        } else {
            btnLogin.visibility = View.VISIBLE
            pbLogin.visibility = View.INVISIBLE
        }
    }

    private fun auth(username: String?, password: String?) {
        startLoading(true)
        // getSession runs synchronously on the calling thread, so it is wrapped in doAsync. As a
        // result every handler callback below, including the network calls in getUserGroups, runs
        // off the main thread.
        val user = authService!!.getCognitoUserPool().getUser(username)
        doAsync {
            user.getSession(authenticationHandler(username, password, user))
        }
    }

    private fun authenticationHandler(txtPhoneNumber: String?, txtPassword: String?,
                                      cognitoUser: CognitoUser): AuthenticationHandler {
        return object : AuthenticationHandler {

            override fun onSuccess(userSession: CognitoUserSession?, newDevice: CognitoDevice?) {
                // getDetails also runs synchronously on this thread, so UserPrefModel.cognitoSub
                // is set (when present) before the groups are fetched and before savePhoneDevice
                // reads it.
                saveUserCognitoSub(cognitoUser)

                val cognitoToken = userSession!!.idToken
                val idToken = cognitoToken.jwtToken
                Utils.saveToken(userSession)
                val credentialsProvider = CognitoCachingCredentialsProvider(baseContext,
                        getString(R.string.identityPoolId),  // Identity Pool ID
                        Regions.US_EAST_1 // Region
                )
                // The logins key follows the "cognito-idp.<region>.amazonaws.com/<poolId>" form
                // and maps the user pool to its ID token. This lets the identity pool issue the
                // credentials that getUserGroups signs its requests with.
                val logins = HashMap<String, String>()
                logins["cognito-idp." + getString(R.string.region) + "." +
                        "amazonaws.com/" + getString(R.string.poolId)] = idToken
                credentialsProvider.logins = logins

                // Call to get user groups
                getUserGroups(txtPhoneNumber, credentialsProvider)
            }

            override fun getAuthenticationDetails(authenticationContinuation: AuthenticationContinuation?, userId: String?) {
                // Called by the SDK when no cached session can be used. It supplies the phone
                // number and password with no extra attributes, and continueTask resumes the
                // sign-in.
                val authenticationDetails = AuthenticationDetails(txtPhoneNumber, txtPassword, null)
                authenticationContinuation!!.setAuthenticationDetails(authenticationDetails)
                authenticationContinuation.continueTask()
            }

            override fun authenticationChallenge(continuation: ChallengeContinuation?) {

            }

            override fun getMFACode(continuation: MultiFactorAuthenticationContinuation?) {

            }

            override fun onFailure(exception: Exception?) {
                // These three exceptions extend AmazonClientException through the
                // service-exception hierarchy, so this branch must be tested first. Otherwise a
                // wrong password would be reported as a network error.
                if(exception is NotAuthorizedException ||
                        exception is UserNotFoundException ||
                        exception is InvalidParameterException) {
                    runOnUiThread {
                        startLoading(false)

                        MaterialDialog(this@LoginActivity).show {
                            positiveButton(text = "Ok")
                            title(R.string.title_alert)
                            message(R.string.user_not_found)
                        }
                    }
                } else if (exception is AmazonClientException){
                    runOnUiThread {
                        startLoading(false)

                        MaterialDialog(this@LoginActivity).show {
                            positiveButton(text = "Ok")
                            title(R.string.title_alert)
                            message(R.string.network_exception)
                        }
                    }
                }
            }
        }
    }

    internal fun saveUserCognitoSub(cognitoUser: CognitoUser) {
        cognitoUser.getDetails(userDetails())
    }

    /**
     * Called from the authentication callback on a background thread; both SDK calls block until
     * the server answers.
     */
    internal fun getUserGroups(username: String?, credential: CognitoCachingCredentialsProvider) {

        val adminListGroupsForUserRequest = AdminListGroupsForUserRequest().apply {
            this.username = username
            userPoolId = getString(R.string.poolId)
        }

        val allGroupsRequest = ListGroupsRequest().apply {
            userPoolId = getString(R.string.poolId)
        }

        val client = AmazonCognitoIdentityProviderClient(credential)

        val userGroups = client.adminListGroupsForUser(adminListGroupsForUserRequest)

        var isSuperAdmin = false

        groupTypeList = userGroups.groups

        // Only an exact name match grants super admin status, and the loop stops at the first
        // match.
        for (group in groupTypeList)   {
            if(group.groupName == "h20_super_admin_user") {
                isSuperAdmin = true
                break
            }
        }

        // Super admins may pick any group of the pool
        if(isSuperAdmin) {
            val allGroups = client.listGroups(allGroupsRequest)

            groupTypeList = allGroups.groups
        }

        // The filtering and the dialog need the UI thread, and the loading indicator is stopped
        // before the list appears.
        runOnUiThread {
            startLoading(false)

            val userGroups: MutableList<GroupType> = ArrayList()

            if (groupTypeList.size > 0) {
                for (group in groupTypeList)   {
                    // Groups whose description is exactly "dont-show" are hidden; a null
                    // description passes the filter. If nothing remains, the dialog still opens
                    // with an empty list.
                    if (group.description != "dont-show") {
                        userGroups.add(group)
                    }
                }
            }

            showUserGroups(userGroups)
        }

    }

    private fun showUserGroups(userGroups: MutableList<GroupType>){

        val view: View = View.inflate(baseContext, R.layout.client_list_card, null)
        // createDialog shows the dialog immediately; the recycler view gets its layout manager and
        // adapter afterwards.
        val userGroupsDialog = createDialog(view)

        val layoutManager = LinearLayoutManager(baseContext)

        view.recyclerViewClientList.layoutManager = layoutManager
        val adapter = UserAdapter(baseContext, userGroups)
        adapter.setOnItemClickListener(object: UserAdapter.OnItemClickListener{
            override fun onItemClick(position: Int) {
                userGroupsDialog.dismiss()
                // The position indexes the same filtered list that was handed to the adapter, so
                // the item tapped is the group saved.
                val selected = userGroups[position]
                saveInstance(selected)

                // Registration starts with tryCount 0, which is what the retry limit in
                // savePhoneDevice counts from.
                savePhoneDevice(0)
            }
        })

        view.recyclerViewClientList.adapter = adapter

    }

    private fun saveInstance(groupType: GroupType){
        // The group name becomes the instance and its description the customer; a group without a
        // description stores null.
        UserPrefModel.instance = groupType.groupName
        UserPrefModel.customer = groupType.description
    }

    internal fun savePhoneDevice(tryCount: Int){

        // Both values come from preferences: the sub written during authentication and the FCM
        // token stored elsewhere. Neither is checked before the lookup.
        val sub = UserPrefModel.cognitoSub
        val token = UserPrefModel.fcmToken

        // signIn sets firstLogin to false, so the device is registered only while the flag is
        // still true; later sign-ins skip straight to MainActivity.
        if (UserPrefModel.firstLogin){
            // The account is looked up by Cognito sub first, because the device record needs the
            // account's self link. Each retry repeats this lookup, not just the save.
            client.findByCognitoSub(sub)
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe({
                        val phone = PhoneDevice(token, it.links.self.href)
                        client.savePhone(phone)
                                .subscribeOn(Schedulers.io())
                                .observeOn(AndroidSchedulers.mainThread())
                                .subscribe({
                                    signIn()
                                },{
                                    // tryCount starts at 0, so there are at most eight attempts
                                    // (tryCount 0 through 7), each repeating the lookup and the
                                    // save. After the last failure the server error is shown.
                                    if (tryCount < MAX_TRY_COUNT) {
                                        savePhoneDevice(tryCount + 1)
                                    } else {
                                        MaterialDialog(this@LoginActivity).show {
                                            positiveButton(text = "Ok")
                                            title(R.string.title_alert)
                                            message(R.string.server_error)
                                        }
                                    }
                                })
                    }, {

                        // A failed lookup is not retried; it stops loading and shows the server
                        // error at once.
                        runOnUiThread {
                            startLoading(false)
                            MaterialDialog(this@LoginActivity).show {
                                positiveButton(text = "Ok")
                                title(R.string.title_alert)
                                message(R.string.server_error)
                            }
                        }
                    })
        }
        else{
            signIn()
        }

    }

    private fun userDetails(): GetDetailsHandler {
        return object: GetDetailsHandler {

            /**
             * The sub is taken from the attribute map; if the key is absent, cognitoSub keeps
             * whatever value it already had.
             */
            override fun onSuccess(cognitoUserDetails: CognitoUserDetails?) {

                val user = cognitoUserDetails!!.attributes
                val sub = user.attributes["sub"]
                sub?.run {
                    UserPrefModel.cognitoSub = sub
                }
            }

            override fun onFailure(exception: Exception?) {
                runOnUiThread {
                    startLoading(false)

                    MaterialDialog(this@LoginActivity).show {
                        positiveButton(text = "Ok")
                        title(R.string.title_alert)
                        message(R.string.server_error)
                    }
                }
            }
        }
    }

    /**
     * Both flags are set before navigating: isLoggedIn makes the next launch skip this screen, and
     * firstLogin stops later sign-ins from registering the device again. finish() removes the
     * login screen from the back stack.
     */
    internal fun signIn(){
        UserPrefModel.isLoggedIn = true
        UserPrefModel.firstLogin = false
        val mainIntent = Intent(this, MainActivity::class.java)
        mainIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP)
        startActivity(mainIntent)
        finish()
    }

    private fun validateFields(): Boolean {
        // Both validations run before anything is checked, so each empty field can show its own
        // message in one attempt.
        findViewById<MaskEditText>(R.id.txtInputPhoneNumber).validate(
                { s -> s.isNotEmpty() },
                getString(R.string.meg_empty_phone_number)
        )
        findViewById<EditText>(R.id.txtInputPassword).validate(
                { s -> s.isNotEmpty() },
                getString(R.string.msg_empty_password)
        )
        // Success is judged only by neither field carrying an error after validate has run.
        return findViewById<MaskEditText>(R.id.txtInputPhoneNumber).error == null &&
                findViewById<EditText>(R.id.txtInputPassword).error == null
    }

    /**
     * Returns a dialog that is cancelable and already showing, so the caller only has to fill its
     * view and dismiss it later.
     */
    fun createDialog(converterView: View): AlertDialog {
        val alertDialogBuilder = AlertDialog.Builder(this)
        alertDialogBuilder.setView(converterView)
        val alertDialog = alertDialogBuilder.create()
        alertDialog.setCancelable(true)
        alertDialog.show()

        return alertDialog
    }

}
