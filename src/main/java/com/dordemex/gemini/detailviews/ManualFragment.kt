/*
 * Opens the user manual PDF in an external app that handles the view intent, and returns a plain
 * layout titled for the manual.
 */
package com.dordemex.gemini.detailviews

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.fragment.app.Fragment

import com.dordemex.gemini.MainActivity
import com.dordemex.gemini.R

class ManualFragment : Fragment() {
    private val mHandler: Handler = Handler(Looper.getMainLooper())

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val rootView = inflater.inflate(R.layout.fragment_manual, container, false)
        (requireActivity() as MainActivity).setTitle("User Manual", false, false, false)
        val url = "https://www.vendor.example/manual/user-manual.pdf"
        val i = Intent(Intent.ACTION_VIEW)
        i.data = Uri.parse(url)
        // This runs in every onCreateView, so each time the view is rebuilt the viewer launches
        // again; if no app can handle the intent, startActivity throws.
        startActivity(i)
        return rootView
    }
}
