/*
 * Runs a firmware install screen for a connected device. The install button asks for confirmation
 * in a dialog. On OK it publishes through AWSManager using the topic and deviceUID stored in
 * preferences, and arms a 45-second timeout. Progress returns as "subscriptionSuccess" broadcasts
 * whose JSON deviceMessage carries an updating percentage, which is passed to setProgress on
 * mHandler. Reaching 100 shows the finished state and leaves the screen, while no progress before
 * the timeout shows the retry state.
 */
package com.dordemex.gemini.detailviews

import android.content.BroadcastReceiver
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.IntentFilter
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.Fragment

import com.dordemex.gemini.R
import com.dordemex.gemini.aws.AWSManager
import com.dordemex.gemini.models.Payload
import com.google.android.material.button.MaterialButton
import com.google.gson.Gson

class InstallUpdateFragment : Fragment() {
    lateinit var progressBar: ProgressBar
    lateinit var installBtn : MaterialButton
    lateinit var completeBtn: MaterialButton
    lateinit var retryBtn: MaterialButton
    lateinit var progressText: TextView
    lateinit var checkmark : ImageView
    /**
     * Set to true when the dialog's OK is pressed, and cleared only when the timeout finds no
     * progress; while it is true, taps on the install button open no dialog.
     */
    private var installing = false
    /**
     * Created without a looper argument, so it runs on the looper of the thread that builds the
     * fragment; the timeout, the progress updates and the back-stack pop all go through it.
     */
    private val mHandler = Handler()
    /**
     * Last percentage received from the device; the timeout treats the install as failed only
     * while this is still below 1.
     */
    private var progress = 0
    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        val view: View = inflater.inflate(R.layout.fragment_install_update, container, false)

        progressBar = view.findViewById<View>(R.id.install_progress) as ProgressBar
        progressBar.progress = 0
        progressBar.visibility = View.INVISIBLE
        installBtn = view.findViewById<View>(R.id.install_button) as MaterialButton
        completeBtn = view.findViewById<View>(R.id.install_complete_button) as MaterialButton
        retryBtn = view.findViewById<View>(R.id.retry_install_button) as MaterialButton
        progressText = view.findViewById<View>(R.id.install_progress_text) as TextView
        checkmark = view.findViewById<View>(R.id.install_checkmark) as ImageView
        progressText.visibility = View.INVISIBLE
        checkmark.visibility = View.INVISIBLE
        completeBtn.visibility = View.INVISIBLE
        retryBtn.visibility = View.INVISIBLE


        // The arguments must hold a Payload under "payload"; requireArguments throws when there
        // are no arguments, and the cast throws when the entry is missing or of another type.
        val payload: Payload = requireArguments().getSerializable("payload") as Payload
        installBtn.setOnClickListener {
            if (!installing) {
                // Shortens fw_up for display: with exactly one dot it keeps the part before the
                // dot plus at most two characters after it, so "1.234" shows as "1.23" and "1.2"
                // stays "1.2"; with no dot or several dots only the first part remains, so "1.2.3"
                // shows as "1"; fw_up must be non-null.
                var fwString = payload.fw_up
                val splitVer = fwString!!.split(".")
                if (splitVer.count() == 2 ) {
                    fwString = splitVer[0] + "." + splitVer[1].first()
                    if(splitVer[1].count() > 1)
                        fwString += splitVer[1][1]
                } else
                    fwString = splitVer[0]
                val builder = AlertDialog.Builder(requireActivity())
                builder.setTitle("New firmware available")
                builder.setMessage(String.format("Firmware revision: %s\nAre you sure you would like to update?",fwString))
                builder.setCancelable(true)
                builder.setPositiveButton("OK",
                    DialogInterface.OnClickListener { dialog, which ->
                        dialog.dismiss()
                        // Arouse automatic update prompt on a device
                        installing = true
                        installBtn.isEnabled = false
                        installBtn.isClickable = false
                        installBtn.setText(R.string.installing)
                        progressBar.visibility = View.VISIBLE
                        progressText.visibility = View.VISIBLE
                        val settings =
                            requireActivity().getSharedPreferences(requireActivity().packageName + "_preferences", Context.MODE_PRIVATE)
                        val topic = settings.getString("topic", "")
                        val uid = settings.getString("deviceUID", "")
                        Log.d("DEVICE UID "," AND TOPIC $uid     $topic")
                        AWSManager.getInstance(requireContext()).publishToTopic(uid, topic)
                        // Fires 45 000 ms after the publish. If no update of at least 1% has
                        // arrived, the retry state is shown and installing is cleared; otherwise
                        // installing stays true and the button stays disabled.
                        mHandler.postDelayed({
                            if (progress < 1){
                                updateFailed()      // Handles timeout without response
                            installing = false
                            }
                        }, 45 * 1000)
                    })
                builder.setNegativeButton("Cancel",
                    DialogInterface.OnClickListener { dialog, which -> dialog.dismiss() })
                builder.create().show()

            }
        }

