/*
 * Drives the app's main menu screen: a two-column grid of tiles, each carrying an Int tag that one
 * shared click listener maps to a dialog, a browser link, a logout or a detail fragment pushed
 * onto the back stack in R.id.container. On resume it registers a receiver for
 * "subscriptionSuccess" broadcasts, reads the stored topic from the app's "_preferences" file and
 * fetches the account's device list. The fetch callback picks the current device, writes its
 * topic, header, UID, warranty and shipment fields back to preferences and asks AWSManager to
 * connect to that topic. Each broadcast message for the current topic refills deviceData, rebuilds
 * the adapter in its green state and restarts a 12-second check that turns it grey again once
 * payloads stop. deviceData, deviceList, currentTopic, isGreen and devicesStatus are shared by
 * these paths, and the status map is published through GlobalStatus so a later resume can restore
 * the green state.
 */
package com.dordemex.gemini.ui.main

import android.content.BroadcastReceiver
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.IntentFilter
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.graphics.Color
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.amazonaws.mobileconnectors.cognitoidentityprovider.CognitoUserPool
import com.amazonaws.regions.Regions
import com.dordemex.gemini.MainActivity
import com.dordemex.gemini.R
import com.dordemex.gemini.accountmanagement.FetchDeviceListCallback
import com.dordemex.gemini.accountmanagement.UserAPI
import com.dordemex.gemini.accountmanagement.WifiProvisionedCallback
import com.dordemex.gemini.adapters.MainMenuAdapter
import com.dordemex.gemini.aws.AWSManager
import com.dordemex.gemini.detailviews.DashboardFragment
import com.dordemex.gemini.detailviews.EditAccountFragment
import com.dordemex.gemini.detailviews.InstallUpdateFragment
import com.dordemex.gemini.detailviews.MobileWarrantyFragment
import com.dordemex.gemini.detailviews.VideoFragment
import com.dordemex.gemini.models.Device
import com.dordemex.gemini.models.Payload
import com.dordemex.gemini.utilities.GlobalStatus
import com.google.gson.Gson
import com.khoiron.actionsheets.ActionSheet
import com.khoiron.actionsheets.callback.ActionSheetCallBack
import java.util.Locale

/**
 * Every adapter built here is handed the same deviceData list and itemClickListener; only the
 * warranty and green flags change between rebuilds.
 */
class MainMenuFragment : Fragment() {
    /**
     * Passed to MainMenuAdapter. It is set true when the stored warrantyLength is nonzero, and the
     * device fetch recomputes it with its own rule, which wants a length of at least 2.
     */
    var hasWarranty: Boolean = false
    /**
     * Assigned in onCreateView; any method that swaps the adapter needs the view to have been
     * created first, as reading a lateinit field before that throws.
     */
    lateinit var recyclerView: RecyclerView

    /**
     * Shown only by the provisioning path of onResume, together with progressText, and hidden by
     * the first matching payload, by the 10-second timer or by a normal resume.
     */
    lateinit var progressBar: ProgressBar
    lateinit var progressText: TextView

    /**
     * The latest 12-second connection check posted on handler, kept so a newer payload or onPause
     * can remove it.
     */
    var runnable: Runnable? = null
    /**
     * Same list instance given to each adapter. The receiver clears it on every
     * subscriptionSuccess broadcast and adds at most one payload, so it holds zero or one entry
     * after each; tags 4 and 21 read index 0.
     */
    var deviceData: ArrayList<Payload> = ArrayList<Payload>()
    /**
     * Created with the looper of the thread that constructs the fragment; posts through it run
     * adapter, preference and view work from the receiver and network callbacks on that thread.
     */
    private val mHandler: Handler = Handler()
    /**
     * Delay in milliseconds between runs of refreshDevicesTask, which reschedules itself with it.
     */
    var milliseconds: Long = 10000
    /**
     * Serial number of the selected device, read from the "topic" preference; only payloads whose
     * serial_num equals it are shown, and it is the topic passed to AWSManager.
     */
    var currentTopic: String = ""
    /**
     * Copied from the one-shot "isfromProvisioning" preference in onCreateView and cleared in
     * onPause, so only the resume right after that view was created notifies the server and shows
     * the progress text.
     */
    var fromProvisioning: Boolean = false
    /**
     * Runs the 12-second connection check chain; checkOnlineStatus wipes everything queued on it
     * while stopTimer is true.
     */
    var handler: Handler = Handler()
    /**
     * Stays true until a payload for currentTopic arrives; while true, a connection check only
     * clears handler.
     */
    var stopTimer: Boolean = true
    /**
     * Replaced by each successful non-empty fetch; tiles 3, 5 and 7 read it and tile 4 passes it
     * on.
     */
    var deviceList: ArrayList<Device> = ArrayList()
    /**
     * Set by a subscriptionSuccess broadcast and cleared by a connectionLost one.
     */
    var isConnected: Boolean = false
    /**
     * Set once a fetch returns at least one device; nothing in this class resets it.
     */
    var hasDevices: Boolean = false
    /**
     * Wall-clock time of the last payload for currentTopic; checkOnlineStatus treats 10 seconds
     * without a newer one as a lost connection.
     */
    var lastReceived: Long = 0
    /**
     * Maps a serial number to "true" or "false": a parsed payload marks its serial "true", and a
     * timed-out check marks currentTopic "false" and publishes the map to
     * GlobalStatus.currentStatus.
     */
    private val devicesStatus = HashMap<String, String>()
    /**
     * Passed as the adapter's last argument; true while payloads for currentTopic keep arriving.
     */
    var isGreen: Boolean = false


