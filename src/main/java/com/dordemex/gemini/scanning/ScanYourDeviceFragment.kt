/*
 * Launches the ZXing barcode scanner as soon as its view is created and routes the scan result.
 * The scan is started through an IntentIntegrator built on the host activity. onActivityResult
 * parses the returned data. If no content came back, it pops the back stack. Otherwise it replaces
 * itself with AddDeviceToAccountFragment for the scanned text.
 */
package com.dordemex.gemini.scanning

import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import com.dordemex.gemini.R
import com.dordemex.gemini.ui.main.SplashActivity
import com.google.zxing.integration.android.IntentIntegrator
import com.google.zxing.integration.android.IntentResult

class ScanYourDeviceFragment : Fragment() {

        companion object {
        fun getInstance(): ScanYourDeviceFragment {
                return ScanYourDeviceFragment()
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val view = inflater.inflate(R.layout.fragment_scan, container, false)

        (activity as SplashActivity).setTitle("Scanning")


        // Runs on every view creation, so returning to this screen by Back starts a new scan.
        IntentIntegrator(requireActivity()).setBeepEnabled(true)
            .setPrompt("Scanning ... Center the bar code on the screen and hold your device still.").initiateScan();

        return view
    }


    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Scan Result Reference
        val result: IntentResult =
            IntentIntegrator.parseActivityResult(requestCode, resultCode, data)

        // Null contents means the scan produced no text, as on a cancel. Popping returns to the
        // screen before this one.
        if (result.getContents() == null) {
            Log.d("SCAN ", "CANCELLED FRAGMENT")
            requireActivity().supportFragmentManager.popBackStack()
        }
        else {
            val barCode = result.getContents()
            Log.d("SCAN RESULT ", "FRAGMENT: " + barCode)

            // Added to the back stack, so Back from the form recreates this view and starts
            // another scan.
            requireActivity().supportFragmentManager.beginTransaction()
                .replace(R.id.container, AddDeviceToAccountFragment.getInstance(barCode!!))
                .addToBackStack(null)
                .commit()

        }
        // super is called after the result is handled.
        super.onActivityResult(requestCode, resultCode, data)
    }

}
