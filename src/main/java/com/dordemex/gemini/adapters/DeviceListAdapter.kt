/*
 * Lists devices by nickname in a RecyclerView, with a title, delete and edit target on each row.
 * The adapter holds the caller's device list itself, so the caller calls dataChanged after
 * changing it. Each bind tags all three targets with the row's adapter position and installs a
 * touch listener that attaches the matching shared click listener on touch-down. The event then
 * goes to the view's own touch handling, which fires that listener on release, so the listener can
 * get the row from the clicked view's tag.
 */
package com.dordemex.gemini.adapters

import android.graphics.Color
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.dordemex.gemini.R
import com.dordemex.gemini.models.Device
import com.dordemex.gemini.models.Payload

import java.util.ArrayList

class DeviceListAdapter(
    val items: ArrayList<Device>,
    val clickListener: View.OnClickListener,
    val deleteClickListener: View.OnClickListener,
    val editListener: View.OnClickListener,
    val payload: Payload
): RecyclerView.Adapter<DeviceListAdapter.DeviceListHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): DeviceListHolder {
        return DeviceListHolder(
            LayoutInflater.from(parent.context).inflate(R.layout.item_device_list, parent, false),
            clickListener,
            deleteClickListener,
            editListener,
            items,
            payload
        )
    }

    override fun getItemCount(): Int {
       return items.count()
    }

    override fun onBindViewHolder(holder: DeviceListHolder, position: Int) {
        val item = items[position]
        holder.bind(item, position)
    }

    /**
     * Rebinds every row; the adapter keeps the same list object it was given, so any change to
     * items only shows up after this call.
     */
    fun dataChanged() {
        notifyDataSetChanged()
    }

    class DeviceListHolder constructor(
        private val v: View,
        private val rowClickListener: View.OnClickListener,
        private val deleteClickListener: View.OnClickListener,
        private val editListener: View.OnClickListener,
        private val devices: ArrayList<Device>,
        private val payload: Payload
    ): RecyclerView.ViewHolder(v) {

        private val deviceNameText: TextView = v.findViewById(R.id.device_list_name)
        private val deviceTitleView: View = v.findViewById(R.id.device_title_view)
        private val deviceDeleteView: View = v.findViewById(R.id.device_list_delete_view)
        private val deviceEditView: View = v.findViewById(R.id.device_list_edit_view)


        fun bind(item: Device, index: Int) {
            // Uses the holder's current adapter position rather than the index argument; if the
            // holder has no position, nothing is updated and the row keeps its previous contents.
            val adapterPos = bindingAdapterPosition

            if (adapterPos == RecyclerView.NO_POSITION) return

            deviceNameText.text = item.nickname
            // The tag links a tapped view back to its row; for example, the third row tags all
            // three targets with 2.
            deviceTitleView.tag = adapterPos
            deviceDeleteView.tag = adapterPos
            deviceEditView.tag = adapterPos

            // Colours are set on every bind because holders are recycled and would otherwise keep
            // a previous row's styling.
            deviceTitleView.setBackgroundResource(android.R.color.black)
            deviceNameText.setTextColor(Color.WHITE)

            deviceTitleView.setOnTouchListener { view, motionEvent ->
                if (motionEvent?.action == MotionEvent.ACTION_DOWN) {
                    // Setting the listener on ACTION_DOWN puts it in place before ACTION_UP, when
                    // the view's own touch handling performs the click.
                    view?.setOnClickListener(rowClickListener)
                }
                // Returning the view's own result keeps the normal press and click behaviour; a
                // null view makes the event count as consumed.
                view?.onTouchEvent(motionEvent) ?: true
            }

            deviceDeleteView.setOnTouchListener { view, motionEvent ->
                if (motionEvent?.action == MotionEvent.ACTION_DOWN) {
                    view?.setOnClickListener(deleteClickListener)
                }
                view?.onTouchEvent(motionEvent) ?: true
            }

            deviceEditView.setOnTouchListener { view, motionEvent ->
                if (motionEvent?.action == MotionEvent.ACTION_DOWN) {
                    view?.setOnClickListener(editListener)
                }
                view?.onTouchEvent(motionEvent) ?: true
            }

        }
    }

}