    /**
     * Inflates the grid, reads the warranty and provisioning flags from preferences and installs
     * an adapter that starts in the not-green state.
     */
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        val view: View = inflater.inflate(R.layout.fragment_main_menu, container, false)
        recyclerView = view.findViewById<View>(R.id.main_menu_recycler) as RecyclerView
        recyclerView.setLayoutManager(
            GridLayoutManager(
                requireContext(),
                2,
                GridLayoutManager.VERTICAL,
                false
            )
        )
        progressBar = view.findViewById<View>(R.id.progressBar_main) as ProgressBar
        progressText = view.findViewById<View>(R.id.progress_text_main) as TextView
        val decorator = GridItemDecorator(requireContext(), 15, 2)
        recyclerView.addItemDecoration(decorator)
        // Each preference read and write in this class uses this same file, named after the
        // package plus "_preferences".
        val sharedPreferences: SharedPreferences = requireActivity().getSharedPreferences(
            requireActivity().packageName + "_preferences",
            Context.MODE_PRIVATE
        )
        // Only ever turns hasWarranty on here; a zero or missing length leaves it as it was.
        if (sharedPreferences.getInt("warrantyLength", 0) != 0)
            hasWarranty = true;
        // deviceData is empty unless the fragment kept entries from an earlier view, and the green
        // flag is passed as false.
        recyclerView.adapter = MainMenuAdapter(deviceData, itemClickListener, hasWarranty, false)
        // Consumes the one-shot flag: commit writes false synchronously, so a later view creation
        // does not repeat the provisioning steps.
        if (sharedPreferences.getBoolean("isfromProvisioning", false)) {
            fromProvisioning = true;
            val editor = sharedPreferences.edit();
            editor.putBoolean("isfromProvisioning", false);
            editor.commit();
        }

        Log.d("IS CONNECTED ", "IN CREATE" + isConnected)

