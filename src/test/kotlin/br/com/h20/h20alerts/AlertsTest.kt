/*
 * Drives the alert screens through Robolectric against StandInServer. Each test signs in, then
 * either opens the alerts tab or builds an AlertHistoryActivity straight from an Intent, and runs
 * the main looper until the rows appear. Between steps the tests edit the server's data and
 * failure counters to force a token refresh, a partial failure, retries and empty results.
 * startHost runs before each test and destroyMains after it, so no MainActivity from one test
 * keeps loading into the next.
 */
package br.com.h20.h20alerts

import android.content.Intent
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import br.com.h20.h20alerts.Adapter.AlertHistoryAdapter
import br.com.h20.h20alerts.activity.AlertDetailActivity
import br.com.h20.h20alerts.activity.AlertHistoryActivity
import br.com.h20.h20alerts.activity.MainActivity
import br.com.h20.h20alerts.model.UserPrefModel
import br.com.h20.h20alerts.`object`.Alert
import com.afollestad.materialdialogs.MaterialDialog
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.gson.JsonParser
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.fakes.RoboMenuItem
import org.robolectric.shadows.ShadowDialog
import standin.StandInServer

@RunWith(RobolectricTestRunner::class)
class AlertsTest {
    /**
     * Replaced by startHost before each test; the tests change its data and failing counters
     * directly.
     */
    private lateinit var server: StandInServer

    @Before
    fun startStandIns() {
        server = startHost()
    }

    @After
    fun endMainActivities() = destroyMains()

    private fun openAlertsTab(main: MainActivity) {
        main.findViewById<BottomNavigationView>(R.id.navigation).selectedItemId = R.id.navigation_home
    }

    /**
     * Returns the list only once it is visible with exactly count children, so a list that is
     * still filling keeps the wait going.
     */
    private fun shownRows(activity: android.app.Activity, id: Int, count: Int): RecyclerView = waitFor("$count rows") {
        activity.findViewById<RecyclerView>(id)?.takeIf { it.visibility == View.VISIBLE && it.childCount == count }
    }

    /**
     * Skips the list and detail screens: the Intent's alert extra carries an Alert with only id_
     * set.
     */
    private fun history(alertId: Long) = Robolectric.buildActivity(AlertHistoryActivity::class.java,
        Intent(RuntimeEnvironment.getApplication(), AlertHistoryActivity::class.java).putExtra("alert", Alert(id_ = alertId))).setup().get()

    @Test
    fun alertsListOpensDetailAndHistoryWithConditions() {
        val main = signInToMain()
        openAlertsTab(main)
        val list = shownRows(main, R.id.rvAlerts, 3)
        // The texts come in row order, and each row gives its title and then its type's title.
        assertEquals(listOf("Nível baixo no reservatório R1", "Nível", "Vazão alta na adutora A3", "Vazão", "Pressão na rede Centro", "Pressão"), texts(list))

        list.getChildAt(0).performClick()
        // Robolectric records the started Intent instead of running it, so the detail activity is
        // built from that Intent here.
        val detail = Robolectric.buildActivity(AlertDetailActivity::class.java, shadowOf(main).nextStartedActivity).setup().get()
        assertEquals(listOf("Nível baixo no reservatório R1", "Nível", "O nível do reservatório R1 ficou abaixo de 20%.", "Ver histórico"),
            texts(detail.findViewById(android.R.id.content)))

        detail.findViewById<View>(R.id.btnShowHistory).performClick()
        val history = Robolectric.buildActivity(AlertHistoryActivity::class.java, shadowOf(detail).nextStartedActivity).setup().get()
        val rows = shownRows(history, R.id.rvAlertHistory, 2)
        // For each history row: the date and its fired text, then each condition's text, value and
        // fired text. The first row has two conditions and the second has one.
        val expected = listOf("15/03/2024", "Sim", "Nível < 20%", "18,50", "Sim", "Bomba B1 desligada", "0,00", "Sim",
            "14/03/2024", "Não", "Nível < 20%", "35,25", "Não")
        // Conditions load per row after the rows appear, so waiting on the row count alone would
        // compare too early.
        waitFor("conditions") { texts(rows).takeIf { it.size == expected.size } }
        assertEquals(expected, texts(rows))
        assertEquals(View.VISIBLE, rows.getChildAt(0).findViewById<View>(R.id.imgFired).visibility)

        // A holder recycled from the fired row to the other, before its first answer came, shows only that row.
        val adapter = rows.adapter as AlertHistoryAdapter
        val holder = adapter.onCreateViewHolder(rows, 0).also { adapter.onBindViewHolder(it, 0); adapter.onBindViewHolder(it, 1) }
        val conditions = holder.itemView.findViewById<RecyclerView>(R.id.recyclerViewConditions)
        // Once the answers settle, only row 1's single condition may remain; a count of 2 would
        // mean row 0's late answer was applied to a holder that now shows row 1.
        assertEquals(1, waitFor("rebound conditions") { conditions.adapter }.itemCount)
        assertEquals(listOf("14/03/2024", "Não"), texts(holder.itemView).take(2))
        assertEquals(View.INVISIBLE, holder.itemView.findViewById<View>(R.id.imgFired).visibility)

        detail.onOptionsItemSelected(RoboMenuItem(android.R.id.home))
        assertTrue(detail.isFinishing)
    }

