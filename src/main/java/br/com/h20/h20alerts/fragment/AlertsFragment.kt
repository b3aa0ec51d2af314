/*
 * Shows the signed-in user's alerts in a list and opens an alert's detail screen with a
 * shared-image transition. Each time the view is created, it redraws any alerts already loaded,
 * then fetches the Cognito session on a background thread. The handler's onSuccess saves the token
 * and calls getAlerts on the main thread. getAlerts loads the list through H20ApiClient with
 * RxJava and adds each subscription to requests, which onDestroyView clears. A 500 or 403 response
 * makes handleUnauthenticatedError refresh the token through MainActivity's service and send one
 * retry, with tryAgain limiting retries to one per view.
 */
package br.com.h20.h20alerts.fragment

import android.app.ActivityOptions
import android.content.Intent
import android.os.Bundle
import android.util.Pair
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView

import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import br.com.h20.h20alerts.Adapter.AlertAdapter
import br.com.h20.h20alerts.R
import br.com.h20.h20alerts.activity.AlertDetailActivity
import br.com.h20.h20alerts.activity.MainActivity
import br.com.h20.h20alerts.application.H20AlertsApplication
import br.com.h20.h20alerts.model.UserPrefModel
import br.com.h20.h20alerts.`object`.Alert
import br.com.h20.h20alerts.`object`.AlertsEmbedded
import br.com.h20.h20alerts.rest.H20ApiClient
import br.com.h20.h20alerts.service.AuthenticationService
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

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.schedulers.Schedulers

import java.io.IOException

import org.jetbrains.anko.doAsync
import org.jetbrains.anko.uiThread

import retrofit2.HttpException

/**
 * Must be hosted by MainActivity: onCreateView and handleUnauthenticatedError cast activity to it,
 * and any other host throws ClassCastException.
 */
class AlertsFragment : Fragment() {

    /**
     * Built on first use from the host activity's base context, so the fragment must be attached
     * when it is first read; after that it is reused for the fragment's lifetime, across view
     * recreations.
     */
    private val client: H20ApiClient by lazy {
        H20ApiClient.create(activity!!.baseContext)
    }
    /**
     * Recreated in each onCreateView with the saved access token; here it only supplies the
     * Cognito user pool for the session lookup, while token refresh goes through MainActivity's
     * own service.
     */
    private lateinit var authService: AuthenticationService
    private lateinit var linearLayoutManager: LinearLayoutManager
    /**
     * Null until the first onCreateView; the callbacks dereference it with !!, so they must run
     * after a view has been created.
     */
    internal var pbLoadingData: ProgressBar? = null
    private lateinit var txtNoData: TextView
    /**
     * Gate for getAlerts and for the retry on 500/403: true from onCreateView, false once the
     * single retry is sent or the view is destroyed.
     */
    internal var tryAgain: Boolean = true
    /**
     * Outlives the view, since the fragment object persists while its view is recreated; empty
     * means nothing has loaded yet or the server returned no alerts.
     */
    private var alertList: List<Alert> = listOf()
    /**
     * Holds the in-flight alert requests so onDestroyView can dispose them; clear, unlike dispose,
     * leaves it usable for the next view.
     */
    private val requests = CompositeDisposable()

