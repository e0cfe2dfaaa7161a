/*
 * Shows and edits the signed-in user's profile through the Cognito user pool SDK. When the view is
 * built, it loads the user's attributes in the background and fills the form. Editing is unlocked
 * only while a stored edit_verified flag reads "true"; onResume checks the flag, and onPause,
 * onStop and onDestroy clear it. Saving checks the names, may ask for text-message consent, and
 * then updateUser sends the attributes and copies them into the app's shared preferences. Results
 * from the SDK callbacks reach the user through showAlert, which posts dialogs to the main looper
 * and can pop this screen off the back stack.
 */
package com.dordemex.gemini.detailviews

import android.app.Activity
import android.content.Context
import android.content.DialogInterface
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.ProgressBar
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager

import com.amazonaws.mobileconnectors.cognitoidentityprovider.CognitoUser
import com.amazonaws.mobileconnectors.cognitoidentityprovider.CognitoUserAttributes
import com.amazonaws.mobileconnectors.cognitoidentityprovider.CognitoUserCodeDeliveryDetails
import com.amazonaws.mobileconnectors.cognitoidentityprovider.CognitoUserDetails
import com.amazonaws.mobileconnectors.cognitoidentityprovider.CognitoUserPool
import com.amazonaws.mobileconnectors.cognitoidentityprovider.continuations.ForgotPasswordContinuation
import com.amazonaws.mobileconnectors.cognitoidentityprovider.handlers.ForgotPasswordHandler
import com.amazonaws.mobileconnectors.cognitoidentityprovider.handlers.GetDetailsHandler
import com.amazonaws.mobileconnectors.cognitoidentityprovider.handlers.UpdateAttributesHandler
import com.amazonaws.regions.Regions
import com.dordemex.gemini.MainActivity
import com.dordemex.gemini.R
import com.dordemex.gemini.accountmanagement.EditAccountVerificationFragment
import com.dordemex.gemini.accountmanagement.NewPasswordFragment
import com.google.android.material.button.MaterialButton
import com.google.android.material.textfield.TextInputEditText

class EditAccountFragment : Fragment() {


    lateinit var saveBtn : MaterialButton
    lateinit var editBtn : MaterialButton
    lateinit var firstNameField: TextInputEditText
    lateinit var lastNameField : TextInputEditText
    lateinit var phoneField : TextInputEditText
    lateinit var emailField : TextInputEditText
    lateinit var progressBar : ProgressBar
    lateinit var resetPasswordBtn : MaterialButton
    lateinit var accountDeleteRequestBtn : MaterialButton
    lateinit var versionText : TextView
    var editNameOpen : Boolean = false
    var editPasswordOpen : Boolean = false


    lateinit var cancelBtn: MaterialButton
    lateinit var savePasswordBtn: MaterialButton
    lateinit var cancelPasswordBtn: MaterialButton

    lateinit var nameBtnsWrapper : ConstraintLayout
    lateinit var passBtnsWrapper : ConstraintLayout

    lateinit var userPool: CognitoUserPool
    lateinit var user : CognitoUser

    /**
     * Bound to the main looper. showAlert posts through it, so dialogs are built on the UI thread
     * whichever thread a callback arrives on.
     */
    private val mHandler = Handler(Looper.getMainLooper())

    /**
     * These hold the last values read from the user pool, each starting empty. The password reset
     * stores email, and a successful update writes allowPhone to preferences.
     */
    var email : String = ""
    var first : String = ""
    var last: String = ""
    var phone : String = ""
    var allowPhone: String = ""


    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // Inflate the layout for this fragment
        val v = inflater.inflate(R.layout.fragment_edit_account, container, false)

        (requireActivity() as MainActivity).setTitle("Account Info",true,false,false)
        // Reads this app's own package info and labels the screen with its versionName.
        versionText = v.findViewById<TextView>(R.id.account_version_textView)
        val info: PackageInfo = requireActivity().getPackageManager().getPackageInfo(requireActivity().getPackageName(), PackageManager.GET_ACTIVITIES)
        versionText.text = "Version ${info.versionName}"
        saveBtn = v.findViewById<MaterialButton>(R.id.save_button)
        editBtn = v.findViewById<MaterialButton>(R.id.edit_button)
        firstNameField = v.findViewById<TextInputEditText>(R.id.first_name_field)
        lastNameField = v.findViewById<TextInputEditText>(R.id.last_name_field)
        phoneField = v.findViewById<TextInputEditText>(R.id.phone_field)
        emailField = v.findViewById<TextInputEditText>(R.id.email_field)
        // Email is display-only: it is disabled here and updateUser never sends it.
        emailField.setEnabled(false)
        progressBar = v.findViewById<ProgressBar>(R.id.progressBar)
        resetPasswordBtn = v.findViewById<MaterialButton>(R.id.reset_password_button)
        accountDeleteRequestBtn = v.findViewById<MaterialButton>(R.id.account_delete_request_button2)



