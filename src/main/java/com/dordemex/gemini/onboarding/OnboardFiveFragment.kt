package com.dordemex.gemini.onboarding

import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import com.dordemex.gemini.R
import com.dordemex.gemini.connectdevice.BLEProvisionLanding
import com.dordemex.gemini.ui.main.SplashActivity
import com.google.android.material.button.MaterialButton

/**
 * This screen never shows a continue button. After 7000 ms it opens BLEProvisionLanding, and a new
 * delayed launch is posted each time the view is created. onDestroyView cancels the pending one.
 */
class OnboardFiveFragment() : Fragment() {

    private val mHandler = Handler()

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val view = inflater.inflate(R.layout.fragment_onboard_five, container, false)

        mHandler.postDelayed({
            val intent = Intent(activity, BLEProvisionLanding::class.java)
            // The "from_main" flag is forwarded only when the argument is present and true.
            // Without arguments, the extra is left off.
            if (arguments != null && requireArguments().getBoolean("from_main"))
                intent.putExtra("from_main", true)
            requireActivity().startActivity(intent)
        }, 7000)

        val button: MaterialButton = view.findViewById(R.id.five_continue_button)
        // The continue button is hidden, so leaving this screen depends on the timed launch.
        button.visibility = View.GONE

        view.also {
            (activity as SplashActivity).setTitle("Setup")
        }
        
        return view
    }

    override fun onDestroyView() {
        super.onDestroyView()
        mHandler.removeCallbacksAndMessages(null)
    }
}
