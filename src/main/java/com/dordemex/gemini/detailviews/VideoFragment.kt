/*
 * Shows a vertical list of videos and sets the activity title. The adapter is given only a
 * context, so it supplies its own items.
 */
package com.dordemex.gemini.detailviews

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.dordemex.gemini.MainActivity
import com.dordemex.gemini.R
import com.dordemex.gemini.adapters.VideoAdapter

class VideoFragment : Fragment() {

  override fun onCreateView(
    inflater: LayoutInflater, container: ViewGroup?,
    savedInstanceState: Bundle?
  ): View {
    val rootView = inflater.inflate(R.layout.fragment_video, container, false)
    val videoRecyclerView = rootView.findViewById<RecyclerView>(R.id.video_recycler)

    // Setting layout manager for recyclerView
    videoRecyclerView.layoutManager = LinearLayoutManager(requireContext(), RecyclerView.VERTICAL, false)
    // Connecting adapter
    videoRecyclerView.adapter = VideoAdapter(requireContext())
    // Setting the title on MainActivity
    (requireActivity() as MainActivity).setTitle("Videos", true, false, false )

  return rootView
  }
}