        // The form starts locked. onResume runs after this and switches to the edit state when the
        // verification flag is set.
        saveBtn.visibility = View.GONE
        resetPasswordBtn.visibility = View.GONE
        editBtn.visibility = View.VISIBLE




        // This is the same preferences file that onResume, onPause and updateUser use. The save
        // handler reads the stored allowPhone from it.
        val sharedPref = requireActivity().getSharedPreferences(requireActivity().packageName + "_preferences",
            Context.MODE_PRIVATE)


        userPool = CognitoUserPool(getContext(),"us-west-2_XXXXXXXXX","YOUR_USER_POOL_CLIENT_ID","",Regions.US_WEST_2)


        // Every background call below (details, attribute update, password reset) goes through
        // this user object.
        user = userPool.currentUser

        // The spinner stays visible until the details callback ends, whether it succeeds or fails.
        progressBar.visibility = View.VISIBLE
        user.getDetailsInBackground(object: GetDetailsHandler {
            override fun onSuccess(cognitoUserDetails: CognitoUserDetails?) {

                progressBar.visibility = View.GONE
                // A null details object only hides the spinner and leaves the form as it is.
                if (cognitoUserDetails != null) {
                    val att = cognitoUserDetails.attributes
                    first = att.attributes["given_name"]!!
                    last = att.attributes["family_name"]!!
                    email = att.attributes["email"]!!

                    // Phone and contact consent are custom attributes that may be absent. When one
                    // is missing, its field keeps its earlier value, which starts as an empty
                    // string.
                    if (att.attributes.get("custom:phone") != null) {
                        phone = att.attributes.get("custom:phone")!!
                    }
                    if (att.attributes.get("custom:allowphonecontact") != null) {
                        allowPhone = att.attributes.get("custom:allowphonecontact")!!
                    }


                    firstNameField.setText(first)
                    lastNameField.setText(last)
                    phoneField.setText(phone)
                    emailField.setText(email)

                }
            }

            override fun onFailure(exception: java.lang.Exception?) {
                Log.d("EXCEPTION WITH ", "DETAILS")
                progressBar.visibility = View.GONE
                // finish=true means pressing OK pops this screen, because a form with nothing
                // loaded has nothing to edit.
                showAlert("Error","Your account details could not be loaded. Please try again.",true)
            }
        })

        // This runs right after the request starts, before any result arrives, so it writes the
        // cached first and last values. They are empty on a fresh fragment. If this instance's
        // view is rebuilt after returning from the back stack, they hold the values loaded
        // earlier.
        firstNameField.setText(first)
        lastNameField.setText(last)



        editBtn.setOnClickListener {


            // Unlocking edits goes through a separate verification screen, pushed under the
            // back-stack name create_code. Coming back here triggers onResume, which reads the
            // flag.
            requireActivity().supportFragmentManager.beginTransaction().addToBackStack("create_code").replace(R.id.container,
                EditAccountVerificationFragment()
            ).commit()


        }

        saveBtn.setOnClickListener {

            hideKeyboard(requireActivity())

            // Nothing is sent when a name is empty; validateEdits shows its own alert.
            if (validateEdits()) {

                // Ask for text-message consent only when a phone number is given and consent isn't stored yet
                if (phoneField.text != null && phoneField.text.toString().length > 2) {

                    // Consent is asked only while the stored allowPhone is not "1", so a stored
                    // "0" or a missing value asks again. Example: phone "555" with nothing stored
                    // shows the dialog, while phone "55" (length 2) skips it and saves directly.
                    if (sharedPref.getString("allowPhone","") != "1") {

                        val builder = AlertDialog.Builder(requireActivity())
                        builder.setTitle("Stay in Touch")
                        builder.setMessage("Can we send text messages to you concerning updates?")
                        builder.setCancelable(true)

                        // Both answers set allowPhone and then save. Dismissing the cancelable
                        // dialog without pressing a button saves nothing.
                        builder.setNegativeButton(
                            "NO"
                        ) { dialog, id ->
                            allowPhone = "0"
                            updateUser()
                            dialog.dismiss()
                        }
                        builder.setPositiveButton(
                            "YES"
                        ) { dialog, id ->
                            allowPhone = "1"
                            updateUser()
                            dialog.dismiss()
                        }


                        builder.create().show()
                    } else {

                       // Consent is already stored as "1", so allowPhone keeps its current value
                       // and is written back to preferences as it is on success.
                       updateUser()

                    }

                } else {
                    updateUser()

                }

            }
        }

