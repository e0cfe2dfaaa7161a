/*
 * Lets the user rename a device from a text field prefilled with nickName. The button sends the
 * new name, along with serialId, uId and the stored token, to UserAPI.registerDevice. The
 * callback's work is posted to the main thread. On success, the name is saved under "deviceHeader"
 * in shared preferences and the back stack is popped. On failure, an alert shows the error text.
 * MainActivity's loader is shown before the request and hidden in both outcomes.
 */
package com.dordemex.gemini.detailviews

import android.content.Context
import android.content.SharedPreferences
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

import com.dordemex.gemini.MainActivity
import com.dordemex.gemini.R
import com.dordemex.gemini.accountmanagement.RegisterDeviceCallback
import com.dordemex.gemini.accountmanagement.UserAPI
import com.google.android.material.button.MaterialButton

class EditDeviceNameFragment : Fragment() {
    /**
     * onCreateView reads nickName and saveDeviceToAccount reads serialId and uId. If nothing
     * assigns them, their empty defaults are sent unchanged.
     */
    var serialId = ""
    var uId = ""
    var pop = ""
    var nickName = ""

    lateinit var nameField: EditText
    /**
     * Bound to the main looper so that callback work, whatever thread it arrives on, can touch
     * views and fragment state.
     */
    private val mHandler: Handler = Handler(Looper.getMainLooper())

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        val v = inflater.inflate(R.layout.fragment_add_device_to_account, container, false)
        (requireActivity() as MainActivity).setTitle("Device Name",true, false,false)
        nameField = v.findViewById(R.id.add_device_name)
        nameField.setText(nickName)
        // Tapping the field clears it, discarding the prefilled name.
        nameField.setOnClickListener {
            nameField.setText("")
        }
        v.findViewById<MaterialButton>(R.id.add_device_button).setOnClickListener {
            saveDeviceToAccount()
        }
        return v
    }

    fun saveDeviceToAccount() {
        val mainActivity = requireActivity() as MainActivity
        mainActivity.showLoader(true)
        val prefs: SharedPreferences = requireActivity().getSharedPreferences(
            requireActivity().packageName + "_preferences",
            Context.MODE_PRIVATE
        )
        val objId = prefs.getString("objId", "")
        // Falls back to an empty string when no token is saved, and the request is still sent with
        // it.
        val token = prefs.getString("token", "")!!
        Log.d("OBJID ", "objId $objId")
        val userApi = UserAPI()
        userApi.registerDevice(
            token,
            serialId,
            uId,
            nameField.text.toString(),
            object : RegisterDeviceCallback {
                override fun onCallback(success: Boolean, error: String?) {
                    if (success) {
                        mHandler.post {
                            val editor = prefs.edit()
                            // The field is read again when the posted block runs, so this stores
                            // the text at that moment rather than the text that was sent.
                            editor.putString("deviceHeader", nameField.text.toString())
                            // commit writes synchronously, so the value is stored before the back
                            // stack is popped.
                            editor.commit()
                            // mainActivity was captured before the request, so the loader can be
                            // hidden even after detach. The isAdded check that follows stops
                            // requireActivity from throwing on a detached fragment.
                            mainActivity.showLoader(false)
                            if (!isAdded) return@post
                            requireActivity().supportFragmentManager.popBackStack()
                        }
                    } else {
                        mHandler.post {
                            mainActivity.showLoader(false)
                            if (!isAdded) return@post
                            val builder: AlertDialog.Builder =
                                AlertDialog.Builder(requireActivity())
                            builder.setTitle("Edit Device Name Failed")
                            // A null error is shown as the text "null", because toString on a
                            // nullable String returns that.
                            builder.setMessage(error.toString())
                            builder.setCancelable(true)
                            builder.setNegativeButton("OK") { dialog, which ->
                                dialog.dismiss()
                            }
                            builder.create().show()
                        }
                    }
                }
            })
    }
}
