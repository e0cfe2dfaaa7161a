/*
 * Shows the account deletion web page in a WebView and passes it the token saved in the app's
 * preferences. The page is loaded once from onCreateView. The WebViewClient only drives the
 * progress bar: it shows the bar when a page starts and hides it when the page finishes or an
 * error is reported.
 */
package com.dordemex.gemini.detailviews

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Color
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.ProgressBar

import androidx.fragment.app.Fragment

import com.dordemex.gemini.MainActivity
import com.dordemex.gemini.R

class MobileAccountDeletionFragment : Fragment() {
    lateinit var webView: WebView
    var token: String = ""
    lateinit var progressBar: ProgressBar

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val rootView: View = inflater.inflate(R.layout.fragment_dashboard, container, false)
        rootView.setBackgroundColor(Color.BLACK)
        progressBar = rootView.findViewById<View>(R.id.progressBar_web) as ProgressBar
        (requireActivity() as MainActivity).setTitle("Delete Account", true, false, false)
        webView = rootView.findViewById<View>(R.id.webView) as WebView
        webView.setBackgroundColor(Color.BLACK)
        val settings =
            requireActivity().getSharedPreferences(requireActivity().packageName + "_preferences", Context.MODE_PRIVATE)
        // The empty default keeps getString non-null when no token is saved, so the !! assertion
        // holds.
        token = settings.getString("token", "")!!
        webView.settings.javaScriptEnabled = true
        webView.settings.domStorageEnabled = true
        webView.webViewClient = object : WebViewClient() {
            override fun onPageStarted(
                view: WebView?,
                url: String?,
                favicon: Bitmap?
            ) {
                progressBar.visibility = View.VISIBLE
                super.onPageStarted(view, url, favicon)
            }

            override fun onPageFinished(view: WebView?, url: String?) {
                progressBar.visibility = View.GONE
                super.onPageFinished(view, url)
            }

            // This callback also fires for failed subresources of the page, not only the main
            // document, so any of those failures hides the bar as well.
            override fun onReceivedError(
                view: WebView?,
                request: WebResourceRequest?,
                error: WebResourceError?
            ) {
                progressBar.visibility = View.GONE
                super.onReceivedError(view, request, error)
                //TODO: Handle API error condition
            }
        }
        loadDeleteAccountPage()
        return rootView
    }

    /**
     * Appends the stored token as the token query parameter without any encoding; webView is
     * lateinit, so calling this before onCreateView throws.
     */
    fun loadDeleteAccountPage() {
        webView.loadUrl("https://dashboard.vendor.example/mobile/delete-account?token=$token")
    }
}
