package com.dordemex.gemini.connectdevice

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.fragment.app.Fragment

import com.dordemex.gemini.MainActivity
import com.dordemex.gemini.R

/**
 * Warns that the device stays offline without Wi-Fi. ConnectToWifiFragment opens it on the back
 * stack, so going back returns to the Wi-Fi screen.
 */
class WiFiWarningFragment : Fragment() {

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val v = inflater.inflate(R.layout.fragment_warn_wifi_skip, container, false)
        // Goes on to the main menu without setting up Wi-Fi.
        v.findViewById<View>(R.id.skip_connect).setOnClickListener {
            val intent = Intent(activity, MainActivity::class.java)
            requireActivity().startActivity(intent)
        }
        v.findViewById<View>(R.id.skip_connect_to_wifi_button).setOnClickListener {
            requireActivity().supportFragmentManager.popBackStack()
        }
        return v
    }
}
