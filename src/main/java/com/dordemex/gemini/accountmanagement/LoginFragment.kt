/*
 * Drives a sign-in screen backed by an Amazon Cognito user pool. The login button validates the
 * email and password fields, then starts an asynchronous session request whose callbacks land in
 * authHandler. On success the handler shows a success banner, waits 1500 ms, stores the ID token
 * and email in the app's private preferences and calls updateUser, which sends platform and
 * version attributes and then opens MainActivity. On failure the exception text picks an error
 * message, and an unconfirmed account is routed to a verification screen. A separate
 * forgot-password button starts a reset and moves to a new-password screen once a code is
 * requested; the views must be bound in onCreateView before any of these callbacks run.
 */
package com.dordemex.gemini.accountmanagement

import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.Editable
import android.text.TextWatcher
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.ProgressBar
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager

import com.amazonaws.mobileconnectors.cognitoidentityprovider.CognitoDevice
import com.amazonaws.mobileconnectors.cognitoidentityprovider.CognitoUser
import com.amazonaws.mobileconnectors.cognitoidentityprovider.CognitoUserAttributes
import com.amazonaws.mobileconnectors.cognitoidentityprovider.CognitoUserCodeDeliveryDetails
import com.amazonaws.mobileconnectors.cognitoidentityprovider.CognitoUserPool
import com.amazonaws.mobileconnectors.cognitoidentityprovider.CognitoUserSession
import com.amazonaws.mobileconnectors.cognitoidentityprovider.continuations.AuthenticationContinuation
import com.amazonaws.mobileconnectors.cognitoidentityprovider.continuations.AuthenticationDetails
import com.amazonaws.mobileconnectors.cognitoidentityprovider.continuations.ChallengeContinuation
import com.amazonaws.mobileconnectors.cognitoidentityprovider.continuations.ForgotPasswordContinuation
import com.amazonaws.mobileconnectors.cognitoidentityprovider.continuations.MultiFactorAuthenticationContinuation
import com.amazonaws.mobileconnectors.cognitoidentityprovider.handlers.AuthenticationHandler
import com.amazonaws.mobileconnectors.cognitoidentityprovider.handlers.ForgotPasswordHandler
import com.amazonaws.mobileconnectors.cognitoidentityprovider.handlers.UpdateAttributesHandler
import com.amazonaws.regions.Regions
import com.dordemex.gemini.MainActivity
import com.dordemex.gemini.R
import com.dordemex.gemini.ui.main.SplashActivity
import com.google.android.material.button.MaterialButton
import com.google.android.material.textfield.TextInputEditText

class LoginFragment : Fragment() {

    companion object {
        /**
         * Takes no arguments; every piece of state is set later in onCreateView.
         */
        fun newInstance() = LoginFragment()
    }

    /**
     * These are bound in onCreateView, and reading any of them earlier throws
     * UninitializedPropertyAccessException, so the auth and text callbacks depend on the view
     * already existing.
     */
    lateinit var emailField: TextInputEditText
    lateinit var passwordField: TextInputEditText
    lateinit var progressBar: ProgressBar
    lateinit var successAlert: ConstraintLayout
    lateinit var failAlert: ConstraintLayout
    lateinit var errorText: TextView

    /**
     * Tied to the main looper, so the delayed work posted from onSuccess runs on the UI thread,
     * where views may be touched.
     */
    private val mHandler = Handler(Looper.getMainLooper())
    /**
     * Passed to getSessionInBackground by the login button; the SDK may ask for credentials
     * through getAuthenticationDetails and finishes in onSuccess or onFailure.
     */
    var authHandler : AuthenticationHandler =
        object : AuthenticationHandler {
            override fun onSuccess(

                userSession: CognitoUserSession?,
                newDevice: CognitoDevice?
            ) {

        // The !! requires the SDK to hand over a non-null session on success; a null would throw
        // here, before the banner appears.
        Log.d("AUTH ", "SUCCESS " + userSession!!.idToken)

        successAlert.visibility = View.VISIBLE

        // Waits 1500 ms so the success alert stays visible before the token is saved and the
        // attribute update starts. The post goes to the main looper, and does nothing if the
        // fragment has been detached by then.
        mHandler.postDelayed({
            if (!isAdded) return@postDelayed

            // This is the same preferences file that the password-reset flow opens.
            val settings: SharedPreferences = activity!!.getSharedPreferences(activity!!.packageName + "_preferences", Context.MODE_PRIVATE)
            val editor = settings.edit()
            // The raw JWT string is stored under "token" and the typed email under "email"; commit
            // writes synchronously, so both values are on disk before updateUser runs.
            editor.putString("token", userSession.idToken.jwtToken)
            editor.putString("email", emailField.text.toString())
            editor.commit()

            updateUser()
        }, 1500)
    }

