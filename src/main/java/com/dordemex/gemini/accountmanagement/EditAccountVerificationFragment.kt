/*
 * Has the user enter a six-digit code and, when it matches a code generated here, records account
 * editing as verified. onCreateView binds six one-character fields and chains them so that typing
 * moves focus forward and clearing moves it back. It reads the email from the shared
 * "<package>_preferences" file for display, then calls createVerificationCode. That method stores
 * a fresh code in verifyCode and sends it with the saved token through UserAPI. The confirm button
 * joins the six fields and compares them with verifyCode; on a match it writes "edit_verified" and
 * pops the back stack.
 */
package com.dordemex.gemini.accountmanagement

import android.app.Activity
import android.content.Context
import android.content.DialogInterface
import android.content.SharedPreferences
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
import android.widget.EditText
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.Fragment

import com.amazonaws.mobileconnectors.cognitoidentityprovider.CognitoUserPool
import com.amazonaws.regions.Regions
import com.dordemex.gemini.MainActivity
import com.dordemex.gemini.R
import com.google.android.material.button.MaterialButton

import java.security.SecureRandom

class EditAccountVerificationFragment : Fragment() {

    /**
     * Bound to the main looper, so the toasts from the code-sending callback run on the UI thread.
     */
    private val mHandler = Handler(Looper.getMainLooper())
    /**
     * Each of the six fields holds one digit of the code. They are lateinit and assigned in
     * onCreateView, so reading them before that throws.
     */
    lateinit var one: EditText
    lateinit var two: EditText
    lateinit var three: EditText
    lateinit var four: EditText
    lateinit var five: EditText
    lateinit var six: EditText

    /**
     * Holds the code the entry must match. Each call to createVerificationCode replaces it, so
     * only the most recently generated code is accepted.
     */
    var verifyCode: String = ""

    /**
     * These containers get the selected-border background once their field holds a character;
     * nothing here switches them back.
     */
    lateinit var wrapperOne: ConstraintLayout
    lateinit var wrapperTwo: ConstraintLayout
    lateinit var wrapperThree: ConstraintLayout
    lateinit var wrapperFour: ConstraintLayout
    lateinit var wrapperFive: ConstraintLayout
    lateinit var wrapperSix: ConstraintLayout

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {

        // Inflate the layout for this fragment
        val view = inflater.inflate(R.layout.fragment_verification, container, false)
        one = view.findViewById(R.id.login_verification_code_field_one)
        two = view.findViewById(R.id.login_verification_code_field_two)
        three = view.findViewById(R.id.login_verification_code_field_three)
        four = view.findViewById(R.id.login_verification_code_field_one_four)
        five = view.findViewById(R.id.login_verification_code_field_five)
        six = view.findViewById(R.id.login_verification_code_field_six)

        val confirmButton: MaterialButton = view.findViewById(R.id.verify_button)
        val newCodeButton: Button = view.findViewById(R.id.new_code)

        val emailTarget: TextView = view.findViewById(R.id.email_target_text)

        wrapperOne = view.findViewById(R.id.login_email_wrapper_rev)
        wrapperTwo = view.findViewById(R.id.login_email_wrapper_rev_two)
        wrapperThree = view.findViewById(R.id.login_email_wrapper_rev_three)
        wrapperFour = view.findViewById(R.id.login_email_wrapper_rev_four)
        wrapperFive = view.findViewById(R.id.login_email_wrapper_rev_five)
        wrapperSix = view.findViewById(R.id.login_email_wrapper_rev_six)

        (requireActivity() as MainActivity).showLoader(false)

        // Focusing the first field makes typing start at the first digit.
        one.requestFocus()
        (requireActivity() as MainActivity).showKeyboard(requireActivity(), one)

        // The token is read from and the verified flag is written to this same preferences file.
        val sharedPref: SharedPreferences = requireActivity().getSharedPreferences(
            requireActivity().packageName + "_preferences", Context.MODE_PRIVATE
        )
        // The stored email is shown in the target text and used as the user name for the pool
        // lookup below.
        val verifyEmail: String? = sharedPref.getString("email", "")
        emailTarget.setText(verifyEmail)

        val emailPoolId = "YOUR_USER_POOL_ID"
        val emailClientId = "YOUR_CLIENT_ID"

// Create a CognitoUserPool object to refer to your user pool
        val emailCognitoUserPool = CognitoUserPool(context, emailPoolId, emailClientId, "", Regions.US_WEST_2)

        val emailUser = emailCognitoUserPool.getUser(verifyEmail)

        (activity as MainActivity).setTitle("Verify Your Account")

        // Listeners are anonymous objects in which `this` is the listener, so they reach the
        // fragment through this reference.
        val fragment = this

        // The first field only moves forward; it has no earlier field to step back to.
        one.addTextChangedListener(object: TextWatcher {
            override fun afterTextChanged(s: Editable?) {}

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

            // s is the field's whole current text, so length 1 means a digit was entered; any
            // other nonzero length changes nothing.
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                if (s?.length == 1) {
                    two.requestFocus()
                    wrapperOne.setBackgroundResource(R.drawable.text_bottom_border_selected)
                }
            }
        })

