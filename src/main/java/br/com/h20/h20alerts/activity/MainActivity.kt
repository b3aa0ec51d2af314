/*
 * Hosts the bottom-navigation screens in a single container and handles global sign-out. On a
 * fresh start, onCreate opens a web view fragment and forces day mode, and each navigation tap
 * replaces the container content and pushes the change onto the back stack. signOut shows a
 * loading overlay and asks the Cognito user pool to sign the current user out. The returned
 * handler then either moves to the login screen or hides the overlay, showing a dialog for client
 * errors.
 */
package br.com.h20.h20alerts.activity

import android.content.res.Configuration
import android.os.Bundle
import android.view.View
import androidx.appcompat.app.ActionBar
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.app.AppCompatDelegate
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.Fragment
import br.com.h20.h20alerts.R
import br.com.h20.h20alerts.application.H20AlertsApplication
import br.com.h20.h20alerts.fragment.AlertsFragment
import br.com.h20.h20alerts.fragment.MoreOptionsFragment
import br.com.h20.h20alerts.fragment.WebViewFragment
import br.com.h20.h20alerts.model.UserPrefModel
import br.com.h20.h20alerts.service.AuthenticationService
import com.amazonaws.AmazonClientException
import com.amazonaws.mobileconnectors.cognitoidentityprovider.handlers.GenericHandler
import com.afollestad.materialdialogs.MaterialDialog
import com.google.android.material.bottomnavigation.BottomNavigationView
import org.jetbrains.anko.startActivity

class MainActivity : AppCompatActivity() {

    lateinit var suppActionBar: ActionBar

    /**
     * Created when the activity instance is constructed, so it uses the access token UserPrefModel
     * holds at that moment.
     */
    var authService: AuthenticationService? = AuthenticationService(H20AlertsApplication.appContext, UserPrefModel.accessToken)
    /**
     * The dashboard item always reopens this one instance, while the other items build a new
     * fragment on each tap.
     */
    private var webViewFragmentCache: Fragment = WebViewFragment.newInstance()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        suppActionBar = supportActionBar!!

        setContentView(R.layout.activity_main)

        val navView: BottomNavigationView = findViewById(R.id.navigation)

        navView.setOnNavigationItemSelectedListener(mOnNavigationItemSelectedListener)

        // setDefaultNightMode can recreate the activity, and this check keeps that recreation from
        // reopening the fragment or forcing the mode again.
        if (savedInstanceState == null) {
            openFragment(WebViewFragment.newInstance())
            simulateDayNight(0)
        }
    }

    private val mOnNavigationItemSelectedListener = BottomNavigationView.OnNavigationItemSelectedListener { item ->
        when (item.itemId) {
            R.id.navigation_home -> {
                openFragment(AlertsFragment.newInstance())
                return@OnNavigationItemSelectedListener true
            }
            R.id.navigation_dashboard -> {
                openFragment(webViewFragmentCache)
                return@OnNavigationItemSelectedListener true
            }
            R.id.navigation_more_options -> {
                openFragment(MoreOptionsFragment.newInstance())
                return@OnNavigationItemSelectedListener true
            }
        }
        // Any other item id returns false, so the tapped item is not shown as selected.
        false
    }

    private fun openFragment(fragment: Fragment) {
        val transaction = supportFragmentManager.beginTransaction()
        transaction.replace(R.id.container, fragment)
        // Each switch is pushed onto the back stack, so Back steps through earlier tabs before
        // leaving.
        transaction.addToBackStack(null)
        transaction.commit()
    }

    fun signOut() {
        findViewById<ConstraintLayout>(R.id.constLayoutLoading).visibility = View.VISIBLE

        // The overlay stays visible until one of genericHandler's callbacks hides it.
        this.authService!!.getCognitoUserPool().currentUser.globalSignOutInBackground(genericHandler())
    }

    private fun genericHandler(): GenericHandler {
        return object : GenericHandler {
            override fun onSuccess() {
                findViewById<ConstraintLayout>(R.id.constLayoutLoading).visibility = View.GONE
                // Marks the user as logged out, then opens the login screen and finishes this one
                // so Back does not return here.
                UserPrefModel.isLoggedIn = false
                this@MainActivity.startActivity<LoginActivity>()
                finish()
            }

            override fun onFailure(exception: Exception?) {
                findViewById<ConstraintLayout>(R.id.constLayoutLoading).visibility = View.GONE

                // Only an AmazonClientException gets a dialog, with the network message; any other
                // failure just hides the overlay.
                if (exception is AmazonClientException) {
                    runOnUiThread {
                        val dialog = MaterialDialog(this@MainActivity)
                        dialog.positiveButton(text = "Ok")
                        dialog.title(R.string.title_alert)
                        dialog.message(R.string.network_exception)
                        dialog.show()
                    }
                }
            }
        }
    }

    fun simulateDayNight(currentSetting: Int) {
        // Keeps only the night bits of uiMode. For example, with currentSetting 0 on a device in
        // dark mode the masked value is UI_MODE_NIGHT_YES, which differs from UI_MODE_NIGHT_NO, so
        // day mode is forced; if the device is already in day mode, nothing is set.
        val systemNightMode = resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK
        if (currentSetting == 0 && systemNightMode != Configuration.UI_MODE_NIGHT_NO) {
            //force day mode irrespective of system setting
            AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO)
        } else if (currentSetting == 1 && systemNightMode != Configuration.UI_MODE_NIGHT_YES) {
            //force night mode irrespective of system setting
            AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES)
        } else if (currentSetting == 3) {
            //let system decide
            AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM)
        }
    }
}
