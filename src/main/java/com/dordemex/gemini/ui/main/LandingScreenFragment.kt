/*
 * Decides on start-up whether a signed-in user can skip straight to the main screen. onCreateView
 * hides the create-account and login buttons, shows a spinner, and asks the Cognito user pool for
 * the current user's session in the background, with authHandler receiving the outcome. A
 * successful session stores the ID token in shared preferences and replaces the hosting activity
 * with MainActivity. Every other outcome hides the spinner and reveals the two buttons, which open
 * the account-creation or login screen in the activity's container. The fragment must be hosted by
 * SplashActivity, because it casts its activity to hide the action bar.
 */
package com.dordemex.gemini.ui.main

import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import android.os.Looper
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.Fragment
import com.amazonaws.mobileconnectors.cognitoidentityprovider.CognitoDevice
import com.amazonaws.mobileconnectors.cognitoidentityprovider.CognitoUserPool
import com.amazonaws.mobileconnectors.cognitoidentityprovider.CognitoUserSession
import com.amazonaws.mobileconnectors.cognitoidentityprovider.continuations.AuthenticationContinuation
import com.amazonaws.mobileconnectors.cognitoidentityprovider.continuations.ChallengeContinuation
import com.amazonaws.mobileconnectors.cognitoidentityprovider.continuations.MultiFactorAuthenticationContinuation
import com.amazonaws.mobileconnectors.cognitoidentityprovider.handlers.AuthenticationHandler
import com.amazonaws.regions.Regions
import com.dordemex.gemini.MainActivity
import com.dordemex.gemini.R
import com.dordemex.gemini.accountmanagement.CreateAccountFragment
import com.dordemex.gemini.accountmanagement.LoginFragment
import com.google.android.material.button.MaterialButton

class LandingScreenFragment : Fragment() {

    companion object {
        fun newInstance() = LandingScreenFragment()
        const val screenName = "LandingScreen"
    }

    lateinit var createAccountBtn: MaterialButton
    lateinit var loginBtn: MaterialButton
    lateinit var toVerifyBtn: Button
    lateinit var spinner: ConstraintLayout
    /**
     * Session callbacks post their view changes through this handler so that they run on the main
     * thread.
     */
    private val mHandler = android.os.Handler(Looper.getMainLooper())
    lateinit var versionText: TextView

    override fun onCreateView(
            inflater: LayoutInflater, container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View? {
        val view = inflater.inflate(R.layout.screen_landing, container, false)

        createAccountBtn = view.findViewById(R.id.landing_create_account_button)
        loginBtn = view.findViewById(R.id.landing_login_button)
        // The buttons start hidden so the user cannot pick a path before the session lookup
        // answers; authHandler shows them again on any outcome other than success.
        createAccountBtn.visibility = View.INVISIBLE
        loginBtn.visibility = View.INVISIBLE
        spinner = view.findViewById(R.id.progress_wrapper_launch)
        spinner.visibility = View.VISIBLE

        val userPool = CognitoUserPool(
                requireContext(),
                "YOUR_USER_POOL_ID",
                "YOUR_CLIENT_ID",
                "",
                Regions.US_WEST_2
        )
        Log.d("CURRENT ", "USER " + userPool.currentUser.userId)
        // Starts the lookup. authHandler is a property initialised with the fragment, so it
        // already exists here, and the answer may arrive after the fragment has been detached.
        userPool.currentUser.getSessionInBackground(authHandler)

        createAccountBtn.setOnClickListener {
            val fragmentManager = requireActivity().supportFragmentManager
            // The screen is replaced and added to the back stack, so pressing back returns to this
            // landing screen.
            fragmentManager.beginTransaction()
                    .replace(R.id.container, CreateAccountFragment.newInstance())
                    .addToBackStack(null)
                    .commit()
        }

        loginBtn.setOnClickListener {
            val fragmentManager = requireActivity().supportFragmentManager
            fragmentManager.beginTransaction()
                    .replace(R.id.container, LoginFragment())
                    .addToBackStack(null)
                    .commit()
        }



        (activity as SplashActivity).hideSupportBar()

        versionText = view.findViewById(R.id.version_textView)

        // The versionName shown below is read from this package info.
        val packageInfo = requireActivity().packageManager.getPackageInfo(requireActivity().packageName, PackageManager.GET_ACTIVITIES)

        versionText.setText("Version " + packageInfo.versionName)

        return view
    }


    /**
     * Handles every outcome of the session lookup. Only onSuccess leaves this screen; the other
     * four callbacks each hide the spinner and show both buttons so the user can log in or sign up
     * by hand.
     */
    var authHandler: AuthenticationHandler = object : AuthenticationHandler {
        override fun onSuccess(userSession: CognitoUserSession?, newDevice: CognitoDevice?) {
            // userSession is assumed non-null here, and the !! throws if it is null.
            Log.d("AUTH ", "SUCCESS " + userSession!!.idToken)

            mHandler.post(Runnable {
                // The callback can arrive after the fragment is detached, when requireActivity
                // would throw, so the work is skipped then.
                if (!isAdded) return@Runnable
                spinner.visibility = View.GONE

                // packageName followed by _preferences is the default shared-preferences file
                // name, so code that reads default preferences sees this token; apply writes it
                // asynchronously.
                val prefs = requireActivity().getSharedPreferences(requireActivity().packageName + "_preferences", Context.MODE_PRIVATE)
                val editor = prefs.edit()
                editor.putString("token", userSession.idToken.jwtToken)
                editor.apply()

                val intent = Intent(requireActivity(), MainActivity::class.java)
                // The flag is passed as the string "true", so the receiver has to read it as a
                // string extra.
                intent.putExtra("fromProvisioning", "true")

                requireActivity().startActivity(intent)
                // Finishing removes this activity, so pressing back in MainActivity does not
                // return to the splash screen.
                requireActivity().finish()
            })
        }

        // Nothing is passed to the continuation; the screen only offers the manual login and
        // sign-up buttons.
        override fun getAuthenticationDetails(authenticationContinuation: AuthenticationContinuation?, userId: String?) {
            Log.d("NEEDS ", "AUTH DETAILS")

            mHandler.post(Runnable {
                spinner.visibility = View.GONE
                createAccountBtn.visibility = View.VISIBLE
                loginBtn.visibility = View.VISIBLE
            })

        }

        override fun authenticationChallenge(continuation: ChallengeContinuation?) {
            Log.d("AUTH", "CHALLENGE")

            mHandler.post(Runnable {
                spinner.visibility = View.GONE
                createAccountBtn.visibility = View.VISIBLE
                loginBtn.visibility = View.VISIBLE
            })

        }

        override fun getMFACode(continuation: MultiFactorAuthenticationContinuation?) {
            Log.d("MFA ", "CODE")

            mHandler.post(Runnable {
                spinner.visibility = View.GONE
                createAccountBtn.visibility = View.VISIBLE
                loginBtn.visibility = View.VISIBLE
            })
        }

        override fun onFailure(exception: java.lang.Exception?) {
            Log.d("LOGIN ", "FAILED " + exception)
            mHandler.post(Runnable {
                spinner.visibility = View.GONE
                createAccountBtn.visibility = View.VISIBLE
                loginBtn.visibility = View.VISIBLE
            })
        }
    }


}
