/*
 * Shows a fixed list of video entries in a RecyclerView, each row with a thumbnail and a title,
 * and opens the matching link in a viewing app when a row is tapped. Three hard-coded lists hold
 * the thumbnails, links and titles, and only their index ties them together, so entry i in each
 * list must describe the same video. onCreateViewHolder inflates a row, and onBindViewHolder
 * passes the position to VideoHolder.bind. bind reads all three lists at that index and sets up
 * the image load and the tap handling.
 */
package com.dordemex.gemini.adapters

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.dordemex.gemini.R
import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy

class VideoAdapter(private val context: Context): RecyclerView.Adapter<VideoAdapter.VideoHolder>() {

    /**
     * Thumbnail URLs. This list's size sets the item count, so linkArray and titleArray need at
     * least as many entries, or bind throws IndexOutOfBoundsException.
     */
    private val imageArray: ArrayList<String> = arrayListOf(
        "https://img.youtube.com/vi/zeXgv-G1JXk/default.jpg",
        "https://img.youtube.com/vi/ZBlsWfARvmQ/default.jpg",
        "https://img.youtube.com/vi/Ug6-EYElN0M/default.jpg",
        "https://img.youtube.com/vi/OrNQ0R5V-1s/default.jpg",
        "https://img.youtube.com/vi/TOCa1JV8LdE/default.jpg",
        "https://img.youtube.com/vi/Wiq3WDs1LUA/default.jpg",
        "https://img.youtube.com/vi/EAsiy3jtUkM/default.jpg",
        "https://img.youtube.com/vi/QkYMmjQSFp8/default.jpg",
        "https://img.youtube.com/vi/7E_3qNwo7VE/default.jpg",
        "https://img.youtube.com/vi/eZHgi3A8M8I/default.jpg",
        "https://img.youtube.com/vi/Q9cWptSd6qo/default.jpg",
        "https://img.youtube.com/vi/RC_WUNQhvkY/default.jpg",
        "https://img.youtube.com/vi/CkeGpAepXn4/default.jpg",
        "https://img.youtube.com/vi/4z3x-gbjrAQ/default.jpg",
        "https://img.youtube.com/vi/4ccQoegvU4M/default.jpg",
        "https://img.youtube.com/vi/5WjHJyItCLE/default.jpg"
    )

    /**
     * Links opened on tap, in the same order as imageArray.
     */
    private val linkArray: ArrayList<String> = arrayListOf(
        "https://youtu.be/zeXgv-G1JXk",
        "https://youtu.be/ZBlsWfARvmQ",
        "https://youtu.be/Ug6-EYElN0M",
        "https://youtu.be/OrNQ0R5V-1s",
        "https://youtu.be/TOCa1JV8LdE",
        "https://youtu.be/Wiq3WDs1LUA",
        "https://youtu.be/EAsiy3jtUkM",
        "https://youtu.be/QkYMmjQSFp8",
        "https://youtu.be/7E_3qNwo7VE",
        "https://youtu.be/eZHgi3A8M8I",
        "https://youtu.be/Q9cWptSd6qo",
        "https://youtu.be/RC_WUNQhvkY",
        "https://youtu.be/CkeGpAepXn4",
        "https://youtu.be/4z3x-gbjrAQ",
        "https://youtu.be/4ccQoegvU4M",
        "https://youtu.be/5WjHJyItCLE"
    )

    /**
     * Row titles, in the same order as imageArray. Titles may repeat, because rows are told apart
     * only by index.
     */
    private val titleArray: ArrayList<String> = arrayListOf(
        "The Benefits of Super-Pulsing",
        "Proper Cutting Technique",
        "How To: Troughing Crown Prep",
        "How To: Troughing",
        "How To: Troughing",
        "How To: Hypertrophic Tissue Removal",
        "How To: Gingivectomy & Frenectomy",
        "How To: Frenectomy",
        "How To: Maxillary Frenectomy",
        "How To: Implant Uncovering",
        "How To: Class V Gingivoplasty",
        "How To: Dental Bridge Impression Preparation",
        "How To: Posterior Ovate Pontic Prep",
        "How To: Tissue Prep for Bridge Pontics",
        "How To: Mucocele Removal",
        "How To: Excision")

    /**
     * Declared inner so bind can read the adapter's lists and context directly.
     */
    inner class VideoHolder(private val v: View) : RecyclerView.ViewHolder(v) {

        private val videoIcon: ImageView = v.findViewById(R.id.video_icon)
        private val videoTitle: TextView = v.findViewById(R.id.video_title)

        fun bind(index: Int) {

            val title = titleArray[index]
            val thumbnailUrl = imageArray[index]
            val link = linkArray[index]

            // Clears the image left from the row this recycled holder showed before, so the old
            // thumbnail does not appear while the new one loads.
            videoIcon.setImageDrawable(null)
            // Loads the thumbnail asynchronously into the view. With DiskCacheStrategy.NONE
            // nothing is written to or read from the disk cache, so a row that scrolls back into
            // view fetches its thumbnail again unless the memory cache still holds it.
            Glide.with(context)
                .load(thumbnailUrl)
                .diskCacheStrategy(DiskCacheStrategy.NONE)
                .into(videoIcon)

            videoTitle.text = title

            // On a press, this attaches a click listener that builds an ACTION_VIEW intent for
            // this row's link. The event then goes to the view's own onTouchEvent, and the release
            // triggers that listener. Each rebind replaces the touch listener, so the link always
            // matches the current index.
            v.setOnTouchListener { view, event ->

                if (event != null && event.action == MotionEvent.ACTION_DOWN && view != null) {

                    view.setOnClickListener(View.OnClickListener {
                        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(link))
                        // The adapter's context starts the activity, so it must be an Activity
                        // context; starting from another context without FLAG_ACTIVITY_NEW_TASK
                        // fails.
                        context.startActivity(intent)
                    })
                }

                // Returning the view's own result keeps the pressed state and click detection
                // working. The fallback true is reached only when view is null.
                return@setOnTouchListener view?.onTouchEvent(event) ?: true
            }

        }
    }

    /**
     * Passes attachToRoot as false because RecyclerView adds the row itself.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VideoHolder {

        return VideoHolder(
            (LayoutInflater.from(parent.context)
                .inflate(R.layout.item_videos, parent, false))
        )

    }

    override fun onBindViewHolder(holder: VideoHolder, position: Int) {

        holder.bind(position)
    }

    /**
     * The count comes from imageArray alone.
     */
    override fun getItemCount(): Int {
        return imageArray.size
    }


}
