/*
 * Shows the fragment_onboard_one layout and moves on to the next screen when its one button is
 * tapped.
 */
package com.dordemex.gemini.onboarding

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import com.dordemex.gemini.R
import com.dordemex.gemini.ui.main.SplashActivity
import com.google.android.material.button.MaterialButton

/**
 * First onboarding screen after the device is registered. Continue opens OnboardFourFragment, the
 * next onboarding screen, on the back stack.
 */
class OnboardOneFragment() : Fragment() {

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val view = inflater.inflate(R.layout.fragment_onboard_one, container, false)

        val button: MaterialButton = view.findViewById(R.id.one_continue_button)
        // The next screen replaces whatever fills the activity's container view, and
        // addToBackStack(null) lets Back bring this screen back.
        button.setOnClickListener {
            requireActivity().supportFragmentManager.beginTransaction()
                .replace(R.id.container, OnboardFourFragment())
                .addToBackStack(null)
                .commit()
        }

        // The host is cast to SplashActivity, so showing this fragment in any other activity
        // throws ClassCastException.
        view.also {
            (activity as SplashActivity).setTitle("Setup")
        }

        return view
    }
}
