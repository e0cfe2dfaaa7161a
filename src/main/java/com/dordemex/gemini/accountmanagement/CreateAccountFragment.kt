/*
 * Collects sign-up details in a form, validates them and registers the user with an Amazon Cognito
 * user pool. The create button runs validateFields. If that passes and the phone field holds more
 * than two characters, a dialog asks for text-message consent and stores the answer in textOkay
 * and shared preferences before createUser runs; otherwise createUser runs at once. createUser
 * builds the attribute set, caches the name and email locally and starts signUpInBackground with
 * signUpCallback. That callback hides the loader and, for an unconfirmed user, records the pending
 * email and shows VerificationFragment.
 */
package com.dordemex.gemini.accountmanagement

import android.content.Context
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
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentTransaction

import com.amazonaws.mobileconnectors.cognitoidentityprovider.CognitoUser
import com.amazonaws.mobileconnectors.cognitoidentityprovider.CognitoUserAttributes
import com.amazonaws.mobileconnectors.cognitoidentityprovider.CognitoUserPool
import com.amazonaws.mobileconnectors.cognitoidentityprovider.continuations.AuthenticationDetails
import com.amazonaws.mobileconnectors.cognitoidentityprovider.handlers.SignUpHandler
import com.amazonaws.regions.Regions
import com.amazonaws.services.cognitoidentityprovider.model.SignUpResult
import com.dordemex.gemini.R
import com.dordemex.gemini.ui.main.SplashActivity
import com.google.android.material.button.MaterialButton
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout

import me.ibrahimsn.lib.PhoneNumberKit
import me.ibrahimsn.lib.api.Phone

/**
 * Must be hosted by SplashActivity, because several methods cast the host activity to it and would
 * throw ClassCastException under any other activity.
 */
class CreateAccountFragment : Fragment() {

    companion object {
        fun newInstance() = CreateAccountFragment()
    }

    /**
     * All of these are bound in onCreateView, so reading them from any other method before the
     * view exists throws UninitializedPropertyAccessException.
     */
    lateinit var emailField: TextInputEditText
    lateinit var passwordField: TextInputEditText
    lateinit var firstNameField: TextInputEditText
    lateinit var lastNameField: TextInputEditText
    lateinit var confirmPasswordField: TextInputEditText
    lateinit var phoneField: TextInputEditText
    lateinit var phoneLayout: TextInputLayout
    /**
     * Built in onCreateView and attached to phoneLayout with "us" passed as the default region,
     * the same region used whenever the field text is parsed.
     */
    lateinit var phoneNumberKit: PhoneNumberKit

    /**
     * Consent value sent as custom:allowphonecontact: "1" after YES and "0" after NO or when the
     * user was never asked, kept as a String because attribute values are strings.
     */
    var textOkay = "0"

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        val view = inflater.inflate(R.layout.fragment_create_account, container, false)
        emailField = view.findViewById(R.id.email_field)
        passwordField = view.findViewById(R.id.password_field)
        firstNameField = view.findViewById(R.id.first_name_field)
        lastNameField = view.findViewById(R.id.last_name_field)
        confirmPasswordField = view.findViewById(R.id.confirm_password_field)
        phoneField = view.findViewById(R.id.phone_field)
        phoneLayout = view.findViewById(R.id.phoneLayout)

