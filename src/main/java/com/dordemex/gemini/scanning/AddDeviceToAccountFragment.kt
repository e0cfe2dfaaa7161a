/*
 * Collects a display name for a scanned device and registers it with the user's account.
 * validateBarCode runs during onCreateView. It splits the barcode argument on commas into serial,
 * UID and pop fields and sets validated only when there are exactly three. The add button needs
 * both that flag and a non-empty name before saveDeviceToAccount calls UserAPI.registerDevice with
 * the stored token. The callback's outcome is posted to the main-thread handler, which either
 * saves the device fields to shared preferences and moves to OnboardOneFragment, or shows the
 * error in a dialog.
 */
package com.dordemex.gemini.scanning

import android.content.Context
import android.content.DialogInterface
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.Fragment
import com.dordemex.gemini.R
import com.dordemex.gemini.accountmanagement.RegisterDeviceCallback
import com.dordemex.gemini.accountmanagement.UserAPI
import com.dordemex.gemini.onboarding.OnboardOneFragment
import com.dordemex.gemini.ui.main.SplashActivity
import com.google.android.material.button.MaterialButton

class AddDeviceToAccountFragment : Fragment() {

    /**
     * Read lazily on first use, from the bundle that getInstance attached.
     */
    private val barCode: String by lazy {
        arguments?.getString(ARGUMENT_BARCODE) as String
    }
    /**
     * Bound to the main looper so the registration callback can touch the loader, dialogs and
     * fragment manager from the UI thread whatever thread it runs on.
     */
    private val mHandler = Handler(Looper.getMainLooper())
    lateinit var nameField : EditText
    /**
     * serialId, uId and pop are filled by validateBarCode from split fields 0, 1 and 2.
     */
    var serialId: String = ""
    var uId: String = ""
    var pop: String = ""
    /**
     * Set true only by a three-part barcode and never reset.
     */
    var validated = false

    companion object {
        const val ARGUMENT_BARCODE = "barcode"

        /**
         * Puts the barcode into the arguments under ARGUMENT_BARCODE, where barCode reads it.
         */
        fun getInstance(barcode: String): AddDeviceToAccountFragment {
            val bundle = Bundle()
            bundle.putString(ARGUMENT_BARCODE, barcode)
            return AddDeviceToAccountFragment().apply {
                arguments = bundle
            }
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val view = inflater.inflate(R.layout.fragment_add_device_to_account, container, false)

        nameField = view.findViewById(R.id.add_device_name)
        nameField.setText("")

        val addButton: MaterialButton = view.findViewById(R.id.add_device_button)
        addButton.setOnClickListener {
            // With an unvalidated barcode or an empty name, a click does nothing.
            if (validated)
                if (validateInput()){
                    saveDeviceToAccount()
                }
        }

        validateBarCode()

        return view
    }

    override fun onResume() {
        super.onResume()
    }


    override fun onPause() {
        super.onPause()
    }


    fun validateBarCode() {

        Log.d("BAR ", "CODE: " + barCode)
        if (barCode == null){
            // error
            val builder = AlertDialog.Builder(requireActivity())

            builder.setTitle("No Bar Code Scanned")
            builder.setMessage("Please rescan the barcode to try again.")

            builder.setCancelable(true)
            builder.setNegativeButton("OK", DialogInterface.OnClickListener { dialog, which ->
                dialog.dismiss()
                requireActivity().supportFragmentManager.beginTransaction()
                    .replace(R.id.container, ScanYourDeviceFragment())
                    .commitNow()
            })

            builder.create().show()
        }
        else {
            // Example: "A1,B2,C3" gives serialId "A1", uId "B2", pop "C3". "A1,B2" gives two
            // parts, and Kotlin keeps trailing empties, so "A1,B2,C3," gives four; both of these
            // show the error dialog.
            val barSplit = barCode.split(",")
            if (barSplit.size == 3) {
                // continue - barcode is ok
                serialId = barSplit[0]
                uId = (barSplit[1])
                pop = (barSplit[2])

                // replace with a String argument matches that literal text, not a regex, and
                // removes every occurrence.
                uId = uId.replace("\\u{1B}", "")
                Log.d("UID ", "NOW: " + uId)  // filter out stray escape text that comes through in the scan

                validated = true

            } else {
                val builder = AlertDialog.Builder(requireActivity())

                builder.setTitle("Incorrect Bar Code")
                builder.setMessage("This is not our barcode... Please scan the barcode for the device.")

                builder.setCancelable(true)
                builder.setNegativeButton("OK", DialogInterface.OnClickListener { dialog, which ->
                    dialog.dismiss()
                    // Goes back to the previous back stack entry, leaving validated false.
                    requireActivity().supportFragmentManager.popBackStack()
                })

                builder.create().show()

            }
        }
    }

    fun validateInput() : Boolean{
        // Only the exact empty string is rejected, so a name made only of spaces passes.
        return !nameField.text.toString().equals("")
    }


   fun saveDeviceToAccount(){
       val splashActivity = requireActivity() as SplashActivity
       // The loader is shown before the network call, and each callback branch hides it again.
       splashActivity.showLoader(true)
       // objId and token are read from the preferences file named after the package plus
       // "_preferences".
       val sharedPref = requireActivity().getSharedPreferences(requireActivity().packageName + "_preferences", Context.MODE_PRIVATE)

       val objId = sharedPref.getString("objId",  "")
       val token = sharedPref.getString("token",  "")

       // Logs only whether the token exists, not its value.
       Log.d("OBJID ", "AND TOKEN " + objId + "  " + (if (token.isNullOrEmpty()) "missing" else "present"))


       val userAPI = UserAPI()
       // The name is read from the field when the call starts; the success branch reads it again
       // when saving.
       userAPI.registerDevice(token!!, serialId, uId, nameField.text.toString(), object : RegisterDeviceCallback {
            override fun onCallback(success: Boolean, error: String?) {

                if (success) {
                    mHandler.post {
                        val editor = sharedPref.edit()

                        editor.putString("topic", serialId)
                        editor.putString("deviceUID", uId)
                        editor.putString("deviceHeader", nameField.text.toString())
                        editor.putString("pop", pop)

                        // commit writes synchronously, so the four values are stored before the
                        // fragment is replaced.
                        editor.commit()

                        splashActivity.showLoader(false)
                        // The loader is hidden before the isAdded check so it clears even if this
                        // fragment has left the activity. Navigation is skipped in that case.
                        if (!isAdded) return@post

                        activity!!.supportFragmentManager.beginTransaction()
                            .replace(R.id.container, OnboardOneFragment())
                            .addToBackStack(null)
                            .commit()
                    }

                }
                else
                {
                    Log.d("ERROR ", "STRING " + error)

                    mHandler.post {
                        splashActivity.showLoader(false)
                        // Returns early when the fragment is detached, because requireActivity
                        // would throw.
                        if (!isAdded) return@post

                        val builder = AlertDialog.Builder(requireActivity())

                        builder.setTitle("Device Registration Failed")
                        builder.setMessage(error.toString())

                        builder.setCancelable(true)
                        builder.setNegativeButton(
                            "OK",
                            DialogInterface.OnClickListener { dialog, which ->
                                dialog.dismiss()
                            })

                        builder.create().show()

                    }
                }

            }
        })

    }
}
