/*
 * Shows a web dashboard in a WebView after refreshing the user's Cognito session. onCreateView
 * builds the AuthenticationService, sets up the WebView with H20WebViewClient, and starts
 * authenticateUser. authenticateUser fetches the session off the main thread, then loads the
 * dashboard URL. The first finished page load writes the token, instance and customer into the
 * page's localStorage and reloads the page; the next finished load reveals the WebView and hides
 * the progress bar. The shared timeOut flag links the two: a finished page clears it, and until
 * then a coroutine repeats authentication and loading every five seconds.
 */
package br.com.h20.h20alerts.fragment

import android.content.Context
import android.graphics.Bitmap
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.ProgressBar
import androidx.fragment.app.Fragment
import br.com.h20.h20alerts.R
import br.com.h20.h20alerts.activity.MainActivity
import br.com.h20.h20alerts.application.H20AlertsApplication
import br.com.h20.h20alerts.model.UserPrefModel
import br.com.h20.h20alerts.service.AuthenticationService
import br.com.h20.h20alerts.utils.EnableHTML5
import br.com.h20.h20alerts.utils.Utils
import com.afollestad.materialdialogs.MaterialDialog
import com.amazonaws.AmazonClientException
import com.amazonaws.mobileconnectors.cognitoidentityprovider.CognitoDevice
import com.amazonaws.mobileconnectors.cognitoidentityprovider.CognitoUserSession
import com.amazonaws.mobileconnectors.cognitoidentityprovider.continuations.AuthenticationContinuation
import com.amazonaws.mobileconnectors.cognitoidentityprovider.continuations.ChallengeContinuation
import com.amazonaws.mobileconnectors.cognitoidentityprovider.continuations.MultiFactorAuthenticationContinuation
import com.amazonaws.mobileconnectors.cognitoidentityprovider.handlers.AuthenticationHandler
import com.amazonaws.services.cognitoidentityprovider.model.InvalidParameterException
import com.amazonaws.services.cognitoidentityprovider.model.NotAuthorizedException
import com.amazonaws.services.cognitoidentityprovider.model.UserNotFoundException
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import org.jetbrains.anko.doAsync
import org.jetbrains.anko.uiThread
import org.json.JSONObject

class WebViewFragment : Fragment() {

    private var cachedView: Any? = null
    /**
     * Stays true until any page finishes loading; while it is true, each authenticateUser run
     * schedules another run after five seconds.
     */
    var timeOut = true
    lateinit var mWebView: WebView
    private lateinit var pbLoadingPage: ProgressBar
    lateinit var authService: AuthenticationService

    companion object {
        fun newInstance(): WebViewFragment {
            return WebViewFragment()
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        (activity as MainActivity).suppActionBar.title = "Painel"

        val view = inflater.inflate(R.layout.fragment_dashboard, container, false)
        this.authService = AuthenticationService(H20AlertsApplication.appContext, UserPrefModel.accessToken)

        // setupWebView must run before authenticateUser, because authenticateUser's UI-thread
        // block calls loadUrl on the lateinit mWebView, which would otherwise throw
        // UninitializedPropertyAccessException.
        setupWebView(view)
        authenticateUser()

        return view
    }

    private fun setupWebView(view: View) {
        mWebView = view.findViewById(R.id.webPage)
        pbLoadingPage = view.findViewById(R.id.pbLoadingPage)

        val settings = mWebView.settings
        // JavaScript and DOM storage are needed by H20WebViewClient, which writes localStorage
        // through evaluateJavascript.
        settings.javaScriptEnabled = true
        settings.domStorageEnabled = true
        settings.allowFileAccess = true
        settings.userAgentString = "WebView"

        // activity!! throws if the fragment is not attached when the view is built.
        mWebView.webViewClient = H20WebViewClient(pbLoadingPage, mWebView, activity!!)
        EnableHTML5.enable(settings, this.activity)
    }

    /**
     * Declared inner so that onPageFinished can clear the fragment's timeOut flag.
     */
    inner class H20WebViewClient(
         var pbLoadingPage: ProgressBar,
         var mWebView: WebView,
        private var context: Context
    ) : WebViewClient() {

        private var isRedirect = false
        /**
         * Tells onPageFinished which load just completed: false for the first, true once the
         * localStorage writes have triggered location.reload(). It is never reset, so every later
         * finished load through this client only reveals the view.
         */
        var isReload = false

        override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
            super.onPageStarted(view, url, favicon)
            isRedirect = false
        }

        override fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest?): Boolean {
            isRedirect = true
            return super.shouldOverrideUrlLoading(view, request)
        }