        return view
    }


    /**
     * Each tile view must carry an Int tag; the cast throws for a missing or non-Int tag, and a
     * tag not listed here does nothing.
     */
    val itemClickListener = View.OnClickListener {
        if (it.tag as Int == 0) {
            // Tags 0, 1 and 2 each show the same dismiss-only notice.
            val builder = AlertDialog.Builder(requireActivity())
            builder.setTitle("")
            builder.setMessage("This feature is not available for Android devices.")
            builder.setCancelable(true)

            builder.setNegativeButton("OK",
                DialogInterface.OnClickListener { dialog, id -> dialog.dismiss() })

            builder.create().show()

        } else if (it.tag as Int == 1) {

            val builder = AlertDialog.Builder(requireActivity())
            builder.setTitle("")
            builder.setMessage("This feature is not available for Android devices.")
            builder.setCancelable(true)

            builder.setNegativeButton("OK",
                DialogInterface.OnClickListener { dialog, id -> dialog.dismiss() })

            builder.create().show()

        } else if (it.tag as Int == 2) {

            val builder = AlertDialog.Builder(requireActivity())
            builder.setTitle("")
            builder.setMessage("This feature is not available for Android devices.")
            builder.setCancelable(true)

            builder.setNegativeButton("OK",
                DialogInterface.OnClickListener { dialog, id -> dialog.dismiss() })

            builder.create().show()

        } else if (it.tag as Int == 21) {
            // Tag 21 opens the update screen with the payload currently held for the selected
            // device.
            val bundle = Bundle()
            // Does nothing while deviceData holds no payload (a broadcast for another device
            // clears it).
            bundle.putSerializable("payload", deviceData.getOrNull(0) ?: return@OnClickListener)
            val installFragment = InstallUpdateFragment()
            installFragment.arguments = bundle
            requireActivity().supportFragmentManager
                .beginTransaction()
                .addToBackStack(null)
                .replace(R.id.container, installFragment)
                .commit();
        } else if (it.tag as Int == 3) {
            // Any device whose kit lowercases to "intl" blocks the warranty flow; Locale.ROOT
            // keeps the comparison independent of the user's language.
            var noIntlDevice = true;
            for (device in deviceList) {
                if (device.kit?.lowercase(Locale.ROOT) == "intl") {
                    noIntlDevice = false;
                }
            }
            if (noIntlDevice) {
                val sharedPreferences: SharedPreferences =
                    requireActivity().getSharedPreferences(
                        requireActivity().packageName + "_preferences",
                        Context.MODE_PRIVATE
                    )
                // An empty stored UID, the state after logout or before any fetch has stored a
                // device, stops the flow with a prompt.
                var deviceUid: String = sharedPreferences.getString("deviceUID", "").toString();
                if (deviceUid == "") {
                    val builder = AlertDialog.Builder(requireActivity())
                    builder.setTitle("No Device Enabled")
                    builder.setMessage("Please rescan or select your device from the device list.")
                    builder.setCancelable(true)

                    builder.setNegativeButton("OK",
                        DialogInterface.OnClickListener { dialog, id -> dialog.dismiss() })

                    builder.create().show()
                } else {
                    // With exactly one device, its serial goes straight to the warranty screen
                    // without a chooser.
                    if (deviceList.size == 1) {
                        var warrantyFragment: Fragment = MobileWarrantyFragment();
                        var bundle: Bundle = Bundle();
                        bundle.putString("serial", deviceList[0].serialNumber);
                        warrantyFragment.setArguments(bundle);
                        requireActivity().supportFragmentManager
                            .beginTransaction()
                            .addToBackStack(null)
                            .replace(R.id.container, warrantyFragment)
                            .commit();
                    } else {
                        // The sheet shows nickNameData, but its index is used in serialsData.
                        // Both get one entry per device with a serial, the serial standing in
                        // for a missing nickname, so positions line up.
                        val serialsData by lazy {
                            ArrayList<String>()
                        }
                        val nickNameData by lazy {
                            ArrayList<String>()
                        }

                        // Devices without a serial are left out of both lists. For example, a
                        // device nicknamed Kitchen plus one with only serial S2 give a sheet
                        // reading Kitchen, S2, and picking index 1 sends S2.
                        for (device in deviceList) {
                            if (device.serialNumber != null) {
                                serialsData.add(device.serialNumber!!)
                                nickNameData.add(device.nickname ?: device.serialNumber!!)
                            }
                        }
                        ActionSheet(
                            requireActivity(),
                            nickNameData
                        )
                            .setTitle("Select the device for which you'd like to purchase an Extended Warranty.")
                            .setCancelTitle("Cancel")
                            .setColorTitleCancel(Color.parseColor("#ffc108"))
                            .setColorTitle(Color.parseColor("#9B9A9B"))
                            .setColorData(Color.parseColor("#ffc108"))
                            .setColorBackground(Color.parseColor("#1F2020"))
                            .create(object : ActionSheetCallBack {
                                // Runs when a row is tapped; index is that row's position in
                                // nickNameData.
                                override fun data(data: String, index: Int) {
                                    var warrantyFragment: Fragment = MobileWarrantyFragment();
                                    var bundle: Bundle = Bundle();
                                    bundle.putString("serial", serialsData[index]);
                                    warrantyFragment.setArguments(bundle);
                                    requireActivity().supportFragmentManager
                                        .beginTransaction()
                                        .addToBackStack(null)
                                        .replace(R.id.container, warrantyFragment)
                                        .commit();
                                }
                            })
                    }
                }
            } else {
                // Reached when at least one listed device has the international kit.
                val builder = AlertDialog.Builder(requireActivity())
                builder.setTitle("Gemini EVO")
                builder.setMessage("Extended warranty options are not available in your region")
                builder.setCancelable(true)

                builder.setNegativeButton("OK",
                    DialogInterface.OnClickListener { dialog, id -> dialog.dismiss() })

                builder.create().show()
            }

        } else if (it.tag as Int == 4) {
            // Tag 4 opens the device list. A new empty Payload is sent when deviceData has none,
            // and the devices entry is added only for a non-empty list, so the receiving fragment
            // must handle its absence.
            val fragmentManager = requireActivity().supportFragmentManager
            val bundle = Bundle()
            if (deviceData.size > 0) {
                bundle.putSerializable("payload", deviceData.get(0))
            } else {
                bundle.putSerializable("payload", Payload())
            }
            if (deviceList.size > 0) {
                bundle.putSerializable("devices", deviceList)
            }
            val deviceListFragment = DeviceListFragment()
            deviceListFragment.arguments = bundle
            fragmentManager.beginTransaction()
                .addToBackStack(null)
                .replace(R.id.container, deviceListFragment)
                .commit()
        } else if (it.tag as Int == 5) {
            // Tag 5 opens the dashboard; an empty device list shows a No Devices notice instead.
            if (deviceList.size > 0) {
                if (deviceList.size == 1) {
                    val fragmentManager = requireActivity().supportFragmentManager
                    val dashboardFragment = DashboardFragment()
                    val bundle = Bundle()
                    bundle.putString("serial", deviceList.get(0).serialNumber)
                    bundle.putString("nickName", deviceList.get(0).nickname)
                    bundle.putBoolean("isAllDevices", false)
                    dashboardFragment.arguments = bundle
                    fragmentManager
                        .beginTransaction()
                        .addToBackStack(null)
                        .replace(R.id.container, dashboardFragment)
                        .commit();

                } else {
                    val serialsData by lazy {
                        ArrayList<String>()
                    }
                    val nickNameData by lazy {
                        ArrayList<String>()
                    }
                    // Same parallel-list layout as the warranty chooser, with an "All Devices" row
                    // appended last. For Kitchen and S2 the sheet reads Kitchen, S2, All Devices,
                    // and index 2 opens the all-devices dashboard.
                    for (device in deviceList) {
                        if (device.serialNumber != null) {
                            serialsData.add(device.serialNumber!!)
                            nickNameData.add(device.nickname ?: device.serialNumber!!)
                        }
                    }

                    serialsData.add("All Devices")
                    nickNameData.add("All Devices")
                    ActionSheet(requireActivity(), nickNameData)
                        .setTitle("Select the device you'd like to monitor")
                        .setCancelTitle("Cancel")
                        .setColorTitleCancel(Color.parseColor("#ffc108"))
                        .setColorTitle(Color.parseColor("#9B9A9B"))
                        .setColorData(Color.parseColor("#ffc108"))
                        .setColorBackground(Color.parseColor("#1F2020"))
                        .create(object : ActionSheetCallBack {
                            override fun data(data: String, index: Int) {

                                // The all-devices row is recognised by its text, not its index;
                                // any other row passes the serial and label at its index.
                                if ("All Devices" == data) {
                                    val fragmentManager = requireActivity().supportFragmentManager
                                    val dashboardFragment = DashboardFragment()
                                    val bundle = Bundle()
                                    bundle.putBoolean("isAllDevices", true)
                                    dashboardFragment.arguments = bundle
                                    fragmentManager
                                        .beginTransaction()
                                        .addToBackStack(null)
                                        .replace(R.id.container, dashboardFragment)
                                        .commit();
                                } else {
                                    val fragmentManager = requireActivity().supportFragmentManager
                                    val dashboardFragment = DashboardFragment()
                                    val bundle = Bundle()
                                    bundle.putString("serial", serialsData.get(index));
                                    bundle.putString("nickName", nickNameData.get(index))
                                    bundle.putBoolean("isAllDevices", false)
                                    dashboardFragment.arguments = bundle
                                    fragmentManager
                                        .beginTransaction()
                                        .addToBackStack(null)
                                        .replace(R.id.container, dashboardFragment)
                                        .commit();
                                }

                            }
                        })
                }


            } else {
                val builder = AlertDialog.Builder(requireActivity())
                builder.setTitle("")
                builder.setMessage("No Devices")
                builder.setCancelable(true)

                builder.setNegativeButton("OK",
                    DialogInterface.OnClickListener { dialog, id -> dialog.dismiss() })

                builder.create().show()
            }

        } else if (it.tag as Int == 6) {
            requireActivity().supportFragmentManager
                .beginTransaction()
                .addToBackStack(null)
                .replace(R.id.container, VideoFragment())
                .commit();
        } else if (it.tag as Int == 7) {
            // Tag 7 opens the user manual; a single international device is enough to switch to
            // the international document.
            var link = "https://manuals.example/manual/IFU.pdf"
            for (device in deviceList) {
                if (device.kit?.lowercase(Locale.ROOT) == "intl") {
                    link =
                        "https://support-materials.example/Downloads/IFU-INTL.pdf"
                }
            }
            // ACTION_VIEW with a web URI hands the link to whatever app handles it; startActivity
            // throws ActivityNotFoundException if none does.
            val openURL = Intent(Intent.ACTION_VIEW)
            openURL.data = Uri.parse(link)
            startActivity(openURL)
        } else if (it.tag as Int == 8) {
            // Tag 8 asks for confirmation before logging out.
            val builder = AlertDialog.Builder(requireActivity())
            builder.setTitle("Logout")
            builder.setMessage("Are you sure you want to log out?")
            builder.setCancelable(true)

            builder.setPositiveButton("Yes",
                DialogInterface.OnClickListener { dialog, id ->

                    val sharedPreferences = requireActivity().getSharedPreferences(
                        requireActivity().packageName + "_preferences",
                        Context.MODE_PRIVATE
                    )
                    // Blanks the stored topic, header, UID, object id and token; commit writes
                    // them before sign-out and the activity start, so the next screen reads empty
                    // values.
                    val editor = sharedPreferences.edit()
                    editor.putString("topic", "")
                    editor.putString("deviceHeader", "");
                    editor.putString("deviceUID", "");
                    editor.putString("objId", "")
                    editor.putString("token", "")
                    editor.commit()
                    // Builds a user pool client and signs out its current user before leaving the
                    // screen.
                    val pool = CognitoUserPool(
                        context,
                        "YOUR_USER_POOL_ID",
                        "YOUR_APP_CLIENT_ID",
                        "",
                        Regions.US_WEST_2
                    )
                    val user = pool.currentUser
                    user.signOut()
                    // Returns to SplashActivity with fromMain set to false; this block does not
                    // finish the current activity.
                    val intent = Intent(requireActivity(), SplashActivity::class.java)
                    intent.putExtra("fromMain", false)
                    startActivity(intent)
                })

            builder.setNegativeButton("Cancel",
                DialogInterface.OnClickListener { dialog, id -> dialog.dismiss() })

            builder.create().show()

        } else if (it.tag as Int == 9) {
            // Tag 9 opens account editing.
            requireActivity().supportFragmentManager
                .beginTransaction()
                .addToBackStack(null)
                .replace(R.id.container, EditAccountFragment())
                .commit();
        }

    }

    /**
     * Tells the server that Wi-Fi provisioning finished for currentTopic, sending the stored token
     * and the app's versionName; the callback ignores the result.
     */
    fun notifyProvisioningSuccess() {
        val sharedPreferences = requireActivity().getSharedPreferences(
            requireActivity().packageName + "_preferences",
            Context.MODE_PRIVATE
        )
        val token = sharedPreferences.getString("token", "")
        val versionName = requireActivity().packageManager
            .getPackageInfo(requireActivity().packageName, PackageManager.GET_ACTIVITIES).versionName
        // A null versionName means nothing is sent.
        if (versionName != null) {
            val api = UserAPI()
            api.updateWifiProvisioned(
                token!!,
                currentTopic,
                versionName,
                "2",
                object : WifiProvisionedCallback {
                    override fun onCallback(success: Boolean, error: String?) {

                    }

                })
        }

    }

    /**
     * Each run requests a subscription and reposts itself after milliseconds; onPause removes it
     * from mHandler.
     */
    private val refreshDevicesTask = object : Runnable {
        override fun run() {
            getSubscriptionData()
            mHandler.postDelayed(this, milliseconds)

        }
    }

    /**
     * Handles broadcasts from the subscription layer. For subscriptionSuccess it parses the
     * deviceMessage extra as a Payload, marks its serial online and, when that serial is
     * currentTopic, shows it and restarts the connection check.
     */
    val broadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            if (intent?.action == "subscriptionSuccess") {
                isConnected = true;
                // Cleared before parsing, so a message for another device, or one that is not
                // parsed, leaves the grid without a payload.
                deviceData.clear();

                if (intent?.getStringExtra("deviceMessage") != null) {
                    var message: String = intent?.getStringExtra("deviceMessage")!!;
                    // Only messages containing "Mercury" are parsed; any other message ends the
                    // handling here.
                    if (message.contains("Mercury")) {
                        val payload: Payload = Gson().fromJson(
                            intent?.getStringExtra("deviceMessage"),
                            Payload::class.java
                        )
                        Log.d("PAYLOAD ", "SERIAL NUM: " + payload.serial_num)
                        if (payload.serial_num != null) {
                            // Recorded for every parsed serial, not just currentTopic, so the
                            // shared status map tracks each device heard from.
                            devicesStatus[payload.serial_num!!] = "true"
                            val onlineDevices = deviceList.filter {
                                it.serialNumber!! == payload.serial_num
                            }
                            // Only the first device with that serial is flagged online.
                            if (onlineDevices.size > 0) {
                                onlineDevices[0].isOnline = true;
                            }
                        }
                        if (payload.serial_num != null && payload.serial_num!! == currentTopic) {
                            isGreen = true
                            deviceData.add(payload)
                            // Adapter, preference and view work is posted to mHandler and runs
                            // after onReceive returns, so it reads the fields as they are at that
                            // time.
                            mHandler.post(Runnable {
                                Log.d("DEVICE DATA ", "COUNT " + deviceData.size)
                                stopTimer = false;
                                val sharedPreferences = requireActivity().getSharedPreferences(
                                    requireActivity().packageName + "_preferences",
                                    Context.MODE_PRIVATE
                                )
                                // A local hasWarranty shadows the field: this rebuild uses the
                                // stored length, where nonzero means true, instead of the fetch's
                                // rule of 2 or more, and leaves the field unchanged.
                                var hasWarranty = false;
                                if (sharedPreferences.getInt("warrantyLength", 0) != 0)
                                    hasWarranty = true;
                                progressText.visibility = View.GONE
                                progressBar.visibility = View.GONE
                                recyclerView.adapter = MainMenuAdapter(
                                    deviceData,
                                    itemClickListener,
                                    hasWarranty,
                                    isGreen
                                )
                                // Stamped before scheduling, so the check 12 seconds later finds
                                // 12 seconds elapsed, past the 10-second limit, unless a newer
                                // payload has restamped it and replaced the chain.
                                lastReceived = System.currentTimeMillis();
                                // Re-check the connection every 12 seconds, replacing the previous
                                // payload's chain
                                runnable?.let { handler.removeCallbacks(it) }
                                handler.postDelayed(Runnable {
                                    // Reposting before the check keeps the 12 s chain running
                                    // until stopTimer makes checkOnlineStatus clear handler, the
                                    // next payload replaces it or the fragment pauses.
                                    handler.postDelayed(runnable!!, 12000)
                                    checkOnlineStatus();
                                }.also { runnable = it }, 12000)
                            })
                        }
                    }
                }
            } else if (intent?.action == "connectionLost") {
                // The connectionLost action drops both flags and asks for a new subscription to
                // the stored topic.
                isConnected = false;
                isGreen = false;
                getSubscriptionData();
            }


        }
    }


    /**
     * Called from the 12-second chain. Once a payload has arrived, it clears the grid when the
     * last one is at least 10 seconds old: a payload at t = 0 and a check at t = 12000 give 12000
     * ≥ 10000, so deviceData empties, isGreen turns false and currentTopic is marked "false".
     * While the fragment stays resumed, the grid therefore turns grey 12 seconds after the last
     * payload.
     */
    fun checkOnlineStatus() {

        if (!stopTimer) {
            if (System.currentTimeMillis() >= (lastReceived + 10000)) {
                deviceData.clear();
                isGreen = false;
                devicesStatus[currentTopic] = "false";
                // Publishes the whole map, so a later onResume starts this device grey.
                GlobalStatus.currentStatus = devicesStatus;
                // A new adapter over the now-empty list redraws the tiles in the not-green state.
                recyclerView.adapter = MainMenuAdapter(
                    deviceData,
                    itemClickListener,
                    hasWarranty,
                    isGreen
                )


            }
        } else {
            // Removes every callback and message on handler, ending the chain before any payload
            // was shown.
            handler.removeCallbacksAndMessages(null)
        }


    }

    /**
     * Registers the receiver, reloads the topic, shows either the provisioning progress or a grid
     * restored from GlobalStatus, and fetches the device list. currentTopic must be read before
     * notifyProvisioningSuccess and before the green state is looked up.
     */
    override fun onResume() {
        super.onResume()
        var filter: IntentFilter = IntentFilter("subscriptionSuccess");
        // The three-argument overload with the receiver flags exists from API 33.
        // RECEIVER_NOT_EXPORTED accepts broadcasts only from this app; below 33 the app's own
        // signature permission, which the sender must hold, does the same.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
            requireContext().registerReceiver(
                broadcastReceiver, filter,
                Context.RECEIVER_NOT_EXPORTED
            );
        else
            requireContext().registerReceiver(broadcastReceiver, filter, requireContext().packageName + ".DYNAMIC_RECEIVER_NOT_EXPORTED_PERMISSION", null);
        val sharedPreferences = requireActivity().getSharedPreferences(
            requireActivity().packageName + "_preferences",
            Context.MODE_PRIVATE
        )
        // Reloaded on every resume, since the fetch callback or a logout may have changed the
        // stored topic.
        currentTopic = sharedPreferences.getString("topic", "").toString();
        if (fromProvisioning) {
            notifyProvisioningSuccess();
        }
        val bundle: Bundle? = this.getArguments()
        val isFromProvisioning: String? = bundle?.getString("fromProvisioning")
        Log.d("ON ", "RESUME FROM PROV " + fromProvisioning)


        // After provisioning, the grid starts empty and a progress message shows for 10 seconds or
        // until the first payload for the topic hides it.
        if (fromProvisioning) {
            deviceData.clear();
            progressBar.visibility = View.VISIBLE
            progressText.visibility = View.VISIBLE
            progressText.text = "Fetching the latest updates ..."
            Handler().postDelayed({
                progressBar.visibility = View.GONE
                progressText.visibility = View.GONE
            }, 10000)

        }
        Log.d("BUNDLE ", "IS " + isFromProvisioning)
        if (!fromProvisioning) {
            progressBar.visibility = View.GONE
            progressText.visibility = View.GONE
            if (sharedPreferences.getInt("warrantyLength", 0) != 0)
                hasWarranty = true;
            // Green only when the published map holds "true" for this topic; a missing entry or
            // "false" gives grey.
            if (GlobalStatus.currentStatus[currentTopic] != null && GlobalStatus.currentStatus[currentTopic] == "true") {
                isGreen = true
            } else {
                isGreen = false;
            }
            recyclerView.adapter = MainMenuAdapter(
                deviceData,
                itemClickListener,
                hasWarranty,
                isGreen
            )
            // Rebuilt again after 6 seconds; the lambda reads the fields when it runs, so a fetch
            // or payload handled in between shows up.
            Handler().postDelayed({
                recyclerView.adapter = MainMenuAdapter(
                    deviceData,
                    itemClickListener,
                    hasWarranty,
                    isGreen
                )

            }, 6000)
        }

        (requireActivity() as MainActivity).setTitle("Gemini EVO", false, true, false);
        // Both branches fetch the device list, so every resume starts a fetch.
        if (currentTopic.length > 0 && !isConnected) {
            fetchDeviceList();
        } else {


            fetchDeviceList();
        }

    }

    /**
     * Fetches the account's devices with the stored token. A successful non-empty result replaces
     * deviceList, picks the current device, stores its fields, reconnects to its topic and
     * rebuilds the grid; every other result posts another fetch to mHandler.
     */
    fun fetchDeviceList(){
        val sharedPreferences = requireActivity().getSharedPreferences(
            requireActivity().packageName + "_preferences",
            Context.MODE_PRIVATE
        )
        val token: String = sharedPreferences.getString("token", "").toString();

        val api = UserAPI()
        api.getDevices(token, object : FetchDeviceListCallback {
            override fun onCallback(devices: ArrayList<Device>?, success: Boolean, msg: String?) {
                if (success) {
                    // A success result is expected to carry a non-null list; the !! throws
                    // otherwise.
                    if (devices!!.size > 0) {

                        hasDevices = true;
                        // Assigned before the post, so click handling sees the new list even
                        // before the posted block runs.
                        deviceList = devices
                        mHandler.post(Runnable {
                            // Defaults to the first device: with an empty topic, as after logout
                            // or on first use, the first listed device becomes current.
                            var currentDevice = devices.get(0);
                            if (currentTopic.length > 0) {
                                // A stored topic that matches no listed serial keeps the first
                                // device.
                                currentDevice = devices.filter {
                                    it.serialNumber == currentTopic
                                }.firstOrNull() ?: currentDevice
                            }
                            val serialNumber = currentDevice.serialNumber
                            val nickname = currentDevice.nickname
                            val editor = sharedPreferences.edit()
                            // Saving the serial as topic keeps the selection across launches; the
                            // header, UID and warranty length written with it belong to the same
                            // device.
                            editor.putString("topic", serialNumber)
                            editor.putString("deviceHeader", nickname)
                            editor.putString("deviceUID", currentDevice.uID)
                            if (currentDevice.warrantyLength == null) {
                                editor.putInt("warrantyLength", 0)
                            } else {
                                editor.putInt("warrantyLength", currentDevice.warrantyLength!!)
                            }
                            // Clears hasWarranty for a null length or one below 2, and sets it for
                            // 2 or more. For example, 1 gives false and 3 gives true.
                            if (currentDevice.warrantyLength != null && currentDevice.warrantyLength!! < 2) {
                                hasWarranty = false;
                            }
                            else if(currentDevice.warrantyLength == null ) {
                                hasWarranty = false;
                            }
                            else {
                                hasWarranty = true;
                            }
                            // A missing date is stored as empty text, so no value from an earlier
                            // device is left behind.
                            if(currentDevice.shipment_date!=null){
                                editor.putString("shipment_date", currentDevice.shipment_date)
                            }else{
                                editor.putString("shipment_date", "")
                            }
                            Log.d("DEVICE ","UID: "+currentDevice.uID)
                            Log.d("DEVICE ","WARRANTY LENGTH "+currentDevice.warrantyLength)
                            (requireActivity() as MainActivity).setTitle("Gemini EVO", false, true, false);
                            // commit must come before getSubscriptionData, which reads the topic
                            // back from preferences; uncommitted editor changes are not visible to
                            // that read.
                            editor.commit()
                            getSubscriptionData()
                            // Rebuilt with the new warranty flag; isGreen and deviceData keep
                            // whatever the receiver last set.
                            recyclerView.adapter = MainMenuAdapter(
                                deviceData,
                                itemClickListener,
                                hasWarranty,
                                isGreen
                            )
                        })
                        return

                    }
                }
                // Failed or empty fetch: try again
                mHandler.post(Runnable {
                    Log.d("IN ", "FAILED DEVICE FETCH ")
                    fetchDeviceList();
                })

            }
        })
    }

    /**
     * Undoes onResume: the receiver, the refresh task and the pending connection check are
     * removed, and the provisioning flag is cleared so a later resume behaves as a normal return.
     */
    override fun onPause() {
        super.onPause()

        try {
            requireContext().unregisterReceiver(broadcastReceiver)
        } catch (e: IllegalArgumentException) {
            // receiver was not registered
        }
        mHandler.removeCallbacks(refreshDevicesTask)
        // Removing the saved runnable also removes its self-repost, since both post the same
        // object.
        runnable?.let { handler.removeCallbacks(it) }
        fromProvisioning = false;

    }


    /**
     * Reloads the token and topic from preferences and, for a non-empty topic, asks AWSManager to
     * connect with them; an empty topic, as after logout, makes no connection attempt.
     */
    fun getSubscriptionData() {
        val sharedPreferences = requireActivity().getSharedPreferences(
            requireActivity().packageName + "_preferences",
            Context.MODE_PRIVATE
        )
        val token = sharedPreferences.getString("token", "")
        // Also refreshes the field, so the receiver compares payloads against the topic the fetch
        // has just written.
        currentTopic = sharedPreferences.getString("topic", "").toString();
        if (currentTopic.length > 0) {
            Log.d("CALL ", "CONNECT")
            AWSManager.getInstance(requireContext()).connectToAWS(currentTopic, token)
        }
    }

    fun getAllSubscriptionData() {
        val sharedPreferences = requireActivity().getSharedPreferences(
            requireActivity().packageName + "_preferences",
            Context.MODE_PRIVATE
        )
        var currentTopic: String? = sharedPreferences.getString("topic", "").toString();

        for (device in deviceList) {
            Log.d("DEVICE SERIAL ", "AND TOPIC: " + device.serialNumber + "  " + currentTopic)
            if (device.serialNumber.equals(currentTopic)) {
            }
        }


    }
}