    // The user ID is the email given to getUser, while the password is read from the field at
    // callback time; the null third argument sends no validation data, and continueTask resumes
    // the sign-in.
    override fun getAuthenticationDetails(authenticationContinuation: AuthenticationContinuation?, userId: String?) {

        Log.d("NEEDS ", "AUTH DETAILS")

        val userPassword = passwordField.text.toString()
        val authenticationDetails = AuthenticationDetails(userId!!, userPassword, null)
        authenticationContinuation!!.setAuthenticationDetails(authenticationDetails)
        authenticationContinuation.continueTask()

    }

    // Only logs; the continuation is not resumed, so sign-in goes no further on this path.
    override fun authenticationChallenge(continuation: ChallengeContinuation?) {

        Log.d("AUTH", "CHALLENGE")

    }

    // Only logs; as with challenges, the continuation is never resumed.
    override fun getMFACode(continuation: MultiFactorAuthenticationContinuation?) {

        Log.d("MFA ", "CODE")

    }

    // Picks the message by substring of the exception text: "username or password" gets the
    // credentials message, "not confirmed" saves the email as pending_user_id and opens
    // VerificationFragment with the typed password, anything else gets the generic message. Every
    // branch hides the progress bar and shows the failure banner.
    override fun onFailure(exception: Exception?) {

        Log.d("LOGIN ", "FAILED " + exception)

        if(exception.toString().contains("username or password") == true){
             errorText.text = "Username or password are incorrect."
             progressBar.visibility = View.GONE
             failAlert.visibility = View.VISIBLE

        }else{
            progressBar.visibility = View.GONE
            failAlert.visibility = View.VISIBLE

            if(exception.toString().contains("not confirmed") == true){
                activity!!.getSharedPreferences(activity!!.packageName + "_preferences", Context.MODE_PRIVATE).edit()
                    .putString("pending_user_id", emailField.text.toString())
                    .commit()
                // add rather than replace leaves the login fragment underneath, and addToBackStack
                // lets Back return to it.
                val fragmentManager: FragmentManager = activity!!.supportFragmentManager
                fragmentManager.beginTransaction()
                    .add(R.id.container, VerificationFragment.getInstance(passwordField.text.toString()))
                    .addToBackStack(null)
                    .commit()
                errorText.text = "Please check your email to verify your registration."
            }else{
                errorText.text = "There was an error logging in. Please check your credentials and try again."

            }
        }

        }
    }

    /**
     * Called only from the delayed success block. It sends "custom:AppPlatform" with "2" and the
     * installed versionName to the user the pool reports as current, and both callbacks hide the
     * progress bar and start MainActivity, so a failed update never keeps the user out.
     */
    fun updateUser() {

        val userAttributes = CognitoUserAttributes()

        val versionName = requireActivity().packageManager.getPackageInfo(requireActivity().packageName, PackageManager.GET_ACTIVITIES).versionName

        userAttributes.addAttribute(
            "custom:AppPlatform",  "2"
        )
        userAttributes.addAttribute(
            "custom:AppVersion",  versionName
        )
        // Built with the same pool ID, client ID and region as the login and reset handlers.
        val userPool = CognitoUserPool(context, "YOUR_USER_POOL_ID", "YOUR_APP_CLIENT_ID", "", Regions.US_WEST_2)
        val user = userPool.currentUser
        user.updateAttributesInBackground(
            userAttributes,
            object : UpdateAttributesHandler {
                override fun onSuccess(
                    attributesVerificationList: List<CognitoUserCodeDeliveryDetails?>?
                ) {
                    progressBar.visibility = View.GONE
                    // requireActivity throws IllegalStateException if the fragment has been
                    // detached by the time this callback arrives.
                    requireActivity().startActivity(Intent(requireActivity(), MainActivity::class.java))
                }

                override fun onFailure(exception: Exception?) {

                    progressBar.visibility = View.GONE
                    requireActivity().startActivity(Intent(requireActivity(), MainActivity::class.java))

                }
            }
        )
    }