        retryBtn.setOnClickListener {
            }


        return view
    }

    /**
     * Only the updating field of the parsed Payload is used; messages without it, or without a
     * deviceMessage extra, are ignored.
     */
    val broadcastReceiver: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            // Check action just to be on the safe side.
            Log.d("RECEIVING IN ","INSTALL ")
            if (intent != null && intent.action == "subscriptionSuccess") {
                if (intent.getStringExtra("deviceMessage") != null) {
                    val gson = Gson()
                    val payload = gson.fromJson<Payload>(
                        intent.getStringExtra("deviceMessage"),
                        Payload::class.java
                    )
                    if (payload.updating != null) {
                        // Posted to mHandler so the view changes run on its looper instead of
                        // inside onReceive; progress is stored after the UI update so the timeout
                        // can see it.
                        mHandler.post {
                            kotlin.run {
                                Log.d("UPDATING ", "COUNT " + payload.updating)
                                setProgress(payload.updating!!)
                                progress = payload.updating!!
                            }
                        }
                    }

                }
            }
        }
    }


    /**
     * Swaps the install button for retry and removes the percentage text; the progress bar keeps
     * its last value and stays visible.
     */
    fun updateFailed(){
        installBtn.visibility = View.INVISIBLE
        progressText.visibility = View.GONE
        retryBtn.visibility = View.VISIBLE
    }

    /**
     * For example, 42 gives "42% Complete". Only exactly 100 switches to the finished state, and
     * it pops the activity's back stack 3000 ms later.
     */
    fun setProgress(update: Int) {

        progressBar.progress = update
        progressText.text = String.format("%d%% Complete",update)
        if(update == 100){
            installBtn.visibility = View.INVISIBLE
            progressBar.visibility = View.INVISIBLE
            progressText.visibility = View.INVISIBLE
            checkmark.visibility = View.VISIBLE
            completeBtn.visibility = View.VISIBLE
            mHandler.postDelayed({
                requireActivity().supportFragmentManager.popBackStack()
            }, 3 *1000)
        }
    }

    override fun onResume() {
        super.onResume()
        // Registered in onResume and removed in onPause, so updates are missed while paused.
        // RECEIVER_NOT_EXPORTED, available from API 33, keeps other apps from delivering this
        // action; below 33 the app's own signature permission, which the sender must hold, does.
        val filter = IntentFilter("subscriptionSuccess");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
            requireContext().registerReceiver(broadcastReceiver, filter, Context.RECEIVER_NOT_EXPORTED)
        else
            requireContext().registerReceiver(broadcastReceiver, filter, requireContext().packageName + ".DYNAMIC_RECEIVER_NOT_EXPORTED_PERMISSION", null)
    }
    override fun onPause() {
        super.onPause()
        // unregisterReceiver throws IllegalArgumentException for a receiver that is not
        // registered; the exception is swallowed so that onPause cannot crash here.
        try {
            requireContext().unregisterReceiver(broadcastReceiver)
        } catch (e: IllegalArgumentException) {
        }
    }
}