    companion object {
        // Takes no arguments, so the fragment carries no Bundle and its state lives only in its
        // fields.
        fun newInstance(): AlertsFragment {
            return AlertsFragment()
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        (activity as MainActivity).suppActionBar.title = "Alertas"
        val view = inflater.inflate(R.layout.fragment_alerts, container, false)
        pbLoadingData = view.findViewById(R.id.pb_loading_data)
        txtNoData = view.findViewById(R.id.txt_no_data)
        authService = AuthenticationService(H20AlertsApplication.appContext, UserPrefModel.accessToken)

        authenticateUser()
        isFragmentReady(view)
        // Set last, so each new view gets its own token-refresh retry even if the previous view
        // used it up.
        tryAgain = true
        return view
    }

    override fun onDestroyView() {
        // The requests feed this view only; a new view sends its own. Until then getAlerts does
        // nothing.
        requests.clear()
        tryAgain = false
        super.onDestroyView()
    }

    private fun authenticateUser() {
        doAsync {
            authService.getCognitoUserPool().currentUser
                    .getSession(authenticationHandler())
        }
    }

    /**
     * Draws the list kept from an earlier view right away, as when returning from the back stack;
     * with nothing cached the spinner stays visible until getAlerts responds, and fresh data still
     * arrives through getAlerts later.
     */
    fun isFragmentReady(view: View) {
        if (alertList.isNotEmpty()) {
            pbLoadingData!!.visibility = View.INVISIBLE
            setupRecyclerView(alertList, view)
        }
    }

    /**
     * Both callbacks run on the main thread because of observeOn, so they may touch views; view is
     * the one passed at call time, and the result is drawn into its RecyclerView.
     */
    internal fun getAlerts(view: View) {
        if (tryAgain) {
            requests.add(client.getAlerts().subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe({ alertsEmbedded: AlertsEmbedded ->
                pbLoadingData!!.visibility = View.INVISIBLE
                // Kept in the field so isFragmentReady can redraw it when the view is recreated.
                alertList = alertsEmbedded.list.alerts
                if (alertList.isNotEmpty()) {
                    setupRecyclerView(alertList, view)
                } else {
                    txtNoData.visibility = View.VISIBLE
                }
            }, { error ->
                val exception = error as? HttpException
                // A 500 or 403 is treated as an expired token: refresh, then retry once. Any other
                // error, including non-HTTP failures, and a failed retry end the loading with a
                // message.
                if (tryAgain && exception != null && (exception.code() == 500 || exception.code() == 403)) {
                    handleUnauthenticatedError(view)
                } else {
                    pbLoadingData!!.visibility = View.INVISIBLE
                    MaterialDialog(activity!!).show {
                        positiveButton(text = "Ok")
                        title(R.string.title_alert)
                        // IOException covers connection and timeout failures; everything else,
                        // including HTTP errors other than a first 500/403, gets the server
                        // message.
                        message(if (error is IOException) R.string.network_exception else R.string.server_error)
                    }
                }
            }))
        }

    }

    /**
     * refreshToken runs on a worker thread, so it may block, and the retry is only sent after it
     * returns. Example: a first 403 arrives with tryAgain true, the retry is sent, tryAgain
     * becomes false, and a second 403 goes straight to the dialog.
     */
    fun handleUnauthenticatedError(view: View) {
        doAsync {
            val mainActivity = activity as MainActivity
            mainActivity.authService!!.refreshToken(UserPrefModel.refreshToken)
            uiThread {
                pbLoadingData!!.visibility = View.INVISIBLE
                getAlerts(view)
                // Cleared once the retry is sent, so a second 500/403 sends no further request;
                // getAlerts does nothing while this is false, and recreating the view resets it.
                tryAgain = false
            }
        }
    }

    /**
     * Builds a new layout manager and adapter on each call, replacing whatever the RecyclerView
     * showed; the click listener indexes into the same alerts list the adapter received, so
     * positions match.
     */
    private fun setupRecyclerView(alerts: List<Alert>, view: View) {
        val rvAlerts: RecyclerView = view.findViewById(R.id.rvAlerts)
        linearLayoutManager = LinearLayoutManager(context)
        val adapter = AlertAdapter(activity!!.baseContext, alerts)
        adapter.setOnItemClickListener(object : AlertAdapter.OnItemClickListener {
            override fun onItemClick(position: Int, img: ImageView, txtTitle: TextView, txtType: TextView) {
                val alert = alerts[position]
                startActivityWithAnimation(alert, img, txtTitle, txtType)
            }
        })
        rvAlerts.layoutManager = linearLayoutManager
        rvAlerts.adapter = adapter
    }

    /**
     * The alert goes as the extra keyed "alert", which putExtra accepts only for Parcelable or
     * Serializable types; only the image is paired as a shared element, under the transition name
     * ic_alert.
     */
    private fun startActivityWithAnimation(alert: Alert, img: ImageView, txtTitle: TextView, txtType: TextView) {
        val alertDetailsIntent = Intent(activity, AlertDetailActivity::class.java)
        alertDetailsIntent.putExtra("alert", alert)
        startActivity(alertDetailsIntent, ActivityOptions.makeSceneTransitionAnimation(activity, Pair.create(img, "ic_alert")).toBundle())
    }

    /**
     * Replaces the content of R.id.container and adds the change to the back stack, so Back brings
     * this fragment back; its view is then recreated and isFragmentReady redraws the cached list.
     */
    private fun openFragment(fragment: Fragment) {
        val transaction = activity!!.supportFragmentManager.beginTransaction()
        transaction.replace(R.id.container, fragment)
        transaction.addToBackStack(null)
        transaction.commit()
    }

    /**
     * A new handler is made for each session request; of its callbacks only onSuccess and
     * onFailure act.
     */
    private fun authenticationHandler(): AuthenticationHandler {
        return object : AuthenticationHandler {
            override fun onSuccess(cognitoUserSession: CognitoUserSession?, device: CognitoDevice?) {
                Utils.saveToken(cognitoUserSession)
                // onSuccess runs on the background thread, possibly before onCreateView has
                // returned the view; on the main thread the view is set, unless the user left the
                // tab meanwhile.
                activity?.runOnUiThread { view?.let { getAlerts(it) } }
            }

            override fun getAuthenticationDetails(authenticationContinuation: AuthenticationContinuation?, UserId: String?) {

            }

            override fun getMFACode(continuation: MultiFactorAuthenticationContinuation?) {

            }

            override fun authenticationChallenge(continuation: ChallengeContinuation?) {

            }

            override fun onFailure(e: Exception?) {
                // Credential or input errors and client/network errors get different messages; any
                // other exception shows nothing, nor does a fragment no longer in an activity.
                val activity = activity ?: return
                if (e is NotAuthorizedException || e is UserNotFoundException || e is InvalidParameterException) {
                    activity.runOnUiThread {
                        val dialog = MaterialDialog(activity)
                        dialog.positiveButton(text = "Ok")
                        dialog.title(R.string.title_alert)
                        dialog.message(R.string.server_error)
                        dialog.show()
                    }
                } else if (e is AmazonClientException) {
                    activity.runOnUiThread {
                        val dialog = MaterialDialog(activity)
                        dialog.positiveButton(text = "Ok")
                        dialog.title(R.string.title_alert)
                        dialog.message(R.string.network_exception)
                        dialog.show()
                    }
                }
            }
        }
    }
}
