/*
 * Shows a fixed ten-entry main menu whose titles and icons come from three parallel lists read by
 * position. The item count follows menuOptions, so both image lists need an entry for every title.
 * hasWarranty and payloads are read from the adapter on every bind, so reassigning them and
 * calling dataChanged updates the rows. showGreen is copied into each holder when the holder is
 * created, so later changes to it miss existing holders. Each row is tagged with its position and
 * attaches the shared click listener on touch-down so that it fires on release.
 */
package com.dordemex.gemini.adapters

import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.dordemex.gemini.R
import com.dordemex.gemini.models.Payload

import java.util.ArrayList

class MainMenuAdapter(
    var payloads: ArrayList<Payload>,
    var clickListener: View.OnClickListener,
    var hasWarranty: Boolean,
    var showGreen: Boolean
): RecyclerView.Adapter<MainMenuAdapter.MainMenuHolder>() {

    /**
     * Order matters: an entry's index selects its icons and its behaviour, such as the warranty
     * badge at index 3.
     */
    val menuOptions = arrayListOf("Wi-Fi", "Status", "Updates", "Warranty", "Devices", "Dashboard", "Videos", "User Manual", "Log Out",  "Account")
    val menuImages  = arrayListOf(
        R.drawable.ic_wifi,
        R.drawable.ic_status,
        R.drawable.ic_update,
        R.drawable.ic_warranty,
        R.drawable.ic_scan_device,
        R.drawable.ic_statistics,
        R.drawable.ic_videos,
        R.drawable.ic_user_manual,
        R.drawable.ic_logout,
                R.drawable.account_ic
    )

    /**
     * Used instead of menuImages when there are no payloads and showGreen is false; only the first
     * two entries differ, so only Wi-Fi and Status change look.
     */
    val menuImagesDeselected  = arrayListOf(
        R.drawable.ic_wifi_disable,
        R.drawable.ic_status_disable,
        R.drawable.ic_update,
        R.drawable.ic_warranty,
        R.drawable.ic_scan_device,
        R.drawable.ic_statistics,
        R.drawable.ic_videos,
        R.drawable.ic_user_manual,
        R.drawable.ic_logout,
        R.drawable.account_ic
    )


    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MainMenuHolder {
        return MainMenuHolder(
            LayoutInflater.from(parent.context).inflate(R.layout.item_main_menu, parent, false),
            clickListener,
            showGreen
        )
    }

    override fun onBindViewHolder(holder: MainMenuHolder, position: Int) {
        val menuOption = menuOptions[position]
        val menuImage = menuImages[position]
        val menuImageDeselected = menuImagesDeselected[position]
        holder.bind(
            menuOption,
            menuImage,
            menuImageDeselected,
            hasWarranty,
            payloads
        )
    }

    fun dataChanged() {
        notifyDataSetChanged()
    }

    override fun getItemCount(): Int {
        return menuOptions.count()
    }

    class MainMenuHolder constructor(
        private val v: View,
        private val itemClickListener: View.OnClickListener,
        private val showGreen: Boolean
    ): RecyclerView.ViewHolder(v) {

        private val titleText: TextView = v.findViewById(R.id.main_menu_item_title)
        private val badgeView: View = v.findViewById(R.id.badge)
        private val iconView: ImageView = v.findViewById(R.id.main_menu_item_image)

        fun bind(
            title: String,
            image: Int,
            unselectedImage: Int,
            hasWarranty: Boolean,
            payloads: ArrayList<Payload>
        ) {
            val adapterPos = bindingAdapterPosition

            if (adapterPos == RecyclerView.NO_POSITION) return

            titleText.text = title
            // Reset on every bind so that a recycled holder does not carry the badge into another
            // row.
            badgeView.visibility = View.GONE
            // Example: with an empty payload list and showGreen false, position 0 shows
            // ic_wifi_disable; any payload, or showGreen true, gives ic_wifi instead.
            if (payloads.count() <= 0 && !showGreen) {
                iconView.setImageResource(unselectedImage)
            } else {
                iconView.setImageResource(image)
            }

            // The row's position goes in the tag, so the shared click listener can get the tapped
            // entry from the view.
            v.tag = adapterPos

            // Position 3 is the "Warranty" entry
            if (adapterPos == 3) {
                // The badge is visible only when hasWarranty is false.
                badgeView.visibility = if (!hasWarranty) View.VISIBLE else View.GONE
            }

            v.setOnTouchListener { view, motionEvent ->
                if (motionEvent?.action == MotionEvent.ACTION_DOWN) {
                    // Attached on touch-down so that the click performed by the view's own touch
                    // handling on release reaches the shared listener.
                    view?.setOnClickListener(itemClickListener)
                }
                view?.onTouchEvent(motionEvent) ?: true
            }
        }
    }
}
