package com.dordemex.gemini.scanning

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import androidx.fragment.app.Fragment
import com.dordemex.gemini.R
import com.dordemex.gemini.ui.main.SplashActivity

/**
 * Explains the scan and opens the scanner. The scanner fragment is added with the tag "scanner",
 * because SplashActivity hands a scan result only to a first fragment with that tag. replace()
 * removes this fragment, so the scanner is then the only fragment in the activity.
 */
class ScanLandingFragment : Fragment() {

    companion object {
        fun getInstance(): ScanLandingFragment {
            return ScanLandingFragment()
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val view = inflater.inflate(R.layout.fragment_scan_landing, container, false)

        (activity as SplashActivity).setTitle("Add Device")

        // Added to the back stack, so a cancelled scan pops back to this screen.
        view.findViewById<Button>(R.id.scan_landing_button).setOnClickListener {
            requireActivity().supportFragmentManager.beginTransaction()
                .replace(R.id.container, ScanYourDeviceFragment.getInstance(), "scanner")
                .addToBackStack(null)
                .commit()
        }

        return view
    }
}
