/*
 * Shows the fourth onboarding screen with its continue button hidden, then opens
 * BLEProvisionLanding 10000 ms after each start. A true from_main argument is passed on as an
 * extra. onCreateView only inflates the view and sets the title. The timed launch is posted in
 * onStart and cleared in onStop.
 */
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

class OnboardFourFragment() : Fragment() {

    /**
     * Handler() binds to the looper of the thread that creates the fragment.
     */
    private val mHandler = Handler()

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val view = inflater.inflate(R.layout.fragment_onboard_four, container, false)

        val button: MaterialButton = view.findViewById(R.id.four_continue_button)
        // The button is hidden rather than given a click listener, so the screen moves on through
        // the timed launch in onStart.
        button.visibility = View.GONE

        // The cast assumes the host is SplashActivity; any other host throws ClassCastException.
        view.also {
            (activity as SplashActivity).setTitle("Setup")
        }

        return view
    }

    /**
     * The launch is posted in onStart, not onCreateView, so a new 10000 ms launch is scheduled
     * every time the fragment is started again. onStop cancels the pending one.
     */
    override fun onStart() {
        super.onStart()
        mHandler.postDelayed({
            val intent = Intent(activity, BLEProvisionLanding::class.java)
            // arguments is checked first because requireArguments throws when no bundle was set.
            if (arguments != null && requireArguments().getBoolean("from_main"))
                intent.putExtra("from_main", true)
            requireActivity().startActivity(intent)
        }, 10000)
    }

    override fun onStop() {
        super.onStop()
        // A null token removes every pending callback and message on this handler.
        mHandler.removeCallbacksAndMessages(null)
    }
}
