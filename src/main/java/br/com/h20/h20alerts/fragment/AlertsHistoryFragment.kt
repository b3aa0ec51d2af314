/*
 * Fetches one alert's history from the API and shows it in a list, a no-data text or an error
 * dialog. onCreateView builds the view, resets tryAgain and calls getAlertHistories, which runs
 * the request on an IO thread and handles the result on the main thread. Each subscription goes
 * into requests, which onDestroyView clears. The first 403 or 500 goes to
 * handleUnauthenticatedError, which refreshes the token in the background and calls
 * getAlertHistories again. tryAgain limits this to one retry for each view created.
 */
package br.com.h20.h20alerts.fragment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import android.widget.TextView

import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import br.com.h20.h20alerts.R
import br.com.h20.h20alerts.activity.MainActivity
import br.com.h20.h20alerts.`object`.Alert
import br.com.h20.h20alerts.rest.H20ApiClient
import br.com.h20.h20alerts.model.UserPrefModel

import com.afollestad.materialdialogs.MaterialDialog

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.schedulers.Schedulers

import org.jetbrains.anko.doAsync
import org.jetbrains.anko.uiThread

import retrofit2.HttpException

import java.io.IOException

class AlertsHistoryFragment : Fragment() {

    /**
     * Created lazily on the first request, so the fragment must be attached by then, or the !!
     * throws.
     */
    private val client by lazy { H20ApiClient.create(activity!!.baseContext) }
    private lateinit var txtNoData: TextView
    private lateinit var pbLoadingData: ProgressBar
    // Cleared once the one refresh-and-retry is sent, so a second 403 or 500 is reported.
    private var tryAgain = true
    private val requests = CompositeDisposable()

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        (activity as MainActivity).suppActionBar.setTitle("Histórico do alerta")

        val view = inflater.inflate(R.layout.fragment_alert_history, container, false)
        val rv = view.findViewById<RecyclerView>(R.id.rvAlertList)
        txtNoData = view.findViewById(R.id.txtNoData)

        rv.run {
            layoutManager = LinearLayoutManager(this@AlertsHistoryFragment.activity!!.baseContext)
        }
        pbLoadingData = view.findViewById(R.id.pbLoadingData)

        // Reset for each new view so that view gets its own single retry, even if an earlier view
        // used it up.
        tryAgain = true
        getAlertHistories(view, rv)

        return view
    }

    override fun onDestroyView() {
        // The requests feed this view only; a new view sends its own.
        requests.clear()
        super.onDestroyView()
    }

    fun getAlertHistories(view: View, rv: RecyclerView) {
        // The fragment must be given an Alert under this key; with no arguments or another type,
        // this line throws.
        val alert = arguments!!.get(getString(R.string.argument_alert)) as Alert

        // subscribeOn runs the call on the IO scheduler, and observeOn delivers both callbacks on
        // the main thread, where views may be touched. Adding the subscription to requests lets
        // onDestroyView dispose it.
        requests.add(client.getAlertHistoryById(alert.id_)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(
                { embedded ->
                    pbLoadingData.visibility = View.INVISIBLE

                    // Newest entries first
                    val alertHistoryList =
                        embedded.data.alertHistoryList.sortedBy { it.date }.reversed()
                    // Writes the sorted list back onto the Alert taken from the arguments, so that
                    // object now holds the histories.
                    alert.histories = alertHistoryList

                    if (alert.histories.isNotEmpty()) {
                        setupRecyclerView(alert, rv)
                    } else {
                        txtNoData.visibility = View.VISIBLE
                    }

                },
                { e ->
                    if (tryAgain && e is HttpException && (e.code() == 500 || e.code() == 403)) {
                        // Only 403 and 500 lead to a token refresh and one reload. Other errors,
                        // and a failed reload, end the loading with a message.
                        tryAgain = false
                        // The progress bar stays visible while the token is refreshed, and the
                        // reload hides it.
                        handleUnauthenticatedError(view, rv)
                    } else {
                        pbLoadingData.visibility = View.INVISIBLE
                        MaterialDialog(activity!!).show {
                            positiveButton(text = "Ok")
                            title(R.string.title_alert)
                            // An IOException, such as a lost connection, gets the network message.
                            // Any other error, including an HTTP code other than 403 or 500 or a
                            // second failure, gets the server message.
                            message(if (e is IOException) R.string.network_exception else R.string.server_error)
                        }
                    }
                }
            ))

    }

    // Refreshes the auth token in the background, then reloads the histories
    fun handleUnauthenticatedError(view: View, rv: RecyclerView) {
        doAsync {
            val authService = (activity as MainActivity).authService
            // Runs on a background thread. The throw from !! happens here if the activity has no
            // authService.
            authService!!.refreshToken(UserPrefModel.refreshToken)
            uiThread {
                pbLoadingData.visibility = View.INVISIBLE
                // tryAgain is already false here, so a second 403 or 500 on this reload shows the
                // dialog instead of looping.
                getAlertHistories(view, rv)
            }
        }
    }


    private fun setupRecyclerView(alert: Alert, rv: RecyclerView) {
    }


    companion object {
        fun newInstance(): AlertsHistoryFragment = AlertsHistoryFragment()
    }

}
