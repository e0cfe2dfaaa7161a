/*
 * Shows one row per statistics procedure with its name, its count as text and the count drawn on
 * one of three read-only sliders. The slider colour is picked from the procedure's objid level.
 * The adapter reads the caller's list directly, so dataChanged must follow any change to that
 * list.
 */
package com.dordemex.gemini.adapters

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.SeekBar
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.dordemex.gemini.R
import com.dordemex.gemini.models.Statistics

import java.util.ArrayList

class StatsAdapter(val items: ArrayList<Statistics.Procedure>, val context: Context): RecyclerView.Adapter<StatsAdapter.StatsHolder>() {
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): StatsHolder {
        return StatsHolder(
            LayoutInflater.from(parent.context).inflate(R.layout.item_stats_recycler, parent, false)
        )
    }

    override fun getItemCount(): Int {
        return items.count()
    }

    override fun onBindViewHolder(holder: StatsHolder, position: Int) {
        val item = items[position]
        holder.bind(item)
    }

    fun dataChanged() {
        notifyDataSetChanged()
    }

    class StatsHolder constructor(
        private val v: View
    ): RecyclerView.ViewHolder(v) {

        private val nameText: TextView = v.findViewById(R.id.name_text_view)
        private val countText: TextView = v.findViewById(R.id.procedure_count_text_view)
        private val sliderOrange: SeekBar = v.findViewById(R.id.procedure_slider_orange)
        private val sliderGreen: SeekBar = v.findViewById(R.id.procedure_slider_green)
        private val sliderBlue: SeekBar = v.findViewById(R.id.procedure_slider_blue)

        fun bind(item: Statistics.Procedure) {
            nameText.text = item.name

            // Touch listeners that return true swallow every touch, so the sliders only display
            // values and cannot be dragged.
            sliderOrange.setOnTouchListener { _, _ -> true }
            sliderGreen.setOnTouchListener { _, _ -> true }
            sliderBlue.setOnTouchListener { _, _ -> true }

            if (item.count != null) {
                // count must be an integer string, because toInt throws on anything else; SeekBar
                // clamps the progress to its own range.
                val count = item.count!!.toInt()
                countText.text = item.count
                // A null objid counts as level 0 and gets the orange slider.
                val procedureLevel = item.objid?.toInt() ?: 0

                // Levels below 6 use orange, 6 to 19 green, and 20 and above blue; for example, a
                // level of 12 with count 7 shows only the green bar, at progress 7.
                if (procedureLevel < 6) {
                    sliderOrange.visibility = View.VISIBLE
                    sliderGreen.visibility = View.INVISIBLE
                    sliderBlue.visibility = View.INVISIBLE
                    sliderOrange.progress = count
                } else if (procedureLevel < 20) {
                    sliderOrange.visibility = View.INVISIBLE
                    sliderGreen.visibility = View.VISIBLE
                    sliderBlue.visibility = View.INVISIBLE
                    sliderGreen.progress = count
                } else {
                    sliderOrange.visibility = View.INVISIBLE
                    sliderGreen.visibility = View.INVISIBLE
                    sliderBlue.visibility = View.VISIBLE
                    sliderBlue.progress = count
                }
            } else {
                // Without a count, all three sliders are hidden; INVISIBLE rather than GONE keeps
                // their layout space, so the row keeps its height.
                countText.text = "0"
                sliderOrange.visibility = View.INVISIBLE
                sliderGreen.visibility = View.INVISIBLE
                sliderBlue.visibility = View.INVISIBLE
            }
        }


    }
}