        // Requests a reset code. The loader shown here is hidden again in each of the three
        // callbacks.
        resetPasswordBtn.setOnClickListener {
            hideKeyboard(requireActivity())
            val mainActivity = requireActivity() as MainActivity
            mainActivity.showLoader(true)

            val editor = requireActivity().getSharedPreferences(requireActivity().packageName + "_preferences",
                Context.MODE_PRIVATE).edit()
            // The email is saved under userEmailPasswordReset before the request starts, whether
            // or not the request succeeds. commit writes synchronously.
            editor.putString("userEmailPasswordReset",email)
            editor.commit()

            user.forgotPasswordInBackground(object:ForgotPasswordHandler{
                override fun onSuccess() {
                    Log.d("PASSWORD RESET ", "SUCCESS")
                    mainActivity.showLoader(false)

                }

                // Called when the SDK needs the code the user received. This screen explains the
                // next step and then hands off to NewPasswordFragment with fromMain set to "true".
                override fun getResetCode(continuation: ForgotPasswordContinuation?) {
                    Log.d("PASSWORD RESET ", "CONTINUATION " + continuation)
                    mainActivity.showLoader(false)
                    // The fragment may have left its activity while the request ran. The isAdded
                    // check returns early, before activity!! is reached.
                    if (!isAdded) return
                    val builder = AlertDialog.Builder(activity!!)
                    builder.setTitle("Verification Code Required")
                    builder.setMessage("A verification code has been sent to your email address. Please enter that code on the following screen along with your new password.")
                    builder.setCancelable(true)
                    builder.setNegativeButton(
                        "Ok",
                        DialogInterface.OnClickListener { dialog, id ->


                            dialog.dismiss()

                            // Replaces this screen but keeps it on the back stack, so pressing
                            // back returns here.
                            val fragmentManager: FragmentManager = activity!!.supportFragmentManager
                            val myFragment = NewPasswordFragment()
                            val bundle = Bundle()
                            bundle.putString("fromMain","true")
                            myFragment.arguments = bundle
                            fragmentManager.beginTransaction().replace(R.id.container,myFragment).addToBackStack(null).commit()
                        })

                    builder.create().show()
                }

                override fun onFailure(exception: java.lang.Exception?) {
                    Log.d("PASS ", "RESET FAILURE " + exception)
                    mainActivity.showLoader(false)
                    // Same guard as above: the failure dialog is skipped once the fragment is
                    // detached.
                    if (!isAdded) return

                    val builder = AlertDialog.Builder(activity!!)
                    builder.setTitle("Password Reset Failed")
                    builder.setMessage("Please try again later.")
                    builder.setCancelable(true)
                    builder.setNegativeButton(
                        "Ok",
                        DialogInterface.OnClickListener { dialog, id ->

                            dialog.dismiss()

                        })

                    builder.create().show()
                }

            })


        }

        accountDeleteRequestBtn.setOnClickListener {
            // Account deletion is requested on its own screen, which is added to the back stack.
            requireActivity().supportFragmentManager.beginTransaction().addToBackStack(null).replace(R.id.container,
                MobileAccountDeletionFragment()
            ).commit()
        }