        override fun onPageFinished(view: WebView?, url: String?) {
            // Clearing this stops the retry coroutine from calling authenticateUser again when its
            // five-second delay ends.
            timeOut = false

            if (!isReload) {
                setLocalStorageItemsAndLoadUrl()
            } else {
                mWebView.visibility = View.VISIBLE
                pbLoadingPage.visibility = View.GONE
            }

            super.onPageFinished(view, url)
        }

        // Stores the session data in the page's localStorage, then reloads the page
        private fun setLocalStorageItemsAndLoadUrl() {
            // Each write runs in the previous call's result callback, so the three items are
            // stored in order and the reload starts only after all of them are set.
            mWebView.evaluateJavascript("localStorage.setItem('idToken','" + UserPrefModel.accessToken + "');") {
                // Group names and descriptions are quoted as JavaScript strings, so a quote in them
                // can't end the value.
                mWebView.evaluateJavascript("localStorage.setItem('database'," + JSONObject.quote(UserPrefModel.instance) + ");") {
                    mWebView.evaluateJavascript("localStorage.setItem('customer'," + JSONObject.quote(UserPrefModel.customer) + ");") {
                        Log.d("TRACK", "Loading url again...")
                        // Set before the reload so that the next onPageFinished takes the reveal
                        // branch instead of writing storage and reloading again without end.
                        isReload = true
                        mWebView.evaluateJavascript("location.reload()", null)
                    }
                }
            }
        }

        private fun hideMenuAndReload() {
            mWebView.evaluateJavascript("(function() { " +
                    "var head = document.getElementsByClassName('footer')[0].style.display='none';" +
                    "document.getElementById('navbar-menu').style.display = 'none';" +
                    "})()") {
                mWebView.visibility = View.VISIBLE
                pbLoadingPage.visibility = View.GONE
            }
        }
    }

    fun authenticateUser() {
        // getSession may do network work, so it is called on Anko's background thread; the
        // uiThread block runs only after it returns.
        doAsync {
            Log.d("TRACK", "Authenticating...")
            authService.getCognitoUserPool().currentUser.getSession(authenticationHandler())

            uiThread {
                // Retry loop: if no page has finished 5000 ms after this point, timeOut is still
                // true and authenticateUser runs again, fetching the session and calling loadUrl
                // anew. This repeats every five seconds until some page finishes.
                GlobalScope.launch {
                    try {
                        Log.d("TRACK", "Start coroutine")
                        delay(5000) // non-blocking
                    } catch (e: InterruptedException) {
                        e.printStackTrace()
                    }

                    // Stops once the fragment's view is gone; a new view starts it again.
                    if (timeOut && view != null) {
                        authenticateUser()
                    }

                    Log.d("TRACK", "Finish coroutine")
                }

                Log.d("TRACK", "Loading url...")
                // Runs on every authenticateUser call, whether or not the session request
                // succeeded; the finished page then drives the localStorage step.
                mWebView.loadUrl("https://admin.panel.example/main/dashboard")
            }
        }
    }

    fun authenticationHandler(): AuthenticationHandler {
        return object : AuthenticationHandler {
            override fun onSuccess(userSession: CognitoUserSession?, newDevice: CognitoDevice?) {
                Log.d("TRACK", "Saving token")
                // Stores the refreshed session through Utils.saveToken.
                Utils.saveToken(userSession)
            }

            override fun authenticationChallenge(continuation: ChallengeContinuation?) {
            }

            override fun getMFACode(continuation: MultiFactorAuthenticationContinuation?) {
            }

            override fun getAuthenticationDetails(authenticationContinuation: AuthenticationContinuation?, userId: String?) {
                Log.d("TRACK", "Auth Details")
                // Calls continueTask without setting authentication details first.
                authenticationContinuation?.continueTask()
            }

            override fun onFailure(exception: java.lang.Exception?) {
                // A fragment no longer in an activity shows nothing.
                val activity = activity ?: return
                // The three Cognito exceptions are matched first because they are also
                // AmazonClientException subclasses; in the other order they would get the network
                // message. Exceptions of any other type show no dialog.
                when (exception) {
                    is NotAuthorizedException, is UserNotFoundException, is InvalidParameterException -> {
                        // The dialog is built on the UI thread because this callback may be
                        // reached from the background thread that called getSession.
                        activity.runOnUiThread {
                            val mDialog = MaterialDialog(activity)
                            mDialog.positiveButton(text = "Ok")
                            mDialog.title(res = R.string.title_alert)
                            mDialog.message(res = R.string.server_error)
                            mDialog.show()
                        }}
                    is AmazonClientException -> {
                        activity.runOnUiThread {
                            val mDialog = MaterialDialog(activity)
                            mDialog.positiveButton(text = "Ok")
                            mDialog.title(res = R.string.title_alert)
                            mDialog.message(res = R.string.network_exception)
                            mDialog.show()
                        }
                    }
                }
            }
        }
    }
}
