/*
 * Lets a user finish a Cognito forgot-password reset by entering the emailed verification code and
 * a new password, or ask for a fresh code. The Cognito user comes from a user pool and the email
 * stored under "userEmailPasswordReset" in the app's preferences, so that key must be written
 * before this screen opens. The fragment arguments set two caller flags: fromMain means a
 * MainActivity host, and any other case is treated as a SplashActivity host for the loader casts.
 * Submit checks the input locally, shows the loader and calls confirmPasswordInBackground. Its
 * handler hides the loader and shows a dialog, and on success the dialog's button navigates
 * according to the caller flags.
 */
package com.dordemex.gemini.accountmanagement

import android.content.Context
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.Fragment
import com.amazonaws.mobileconnectors.cognitoidentityprovider.CognitoUser
import com.amazonaws.mobileconnectors.cognitoidentityprovider.CognitoUserPool
import com.amazonaws.mobileconnectors.cognitoidentityprovider.continuations.ForgotPasswordContinuation
import com.amazonaws.mobileconnectors.cognitoidentityprovider.handlers.ForgotPasswordHandler
import com.amazonaws.regions.Regions
import com.dordemex.gemini.MainActivity
import com.dordemex.gemini.R
import com.dordemex.gemini.ui.main.SplashActivity
import com.google.android.material.button.MaterialButton

class NewPasswordFragment : Fragment() {
    /**
     * True when the arguments carry "fromMain" = "true"; it selects MainActivity for the title and
     * loader calls, and on success the dialog pops two back-stack entries.
     */
    var fromMain: Boolean = false
    /**
     * True when "fromLogin" = "true" and "fromMain" is not; on success the dialog pops one entry.
     * When both flags stay false, the success dialog instead replaces the container with a
     * LoginFragment.
     */
    var fromLogin: Boolean = false