    /**
     * Inflates the layout, binds every view field and hides the progress bar and both banners, so
     * the screen starts with only the form, then wires the watchers and both buttons. The host is
     * cast to SplashActivity, so any other host throws ClassCastException.
     */
    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {


        var loginBtn: MaterialButton
        var view: View = inflater.inflate(R.layout.fragment_login, container, false)
        emailField = view.findViewById(R.id.login_email_field)
        passwordField = view.findViewById(R.id.login_password_field)
        progressBar = view.findViewById(R.id.progressBar)
        progressBar.visibility = View.GONE
        successAlert = view.findViewById(R.id.login_success_wrapper)
        successAlert.visibility = View.GONE
        failAlert = view.findViewById(R.id.login_fail_wrapper)
        failAlert.visibility = View.GONE
        errorText = view.findViewById(R.id.login_error_text)

        (requireActivity() as SplashActivity).showLoader(false)

        // Any edit hides the failure alert
        emailField.addTextChangedListener(object : TextWatcher {
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                failAlert.visibility = View.GONE
            }

            override fun afterTextChanged(s: Editable?) {
                failAlert.visibility = View.GONE
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
                failAlert.visibility = View.GONE
            }
        })

        passwordField.addTextChangedListener(object : TextWatcher {
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                failAlert.visibility = View.GONE
            }

            override fun afterTextChanged(s: Editable?) {

                failAlert.visibility = View.GONE

            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
                failAlert.visibility = View.GONE
            }
        })

        loginBtn = view.findViewById(R.id.login_button)
        // Focus is cleared and the keyboard hidden on every tap, even when validation then fails.
        loginBtn.setOnClickListener {

             passwordField.clearFocus()
             emailField.clearFocus()
             hideSoftKeyboard()

            if(validateFields()){
                var currentUser:CognitoUser? = null
                progressBar.visibility = View.VISIBLE
                val userPool = CognitoUserPool(context, "YOUR_USER_POOL_ID", "YOUR_APP_CLIENT_ID", "", Regions.US_WEST_2)
                currentUser = userPool.getUser(emailField.text.toString())
                // Returns at once; the outcome arrives later through authHandler.
                currentUser.getSessionInBackground(authHandler);
            }


        }

        (activity as SplashActivity).title = "Sign In"

        var forgotPasswordBtn: Button = view.findViewById(R.id.forgot_password_login)
        // Needs only the email, checked with the same loose pattern as login; otherwise a "Missing
        // Email" dialog appears and no request is made.
        forgotPasswordBtn.setOnClickListener { 

            if(isAnEmailAddress(emailField.text.toString())){

                (requireActivity() as SplashActivity).showLoader(true)

                val settings: SharedPreferences = requireActivity().getSharedPreferences(requireActivity().packageName + "_preferences", Context.MODE_PRIVATE)
                // The email is saved under userEmailPasswordReset in the shared preferences file
                // before the request starts.
                settings.edit().putString("userEmailPasswordReset", emailField.text.toString()).commit()
                var currentUser:CognitoUser? = null
                val userPool = CognitoUserPool(context, "YOUR_USER_POOL_ID", "YOUR_APP_CLIENT_ID", "", Regions.US_WEST_2)
                currentUser = userPool.getUser(emailField.text.toString())
                // Each of the three callbacks first turns the host's loader off.
                currentUser.forgotPasswordInBackground(object : ForgotPasswordHandler {
                    override fun onSuccess() {
                        Log.d("PASSWORD RESET ", "SUCCESS")

                        (requireActivity() as SplashActivity).showLoader(false)

                    }

                    // The continuation is only logged, not kept; the user finishes the reset on
                    // NewPasswordFragment.
                    override fun getResetCode(continuation: ForgotPasswordContinuation?) {
                        Log.d("PASSWORD RESET ", "CONTINUATION " + continuation)

                        (requireActivity() as SplashActivity).showLoader(false)

                        val builder = AlertDialog.Builder(activity!!)
                        builder.setTitle("Verification Code Required")
                        builder.setMessage("A verification code has been sent to your email address. Please enter that code on the following screen along with your new password.")
                        builder.setCancelable(true)
                        // The dialog's only button is its negative button; it dismisses the dialog
                        // and replaces the login fragment, with the transaction on the back stack
                        // so Back restores the login screen.
                        builder.setNegativeButton("Ok") { dialog, which ->
                            dialog.dismiss()
                            val fragmentManager: FragmentManager = activity!!.supportFragmentManager
                            fragmentManager.beginTransaction()
                                .replace(R.id.container, NewPasswordFragment())
                                .addToBackStack(null)
                                .commit()
                        }

                        val dialog = builder.create()

                        dialog.show()

                    }

                    // Any reset error gets the same retry-later dialog; the exception only goes to
                    // the log.
                    override fun onFailure(exception: Exception?) {
                        Log.d("PASS ", "RESET FAILURE " + exception)

                        (requireActivity() as SplashActivity).showLoader(false)

                        val builder = AlertDialog.Builder(activity!!)
                        builder.setTitle("Password Reset Failed")
                        builder.setMessage("Please try again later.")
                        builder.setCancelable(true)
                        builder.setNegativeButton("Ok") { dialog, which ->
                            dialog.dismiss()
                        }

                        val dialog = builder.create()

                        dialog.show()  


                    }
                })

            }else{
                validationAlert("Missing Email", "Please enter the email address associated with your account.")

            }


        }

            return view

    }

    /**
     * Hides both banners whenever the fragment resumes, for example when the app returns to the
     * foreground.
     */
    override fun onResume() {
        super.onResume()
        successAlert.visibility = View.GONE
        failAlert.visibility = View.GONE
    }

    /**
     * Checks the email first, then the password, and shows only the first failing rule's dialog;
     * returns true only when both pass.
     */
    fun validateFields():Boolean{


        if(isAnEmailAddress(emailField.text.toString()) == false){
            validationAlert("Invalid Email", "Please enter your email address.")
            return false
        }else if(isValidPassword(passwordField.text.toString()) == false){
            validationAlert("Invalid Password", "Your password must be at least 8 characters long and contain at least one letter and one special character. Allowed special characters are #?!@\$%^&*'`-")
            return false
        }else{
            return true
        }

    }

    fun isAnEmailAddress(text: String): Boolean {

        // matches needs the whole string to fit, so this accepts at least one character, an @, and
        // at least one more character: "a@b" passes, while "@b" and "a@" fail.
        val emailCheckPattern = "^.+@.+\$"
        var isValid = false

        if(text.matches(emailCheckPattern.toRegex())){
            isValid = true
        }
        return isValid
    }

    fun isValidPassword(text: String): Boolean {

        // Needs at least eight characters in total, one lowercase a-z letter and one character
        // from #?!@$%^&*'` or the hyphen. For example "secret!x" passes, "SECRET!X" fails for lack
        // of a lowercase letter, "abcdefgh" fails for lack of a symbol, and "ab!" fails on length.
        val passwordCheckPattern = "^(?=.*?[a-z])(?=.*?[#?!@\$%^&*'`-]).{8,}$"
        var isValid = false

        if(text.matches(passwordCheckPattern.toRegex())){
            isValid = true
        }

        return isValid

    }

    /**
     * Shows a cancellable dialog whose single OK button only dismisses it; validateFields and the
     * reset button use it for every client-side message.
     */
    fun validationAlert(title: String, message: String){

        var builder = AlertDialog.Builder(requireActivity())

        builder.setTitle(title)
        builder.setMessage(message)
        builder.setCancelable(true)
        builder.setNegativeButton("OK") { dialog, which ->
            dialog.dismiss()

        }

        val dialog = builder.create()

        dialog.show()

    }
    /**
     * Uses the root view's window token; if the fragment has no view or the window has no token,
     * nothing happens, and flag 0 requests no special hiding behaviour.
     */
    private fun hideSoftKeyboard() {
        view?.rootView?.windowToken?.also { windowToken ->
            val imm = requireContext().getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            imm.hideSoftInputFromWindow(windowToken, 0)
        }
    }

}
