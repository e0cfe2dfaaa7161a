/*
 * Hosts the start-up fragments and relays barcode scan results to them. onCreate shows
 * ScanLandingFragment when launched with the fromMain extra and otherwise shows
 * LandingScreenFragment unless an account is pending. It then installs a custom, centred
 * action-bar title view. Fragments call setTitle and hideSupportBar to show or hide that bar, and
 * showLoader toggles a full-screen progress overlay that also blocks touches. Scan results from
 * IntentIntegrator are held in onActivityResult and handed to a fragment tagged "scanner" in
 * onResume, then cleared.
 */
package com.dordemex.gemini.ui.main

import android.content.Intent
import android.os.Bundle
import android.view.Gravity
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.app.ActionBar
import androidx.appcompat.app.AppCompatActivity
import com.dordemex.gemini.R
import com.dordemex.gemini.scanning.ScanLandingFragment
import com.google.zxing.integration.android.IntentIntegrator

class SplashActivity : AppCompatActivity() {

    var accountPending = false
    var fromMain = false
    /**
     * Data from the last scan, kept with the request and result codes below; the codes stay at -1
     * until a scan with contents arrives.
     */
    var scannerData: Intent? = null
    var stopScan = false
    var rcvdRequestCode = -1
    var rcvdResultCode = -1


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.main_activity)
        showLoader(false)

        // Runs only on a fresh start, because after recreation the fragment manager restores the
        // earlier fragment and adding one again would stack a duplicate.
        if (savedInstanceState == null) {
            fromMain = intent.getBooleanExtra("fromMain", false)
            if(fromMain) {
                // commitNow runs the transaction synchronously, so the fragment is attached before
                // onCreate continues.
                supportFragmentManager.beginTransaction()
                        .replace(R.id.container, ScanLandingFragment.getInstance())
                        .commitNow()
            } else if(!accountPending) {
                supportFragmentManager.beginTransaction()
                        .replace(R.id.container, LandingScreenFragment.newInstance())
                        .commitNow()
            }
        }

        val view = layoutInflater.inflate(R.layout.action_bar, null)
        val lp = ActionBar.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.MATCH_PARENT,
                Gravity.CENTER)

        val titleTextView = view.findViewById<TextView>(R.id.action_bar_title)
        // The title starts empty; setTitle later installs a new view that carries the text.
        titleTextView.text = ""

        val actionBar = supportActionBar!!
        actionBar.let {

            actionBar.setCustomView(view, lp)
            actionBar.setDisplayShowCustomEnabled(false)
            actionBar.setDisplayShowCustomEnabled(true)
            actionBar.setDisplayShowTitleEnabled(false)
        }
    }

    /**
     * Each call inflates a fresh action-bar view instead of updating the existing one. It shows
     * the bar again if hideSupportBar hid it and turns on the up arrow, which
     * onOptionsItemSelected turns into a back press.
     */
    fun setTitle(title: String) {
        getSupportActionBar()!!.show()
        val view = layoutInflater.inflate(R.layout.action_bar, null)
        val lp = ActionBar.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.MATCH_PARENT,
                Gravity.CENTER)

        val titleTextView = view.findViewById<TextView>(R.id.action_bar_title)
        titleTextView.text = title

        getSupportActionBar()!!.let {

            it.setCustomView(view, lp)
            it.setDisplayShowCustomEnabled(true)
            it.setDisplayShowTitleEnabled(false)
            it.setDisplayHomeAsUpEnabled(true)
        }
    }

    fun setAccountPending() {
        accountPending = true
    }

    fun hideSupportBar() {
        getSupportActionBar()!!.hide()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            // The up arrow acts like the system back button, popping the fragment back stack or
            // finishing the activity when the stack is empty.
            android.R.id.home -> {
                onBackPressed()
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }

    override fun onBackPressed() {
        super.onBackPressed()
    }

    /**
     * The views are looked up on the calling thread but changed inside runOnUiThread, so
     * background callers can use this too.
     */
    fun showLoader(show: Boolean) {
        val loader = findViewById<ProgressBar>(R.id.accountLoader)
        val loaderBg = findViewById<View>(R.id.accountLoaderBackground)

        runOnUiThread(Runnable() {
            if(show) {
                loader.setVisibility(View.VISIBLE)
                loaderBg.setVisibility(View.VISIBLE)
                // While this flag is set the window ignores all touches, so only showLoader(false)
                // clearing it makes the screen usable again.
                window.setFlags(
                    WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE,
                    WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE
                )
            } else {
                loader.setVisibility(View.GONE)
                loaderBg.setVisibility(View.GONE)
                window.clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE)
            }

        })
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        val result = IntentIntegrator.parseActivityResult(requestCode, resultCode, data)
        // Results without scan contents are ignored and leave earlier stored data in place.
        // scannerData stays null until a scan returns contents.
        if(result.getContents() != null) {
            rcvdRequestCode = requestCode
            rcvdResultCode = resultCode
            // The stored codes and intent wait here for onResume, which passes them on to the
            // scanner fragment.
            scannerData = data!!
        }
    }

    override fun onResume() {
        super.onResume()
        // Only the first attached fragment receives the stored scan result
        supportFragmentManager.fragments.firstOrNull()?.let {
            // scannerData is cleared once delivered, so a later resume does not deliver it again.
            if(it.getTag().equals("scanner") && scannerData != null) {
                // Replays the stored codes and intent, so the fragment handles the scan as if it
                // had received the result directly.
                it.onActivityResult(rcvdRequestCode, rcvdResultCode, scannerData)
                scannerData = null
            }
        }
    }


}
