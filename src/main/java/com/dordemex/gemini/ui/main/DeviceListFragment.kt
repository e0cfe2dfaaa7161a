/*
 * Shows the user's devices in a RecyclerView and lets the user add, rename or delete them. The
 * list starts from the optional "devices" argument and is replaced by a fresh UserAPI fetch on
 * every start. The row click listeners find their Device by the Int tag on the clicked view, used
 * as an index into deviceList. While the fragment is resumed, a broadcast receiver turns
 * "subscriptionSuccess" messages into Payloads and marks the matching device online. The token and
 * topic are read from the app's private "_preferences" SharedPreferences, and deleting the
 * subscribed device clears the stored topic.
 */
package com.dordemex.gemini.ui.main

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.dordemex.gemini.MainActivity
import com.dordemex.gemini.R
import com.dordemex.gemini.accountmanagement.DeleteDeviceFromListCallback
import com.dordemex.gemini.accountmanagement.FetchDeviceListCallback
import com.dordemex.gemini.accountmanagement.UserAPI
import com.dordemex.gemini.adapters.DeviceListAdapter
import com.dordemex.gemini.detailviews.EditDeviceNameFragment
import com.dordemex.gemini.models.Device
import com.dordemex.gemini.models.Payload
import com.dordemex.gemini.utilities.GlobalStatus
import com.google.gson.Gson

class DeviceListFragment: Fragment() {
    /**
     * The fetch callback replaces this list wholesale, and a new adapter is built over it each
     * time. The listeners always index whichever list is current.
     */
    var deviceList = ArrayList<Device>()
    lateinit var currentPayload: Payload
    lateinit var recyclerView: RecyclerView
    /**
     * Posts to the main looper, so UI work from network and receiver callbacks runs on the main
     * thread.
     */
    val mHandler = Handler(Looper.getMainLooper())

    /**
     * Maps a serial number to "true" for each device reported by a subscription message. This
     * class only adds entries and passes the whole map to GlobalStatus.
     */
    private var devicesStatus = HashMap<String, String>()

    companion object {
        fun getInstance(): DeviceListFragment {
            return DeviceListFragment()
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.fragment_device_list, container, false)
        recyclerView=  view.findViewById(R.id.device_list_recycler);
        recyclerView.setLayoutManager(LinearLayoutManager(requireContext()))
        val dividerItemDecoration = DividerItemDecoration(context, RecyclerView.VERTICAL)
        dividerItemDecoration.setDrawable(requireContext().getDrawable(R.drawable.device_list_spacer)!!)
        recyclerView.addItemDecoration(dividerItemDecoration)
        // A missing "payload" argument makes this non-null cast throw, so callers must always
        // supply one.
        currentPayload = requireArguments().getSerializable("payload") as Payload
        // Without a "devices" argument the recycler gets no adapter until fetchDeviceList returns
        // a non-empty list.
        if (requireArguments().getSerializable("devices") != null) {
            deviceList = requireArguments().getSerializable("devices") as ArrayList<Device>
            recyclerView.adapter = DeviceListAdapter(deviceList, clickListener, deleteListener, editListener, currentPayload)
        }
        (requireActivity() as MainActivity).setTitle("Devices", true, false, false)
        // Adding a device hands off to SplashActivity with the "fromMain" extra set to true.
        view.findViewById<Button>(R.id.add_device_button)!!.setOnClickListener {
            val intent = Intent(requireActivity(), SplashActivity::class.java).apply {
                this.putExtra("fromMain", true)

            }
            startActivity(intent)

        }

        return view
    }

    override fun onStart() {
        super.onStart()
        // Fetching in onStart reloads the list whenever the fragment becomes visible again, for
        // example after returning from SplashActivity.
        fetchDeviceList()
    }

