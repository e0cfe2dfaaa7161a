package com.dordemex.gemini.connectdevice

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.Gravity
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.ActionBar
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.dordemex.gemini.MainActivity
import com.dordemex.gemini.R
import com.dordemex.gemini.adapters.WiFiSearchAdapter
import com.espressif.provisioning.ESPDevice
import com.espressif.provisioning.ESPProvisionManager
import com.espressif.provisioning.WiFiAccessPoint
import com.espressif.provisioning.listeners.DeviceConnectionListener
import com.espressif.provisioning.listeners.ProvisionListener
import com.espressif.provisioning.listeners.WiFiScanListener

/**
 * Wi-Fi setup of the stored device ("topic") over BLE, with the stored proof of possession ("pop").
 * Lists the networks the device sees; a tapped network asks for its password and sends the
 * credentials. On success "isfromProvisioning" is stored, which the main menu reports once, and
 * MainActivity opens. All provisioning listeners run on the main thread.
 */
class BLEProvisionLanding : AppCompatActivity() {

    private val wifiList = ArrayList<WiFiAccessPoint>()
    lateinit var wifiAdapter: WiFiSearchAdapter
    lateinit var rescanButton: View
    lateinit var espDevice: ESPDevice
    var isConnected = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.fragment_wifible_search)

        val view = layoutInflater.inflate(R.layout.action_bar, null)
        val lp = ActionBar.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.MATCH_PARENT,
                Gravity.CENTER)
        view.findViewById<TextView>(R.id.action_bar_title).text = "Connect to Wi-Fi"
        supportActionBar!!.let {
            it.setCustomView(view, lp)
            it.setDisplayShowCustomEnabled(true)
            it.setDisplayShowTitleEnabled(false)
            it.setDisplayHomeAsUpEnabled(true)
        }

        val recyclerView: RecyclerView = findViewById(R.id.wifi_search_recycler)
        recyclerView.layoutManager = LinearLayoutManager(this)
        wifiAdapter = WiFiSearchAdapter(wifiList, networkClickListener)
        recyclerView.adapter = wifiAdapter

        // Rescans on the open connection, or connects again when the connection failed.
        rescanButton = findViewById(R.id.rescan_button)
        rescanButton.setOnClickListener {
            if (isConnected) scanNetworks() else connectToDevice()
        }

        val prefs = getSharedPreferences(packageName + "_preferences", Context.MODE_PRIVATE)
        espDevice = ESPProvisionManager.getInstance(this).createESPDevice()
        espDevice.setDeviceName(prefs.getString("topic", ""))
        espDevice.setProofOfPossession(prefs.getString("pop", ""))
        connectToDevice()
    }

    override fun onDestroy() {
        super.onDestroy()
        espDevice.disconnectDevice()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            android.R.id.home -> {
                onBackPressed()
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }

    fun connectToDevice() {
        rescanButton.isEnabled = false
        espDevice.connectToDevice(object : DeviceConnectionListener {
            override fun onDeviceConnected() {
                isConnected = true
                scanNetworks()
            }

            override fun onDeviceConnectionFailed(e: Exception) {
                isConnected = false
                rescanButton.isEnabled = true
                showAlert("Connection Failed", "Could not connect to your device over Bluetooth. " + e.message)
            }
        })
    }

    /**
     * Replaces the list with the networks the device reports. A failed scan keeps the list shown.
     */
    fun scanNetworks() {
        rescanButton.isEnabled = false
        espDevice.scanNetworks(object : WiFiScanListener {
            override fun onWifiListReceived(list: ArrayList<WiFiAccessPoint>) {
                rescanButton.isEnabled = true
                wifiList.clear()
                wifiList.addAll(list)
                wifiAdapter.dataChanged()
            }

            override fun onWiFiScanFailed(e: Exception) {
                rescanButton.isEnabled = true
                showAlert("Wi-Fi Scan Failed", "Your device could not list the Wi-Fi networks. " + e.message)
            }
        })
    }

    /**
     * The adapter sets the listener on a row when it is touched, and records that row's index in
     * selectedIndex before the click arrives.
     */
    val networkClickListener = View.OnClickListener {
        val index = wifiAdapter.selectedIndex
        if (index >= 0 && index < wifiList.size) {
            askPassword(wifiList[index])
        }
    }

    fun askPassword(network: WiFiAccessPoint) {
        val dialogView = layoutInflater.inflate(R.layout.alert_enter_password, null)
        val passwordField = dialogView.findViewById<EditText>(R.id.network_password_field)
        val builder = AlertDialog.Builder(this)
        builder.setTitle(network.wifiName)
        builder.setMessage("Enter the password of this Wi-Fi network.")
        builder.setView(dialogView)
        builder.setCancelable(true)
        builder.setPositiveButton("Connect") { dialog, id ->
            dialog.dismiss()
            provision(network.wifiName, passwordField.text.toString())
        }
        builder.setNegativeButton("Cancel") { dialog, id ->
            dialog.dismiss()
        }
        builder.create().show()
    }

    fun provision(ssid: String, password: String) {
        rescanButton.isEnabled = false
        espDevice.provision(ssid, password, object : ProvisionListener {
            override fun createSessionFailed(e: Exception) {
                rescanButton.isEnabled = true
                showAlert("Wi-Fi Setup Failed", "Could not open a secure session with your device. " + e.message)
            }

            override fun deviceProvisioningSuccess() {
                // commit writes synchronously, so MainMenuFragment reads the flag when it starts.
                val editor = getSharedPreferences(packageName + "_preferences", Context.MODE_PRIVATE).edit()
                editor.putBoolean("isfromProvisioning", true)
                editor.commit()
                val intent = Intent(this@BLEProvisionLanding, MainActivity::class.java)
                // The setup screens behind this one are closed, so Back cannot return to them.
                intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
                startActivity(intent)
                finish()
            }

            override fun onProvisioningFailed(e: Exception) {
                rescanButton.isEnabled = true
                showAlert("Wi-Fi Setup Failed", "Your device could not join " + ssid + ". Please check the password and try again. " + e.message)
            }
        })
    }

    fun showAlert(title: String, message: String) {
        // A result that arrives after the screen closed has nowhere to show.
        if (isFinishing || isDestroyed) {
            return
        }
        val builder = AlertDialog.Builder(this)
        builder.setTitle(title)
        builder.setMessage(message)
        builder.setCancelable(true)
        builder.setNegativeButton("OK") { dialog, id ->
            dialog.dismiss()
        }
        builder.create().show()
    }
}