        return v
    }


    /**
     * Sends given_name, family_name and custom:phone from the current field text. An empty phone
     * field sends an empty custom:phone. allowPhone is not part of the request; it is only saved
     * locally after success.
     */
    fun updateUser() {

        val sharedPref = requireActivity().getSharedPreferences(requireActivity().packageName + "_preferences",
            Context.MODE_PRIVATE)

        val mainActivity = requireActivity() as MainActivity
        // The loader is hidden in both callbacks, and showAlert hides it again when its dialog
        // appears.
        mainActivity.showLoader(true)

        val userAttributes = CognitoUserAttributes()
        userAttributes.addAttribute("given_name",firstNameField.text.toString())
        userAttributes.addAttribute("family_name",lastNameField.text.toString())
        userAttributes.addAttribute("custom:phone",phoneField.text.toString())

        user.updateAttributesInBackground(userAttributes,object: UpdateAttributesHandler {
            override fun onSuccess(attributesVerificationList: MutableList<CognitoUserCodeDeliveryDetails>?) {

                mainActivity.showLoader(false)

                // Preferences copy the saved values only after the pool accepts them, so a failure
                // leaves the old local copies untouched.
                val editor = sharedPref.edit()
                editor.putString("firstName",firstNameField.text.toString())
                editor.putString("lastName",lastNameField.text.toString())
                editor.putString("phone",phoneField.text.toString())
                editor.putString("allowPhone",allowPhone)

                editor.commit()



                // On success, pressing OK pops this screen. The error alert below keeps the screen
                // open so the user can retry with the same input.
                showAlert("Success","Your account information has been updated",true)


            }

            override fun onFailure(exception: java.lang.Exception?) {

                mainActivity.showLoader(false)

                showAlert("Error","There was an error updating your account. Please try again.",false)


            }

        })
    }

    fun validateEdits(): Boolean {

        // Checks only the two names for null or empty, so whitespace such as " " passes. The phone
        // number is not checked.
        if (firstNameField.text.isNullOrEmpty() || lastNameField.text.isNullOrEmpty()) {
            showAlert("Missing Name","Please enter a first name and last name.",false)
            return false
        } else {
            return true
        }



    }

    fun showAlert(title: String, message: String, finish: Boolean) {

        // Posting defers the dialog to the main looper, and by then the fragment may be detached,
        // so isAdded is checked first. The dialog also hides the activity loader, so callers need
        // not. When finish is true, pressing OK pops the back stack.
        mHandler.post {
            if (!isAdded) return@post

            (requireActivity() as MainActivity).showLoader(false)

            val builder = AlertDialog.Builder(requireActivity())
            builder.setTitle(title)
            builder.setMessage(message)

            builder.setCancelable(true)
            builder.setNegativeButton(
                "OK"
            ) { dialog, id ->
                dialog.dismiss()
                if (finish) {
                    requireActivity().supportFragmentManager.popBackStack()
                }

            }

            builder.create().show()

        }

    }


    override fun onResume() {
        // Runs each time the screen returns to the foreground, including after the verification
        // screen, so the buttons always reflect the current edit_verified value.
        super.onResume()

        val session = requireActivity().getSharedPreferences(requireActivity().packageName + "_preferences",
            Context.MODE_PRIVATE)

        // Only the exact string "true" unlocks editing. Any other stored value, or none, shows
        // only the edit button.
        if (session.getString("edit_verified","") == "true") {
            saveBtn.visibility = View.VISIBLE
            resetPasswordBtn.visibility = View.VISIBLE
            editBtn.visibility = View.GONE
        } else {
            saveBtn.visibility = View.GONE
            resetPasswordBtn.visibility = View.GONE
            editBtn.visibility = View.VISIBLE
        }
    }

    // The edit verification is cleared whenever the screen is left
    override fun onPause() {
        super.onPause()

        val session = requireActivity().getSharedPreferences(requireActivity().packageName + "_preferences",
            Context.MODE_PRIVATE)

        val editor = session.edit()
        editor.putString("edit_verified","")
        editor.commit()
    }

    override fun onStop() {
        // Clears the same flag as onPause. Writing it again only overwrites the value, and
        // anything other than "true" keeps the form locked in onResume.
        super.onStop()

        val session = requireActivity().getSharedPreferences(requireActivity().packageName + "_preferences",
            Context.MODE_PRIVATE)

        val editor = session.edit()
        editor.putString("edit_verified","")
        editor.commit()
    }

    override fun onDestroy() {
        // A third clear of the flag, for when the fragment is destroyed.
        super.onDestroy()

        val session = requireActivity().getSharedPreferences(requireActivity().packageName + "_preferences",
            Context.MODE_PRIVATE)

        val editor = session.edit()
        editor.putString("edit_verified","")
        editor.commit()
    }


    fun hideKeyboard(activity: Activity) {

        // Asks the input method to hide for the window of each editable field. HIDE_NOT_ALWAYS
        // leaves a keyboard open if the user forced it open.
        val imm = activity.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        imm.hideSoftInputFromWindow(firstNameField.windowToken, InputMethodManager.HIDE_NOT_ALWAYS)
        imm.hideSoftInputFromWindow(lastNameField.windowToken, InputMethodManager.HIDE_NOT_ALWAYS)
        imm.hideSoftInputFromWindow(phoneField.windowToken, InputMethodManager.HIDE_NOT_ALWAYS)
    }


}
