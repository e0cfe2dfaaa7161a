/*
 * Shows a web dashboard inside a WebView, either for all devices or for one device serial. The
 * token saved in the app's shared preferences is added to the page URL. onCreateView sets up the
 * view, reads the token, configures the WebView and its client, and then picks the page from the
 * fragment arguments. The WebViewClient shows the progress bar when a page starts loading and
 * hides it when the page finishes or an error is reported.
 */
package com.dordemex.gemini.detailviews

import android.content.Context
import android.content.SharedPreferences
import android.graphics.Bitmap
import android.graphics.Color
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.ProgressBar

import androidx.fragment.app.Fragment

import com.dordemex.gemini.MainActivity
import com.dordemex.gemini.R

class DashboardFragment : Fragment() {

    lateinit var progressBar: ProgressBar
    lateinit var webView: WebView
    /**
     * Filled in onCreateView before either load method runs. Both loaders read it, so calling them
     * earlier would send an empty token.
     */
    var token = ""

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        val v = inflater.inflate(R.layout.fragment_dashboard, container, false)
        v.setBackgroundColor(Color.BLACK)
        progressBar=v.findViewById(R.id.progressBar_web)
        (requireActivity() as MainActivity).setTitle("All Devices",true, false,false)
        webView=v.findViewById(R.id.webView)
        webView.setBackgroundColor(Color.BLACK)
        var prefs: SharedPreferences = requireActivity().getSharedPreferences(requireActivity().packageName+"_preferences", Context.MODE_PRIVATE)
        // Falls back to an empty string when no token has been saved. The page is still loaded
        // with that empty value.
        token= prefs.getString("token","")!!
        var webSettings: WebSettings = webView.settings
        // Both settings are applied before any URL is loaded, so the first page already runs with
        // JavaScript and DOM storage.
        webSettings.javaScriptEnabled=true
        webSettings.domStorageEnabled=true
        webView.webViewClient=object: WebViewClient() {
            override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
                progressBar.visibility=View.VISIBLE
                super.onPageStarted(view, url, favicon)
            }
            override fun onPageFinished(view: WebView?, url: String?) {
                progressBar.visibility=View.GONE
                super.onPageFinished(view, url)
            }
            override fun onReceivedError(
                view: WebView?,
                request: WebResourceRequest?,
                error: WebResourceError?
            ) {
                // Hiding the bar here keeps a failed load from leaving it visible. On newer API
                // levels this overload also fires for sub-resource errors, so the bar can be
                // hidden while the main page is still loading.
                progressBar.visibility=View.GONE
                super.onReceivedError(view, request, error)
            }
        }
        val serial = arguments?.getString("serial")
        val nickName = arguments?.getString("nickName")
        // An isAllDevices flag of true takes priority. Otherwise, a serial loads its single-device
        // page, titled with nickName or, failing that, the serial. With neither flag nor serial,
        // the all-devices page loads. For example, serial "A1" with no nickName gives the title
        // "A1".
        if(arguments?.getBoolean("isAllDevices") == true) loadAllDashboard()
        else
            if(serial!=null) {
                if(nickName!=null) {
                    (requireActivity() as MainActivity).setTitle(nickName,true, false,false)
                }
                else {
                    (requireActivity() as MainActivity).setTitle(serial,true, false,false)
                }
                loadDashboard(serial)
            }
            else loadAllDashboard()
        return v
    }
    fun loadAllDashboard() {
        // Used both when isAllDevices is set and when no serial was passed.
        webView.loadUrl("https://dashboard.example/mobile/mobile-dashboard?token=${token}")
    }
    fun loadDashboard(serial:String) {
        // The serial goes into the path and the token into the query string, both inserted as they
        // are.
        webView.loadUrl("https://dashboard.example/mobile/mobile-vitals-dashboard/${serial}?token=${token}")
    }
}
