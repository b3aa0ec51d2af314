/*
 * Loads and lists the history entries of one alert received as a serialized "alert" extra. After
 * onCreate builds the auth service, getAlertHistories fetches the history on an IO thread and
 * handles the result on the main thread, storing the list in the alert. A non-empty list goes to
 * an AlertHistoryAdapter, and an empty one shows the no-data text. A 403 or 500 leads to one token
 * refresh in handleUnauthenticatedError, which then calls getAlertHistories again. The adapter
 * reports back through finishedLoadingAllData, and only then does the progress bar give way to the
 * list.
 */
package br.com.h20.h20alerts.activity

import android.os.Bundle
import android.view.MenuItem
import android.view.View
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import br.com.h20.h20alerts.Adapter.AlertHistoryAdapter
import br.com.h20.h20alerts.R
import br.com.h20.h20alerts.application.H20AlertsApplication
import br.com.h20.h20alerts.model.UserPrefModel
import br.com.h20.h20alerts.`object`.Alert
import br.com.h20.h20alerts.rest.H20ApiClient
import br.com.h20.h20alerts.service.AuthenticationService
import com.afollestad.materialdialogs.MaterialDialog
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.schedulers.Schedulers
import org.jetbrains.anko.doAsync
import org.jetbrains.anko.uiThread
import retrofit2.HttpException
import java.io.IOException

class AlertHistoryActivity : AppCompatActivity(), AlertHistoryAdapter.HierarchyDataLoading {

    /**
     * Set in onCreate before any request goes out; handleUnauthenticatedError dereferences it with
     * !!.
     */
    var authService: AuthenticationService? = null

    /**
     * Built on first use, which is the first getAlertHistories call, with this activity as its
     * context.
     */
    private val client: H20ApiClient by lazy {
        H20ApiClient.create(this)
    }

    private lateinit var alert: Alert

    // Cleared once the one refresh-and-retry is sent, so a second 403 or 500 is reported.
    private var tryAgain = true

    // Disposed with the screen; a retry that comes later is disposed as it is added.
    private val requests = CompositeDisposable()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_alert_history)

        // Must come before getAlertHistories, which reads alert.id_ and writes alert.histories.
        alert = intent.getSerializableExtra("alert") as Alert

        // Built with the access token that UserPrefModel holds when the screen is created.
        authService = AuthenticationService(H20AlertsApplication.appContext, UserPrefModel.accessToken)

        getAlertHistories()
        setupUi()
    }

    private fun setupUi() {
        supportActionBar?.setDisplayHomeAsUpEnabled(true);
        supportActionBar?.title = "Histórico do alerta"
    }

    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        when (item?.itemId) {
            android.R.id.home -> {
                finish()
            }
        }

        return super.onOptionsItemSelected(item)
    }

    override fun onDestroy() {
        requests.dispose()
        super.onDestroy()
    }

    /**
     * Runs at most twice per screen, once from onCreate and once after a refresh, and each
     * subscription goes into requests so it is dropped when the screen is destroyed.
     */
    fun getAlertHistories() {
        requests.add(client.getAlertHistoryById(alert.id_)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ result ->
                alert.histories = result.data.alertHistoryList

                // The progress bar stays up on this path; it is hidden only when the adapter calls
                // finishedLoadingAllData.
                if (alert.histories.isNotEmpty()) {
                    setupRecyclerView(alert)
                }
                else {
                    findViewById<ProgressBar>(R.id.pbLoadingData).visibility = View.INVISIBLE
                    findViewById<TextView>(R.id.txtNoData).visibility = View.VISIBLE
                }

            }, {e ->
                if(tryAgain && e is HttpException && (e.code() == 500 || e.code() == 403)){
                    // Both 403 and 500 are treated as an expired token: refresh it, then repeat
                    // the request once. Other errors, and a failed retry, end the loading with a
                    // message.
                    tryAgain = false
                    handleUnauthenticatedError()
                } else {
                    findViewById<ProgressBar>(R.id.pbLoadingData).visibility = View.INVISIBLE
                    MaterialDialog(this).show {
                        positiveButton(text = "Ok")
                        title(R.string.title_alert)
                        // An IOException gets the network message, and any other error, including
                        // a 403 or 500 after the retry, gets the server error text.
                        message(if (e is IOException) R.string.network_exception else R.string.server_error)
                    }
                }
            }))
    }

    fun handleUnauthenticatedError(){
        // The refresh runs on a background thread, and uiThread runs the rest on the main thread
        // once refreshToken returns.
        doAsync {

            this@AlertHistoryActivity.authService!!.refreshToken(UserPrefModel.refreshToken)

            uiThread {
                findViewById<ProgressBar>(R.id.pbLoadingData).visibility = View.INVISIBLE
                // The retry subscribes again; tryAgain is already false, so a second 403 or 500
                // is reported.
                getAlertHistories()
            }
        }
    }

    private fun setupRecyclerView(alert: Alert) {
        findViewById<RecyclerView>(R.id.rvAlertHistory).layoutManager = LinearLayoutManager(this)
        // The activity goes in twice, once as the context and once as the HierarchyDataLoading
        // callback.
        val adapter = AlertHistoryAdapter(this, alert.histories, alert, this)
        findViewById<RecyclerView>(R.id.rvAlertHistory).adapter = adapter
    }

    override fun finishedLoadingAllData() {
        findViewById<ProgressBar>(R.id.pbLoadingData).visibility = View.INVISIBLE
        findViewById<RecyclerView>(R.id.rvAlertHistory).visibility = View.VISIBLE
    }
}
