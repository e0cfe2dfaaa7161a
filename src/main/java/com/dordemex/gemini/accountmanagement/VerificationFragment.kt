/*
 * Collects a six-character confirmation code in six single-character fields, confirms the pending
 * sign-up with Cognito, then signs the same user in and routes to the scan screen or the terms
 * screen. The email comes from the shared-preferences key "pending_user_id" and the password from
 * the fragment arguments. Both are stored in `email` and `password` in onCreateView, and
 * `authHandler` reads them later, so onCreateView must run before any sign-in. After confirmation,
 * the dialog's OK starts getSessionInBackground with `authHandler`. Its success path stores the
 * token and calls updateUser, which picks the next screen. Text watchers move focus forward as
 * digits are typed, and PinOnKeyListener moves it back on delete.
 */
package com.dordemex.gemini.accountmanagement

import android.app.Activity
import android.content.Context
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.Editable
import android.text.TextWatcher
import android.util.Log
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.Fragment

import com.amazonaws.mobileconnectors.cognitoidentityprovider.CognitoDevice
import com.amazonaws.mobileconnectors.cognitoidentityprovider.CognitoUserAttributes
import com.amazonaws.mobileconnectors.cognitoidentityprovider.CognitoUserCodeDeliveryDetails
import com.amazonaws.mobileconnectors.cognitoidentityprovider.CognitoUserPool
import com.amazonaws.mobileconnectors.cognitoidentityprovider.CognitoUserSession
import com.amazonaws.mobileconnectors.cognitoidentityprovider.continuations.AuthenticationContinuation
import com.amazonaws.mobileconnectors.cognitoidentityprovider.continuations.AuthenticationDetails
import com.amazonaws.mobileconnectors.cognitoidentityprovider.continuations.ChallengeContinuation
import com.amazonaws.mobileconnectors.cognitoidentityprovider.continuations.MultiFactorAuthenticationContinuation
import com.amazonaws.mobileconnectors.cognitoidentityprovider.handlers.AuthenticationHandler
import com.amazonaws.mobileconnectors.cognitoidentityprovider.handlers.GenericHandler
import com.amazonaws.mobileconnectors.cognitoidentityprovider.handlers.UpdateAttributesHandler
import com.amazonaws.mobileconnectors.cognitoidentityprovider.handlers.VerificationHandler
import com.amazonaws.regions.Regions
import com.dordemex.gemini.R
import com.dordemex.gemini.scanning.ScanLandingFragment
import com.dordemex.gemini.ui.main.SplashActivity
import com.google.android.material.button.MaterialButton

/**
 * Every path casts the host activity to SplashActivity to drive its loader and title, so hosting
 * this fragment in any other activity throws ClassCastException.
 */
class VerificationFragment : Fragment() {

    companion object {
        /** The password typed at sign-up or sign-in, kept in the arguments rather than stored. */
        fun getInstance(password: String) = VerificationFragment().apply {
            arguments = Bundle().apply { putString("pending_password", password) }
        }
    }

    /**
     * Assigned in onCreateView from the "pending_user_id" preference and read by the sign-in
     * success callback and by the user lookup after confirmation; reading it before onCreateView
     * throws UninitializedPropertyAccessException.
     */
    lateinit var email: String
    /**
     * Becomes the password in AuthenticationDetails when the SDK asks `authHandler` for
     * credentials.
     */
    lateinit var password: String
    /**
     * The confirm-sign-up callbacks post their dialogs and field resets through this main-looper
     * handler.
     */
    internal val mHandler = Handler(Looper.getMainLooper())

    /**
     * Used only to delay the sign-in success work by 1500 ms.
     */
    private val mAuthHandler: Handler = Handler(Looper.getMainLooper())

    /**
     * Slot i holds the i-th character of the code. The text watchers, the key listeners, the
     * verify button and hideKeyboard all index into this array.
     */
    var fieldArray = arrayOfNulls<EditText>(6)

    lateinit var one: EditText
    lateinit var two: EditText
    lateinit var three: EditText
    lateinit var four: EditText
    lateinit var five: EditText
    lateinit var six: EditText

    /**
     * Each wrapper gets the selected bottom-border background once its matching field receives a
     * character.
     */
    lateinit var wrapperOne: ConstraintLayout
    lateinit var wrapperTwo: ConstraintLayout
    lateinit var wrapperThree: ConstraintLayout
    lateinit var wrapperFour: ConstraintLayout
    lateinit var wrapperFive: ConstraintLayout
    lateinit var wrapperSix: ConstraintLayout