        // Middle fields follow one pattern: one character moves focus to the next field, and an
        // empty field moves focus back. For example, clearing field three puts focus on field two,
        // so repeated deletes walk backward.
        two.addTextChangedListener(object: TextWatcher {
            override fun afterTextChanged(s: Editable?) {}

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                if (s?.length == 1) {
                    three.requestFocus()
                    wrapperTwo.setBackgroundResource(R.drawable.text_bottom_border_selected)
                } else if (s?.length == 0) {
                    one.requestFocus()
                }
            }
        })

        three.addTextChangedListener(object: TextWatcher {
            override fun afterTextChanged(s: Editable?) {}

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                if (s?.length == 1) {
                    four.requestFocus()
                    wrapperThree.setBackgroundResource(R.drawable.text_bottom_border_selected)
                } else if (s?.length == 0) {
                    two.requestFocus()
                }
            }
        })

        four.addTextChangedListener(object: TextWatcher {
            override fun afterTextChanged(s: Editable?) {}

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                if (s?.length == 1) {
                    five.requestFocus()
                    wrapperFour.setBackgroundResource(R.drawable.text_bottom_border_selected)
                } else if (s?.length == 0) {
                    three.requestFocus()
                }
            }
        })

        five.addTextChangedListener(object: TextWatcher {
            override fun afterTextChanged(s: Editable?) {}

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                if (s?.length == 1) {
                    six.requestFocus()
                    wrapperFive.setBackgroundResource(R.drawable.text_bottom_border_selected)
                } else if (s?.length == 0) {
                    four.requestFocus()
                }
            }
        })

        // The last field has no next field, so on input it drops focus and hides the keyboard
        // instead.
        six.addTextChangedListener(object: TextWatcher {
            override fun afterTextChanged(s: Editable?) {}

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                if (s?.length == 1) {
                    six.clearFocus()
                    wrapperSix.setBackgroundResource(R.drawable.text_bottom_border_selected)
                    fragment.hideKeyboard(fragment.requireActivity())
                } else if (s?.length == 0) {
                    five.requestFocus()
                }
            }
        })

        confirmButton.setOnClickListener {

            // If any field is empty, an alert is shown and no comparison is made.
            if(one.getText().length <= 0 ||two.getText().length <= 0 || three.getText().length <= 0 || four.getText().length <= 0 || five.getText().length <= 0 || six.getText().length <= 0) {
                val builder = AlertDialog.Builder(fragment.requireActivity())
                builder.setTitle("Invalid Code")
                builder.setMessage("Please enter the six digit verification code.")
                builder.setCancelable(true)

                builder.setNegativeButton(
                    "OK",
                    DialogInterface.OnClickListener { dialog, id -> dialog.dismiss() })
                builder.create().show()

            } else {
                // The fields are joined in order, so 1, 2, 3, 4, 5, 6 gives "123456".
                val enteredCode = String.format(
                    "%s%s%s%s%s%s",
                    one.getText().toString(),
                    two.getText().toString(),
                    three.getText().toString(),
                    four.getText().toString(),
                    five.getText().toString(),
                    six.getText().toString()
                )

                // The comparison is against verifyCode held in this fragment.
                if(enteredCode == fragment.verifyCode) {

                    val editor: SharedPreferences.Editor = sharedPref.edit()
                    editor.putString("edit_verified", "true")
                    // commit writes synchronously, so the flag is stored before the fragment is
                    // popped.
                    editor.commit()

                    fragment.requireActivity().supportFragmentManager.popBackStack()

                } else {
                    // On a mismatch the fields keep their contents so the user can correct them.
                    val builder = AlertDialog.Builder(fragment.requireActivity())
                    builder.setTitle("Invalid Code")
                    builder.setMessage("Verification code incorrect. Please enter again.")
                    builder.setCancelable(true)

                    builder.setNegativeButton(
                        "OK",
                        DialogInterface.OnClickListener { dialog, id -> dialog.dismiss() })
                    builder.create().show()
                }
            }
        }

        // Clearing the fields fires each watcher with an empty text, so the backward focus moves
        // run during this reset.
        newCodeButton.setOnClickListener() {

            one.setText("")
            two.setText("")
            three.setText("")
            four.setText("")
            five.setText("")
            six.setText("")

            // Regenerating replaces verifyCode, so a previously sent code stops matching.
            fragment.createVerificationCode()
        }


        // This runs on every view creation, so each time the view is recreated a new code is
        // generated and sent.
        createVerificationCode()

        return view
    }

    /**
     * Focuses the field, asks the fragment's activity for the input method service and shows the
     * soft keyboard. The cursor is then placed at the end of the text. Nothing happens if
     * requestFocus returns false.
     */
    fun EditText.showKeyboard() {
            if (requestFocus()) {
                val imm = (activity?.getSystemService(Context.INPUT_METHOD_SERVICE)) as InputMethodManager
                imm.showSoftInput(this, InputMethodManager.SHOW_IMPLICIT)

                // place cursor at end of text in editText
                this.setSelection(this.text.length)
            }
    }

    fun createVerificationCode() {
        // six-digit code in the range 100000..999999
        verifyCode = (SecureRandom().nextInt(900000) + 100000).toString()
        // Only a fixed message is logged, not the code itself.
        Log.d("VERIFY CODE IS ", "verification code created")


        val sharedPref: SharedPreferences = requireActivity().getSharedPreferences(
            requireActivity().packageName + "_preferences", Context.MODE_PRIVATE
        )
        // The stored token is sent to UserAPI together with the new code.
        val userToken = sharedPref.getString("token", "")

        // Both outcomes are handled by posting to mHandler, so the toast is shown on the main
        // thread.
        UserAPI().createAccountEditCode(userToken!!, verifyCode, object : AccountEditCodeCallback {
            override fun onCallback(success: Boolean, error: String) {

                Log.d("create code ", "fragment callback")
                if(success) {
                    mHandler.post {
                        // The fragment may have been detached before the post runs; in that case
                        // requireContext would throw, so the toast is skipped.
                        if (!isAdded) return@post
                        Toast.makeText(
                            requireContext(),
                            "A verification code has been emailed to you. Please enter it above to edit your account information.",
                            Toast.LENGTH_LONG
                        ).show()
                    }
                } else {
                    // The error string passed to the callback is not shown; a fixed failure
                    // message is displayed instead.
                    mHandler.post {
                        if (!isAdded) return@post
                        Toast.makeText(requireContext(), "The verification code could not be sent. Please try again.", Toast.LENGTH_LONG).show()
                    }
                }
            }
        })
    }

    /**
     * Hides the keyboard using field six's window token, whatever view has focus. HIDE_NOT_ALWAYS
     * leaves a keyboard that was shown with SHOW_FORCED open.
     */
    fun hideKeyboard(activity: Activity) {
        val inputManager = activity.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager

        inputManager.hideSoftInputFromWindow(six.windowToken, InputMethodManager.HIDE_NOT_ALWAYS);
    }
}
