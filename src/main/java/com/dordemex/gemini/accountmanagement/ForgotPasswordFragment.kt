/*
 * Starts a password reset for a user pool account from an email field. When the button is clicked
 * and the text passes a loose email check, the address is saved to the activity's shared
 * preferences, the pool user with that name is looked up, and a background forgot-password request
 * is sent. Its handler logs success and reset-code requests and shows an alert on failure.
 */
package com.dordemex.gemini.accountmanagement

import android.content.Context
import android.content.SharedPreferences
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.Fragment
import com.amazonaws.mobileconnectors.cognitoidentityprovider.CognitoUserPool
import com.amazonaws.mobileconnectors.cognitoidentityprovider.continuations.ForgotPasswordContinuation
import com.amazonaws.mobileconnectors.cognitoidentityprovider.handlers.ForgotPasswordHandler
import com.amazonaws.regions.Regions
import com.dordemex.gemini.R
import com.google.android.material.button.MaterialButton
import com.google.android.material.textfield.TextInputEditText

class ForgotPasswordFragment : Fragment() {
    private val mHandler = Handler(Looper.getMainLooper())
    companion object {
        fun newInstance() = ForgotPasswordFragment()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val v: View = inflater.inflate(R.layout.fragment_forgot_password, container, false)
        val emailTextInput = v.findViewById<TextInputEditText>(R.id.forgot_password_email_field)
        // Built once per view creation and shared by every later click on the button.
        val userPool = CognitoUserPool(context,
            "YOUR_USER_POOL_ID", "YOUR_APP_CLIENT_ID", "", Regions.US_WEST_2)

        v.findViewById<MaterialButton>(R.id.forgot_password_button).setOnClickListener {
            // Input that fails the check is ignored silently, with no request and no message.
            if (isAnEmailAddress(emailTextInput.text.toString())) {
                val settings: SharedPreferences =
                    requireActivity().getSharedPreferences(requireActivity().packageName + "_preferences", Context.MODE_PRIVATE)
                val editor: SharedPreferences.Editor = settings.edit()
                editor.putString("userEmailPasswordReset", emailTextInput.text.toString())
                // commit writes synchronously, so the address is stored before the reset request
                // is sent.
                editor.commit()

                // Look the user up by the address entered at click time
                val user = userPool.getUser(emailTextInput.text.toString())

                // Callbacks only log or show a dialog; the continuation passed to getResetCode is
                // logged but not kept.
                val forgotPasswordHandler: ForgotPasswordHandler = object : ForgotPasswordHandler {
                    override fun onSuccess() {
                        Log.d("PASSWORD RESET ", "SUCCESS")
                    }

                    override fun getResetCode(forgotPasswordContinuation: ForgotPasswordContinuation?) {
                        Log.d("PASSWORD RESET ", "CONTINUATION $forgotPasswordContinuation")
                    }

                    override fun onFailure(exception: Exception?) {
                        // Password reset failed, check exception for the cause.
                        Log.d("PASS ", "RESET FAILURE $exception")
                        // The same message is shown whatever the exception was.
                        validationAlert("Password Reset Failed", "Please check your email address and try again.")
                    }
                }
                user.forgotPasswordInBackground(forgotPasswordHandler)
            }
        }
        return v
    }

    fun isAnEmailAddress(text: String) : Boolean {
        // Requires at least one character on each side of an @, so "a@b" and "a b@c" pass, while
        // "ab" and "@b" fail.
        val emailPattern = "^.+@.+$"
        val emailRegex = Regex(emailPattern)

        return emailRegex.matches(text)
    }



    fun validationAlert(title: String, message: String) {
        // requireActivity throws if the fragment is no longer attached when the dialog is built.
        val alertDialogBuilder = AlertDialog.Builder(requireActivity())
        alertDialogBuilder.setTitle(title)
        alertDialogBuilder.setMessage(message)
        alertDialogBuilder.setCancelable(true)
        alertDialogBuilder.setNegativeButton(
            "OK"
        ) { dialog, _ -> dialog.dismiss() }
        val alertDialog = alertDialogBuilder.create()
        alertDialog.show()
    }

}