        // setupCountryPicker takes an AppCompatActivity, hence the cast of the host activity.
        phoneNumberKit = PhoneNumberKit.Builder(requireContext()).build()
        phoneNumberKit.attachToInput(phoneLayout, "us")
        phoneNumberKit.setupCountryPicker(requireActivity() as AppCompatActivity)
        phoneField.addTextChangedListener(object: TextWatcher {
            override fun afterTextChanged(s: Editable?) {
                val phoneNumber = s.toString()
                phoneNumberKit.parsePhoneNumber(phoneNumber, "us")
            }

            override fun beforeTextChanged(
                s: CharSequence?,
                start: Int,
                count: Int,
                after: Int
            ) {

            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {


            }

        })

        // On the first focus ever, focus is dropped and a rules dialog is shown; the
        // shownPasswordHelp flag, stored as the string "true", stops it from appearing again on
        // later launches.
        passwordField.setOnFocusChangeListener { view, hasFocus ->
            if (hasFocus) {
                val prefs =
                    requireActivity().getSharedPreferences(requireActivity().packageName + "_preferences", Context.MODE_PRIVATE)
                // A missing key yields the default, so a fresh install counts as not shown.
                val result = prefs.getString("shownPasswordHelp", "")
                if (result != "true") {

                    // Because focus is cleared here, the user has to tap the field again after
                    // closing the dialog.
                    passwordField.clearFocus()
                    val edit = prefs.edit()
                    edit.putString("shownPasswordHelp", "true")
                    // commit writes synchronously, so the flag is saved before the dialog is
                    // built.
                    edit.commit()

                    val builder = AlertDialog.Builder(requireActivity())
                    builder.setTitle("Sign Up Password Rules")
                    builder.setMessage("Your password must contain the following:\nMinimum of 8 characters\n" +
                            "1 upper case letter\n1 lower case letter\n1 number\n" +
                            "1 special character (@ \$ % &).")

                    builder.setCancelable(true)

                    builder.setPositiveButton(
                        "OK"
                    ) { dialog, id ->
                        dialog.dismiss()
                    }

                    builder.create().show()

                }
            }
        }



        // The click handler only starts sign-up when validation passes; a failing field shows its
        // own alert from validateFields.
        val button = view.findViewById<MaterialButton>(R.id.create_account_button)
        (activity as SplashActivity).setTitle("Create Account")

        button.setOnClickListener {

            val valid = validateFields()
            Log.d("VALIDATE ", "FIELDS" + valid)
            if (valid){
                // More than two characters counts as a phone number having been entered: "+1"
                // skips the consent question and leaves textOkay unchanged, while "+1 5" asks it.
                if(phoneField.text.toString().length > 2){
                    val prefs =
                        requireActivity().getSharedPreferences(requireActivity().packageName + "_preferences", Context.MODE_PRIVATE)
                    val edit = prefs.edit()

                    val builder = AlertDialog.Builder(requireActivity())
                    builder.setTitle("Stay in Touch")
                    builder.setMessage("Can we send text messages to you concerning updates?")

                    // Both buttons save the answer before calling createUser, so createUser reads
                    // the current textOkay; closing the dialog by back press or outside tap runs
                    // neither button, so no sign-up starts.
                    builder.setCancelable(true)

                    builder.setNegativeButton(
                        "NO"
                    ) { dialog, id ->
                        textOkay = "0"
                        edit.putString("allowPhone", "0")
                        edit.commit()
                        createUser()
                        dialog.dismiss()

                    }

                    builder.setPositiveButton(
                        "YES"
                    ) { dialog, id ->
                        textOkay = "1"
                        edit.putString("allowPhone", "1")
                        edit.commit()
                        createUser()
                        dialog.dismiss()
                    }

                    builder.create().show()
                } else {
                    createUser()
                }
            }
        }

        // Focuses the first field and forces the soft keyboard open so typing can start right
        // away.
        firstNameField.requestFocus()
        val imm = requireActivity().getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY)


