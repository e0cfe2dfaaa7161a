/*
 * Shows one device's status from a serialized Payload passed in the fragment arguments, then keeps
 * that screen current with broadcasts while the fragment is resumed. onCreateView binds every
 * view, reads the account name and topic from shared preferences, reads the payload, "multiple"
 * and "devices" arguments, and renders through setUI. onResume registers a receiver for
 * "subscriptionSuccess" and onPause removes it. Each broadcast carries a JSON payload whose
 * serial_num must equal the stored topic before it replaces currentPayload and setUI runs again.
 * The change-device button opens DeviceListFragment with the current payload and the known
 * devices.
 */
package com.dordemex.gemini.detailviews

import android.content.BroadcastReceiver
import android.content.Context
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
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.Fragment

import com.dordemex.gemini.MainActivity
import com.dordemex.gemini.R
import com.dordemex.gemini.models.Device
import com.dordemex.gemini.models.Payload
import com.dordemex.gemini.ui.main.DeviceListFragment
import com.google.android.material.button.MaterialButton
import com.google.gson.Gson

class StatusFragment : Fragment() {
    /**
     * The no-argument Handler binds to the looper of the thread that constructs the fragment; the
     * receiver posts its UI updates through it.
     */
    private val mHandler = Handler()
    /**
     * Filled from the "topic" preference in onCreateView and compared against the serial_num of
     * each incoming payload; it is empty until then.
     */
    var currentTopic = ""
    /**
     * Set in onCreateView and replaced by the receiver; reading it earlier throws
     * UninitializedPropertyAccessException.
     */
    lateinit var currentPayload: Payload
    var showMultiple = false
    /**
     * Replaced by the "devices" argument when one is present, and passed on to DeviceListFragment
     * only when it is non-empty.
     */
    var deviceList: ArrayList<Device> = ArrayList()
    lateinit var serialNumberView: TextView
    lateinit var accountNameView: TextView
    lateinit var batchView: TextView
    lateinit var wifiStatusLabel: TextView
    lateinit var batteryLevelView: TextView
    lateinit var batteryVoltageView: TextView
    lateinit var batteryCurrentView: TextView
    lateinit var batteryEmptyView: TextView
    lateinit var eightTenUsageView: TextView
    lateinit var nineEightyUsageView: TextView
    lateinit var eightTenCalibrationLabel: TextView
    lateinit var nineEightyCalibrationLabel: TextView
    lateinit var dualCalibrationLabel: TextView
    lateinit var sdWrapper: ConstraintLayout
    lateinit var sdCardView: TextView
    lateinit var bluetoothSignalView: TextView
    lateinit var wifiCheckmark: ImageView
    lateinit var sdCardCheckmark: ImageView
    lateinit var bluetoothCheckmark: ImageView
    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // Inflate the layout for this fragment
        val view = inflater.inflate(R.layout.fragment_status, container, false)

        serialNumberView = view.findViewById(R.id.serial_number_text)
        accountNameView = view.findViewById(R.id.account_name_text)
        batchView = view.findViewById(R.id.batch_text)
        wifiStatusLabel = view.findViewById(R.id.wifi_text)
        wifiCheckmark = view.findViewById(R.id.wifi_check_icon)
        batteryLevelView = view.findViewById(R.id.battery_level_text)
        batteryVoltageView = view.findViewById(R.id.battery_voltage_text)
        batteryCurrentView = view.findViewById(R.id.battery_current_text)
        batteryEmptyView = view.findViewById(R.id.battery_empty_text)
        eightTenUsageView = view.findViewById(R.id.eight_ten_life_label)
        nineEightyUsageView = view.findViewById(R.id.nine_eighty_label)
        eightTenCalibrationLabel = view.findViewById(R.id.eight_ten_number_text)
        nineEightyCalibrationLabel = view.findViewById(R.id.nine_ten_number_text)
        dualCalibrationLabel = view.findViewById(R.id.dual_number_text)
        sdWrapper = view.findViewById(R.id.status_sd_wrapper)
        sdCardView = view.findViewById(R.id.sd_text)
        bluetoothSignalView = view.findViewById(R.id.bluetooth_text)
        sdCardCheckmark = view.findViewById(R.id.sd_check_icon)
        bluetoothCheckmark = view.findViewById(R.id.bluetooth_check_icon)