    /**
     * Callbacks for the getSessionInBackground call made after a successful confirmation.
     */
    var authHandler: AuthenticationHandler = object : AuthenticationHandler {
        override fun onSuccess(
            userSession: CognitoUserSession?,
            newDevice: CognitoDevice?
        ) {
            // isAdded is checked because the fragment may have been detached during the 1500 ms
            // wait, and requireActivity would then throw.
            this@VerificationFragment.mAuthHandler.postDelayed({
                if (!isAdded) return@postDelayed
                (requireActivity() as SplashActivity).showLoader(false)

                // This is the same preferences file that onCreateView and updateUser read, so the
                // "email" written here sits beside "pending_user_id" and "terms".
                val prefs = activity!!.getSharedPreferences(
                    activity!!.packageName + "_preferences",
                    Context.MODE_PRIVATE
                )
                val editor = prefs.edit()
                // commit writes synchronously, so the token and email are saved before updateUser
                // starts. A null session makes the `!!` throw.
                editor.putString("token", userSession!!.idToken.jwtToken)
                editor.putString("email", email)
                editor.commit()

                updateUser()
            }, 1500)
        }

        // The SDK asks for credentials here. userId is the name passed to getUser(email), and the
        // password comes from the fragment arguments. The null third argument means no validation
        // data is sent, and continueTask resumes the sign-in with these details.
        override fun getAuthenticationDetails(
            authenticationContinuation: AuthenticationContinuation?,
            userId: String?
        ) {
            Log.d("NEEDS ", "AUTH DETAILS")

            val details =
                AuthenticationDetails(userId!!, password, null)
            authenticationContinuation!!.setAuthenticationDetails(details)
            authenticationContinuation.continueTask()
        }

        // The continuation is not resumed here or in getMFACode, so a sign-in that reaches a
        // challenge or an MFA step goes no further than the log line.
        override fun authenticationChallenge(continuation: ChallengeContinuation?) {
            Log.d("AUTH", "CHALLENGE")
        }

        override fun getMFACode(continuation: MultiFactorAuthenticationContinuation?) {
            Log.d("MFA ", "CODE")
        }

        // The message is picked by substring of the exception text. For example, text containing
        // "not confirmed" gives the verify-email message. A null exception prints as "null" and
        // falls through to the generic message.
        override fun onFailure(e: Exception?) {
            Log.d("LOGIN ", "FAILED $e")
            (requireActivity() as SplashActivity).showLoader(false)

            val message: String
            if (e.toString().contains("username or password")) {
                message = "Username or password are incorrect."
            } else if (e.toString().contains("not confirmed")) {
                message = "Please check your email to verify your registration."
            } else {
                message = "There was an error logging in. Please check your credentials and try again."
            }

            val popAlert = AlertDialog.Builder(requireActivity())
            popAlert.setTitle("Login Failed")
            popAlert.setMessage(message)
            popAlert.setCancelable(true)
            // OK returns to the screen before this one, where the user can log in.
            popAlert.setNegativeButton("OK") { dialog, _ ->
                dialog.dismiss()
                requireActivity().supportFragmentManager.popBackStack()
            }
            popAlert.create().show()
        }
    }

    /**
     * Writes two custom attributes, a platform value and the installed versionName, to the current
     * user. Both the success and failure callbacks route the same way, so a failed attribute
     * update never blocks navigation.
     */
    fun updateUser() {
        val userAttributes = CognitoUserAttributes()
        val pInfo: PackageInfo = requireActivity().packageManager.getPackageInfo(
            requireActivity().packageName,
            PackageManager.GET_ACTIVITIES
        )
        val version = pInfo.versionName
        userAttributes.addAttribute("custom:AppPlatform", "2")
        userAttributes.addAttribute("custom:AppVersion", version)

        val userPool = CognitoUserPool(
            context,
            "YOUR_USER_POOL_ID",
            "YOUR_APP_CLIENT_ID",
            "",
            Regions.US_WEST_2
        )
        // currentUser is the user the SDK recorded for the sign-in that just finished, which is
        // why this runs only from the sign-in success path.
        val user = userPool.currentUser

        user.updateAttributesInBackground(
            userAttributes,
            object : UpdateAttributesHandler {
                override fun onSuccess(attributesVerificationList: MutableList<CognitoUserCodeDeliveryDetails>?) {
                    // Only the exact string "true" counts as accepted. A missing "terms" key reads
                    // as "" and leads to TermsAndConditionsFragment.
                    val termsAccepted = activity!!.getSharedPreferences(
                        activity!!.packageName + "_preferences",
                        Context.MODE_PRIVATE
                    ).getString("terms", "")

                    if (termsAccepted == "true") {
                        activity!!.supportFragmentManager
                            .beginTransaction()
                            .replace(
                                R.id.container,
                                ScanLandingFragment.getInstance()
                            )
                            .commit()
                    } else {
                        activity!!.supportFragmentManager
                            .beginTransaction()
                            .replace(R.id.container, TermsAndConditionsFragment.newInstance())
                            .commit()
                    }
                }

                // Same routing as onSuccess, so the outcome of the attribute update only matters
                // for logging inside the SDK.
                override fun onFailure(exception: Exception?) {
                    val termsAccepted = activity!!.getSharedPreferences(
                        activity!!.packageName + "_preferences",
                        Context.MODE_PRIVATE
                    ).getString("terms", "")

                    if (termsAccepted == "true") {
                        activity!!.supportFragmentManager
                            .beginTransaction()
                            .replace(
                                R.id.container,
                                ScanLandingFragment.getInstance()
                            )
                            .commit()
                    } else {
                        activity!!.supportFragmentManager
                            .beginTransaction()
                            .replace(R.id.container, TermsAndConditionsFragment.newInstance())
                            .commit()
                    }
                }
            })
    }

