/*
 * Lists scanned Wi-Fi access points in a RecyclerView. Each row shows the network name, a signal
 * icon chosen from the RSSI, and a lock icon for secured networks. The adapter keeps a reference
 * to the caller's list rather than a copy, so the caller changes that list and then calls
 * dataChanged to refresh. All rows share one click listener supplied by the caller. Before that
 * listener runs, a touch on a row stores the row's index in selectedIndex, which the listener
 * reads to find out which access point was chosen.
 */
package com.dordemex.gemini.adapters

import android.util.Log
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.dordemex.gemini.R
import com.espressif.provisioning.WiFiAccessPoint

class WiFiSearchAdapter(items: ArrayList<WiFiAccessPoint>, clickListener: View.OnClickListener) : RecyclerView.Adapter<WiFiSearchAdapter.WiFiSearchHolder>() {

    private val mClickListener = clickListener
    private val mWiFiItems = items
    /**
     * Index of the last pressed row, or -1 before any press. It is not reset when the data
     * changes.
     */
    var selectedIndex = -1

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): WiFiSearchHolder {
        return WiFiSearchHolder((LayoutInflater.from(parent.context).inflate(R.layout.item_wifi, parent, false)), mClickListener, mWiFiItems)
    }

    inner class WiFiSearchHolder(private val v: View, private val wifiClickListener: View.OnClickListener, private val wifiItems: ArrayList<WiFiAccessPoint>) : RecyclerView.ViewHolder(v) {

        private val wifiNameText: TextView = v.findViewById(R.id.wifi_name)
        private val wifiSignalImage: ImageView = v.findViewById(R.id.wifi_signal_image_view)
        private val wifiAuthImage: ImageView = v.findViewById(R.id.wifi_auth_image_view)
        private val wifiRootView: View = v.findViewById(R.id.wifi_view)

        fun bind(item: WiFiAccessPoint, index: Int) {

            // Returns early if the holder is not bound to a position, leaving the row as it was.
            val position = bindingAdapterPosition;

            if (position == RecyclerView.NO_POSITION) {
                return
            } else {

                var wifiName = item.wifiName
                wifiNameText.text = wifiName

                var wifiSignal = item.rssi
                // Thresholds are in dBm: above -50 is strong, above -60 good, above -67 fair, and
                // anything else weak. For example, -55 shows wifi_good, and exactly -67 shows
                // wifi_weak.
                if (wifiSignal > -50) {
                    wifiSignalImage.setImageResource(R.drawable.wifi_strong)
                }
                else if (wifiSignal > -60) {
                    wifiSignalImage.setImageResource(R.drawable.wifi_good)
                }
                else if (wifiSignal > -67) {
                    wifiSignalImage.setImageResource(R.drawable.wifi_fair)
                }
                else {
                    wifiSignalImage.setImageResource(R.drawable.wifi_weak)
                }

                // Any security value other than 0 counts as secured and shows the lock icon. A
                // value of 0 clears the icon, so a recycled row does not keep a lock from an
                // earlier network.
                val WIFI_OPEN = 0
                Log.d("ITEM", "SECURITY VS. WIFI_OPEN: " + item.security + "    " + WIFI_OPEN)
                if (item.security != WIFI_OPEN) {
                    wifiAuthImage.setImageResource(R.drawable.wifi_security)
                }
                else {
                    wifiAuthImage.setImageDrawable(null)
                }

                // Stores the adapter position on the holder's root view.
                v.tag = position

                // Inside this lambda, v is the touched view and shadows the holder's v. A press
                // records the bound index and attaches the shared click listener. Passing the
                // event on to onTouchEvent then lets the release fire that listener.
                wifiRootView.setOnTouchListener(View.OnTouchListener { v, event ->
                    if (event != null && event.action == MotionEvent.ACTION_DOWN) {
                        selectedIndex = index
                            v?.setOnClickListener(wifiClickListener)
                    }
                    return@OnTouchListener v?.onTouchEvent(event) ?: true
                })
            }
        }
    }

    override fun getItemCount(): Int {
        return mWiFiItems.size
    }

    override fun onBindViewHolder(holder: WiFiSearchHolder, position: Int) {
        holder.bind(mWiFiItems[position], position)
    }

    /**
     * Refreshes every row with no item-level animations. Call it after any change to the list
     * passed in.
     */
    fun dataChanged() {
        notifyDataSetChanged()
    }



}