        return view
    }

    /**
     * Shows the loader and marks the account pending on the host before any network call; only
     * signUpCallback hides the loader again.
     */
    fun createUser(){
        (requireActivity() as SplashActivity).showLoader(true)

        (requireActivity() as SplashActivity).setAccountPending()
        val userPool = CognitoUserPool(
            context, "YOUR_USER_POOL_ID", "YOUR_APP_CLIENT_ID", "",
            Regions.US_WEST_2
        )

        Log.d("USER ", "POOL " + userPool.userPoolId)

        // Sign up the user. The user's desired userid and password is passed.
        val userAttributes = CognitoUserAttributes()
        userAttributes.addAttribute("email", emailField.text.toString())
        userAttributes.addAttribute("given_name", firstNameField.text.toString())
        userAttributes.addAttribute("family_name", lastNameField.text.toString())
        // Uses the same over-two-characters test as the click handler, so the phone number and its
        // consent value are sent together or not at all.
        if(phoneField.text.toString().length > 2){
            userAttributes.addAttribute("custom:phone", phoneField.text.toString())
            userAttributes.addAttribute("custom:allowphonecontact", textOkay)
        }

        val cognitoUserPassword =
            AuthenticationDetails(emailField.text.toString(), passwordField.text.toString(), null)

        val newUser = userPool.user

        Log.d("NEW ", "USER WITH ID " + newUser + "   " + newUser.userId)

        // Name and email are cached before the request and remain cached even if sign-up later
        // fails.
        val prefs =
            requireActivity().getSharedPreferences(requireActivity().packageName + "_preferences", Context.MODE_PRIVATE)
        val edit = prefs.edit()

        edit.putString("firstName", firstNameField.text.toString())
        edit.putString("lastName", lastNameField.text.toString())
        edit.putString("email", emailField.text.toString())
        edit.commit()

        // The email is used as the username; the result arrives asynchronously in signUpCallback.
        userPool.signUpInBackground(emailField.text.toString(), passwordField.text.toString(), userAttributes, null, signUpCallback)
    }


    private val mHandler = Handler(Looper.getMainLooper())
    /**
     * Handles the sign-up result and calls requireActivity and requireContext, so it expects the
     * fragment to still be attached when the result arrives.
     */
    var signUpCallback: SignUpHandler = object : SignUpHandler {
        override fun onSuccess(cognitoUser: CognitoUser?, signUpResult: SignUpResult?) {
            // Both arguments are force-unwrapped, so a null result or user throws
            // NullPointerException here.
            val isUserConfirmed = signUpResult!!.isUserConfirmed
            Log.d(" ", "Sign-up success user: $isUserConfirmed    " + cognitoUser!!.userId)

            (requireActivity() as SplashActivity).showLoader(false)
            // This toast is shown before the confirmation branch, so it appears even when an error
            // toast follows.
            Toast.makeText(requireContext(), "Sign-up success", Toast.LENGTH_LONG).show()

            // An unconfirmed user still needs the emailed code; an already confirmed user only
            // gets an error toast and stays on this screen.
            if (!isUserConfirmed) {

                val builder = AlertDialog.Builder(activity!!)
                builder.setTitle("Email Verification Required")
                builder.setMessage("A verification code has been sent to your email address. Please enter that code on the following screen, and then return here to log in.")

                builder.setCancelable(true)

                builder.setNegativeButton(
                    "Ok"
                ) { dialog, id ->
                    dialog.dismiss()
                    val prefs =
                        requireActivity().getSharedPreferences(requireActivity().packageName + "_preferences", Context.MODE_PRIVATE)
                    val edit = prefs.edit()

                    // pending_user_id stores the email, the same value passed as the username.
                    edit.putString("pending_user_id", emailField.text.toString())
                    edit.commit()

                    val fm: FragmentManager?
                    val ft: FragmentTransaction?

                    fm = activity!!.supportFragmentManager
                    ft = fm.beginTransaction()
                    // add, not replace, places VerificationFragment over this one, and
                    // addToBackStack lets back return here; the typed password is handed to it.
                    ft.add(R.id.container, VerificationFragment.getInstance(passwordField.text.toString()))
                    ft.addToBackStack(null)
                    ft.commit()
                }

                builder.create().show()

                Log.d("CONFIRMATION ", "SENT ")
            } else {
                Toast.makeText(requireContext(), "Error: User Confirmed before", Toast.LENGTH_LONG).show()
            }
        }

        override fun onFailure(exception: Exception) {

            (requireActivity() as SplashActivity).showLoader(false)

            // Matches on the message text: any message containing "InvalidPassword" gives the
            // password toast, and every other failure, network errors included, is reported as a
            // possibly existing username.
            if (exception.localizedMessage.contains("InvalidPassword")){
                Toast.makeText(requireContext(), "Invalid Password. Password must include .", Toast.LENGTH_LONG).show()
            } else {
                Toast.makeText(requireContext(), "Sign-up failed. This username may already exist.", Toast.LENGTH_LONG).show()
            }

            Log.d("", "Sign-up failed: $exception")
        }
    }


    var signupHandler: SignUpHandler = object : SignUpHandler {
        override fun onSuccess(user: CognitoUser?, signUpResult: SignUpResult?) {
            if (user === null) {
                Log.d("CONFIRMATION ", "SENT ")
            } else {
                Toast.makeText(requireContext(), "Error: User Confirmed before", Toast.LENGTH_LONG).show()
            }
        }

        override fun onFailure(exception: Exception?) {
            Toast.makeText(requireContext(), "Sign-up failed", Toast.LENGTH_LONG).show()
            Log.d("", "Sign-up failed: $exception")
        }
    }

    /**
     * Checks in a fixed order (first name, last name, email, password rules, password match),
     * alerts only on the first failure and returns false; true means all checks passed. A name is
     * blank only if it is exactly empty or a single space, so two spaces pass.
     */
    fun validateFields(): Boolean {

        if(firstNameField.text.toString() == "" || firstNameField.text.toString() == " "){

            validationAlert("Missing First Name", "Please enter your first name.")
            return false
        } else {

            if (lastNameField.text.toString() == "" || lastNameField.text.toString() == " "){

                validationAlert("Missing Last Name", "Please enter your last name.")
                return false
            } else {

                if (!isAnEmailAddress(emailField.text.toString())){
                    validationAlert("Invalid Email", "Please enter your email address.")
                    return false
                } else {

                    if (!isValidPassword(passwordField.text.toString())){
                        validationAlert("Invalid Password", "Your password must contain the following:\nMinimum of 8 characters\n" +
                                "1 upper case letter\n" +
                                "1 lower case letter\n" +
                                "1 special character (@ \$ % &).")
                        return false
                    } else {

                        if (!(passwordField.text.toString() == (confirmPasswordField.text.toString()))){

                            validationAlert("Password Not Confirmed", "Entries in password and confirm password must match.")
                            return false
                        } else {


                            return true
                        }
                    }
                }
            }
        }

    }


    fun isAnEmailAddress(text : String): Boolean {
        val pattern = Regex("^.+@.+\$")
        return text.matches(pattern)
    }

    /**
     * Requires at least 8 characters, at least one lowercase letter and at least one of # ? ! @ $
     * % ^ & * -. For example, "abcdefg!" passes and "ABCDEFG!" fails for lack of a lowercase
     * letter. The dot does not match line breaks, so text containing a newline fails.
     */
    fun isValidPassword(text: String): Boolean {

        val pattern = Regex("^(?=.*?[a-z])(?=.*?[#?!@\$%^&*-]).{8,}\$")
        return text.matches(pattern)
    }

    /**
     * Used by validateFields for each failure; OK only dismisses, so the user stays on the form
     * with their entries intact.
     */
    fun validationAlert(title: String, message: String){
        val builder = AlertDialog.Builder(requireActivity())
        builder.setTitle(title)
        builder.setMessage(message)

        builder.setCancelable(true)

        builder.setNegativeButton(
            "OK"
        ) { dialog, id ->
            dialog.dismiss()
        }

        builder.create().show()
    }

    private fun isValidPhoneNumber(input: String): Boolean {
        val number: Phone? = phoneNumberKit.parsePhoneNumber(phoneField.text.toString(), "us")
        Log.d("PARSED ", "NUMBER $number")

        Log.d("NATIONAL ", "NUMBER ${number?.nationalNumber}")
        Log.d("COUNTRY ", "CODE ${number?.countryCode}")
        Log.d("LEADING ", "ZEROS ${number?.numberOfLeadingZeros}")

        if (number?.countryCode != null){

            if (input.length > 10){
                return true
            } else {
                return false
            }
        } else {
            return false
        }

    }
}