    /**
     * Binds the six code fields, loads the pending email and password, builds the Cognito user for
     * confirmation and resending, and wires the input and button listeners.
     */
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val rootView = inflater.inflate(R.layout.fragment_verification, container, false)

        // The order of these assignments fixes the order of the code's characters when the verify
        // button joins them.
        fieldArray[0] = rootView.findViewById(R.id.login_verification_code_field_one)
        fieldArray[1] = rootView.findViewById(R.id.login_verification_code_field_two)
        fieldArray[2] = rootView.findViewById(R.id.login_verification_code_field_three)
        fieldArray[3] = rootView.findViewById(R.id.login_verification_code_field_one_four)
        fieldArray[4] = rootView.findViewById(R.id.login_verification_code_field_five)
        fieldArray[5] = rootView.findViewById(R.id.login_verification_code_field_six)

        val verifyButton: MaterialButton = rootView.findViewById(R.id.verify_button)
        val newCode: Button = rootView.findViewById(R.id.new_code)
        val emailText: TextView = rootView.findViewById(R.id.email_target_text)

        wrapperOne = rootView.findViewById(R.id.login_email_wrapper_rev)
        wrapperTwo = rootView.findViewById(R.id.login_email_wrapper_rev_two)
        wrapperThree = rootView.findViewById(R.id.login_email_wrapper_rev_three)
        wrapperFour = rootView.findViewById(R.id.login_email_wrapper_rev_four)
        wrapperFive = rootView.findViewById(R.id.login_email_wrapper_rev_five)
        wrapperSix = rootView.findViewById(R.id.login_email_wrapper_rev_six)

        (requireActivity() as SplashActivity).showLoader(false)

        val prefs = requireActivity().getSharedPreferences(
            requireActivity().packageName + "_preferences",
            Context.MODE_PRIVATE
        )

        // Defaults to "" when no pending user was saved, and the same empty name is then used for
        // getUser and the heading text.
        val pendingEmail = prefs.getString("pending_user_id", "")
        emailText.text = pendingEmail

        // This reads the same key as pendingEmail. The non-null default means the `!!` only throws
        // if null was stored under the key.
        email = prefs.getString("pending_user_id", "")!!
        password = arguments?.getString("pending_password") ?: ""

        val userPool = CognitoUserPool(
            context,
            "YOUR_USER_POOL_ID",
            "YOUR_APP_CLIENT_ID",
            "",
            Regions.US_WEST_2
        )
        // This one user object serves both confirmSignUpInBackground and
        // resendConfirmationCodeInBackground.
        val user = userPool.getUser(pendingEmail)

        (activity as SplashActivity?)!!.setTitle("Verify Your Account")

