/*
 * Shows warranty details. On view creation it writes a sentence built from the stored
 * warrantyLength. fetchDeviceList requests the user's devices and picks the one whose serial
 * matches the stored "topic", then shows its shipment_date and the days from now to it. It shows
 * an error dialog instead when the request fails or returns no devices. Callback work is posted to
 * mHandler before any view is touched.
 */
package com.dordemex.gemini.detailviews

import android.content.Context
import android.os.Bundle
import android.os.Handler
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.Fragment
import com.dordemex.gemini.MainActivity
import com.dordemex.gemini.R
import com.dordemex.gemini.accountmanagement.FetchDeviceListCallback
import com.dordemex.gemini.accountmanagement.UserAPI
import com.dordemex.gemini.models.Device
import java.text.DateFormat
import java.text.SimpleDateFormat
import java.util.Date
import java.util.concurrent.TimeUnit

class ValidWarrantyFragment : Fragment() {

  /**
   * Tied to the looper of the thread that constructs the fragment; both callback branches post
   * their UI work here.
   */
  private val mHandler = Handler()

  lateinit var endDateLabel: TextView
  lateinit var daysLeftLabel: TextView

  override fun onCreateView(
    inflater: LayoutInflater, container: ViewGroup?,
    savedInstanceState: Bundle?
  ): View {
    val rootView = inflater.inflate(R.layout.fragment_valid_warranty, container, false)

    endDateLabel = rootView.findViewById(R.id.warranty_date)
    daysLeftLabel = rootView.findViewById(R.id.warranty_days)
    daysLeftLabel.text = ""

    // Setting the title on MainActivity
    (requireActivity() as MainActivity).setTitle("Warranty Status", true, false, false )

    val sharedPref =  requireActivity().getSharedPreferences(requireActivity().packageName + "_preferences", Context.MODE_PRIVATE)

    // Read warranty length from preferences and show it in months
    val warrantyLength = sharedPref.getInt("warrantyLength", 0)
    // The stored number is multiplied by 12 before display, e.g. 2 gives "24 months"; a missing
    // key gives "0 months".
    endDateLabel.text = String.format("Extended warranty valid for %s months after factory warranty expires.", warrantyLength * 12)

    return rootView
  }

  fun fetchDeviceList() {
    val sharedPref = requireActivity().getSharedPreferences(requireActivity().packageName + "_preferences", Context.MODE_PRIVATE)
    val token = sharedPref.getString("token", "")!!
    val topic = sharedPref.getString("topic", "")

    val userApi = UserAPI()

    userApi.getDevices(token, object : FetchDeviceListCallback {
      override fun onCallback(devices: ArrayList<Device>?, success: Boolean, error: String?) {
        // Only a successful call with at least one device reaches the label update; every other
        // case shows the error dialog.
        if (success && devices!!.size > 0) {
          mHandler.post{

            // Find the matching device from sharedPreference; without one nothing changes
            val matchingDevices = devices.filter { it.serialNumber!! == topic }
            if (matchingDevices.isEmpty()) return@post

            // When several devices share the serial, the first one in the returned list is used.
            val warrantyDate = matchingDevices[0].shipment_date
            if (warrantyDate != null) {
              // Parsed in the device's default time zone; a string that does not start in this
              // pattern makes parse throw ParseException.
              val inputFormatter: DateFormat = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss")
              val outputFormat = SimpleDateFormat("MMMM d, yyyy")
              val dateObj = inputFormatter.parse(warrantyDate)
              val finalDate = outputFormat.format(dateObj)

              endDateLabel.text = finalDate

              val diff = dateObj!!.time - Date().time
              // toDays truncates toward zero, so 36 hours ahead gives 1 day and a date already
              // past gives zero or a negative count.
              val daysDiff = TimeUnit.MILLISECONDS.toDays(diff)

              daysLeftLabel.text = String.format("%s Days",daysDiff.toInt().toString())
            }

          }
        }
        else {
          mHandler.post{
            // Skipped once the fragment is detached, because the dialog needs its activity.
            if (!isAdded) return@post
            // The request failed or returned no devices, display error alert
            val builder = AlertDialog.Builder(activity!!)

            builder.setTitle("Error")
            builder.setMessage("Your warranty information is not available at this time. Please make sure your device is connected to the internet and try again.")
            builder.setCancelable(true)
            // Tapping Ok dismisses the dialog and pops the back stack, leaving this screen.
            builder.setNegativeButton("Ok"
            ) { dialog, id ->
              dialog.dismiss()
              (requireActivity() as MainActivity).supportFragmentManager.popBackStack()
            }
            builder.create().show()
          }
        }
      }
    })
  }
}