    @Test
    fun rejectedTokenIsRefreshedAndRequestRetried() {
        val main = signInToMain()
        // Makes the token stored at sign-in fail, so the alerts list appears only if the request
        // is refreshed and retried.
        server.rotateSigningKey()
        openAlertsTab(main)
        shownRows(main, R.id.rvAlerts, 3)

        // Rotates the key again, so the history screen's request also meets a rejected token.
        server.rotateSigningKey()
        shownRows(history(2), R.id.rvAlertHistory, 1)
    }

    @Test
    fun longHistoryShowsWhenBoundRowsLoadEvenIfOneFails() {
        signInToMain()
        // More entries than fit on the screen, and the first conditions request fails.
        val histories = server.data["alertHistories"].asJsonArray
        // Adds twelve entries for alert 4, with ids 40 to 51 and days 10 to 21.
        repeat(12) { histories.add(JsonParser().parse("""{"id": ${40 + it}, "alertId": 4, "date": "2024-05-${10 + it}T08:00:00", "fired": false}""")) }
        // The counter holds how many requests to that path are still to fail, so only the first
        // conditions request fails.
        server.backend.failing["alertHistoryGroups"] = 1
        val rows = history(4).findViewById<RecyclerView>(R.id.rvAlertHistory)
        waitFor("history shown") { rows.visibility == View.VISIBLE }
        // Between 1 and 11 rows: only the rows that fit are bound, and the one failed conditions
        // request must not keep the list hidden.
        assertTrue(rows.childCount in 1 until 12)
    }

    @Test
    fun historyErrorEndsLoadingWithMessageAfterOneRetryAtMost() {
        signInToMain()
        val error = RuntimeEnvironment.getApplication().getString(R.string.server_error)
        fun errorShownIn(activity: AlertHistoryActivity) = waitFor("server error") {
            // Matches only a MaterialDialog whose window belongs to this activity, so a dialog
            // left from the earlier screen cannot end the wait.
            ShadowDialog.getShownDialogs().any { (it as? MaterialDialog)?.windowContext === activity && error in texts(it.window!!.decorView) }
        }
        server.backend.failing["alertHistories"] = 9
        val unavailable = history(1)
        errorShownIn(unavailable)
        // One failure was used, 9 to 8, so this kind of error is not retried.
        assertEquals(8, server.backend.failing["alertHistories"])
        // The progress bar is hidden once the error is shown.
        assertEquals(View.INVISIBLE, unavailable.findViewById<View>(R.id.pbLoadingData).visibility)

        // With status 500 the screen retries once, so two failures are used: 8 becomes 6.
        server.backend.failingStatus = 500
        errorShownIn(history(1))
        assertEquals(6, server.backend.failing["alertHistories"])
    }

    @Test
    fun noAlertsOrNoHistoryShowsNoData() {
        val main = signInToMain()
        // The alerts tab reads this stored instance, and the test expects the empty-list text for
        // it.
        UserPrefModel.instance = "h20_super_admin_user"
        openAlertsTab(main)
        waitFor("txt_no_data") { main.findViewById<View>(R.id.txt_no_data)?.takeIf { it.visibility == View.VISIBLE } }
        // Alert 3 is expected to have no history entries.
        val history = history(3)
        waitFor("txtNoData") { history.findViewById<View>(R.id.txtNoData).takeIf { it.visibility == View.VISIBLE } }
    }
}