        // packageName + "_preferences" is the same file name that the default PreferenceManager
        // preferences use.
        val pref = requireActivity().getSharedPreferences(requireActivity().packageName + "_preferences", Context.MODE_PRIVATE)
        // The "payload" argument is required; a missing entry makes this cast throw.
        currentPayload = requireArguments().getSerializable("payload") as Payload
        // getString is typed as nullable, so !! is needed here; with a default of "", a missing
        // key yields "".
        val accountName = pref.getString("deviceHeader", "")!!
        currentTopic = pref.getString("topic", "")!!
        (requireActivity() as MainActivity).setTitle("Status", true, false, false)

        // The SD section is hidden on every path; nothing in this class makes it visible.
        sdWrapper.visibility = View.GONE

        accountNameView.text = accountName
        serialNumberView.text = currentPayload.serial_num
        val changeDevice = view.findViewById<MaterialButton>(R.id.status_change_device_button)
        changeDevice.setOnClickListener {
            val fragmentManager = requireActivity().supportFragmentManager
            val bundle = Bundle()
            bundle.putSerializable("payload", currentPayload)

            // The "devices" key is added only when the list is non-empty, so DeviceListFragment
            // receives no such key otherwise.
            if (deviceList.size > 0) {
                bundle.putSerializable("devices", deviceList)
            }
            val deviceListFragment = DeviceListFragment()
            deviceListFragment.arguments = bundle
            // addToBackStack lets Back return to this status screen.
            fragmentManager.beginTransaction()
                .addToBackStack(null)
                .replace(R.id.container, deviceListFragment)
                .commit()
        }
        // The "multiple" argument is required, and a missing key throws at !!. Only the exact
        // string "true" shows the button. INVISIBLE keeps the button's space in the layout, unlike
        // GONE.
        val multiple = requireArguments().getString("multiple")!!
        if (requireArguments().getSerializable("devices") != null) {
            deviceList = requireArguments().getSerializable("devices") as ArrayList<Device>
        }
        if (multiple == "true") {
            changeDevice.visibility = View.VISIBLE
        } else {
            changeDevice.visibility = View.INVISIBLE
        }
        // setUI writes to the lateinit views, so it has to run after all of them are bound above.
        setUI()
        return view
    }

    /**
     * Rewrites the labels from currentPayload; it runs once at creation and again for each
     * accepted broadcast, so it must run on the UI thread after onCreateView.
     */
    fun setUI() {
        Log.d("SETTING ", "UI")
        batchView.text = currentPayload.batch

        // A null value or one equal to Int 0 shows Disconnected in red and hides the check icon;
        // any other value shows Connected.
        if (currentPayload.wifi == null || currentPayload.wifi!!.equals(0)) {
            wifiStatusLabel.text = "Disconnected"
            wifiStatusLabel.setTextColor(resources.getColor(android.R.color.holo_red_dark))
            wifiCheckmark.visibility = View.GONE
        } else {
            wifiStatusLabel.text = "Connected"
            wifiStatusLabel.setTextColor(resources.getColor(R.color.successGreen))
            wifiCheckmark.visibility = View.VISIBLE
        }

        if (currentPayload.ble == null || currentPayload.ble!!.equals(0)) {
            bluetoothSignalView.text = "Disconnected"
            bluetoothSignalView.setTextColor(resources.getColor(android.R.color.holo_red_dark))
            bluetoothCheckmark.visibility = View.GONE
        } else {
            bluetoothSignalView.text = "Connected"
            bluetoothSignalView.setTextColor(resources.getColor(R.color.successGreen))
            bluetoothCheckmark.visibility = View.VISIBLE
        }

        // Millivolts become volts, so v = 3700 shows "3.7V"; a null v shows "1V".
        batteryVoltageView.text =
            String.format("%sV", if (currentPayload.v == null) "1" else currentPayload.v!! / 1000.0)
        // The value is shown unscaled with an mA suffix; null shows "1mA".
        batteryCurrentView.text = String.format("%smA", if (currentPayload.i == null) "1" else currentPayload.i)
        // A null value shows "Life 1" in place of a number.
        if (currentPayload.life810 != null) {
            eightTenUsageView.text = String.format("810: Life %s", currentPayload.life810)
        } else {
            eightTenUsageView.text = String.format("810: Life 1")
        }

        if (currentPayload.life980 != null) {
            nineEightyUsageView.text = String.format("980: Life %s", currentPayload.life980)
        } else {
            nineEightyUsageView.text = String.format("980: Life 1")
        }

        // The sign picks the colour: 0 or above is green and negative is red, so -3 shows "-3" in
        // red. Null only clears the text and leaves the previous colour.
        if (currentPayload.cal810 != null) {
            if (currentPayload.cal810!! >= 0) {
                eightTenCalibrationLabel.text = currentPayload.cal810!!.toString()
                eightTenCalibrationLabel.setTextColor(resources.getColor(R.color.successGreen))
            } else {
                eightTenCalibrationLabel.text = currentPayload.cal810!!.toString()
                eightTenCalibrationLabel.setTextColor(resources.getColor(android.R.color.holo_red_dark))
            }
        } else {
            eightTenCalibrationLabel.text = ""
        }
        if (currentPayload.cal980 != null) {
            if (currentPayload.cal980!! >= 0) {
                nineEightyCalibrationLabel.text = currentPayload.cal980!!.toString()
                nineEightyCalibrationLabel.setTextColor(resources.getColor(R.color.successGreen))
            } else {
                nineEightyCalibrationLabel.text = currentPayload.cal980!!.toString()
                nineEightyCalibrationLabel.setTextColor(resources.getColor(android.R.color.holo_red_dark))
            }
        } else {
            nineEightyCalibrationLabel.text = ""
        }
    }

    /**
     * Registered in onResume and unregistered in onPause, so updates arrive only while this
     * fragment is resumed.
     */
    val broadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent?) {
            if (intent == null)
                return
            // The filter already limits the receiver to this action; this check guards direct
            // calls as well.
            if (intent.action == "subscriptionSuccess") {
                if (intent.getStringExtra("deviceMessage") != null) {
                    val gson = Gson()
                    val payload =
                        gson.fromJson<Payload>(intent.getStringExtra("deviceMessage"), Payload::class.java)
                    Log.d("PAYLOAD ", "SERIAL NUM: " + payload.serial_num)
                    // Payloads for other devices are dropped; with topic "A1", a message whose
                    // serial_num is "B2" or null returns here.
                    if (payload.serial_num != null && payload.serial_num == currentTopic) {
                    } else {
                        return
                    }
                    // Posting moves the assignment and the view update onto the handler's looper,
                    // so they do not run inside onReceive.
                    mHandler.post {
                        currentPayload = payload
                        setUI()
                    }

                }
            }

        }
    }

    override fun onResume() {
        super.onResume()
        val receiverFilter = IntentFilter("subscriptionSuccess")
        // The overload taking an export flag exists only from API 33; RECEIVER_NOT_EXPORTED limits
        // delivery to broadcasts from this app. Below 33 the app's own signature permission, which
        // the sender must hold, does the same.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            requireContext().registerReceiver(
                broadcastReceiver,
                receiverFilter,
                Context.RECEIVER_NOT_EXPORTED
            )
        } else {
            requireContext().registerReceiver(broadcastReceiver, receiverFilter, requireContext().packageName + ".DYNAMIC_RECEIVER_NOT_EXPORTED_PERMISSION", null)
        }
    }

    override fun onPause() {
        super.onPause()
        try {
            // unregisterReceiver throws IllegalArgumentException when the receiver is not
            // registered, and that case is ignored here.
            requireContext().unregisterReceiver(broadcastReceiver)
        } catch (exception: IllegalArgumentException) {

        }
    }
}
