/*
 * Shows one alert, passed in as a serialized "alert" extra, with its title, type title and
 * message, and opens its history screen. The alert field is filled in onCreate before setupUi
 * runs, because setupUi and the button listener both read it.
 */
package br.com.h20.h20alerts.activity

import android.os.Bundle
import android.view.MenuItem
import android.widget.Button
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import br.com.h20.h20alerts.R
import br.com.h20.h20alerts.`object`.Alert
import org.jetbrains.anko.startActivity

class AlertDetailActivity : AppCompatActivity() {

    private lateinit var alert: Alert

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_alert_detail)
        alert = intent.getSerializableExtra("alert") as Alert

        setupUi()
    }

    private fun setupUi() {
        supportActionBar?.setDisplayHomeAsUpEnabled(true);
        supportActionBar?.title = "Detalhes do alerta"

        findViewById<TextView>(R.id.txtTitle).text = alert.title
        findViewById<TextView>(R.id.txtType).text = alert.type.title
        findViewById<TextView>(R.id.txtMessage).text = alert.message

        setupListeners()
    }

    private fun setupListeners() {
        findViewById<Button>(R.id.btnShowHistory).setOnClickListener {
            // Passes the same Alert under the "alert" key, which AlertHistoryActivity reads back
            // in its own onCreate.
            startActivity<AlertHistoryActivity>("alert" to alert)
        }
    }

    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        when (item?.itemId) {
            // The up arrow acts as a back press, and the superclass result is still returned
            // afterwards.
            android.R.id.home -> {
                onBackPressed()
            }
        }

        return super.onOptionsItemSelected(item)
    }

    override fun onBackPressed() {
        super.onBackPressed()
    }
}