        // When a field reaches one character, focus moves to the next field and the field's
        // wrapper is marked. For example, typing 4 into field 0 focuses field 1. A change back to
        // length 0 does nothing.
        fieldArray[0]?.addTextChangedListener(object : TextWatcher {
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                if (s != null) {
                    if (s.length == 1) { // if reach length 1
                        fieldArray[1]?.requestFocus() // focus to next edit text
                        wrapperOne.setBackgroundResource(R.drawable.text_bottom_border_selected)
                    }
                }
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

            }

            override fun afterTextChanged(s: Editable?) {

            }
        })

        // The watchers for fields 1 to 4 repeat the pattern with every index shifted by one.
        fieldArray[1]?.addTextChangedListener(object : TextWatcher {
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                if (s != null) {
                    if (s.length == 1) { // if reach length 1
                        fieldArray[2]?.requestFocus() // focus to next edit text
                        wrapperTwo.setBackgroundResource(R.drawable.text_bottom_border_selected)
                    }
                }
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

            }

            override fun afterTextChanged(s: Editable?) {
            }
        })

        fieldArray[2]?.addTextChangedListener(object : TextWatcher {
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                if (s != null) {
                    if (s.length == 1) { // if reach length 1
                        fieldArray[3]?.requestFocus() // focus to next edit text
                        wrapperThree.setBackgroundResource(R.drawable.text_bottom_border_selected)
                    }
                }
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

            }

            override fun afterTextChanged(s: Editable?) {

            }
        })

        fieldArray[3]?.addTextChangedListener(object : TextWatcher {
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                if (s != null) {
                    if (s.length == 1) { // if reach length 1
                        fieldArray[4]?.requestFocus() // focus to next edit text
                        wrapperFour.setBackgroundResource(R.drawable.text_bottom_border_selected)
                    }
                }
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

            }

            override fun afterTextChanged(s: Editable?) {

            }
        })

        fieldArray[4]?.addTextChangedListener(object : TextWatcher {
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                if (s != null) {
                    if (s.length == 1) { // if reach length 1
                        fieldArray[5]?.requestFocus() // focus to next edit text
                        wrapperFive.setBackgroundResource(R.drawable.text_bottom_border_selected)
                    }
                }
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

            }

            override fun afterTextChanged(s: Editable?) {

            }
        })

        // Field 5 has no next field, so it drops focus and closes the keyboard instead.
        fieldArray[5]?.addTextChangedListener(object : TextWatcher {
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                if (s != null) {
                    if (s.length == 1) { // if reach length 1
                        fieldArray[5]?.clearFocus() // last field filled, close the keyboard
                        wrapperSix.setBackgroundResource(R.drawable.text_bottom_border_selected)
                        hideKeyboard(requireActivity())
                    }
                }
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

            }

            override fun afterTextChanged(s: Editable?) {

            }
        })

        // Each listener gets its own index so a delete key in an empty field can step focus back
        // by one.
        fieldArray[0]?.setOnKeyListener(PinOnKeyListener(0))
        fieldArray[1]?.setOnKeyListener(PinOnKeyListener(1))
        fieldArray[2]?.setOnKeyListener(PinOnKeyListener(2))
        fieldArray[3]?.setOnKeyListener(PinOnKeyListener(3))
        fieldArray[4]?.setOnKeyListener(PinOnKeyListener(4))
        fieldArray[5]?.setOnKeyListener(PinOnKeyListener(5))

        // The first digit field starts with focus so typing can begin at once; `!!` assumes the
        // layout contains it.
        fieldArray[0]!!.requestFocus()

        // The loader is shown before validation. Every branch, including an incomplete code, posts
        // a step that hides it again.
        verifyButton.setOnClickListener {
            (requireActivity() as SplashActivity).showLoader(true)

            var codes = ""

            if (fieldArray[0]!!.text.isNotEmpty()
                && fieldArray[1]!!.text.isNotEmpty()
                && fieldArray[2]!!.text.isNotEmpty()
                && fieldArray[3]!!.text.isNotEmpty()
                && fieldArray[4]!!.text.isNotEmpty()
                && fieldArray[5]!!.text.isNotEmpty()
            ) {
                // The six single-character texts are joined in array order, so fields holding 1,
                // 2, 3, 4, 5, 6 give "123456".
                codes = String.format(
                    "%s%s%s%s%s%s",
                    fieldArray[0]!!.text.toString(),
                    fieldArray[1]!!.text.toString(),
                    fieldArray[2]!!.text.toString(),
                    fieldArray[3]!!.text.toString(),
                    fieldArray[4]!!.text.toString(),
                    fieldArray[5]!!.text.toString()
                )

                // The false argument is the forced-alias-creation flag, so confirmation fails
                // rather than move an alias that already belongs to another user.
                user.confirmSignUpInBackground(codes, false, object : GenericHandler {
                    override fun onSuccess() {
                        Log.d("Success ", "confirming signup.")

                        // The dialog is cancelable. Dismissing it by back press skips the OK
                        // handler, so no sign-in starts.
                        mHandler.post {
                            (requireActivity() as SplashActivity).showLoader(false)

                            val termsDialog = AlertDialog.Builder(activity!!)
                            termsDialog.setTitle("Registration Complete")
                            termsDialog.setMessage("Thank you. Please accept the terms and conditions to get started.")
                            termsDialog.setCancelable(true)

                            termsDialog.setNegativeButton(
                                "OK"
                            ) { dialog, _ ->
                                dialog.dismiss()

                                (requireActivity() as SplashActivity).showLoader(true)

                                val userPool = CognitoUserPool(
                                    context,
                                    "YOUR_USER_POOL_ID",
                                    "YOUR_APP_CLIENT_ID",
                                    "",
                                    Regions.US_WEST_2
                                )
                                // This looks up the same address held in pendingEmail. Sign-in
                                // then runs through authHandler, which supplies `password` when
                                // asked.
                                val confirmedUser = userPool.getUser(email)

                                confirmedUser.getSessionInBackground(authHandler)
                            }

                            termsDialog.create().show()
                        }
                    }

                    override fun onFailure(exception: Exception?) {
                        Log.d("Failure confirming ", "signup $exception")

                        // This is the default message. Exception text containing "please request"
                        // replaces it with the request-a-new-code message.
                        var message =
                            "The verification code is incorrect. Please check the code emailed to you and try again."

                        if (exception.toString().contains("please request")) {
                            message = "Invalid code provided, please request a new code."
                        }

                        mHandler.post {
                            (requireActivity() as SplashActivity).showLoader(false)

                            val popAlert = AlertDialog.Builder(activity!!)
                            popAlert.setTitle("Invalid Code")
                            popAlert.setMessage(message)
                            popAlert.setCancelable(true)

                            popAlert.setNegativeButton(
                                "OK"
                            ) { dialog, id -> dialog.dismiss() }
                            popAlert.create().show()

                            // The fields are emptied and focus returns to the first one so the
                            // code can be retyped. The watchers see length 0 and leave focus and
                            // the wrappers alone.
                            fieldArray[0]?.setText("")
                            fieldArray[1]?.setText("")
                            fieldArray[2]?.setText("")
                            fieldArray[3]?.setText("")
                            fieldArray[4]?.setText("")
                            fieldArray[5]?.setText("")
                            fieldArray[0]?.requestFocus()
                        }
                    }
                })
            } else {
                // This branch runs when any of the six fields is empty. No request is sent, and
                // only the loader is cleared before the prompt appears.
                mHandler.post {
                    (requireActivity() as SplashActivity).showLoader(false)

                    val popAlert =
                        AlertDialog.Builder(requireActivity())
                    popAlert.setTitle("Invalid Code")
                    popAlert.setMessage("Please enter the six digit verification code.")
                    popAlert.setCancelable(true)

                    popAlert.setNegativeButton(
                        "OK"
                    ) { dialog, id -> dialog.dismiss() }
                    popAlert.create().show()
                }
            }
        }

        // Asks Cognito to send a new code to the pending user and reports the result as a toast.
        // requireContext throws if the fragment is detached when the callback arrives.
        newCode.setOnClickListener {
            user.resendConfirmationCodeInBackground(object : VerificationHandler {
                override fun onSuccess(
                    verificationCodeDeliveryMedium: CognitoUserCodeDeliveryDetails?
                ) {
                    Log.d("NEW CODE ", "SENT")
                    Toast.makeText(
                        requireContext(),
                        "A new verification code has been emailed to you.",
                        Toast.LENGTH_LONG
                    ).show()
                }

                override fun onFailure(exception: Exception?) {
                    Log.d("NEW CODE ", "FAILED: $exception")
                    Toast.makeText(
                        requireContext(),
                        "The new code request failed. Please try again.",
                        Toast.LENGTH_LONG
                    ).show()
                }
            })
        }

        return rootView
    }

    /**
     * Uses the last field's window token to close the soft keyboard. HIDE_NOT_ALWAYS leaves it
     * open if the user opened it explicitly.
     */
    fun hideKeyboard(activity: Activity) {
        val imm =
            activity.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        imm.hideSoftInputFromWindow(fieldArray[5]?.windowToken, InputMethodManager.HIDE_NOT_ALWAYS)
    }

    /**
     * On a delete key press in an empty field, focus moves to the previous field. For example,
     * backspace in an empty field 3 focuses field 2, while backspace in an empty field 0 stays
     * put. Returning false lets the EditText still handle the key itself.
     */
    inner class PinOnKeyListener(private val currentIndex: Int) : View.OnKeyListener {
        override fun onKey(v: View, keyCode: Int, event: KeyEvent): Boolean {
            if (keyCode == KeyEvent.KEYCODE_DEL && event.action == KeyEvent.ACTION_DOWN) {
                if (fieldArray[currentIndex]?.text.toString().isEmpty() && currentIndex != 0) fieldArray[currentIndex - 1]?.requestFocus()
                Log.d("IT ", "WORKED!")
            }

            return false
        }

    }
}