    private val mHandler = Handler(Looper.getMainLooper())

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {

        val view = inflater.inflate(R.layout.fragment_new_password, container, false)

        val submitBtn = view.findViewById(R.id.new_password_submit_button) as MaterialButton
        val newCodeBtn = view.findViewById(R.id.new_password_new_code) as Button
        val password = view.findViewById(R.id.new_password_field) as EditText
        val code = view.findViewById(R.id.new_password_code_field) as EditText



        // Uses the same file name the platform gives default shared preferences, so values written
        // there by other screens are visible here.
        val preferences = requireActivity().getSharedPreferences(
            requireActivity().packageName + "_preferences",
            Context.MODE_PRIVATE
        )
        // A missing key yields "", and the user object is then built for an empty name.
        val username = preferences.getString("userEmailPasswordReset", "")

        // Create User Pool
        val userPool = CognitoUserPool(
            context, "YOUR_USER_POOL_ID", "YOUR_APP_CLIENT_ID",
            "", Regions.US_WEST_2
        )
        // The confirm button and the resend-code button share this user object, so both act on the
        // account named above.
        val user: CognitoUser = userPool.getUser(username)

        // Argument values are strings compared to "true"; "fromMain" wins if both are set, and
        // missing arguments leave both flags false.
        if(arguments != null) {
            if (requireArguments().getString("fromMain") == "true") {
                fromMain = true
                fromLogin = false
            }else if (requireArguments().getString("fromLogin") == "true"){
                fromLogin = true
                fromMain = false
            }
        }

        // Only a MainActivity host gets its title changed; a splash host's title is left alone.
        if(fromMain) {
            (activity as MainActivity).title = "Forgot Password"
        }



        submitBtn.setOnClickListener {


            // The password must pass isValidPassword and the code may be at most 10 characters, so
            // an empty code also passes; if either check fails, the click does nothing and shows
            // no message.
            if (isValidPassword(password.text.toString()) && code.text.toString().length <= 10) {


                // Any host other than MainActivity is cast to SplashActivity, so this fragment
                // must be attached to one of those two activities or the cast throws.
                if(fromMain) {
                    (requireActivity() as MainActivity).showLoader(true)
                } else {
                    (requireActivity() as SplashActivity).showLoader(true)
                }

                // Sends the code and new password to Cognito; each handler method below first
                // hides the loader shown above before showing its dialog.
                user.confirmPasswordInBackground(code.text.toString(), password.text.toString(),
                    object : ForgotPasswordHandler {
                        override fun onSuccess() {
                            Log.d("ON ", "SUCCESS")
                            if(fromMain) {
                                (requireActivity() as MainActivity).showLoader(false)
                            } else {
                                (requireActivity() as SplashActivity).showLoader(false)
                            }

                            // With neither flag set, Ok replaces the container with a new
                            // LoginFragment instead of popping, and that transaction is not added
                            // to the back stack.
                            if(!fromMain && !fromLogin) {
                                val builder =
                                    AlertDialog.Builder(requireActivity())
                                builder.setTitle("Password Change Success")
                                builder.setMessage("Your password was reset. Please continue to login.")
                                // Cancelling with Back or an outside touch dismisses the dialog
                                // without running the Ok handler, so no navigation happens.
                                builder.setCancelable(true)
                                builder.setNegativeButton(
                                    "Ok"
                                ) { dialog, which ->
                                    dialog.dismiss()
                                    requireActivity().supportFragmentManager.beginTransaction()
                                        .replace(R.id.container, LoginFragment()).commit()
                                }

                                val alert = builder.create()
                                alert.show()
                            }else if(fromMain) {
                                val builder =
                                    AlertDialog.Builder(requireActivity())
                                builder.setTitle("Password Change Success")
                                builder.setMessage("Your password was reset.")
                                builder.setCancelable(true)
                                builder.setNegativeButton(
                                    "Ok"
                                ) { dialog, which ->
                                    dialog.dismiss()
                                    // The two pops leave both this screen and the entry beneath
                                    // it, which assumes the main host pushed at least two entries;
                                    // the fromLogin branch pops only one.
                                    requireActivity().supportFragmentManager.popBackStack()
                                    requireActivity().supportFragmentManager.popBackStack()
                                }

                                val alert = builder.create()
                                alert.show()

                            }else if(fromLogin) {
                                val builder =
                                    AlertDialog.Builder(requireActivity())
                                builder.setTitle("Password Change Success")
                                builder.setMessage("Your password was reset. Please continue to login.")
                                builder.setCancelable(true)
                                builder.setNegativeButton(
                                    "Ok"
                                ) { dialog, which ->
                                    dialog.dismiss()
                                    // A single pop returns to whichever screen added this fragment
                                    // to the back stack.
                                    requireActivity().supportFragmentManager.popBackStack()
                                }

                                val alert = builder.create()
                                alert.show()
                            }
                        }

                        // A second request for a reset code means the confirmation did not
                        // complete, so it gets the same error dialog as onFailure and the
                        // continuation is left unused.
                        override fun getResetCode(continuation: ForgotPasswordContinuation) {
                            Log.d("GET ", "RESET CODE")
                            if(fromMain) {
                                (requireActivity() as MainActivity).showLoader(false)
                            } else {
                                (requireActivity() as SplashActivity).showLoader(false)
                            }

                            val builder =
                                AlertDialog.Builder(requireActivity())
                            builder.setTitle("Error")
                            builder.setMessage("There was an error resetting your password. Please check your verification code and try again.")
                            builder.setCancelable(true)
                            builder.setNegativeButton(
                                "Ok"
                            ) { dialog, which ->
                                dialog.dismiss()
                            }

                            val alert = builder.create()
                            alert.show()
                        }

                        // The exception is only logged; the user sees the same code error whatever
                        // the cause.
                        override fun onFailure(e: java.lang.Exception) {
                            Log.d("CHANGE ", "EXCEPTION $e")
                            if(fromMain) {
                                (requireActivity() as MainActivity).showLoader(false)
                            } else {
                                (requireActivity() as SplashActivity).showLoader(false)
                            }

                            val builder =
                                AlertDialog.Builder(requireActivity())
                            builder.setTitle("Error")
                            builder.setMessage("There was an error resetting your password. Please check your verification code and try again.")
                            builder.setCancelable(true)
                            builder.setNegativeButton(
                                "Ok"
                            ) { dialog, which ->
                                dialog.dismiss()
                            }
                            val alert = builder.create()
                            alert.show()
                        }
                    })
            }
        }

        // Requests a new code for the same user; this path shows no loader and only reports the
        // outcome with a toast or log line.
        newCodeBtn.setOnClickListener {
            user.forgotPasswordInBackground(object : ForgotPasswordHandler {
                override fun onSuccess() {
                    Log.d("NEW CODE ", "SUCCESS")
                }

                // Here getResetCode signals that a code was sent, so this branch shows the
                // confirmation toast while onSuccess only logs.
                override fun getResetCode(continuation: ForgotPasswordContinuation) {
                    Log.d("NEW CODE ", "SENT")
                    Toast.makeText(requireContext(), "A new verification code has been emailed to you.", Toast.LENGTH_LONG).show()
                }

                override fun onFailure(exception: java.lang.Exception) {
                    Log.d("NEW CODE ", "FAILED: $exception")
                    Toast.makeText(requireContext(), "The new code request failed. Please try again.", Toast.LENGTH_LONG).show()
                }
            })
        }


        return view
    }

    /**
     * Accepts 8 or more characters that include at least one lowercase letter and one of # ? ! @ $
     * % ^ & * -, and uppercase letters and digits are not required. For example, "abcdefg!"
     * passes, while "ABCDEFG!" (no lowercase letter) and "abcdefgh" (no symbol) fail.
     */
    fun isValidPassword(text: String): Boolean {
        // matches() requires the whole string to fit the pattern, and the escaped \$ reaches the
        // regex as an end anchor rather than starting a Kotlin template.
        return text.matches(
            "^(?=.*?[a-z])(?=.*?[#?!@$%^&*-]).{8,}\$".toRegex()
        )
    }



}