    override fun onResume() {
        super.onResume()
        val filter = IntentFilter("subscriptionSuccess")
        // From API 33 a receiver can be registered with an export flag. RECEIVER_NOT_EXPORTED
        // limits delivery to broadcasts sent from within this app; below 33 the app's own signature
        // permission, which the sender must hold, does the same.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            requireContext().registerReceiver(broadcastReceiver, filter, Context.RECEIVER_NOT_EXPORTED)
        } else {
            requireContext().registerReceiver(broadcastReceiver, filter, requireContext().packageName + ".DYNAMIC_RECEIVER_NOT_EXPORTED_PERMISSION", null)
        }
    }

    fun getSubscriptionData(){
        val sharedPreferences = requireActivity().getSharedPreferences(requireActivity().packageName + "_preferences", Context.MODE_PRIVATE)
        val topic = sharedPreferences!!.getString("topic","")!!
        if(topic.count() > 0) {
            Log.d("CALL ", "CONNECT")
        }

        for(device in deviceList){
            Log.d("DEVICE SERIAL ", "AND TOPIC: " + device.serialNumber  + "  " + topic)
            if (device.serialNumber == topic){
            }

        }

    }
    /**
     * Pairs with the registration in onResume, so broadcasts are handled only while the fragment
     * is resumed.
     */
    override fun onPause() {
        super.onPause()
        try {
            // Android throws IllegalArgumentException if the receiver is not registered. It is
            // swallowed so that a pause without a matching registration does not crash.
            requireContext().unregisterReceiver(broadcastReceiver)
        } catch (e: IllegalArgumentException) {

        }
    }

    fun fetchDeviceList(){
        val sharedPreferences = requireActivity().getSharedPreferences(requireActivity().packageName + "_preferences", Context.MODE_PRIVATE)
        // A missing token yields the default "", so the !! below does not throw and an empty token
        // is sent.
        val userToken = sharedPreferences!!.getString("token", "")
        val userAPI = UserAPI()
        userAPI.getDevices(userToken!!, object : FetchDeviceListCallback{
            override fun onCallback(devices: ArrayList<Device>?,success: Boolean, error: String?) {
                if (success){
                    // An empty result leaves the previous list and adapter untouched. A successful
                    // call is assumed to carry a non-null list.
                    if (devices!!.size > 0) {
                        deviceList = devices
                        // The callback may arrive off the main thread, so the adapter swap is run
                        // on the UI thread. If the fragment is detached, activity is null and the
                        // update is dropped.
                        activity?.runOnUiThread(java.lang.Runnable {
                           recyclerView.adapter = DeviceListAdapter(deviceList, clickListener, deleteListener, editListener, currentPayload)
                        })
                        mHandler.post {
                            Log.d("IN ", "SUCCESS DEVICE FETCH ")
                        }
                    } else{
                        mHandler.post {
                            Log.d("IN ", "FAILED DEVICE FETCH ")
                        }
                    }
                } else {
                    mHandler.post {
                        Log.d("IN ", "FAILED DEVICE FETCH ")
                    }
                }
            }
        })
    }

    val clickListener = View.OnClickListener { view ->

    }

    /**
     * Copies the row's nickname, serial and uID as strings into the edit screen. A null field
     * becomes the text "null".
     */
    val editListener = View.OnClickListener { view ->
        val device: Device = deviceList.get(view.tag as Int)
        val editDeviceNameFragment = EditDeviceNameFragment()
        editDeviceNameFragment.nickName = device.nickname.toString()
        editDeviceNameFragment.serialId = device.serialNumber.toString()
        editDeviceNameFragment.uId = device.uID.toString()
        val fragmentManager = requireActivity().supportFragmentManager
        // Replacing the container and adding the "device_list" back-stack entry means Back returns
        // to this list.
        fragmentManager
            .beginTransaction()
            .addToBackStack("device_list")
            .replace(R.id.container, editDeviceNameFragment, "")
            .commit()
    }

    /**
     * The token and topic are read when the row is tapped, before the dialog opens, so the delete
     * uses those values even if they change while the dialog is up.
     */
    val deleteListener = View.OnClickListener { view ->
        val device: Device = deviceList.get(view.tag as Int)
        val sharedPreferences = requireActivity().getSharedPreferences(requireActivity().packageName + "_preferences", Context.MODE_PRIVATE)
        val userToken = sharedPreferences!!.getString("token", "")!!
        val topic = sharedPreferences!!.getString("topic","")!!

        val builder = AlertDialog.Builder(requireActivity())
        builder.setTitle("Gemini")
        builder.setMessage("If you delete this device, new procedure count and live information will not be shown on the Desktop Dashboard. Do you want to delete this device?")
        builder.setCancelable(true)

        builder.setPositiveButton(
            "Yes"
        ) { dialog, id ->
            val mainActivity = requireActivity() as MainActivity
            mainActivity.showLoader(true)
            val userAPI = UserAPI()
            // The serial number and uID must both be non-null. The result comes back through the
            // callback below, which hides the loader in both branches.
            userAPI.deleteDeviceFromAccount(token = userToken, deviceSerialNumber = device.serialNumber!!, deviceId = device.uID!!,
                object : DeleteDeviceFromListCallback{
                    override fun onCallback(success: Boolean, error: String) {
                        if (success){
                            mHandler.post {
                                mainActivity.showLoader(false)
                                // Removes the first element equal to the deleted device, then
                                // redraws the whole list.
                                deviceList.remove(device)
                                recyclerView.adapter!!.notifyDataSetChanged()
                                Log.d("DEVICE NUMBER ", "AND TOPIC " + device.serialNumber + "    " + topic)
                                // Clear the stored topic when the deleted device was the subscribed one
                                if (device.serialNumber == topic){
                                    val editor = sharedPreferences.edit();
                                    editor.putString("topic", "")
                                    // commit writes synchronously, so the cleared topic is on disk
                                    // before this post finishes.
                                    editor.commit()
                                }

                            }
                        } else {
                            mHandler.post {
                                mainActivity.showLoader(false)
                                // requireActivity would throw once the fragment is detached, so
                                // the error dialog is skipped in that case.
                                if (!isAdded) return@post
                                val builder = AlertDialog.Builder(requireActivity())
                                builder.setTitle("Error Deleting Device")
                                builder.setMessage(error)
                                builder.setCancelable(true)
                                builder.setNegativeButton(
                                    "Cancel"
                                ) { dialog, id ->
                                    dialog.dismiss()
                                }
                                val alert = builder.create()
                                alert.show()
                            }
                        }
                    }

                })
        }


            builder.setNegativeButton(
                "Cancel"
            ) { dialog, id -> dialog.dismiss() }

            val alert = builder.create()
            alert.show()

    }
    /**
     * Handles subscription messages only between onResume and onPause.
     */
    val broadcastReceiver: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            with(intent) {
                if (intent != null && intent.action == "subscriptionSuccess" && intent.getStringExtra("deviceMessage") != null) {
                    // Only messages whose text contains "Mercury" are parsed as Payload JSON.
                    // Other messages are ignored.
                    if (intent.getStringExtra("deviceMessage")!!.contains("Mercury")) {
                        val gson = Gson()
                        val receivedPayload = gson.fromJson(intent.getStringExtra("deviceMessage"), Payload::class.java)
                        Log.d("PAYLOAD ", "SERIAL NUM: " + receivedPayload.serial_num)

                        if (receivedPayload.serial_num != null) {
                            // The status is recorded whenever serial_num is present, even if no
                            // listed device matches it.
                            devicesStatus[receivedPayload.serial_num!!] = "true"
                            GlobalStatus.setCurrentStatus(devicesStatus)
                            mHandler.post {
                                // Only the first device with the same serial is updated. The
                                // redraw happens only on a change: a device whose isOnline is null
                                // or false becomes true and triggers one notify, while a second
                                // message for the same serial finds it already true and does
                                // nothing.
                                if (deviceList.size > 0) {
                                    val matchingDevices =
                                        deviceList.filter { device -> device.serialNumber == receivedPayload.serial_num }
                                    if (matchingDevices.size > 0) {
                                        val currentDevice = matchingDevices[0]
                                        if (currentDevice.isOnline == null || !currentDevice.isOnline!!) {
                                            currentDevice.isOnline = true
                                            recyclerView.adapter!!.notifyDataSetChanged()
                                        }
                                    }
                                }
                            }
                        }
                    }
                }

            }
        }
    }
}
