/*
 * Shows a device's usage statistics. On view creation it reads the stored token, device UID and
 * serial ("topic") from preferences and requests statistics through UserAPI. It fills a procedure
 * list and a pie chart of time spent per mode. The three mode wrappers start invisible and the
 * chart starts empty. Both are filled only inside the callback, which posts its work to mHandler,
 * so the list adapter is set first and the time label and chart only when mode data exists.
 */
package com.dordemex.gemini.detailviews

import android.content.Context
import android.os.Bundle
import android.os.Handler
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.dordemex.gemini.MainActivity
import com.dordemex.gemini.R
import com.dordemex.gemini.accountmanagement.FetchStatisticsCallback
import com.dordemex.gemini.accountmanagement.UserAPI
import com.dordemex.gemini.adapters.StatsAdapter
import com.dordemex.gemini.models.Statistics
import com.github.mikephil.charting.charts.PieChart
import com.github.mikephil.charting.data.PieData
import com.github.mikephil.charting.data.PieDataSet
import com.github.mikephil.charting.data.PieEntry
import com.github.mikephil.charting.formatter.PercentFormatter

class StatisticsFragment : Fragment() {

  /**
   * Bound to the looper of the thread that constructs the fragment; the statistics callback posts
   * all its view work here.
   */
  private val mHandler = Handler()

  lateinit var statsRecyclerView: RecyclerView
  lateinit var pieChartView: PieChart

  override fun onCreateView(
    inflater: LayoutInflater, container: ViewGroup?,
    savedInstanceState: Bundle?
  ): View {
    val rootView = inflater.inflate(R.layout.fragment_statistics, container, false)

    val sharedPref =  requireActivity().getSharedPreferences(requireActivity().packageName + "_preferences", Context.MODE_PRIVATE)
    // Missing keys yield empty strings, so the request is still sent, just with empty values.
    val token = sharedPref.getString("token", "")!!
    val deviceUid = sharedPref.getString("deviceUID","")!!
    val serialNumber = sharedPref.getString("topic", "")!!

    val mode810Wrapper = rootView.findViewById<LinearLayout>(R.id.eightten_wrapper)
    val mode980Wrapper = rootView.findViewById<LinearLayout>(R.id.nineeighty_wrapper)
    val modeDualWrapper = rootView.findViewById<LinearLayout>(R.id.dual_wrapper)

    // INVISIBLE rather than GONE keeps the wrappers' space in the layout while no mode data has
    // arrived.
    mode810Wrapper.visibility = View.INVISIBLE
    mode980Wrapper.visibility = View.INVISIBLE
    modeDualWrapper.visibility = View.INVISIBLE

    // Setting the title on MainActivity
    (requireActivity() as MainActivity).setTitle("Statistics", true, false, false )
    statsRecyclerView = rootView.findViewById(R.id.stats_recycler)
    // Setting LayoutManager
    statsRecyclerView.layoutManager = LinearLayoutManager(requireContext())

    val totalTimeTextView = rootView.findViewById<TextView>(R.id.stats_time_textview)

    pieChartView = rootView.findViewById(R.id.stats_pie_chart)
    // Starts the chart without data so nothing is drawn until the callback sets a PieData.
    pieChartView.data = null

    val userApi = UserAPI()

    // Builds the header value, e.g. token "abc" becomes "Bearer abc".
    val bearerToken = String.format("Bearer %s", token)

    userApi.fetchStatisticsForDevice(bearerToken, serialNumber, deviceUid, object : FetchStatisticsCallback {
        override fun onCallback(statistics: Statistics?, success: Boolean, error: String?) {

          // The callback may run off the main thread. This handler was created on the main thread
          // in onCreateView, so all view updates are posted to it. A failed request, or a screen
          // already left, changes nothing.
          mHandler.post{
          if (!success || statistics?.procedures == null || !isAdded) return@post
          statsRecyclerView.adapter = StatsAdapter(statistics!!.procedures!!, requireContext())
          // Calculating total time to display
          statistics.let {
            // Only the first mode record is used; an empty or null list leaves the label, chart
            // and wrappers untouched.
            if (statistics.modes != null && statistics.modes!!.size > 0) {

              val mode810Seconds = statistics!!.modes!![0].mode_810?.toDouble() ?: 0.0
              val mode980Seconds = statistics!!.modes!![0].mode_980?.toDouble() ?: 0.0
              val modeDualSeconds = statistics!!.modes!![0].mode_dual?.toDouble() ?: 0.0

              // Mode values are summed as doubles and then truncated, so 10.6 + 0 + 0 gives 10
              // seconds.
              val totalSeconds = ((mode810Seconds + mode980Seconds + modeDualSeconds).toInt())
              val totalHours = totalSeconds/3600
              // Holds the seconds left after whole hours, e.g. 3725 gives 1 hour, 125 here, then 2
              // minutes and 5 seconds, shown as "1 : 2 : 5".
              val remainingMins = totalSeconds%3600
              val totalMins = remainingMins/60
              val totalSecsRemaining = remainingMins%60

              Log.d("TOTAL IS ", " " + totalSeconds + " " + totalHours)

              totalTimeTextView.text = "${totalHours} : ${totalMins} : ${totalSecsRemaining}"


              // Entry order must match the colour order below: 810 is blue, 980 red and dual
              // orange.
              val entries: MutableList<PieEntry> = mutableListOf()

              entries.add(PieEntry(mode810Seconds.toFloat(), "810"))
              entries.add(PieEntry(mode980Seconds.toFloat(), "980"))
              entries.add(PieEntry(modeDualSeconds.toFloat(), "dual"))

              val pieDataSet = PieDataSet(entries.toList(),"")
              val dataColor = mutableListOf<Int>()
              dataColor.add(resources.getColor(R.color.pieChartBlue))
              dataColor.add(resources.getColor(R.color.pieChartRed))
              dataColor.add(resources.getColor(R.color.pieChartOrange))

              pieDataSet.setColors(dataColor.toList())
              pieDataSet.sliceSpace = 3.0f

              // Together with setUsePercentValues, each slice's value is shown as its share of the
              // total, e.g. 30, 10 and 60 seconds show as 30%, 10% and 60%.
              pieDataSet.valueFormatter = PercentFormatter(pieChartView)

              val pieData = PieData(pieDataSet)
              pieChartView.data = pieData
              pieChartView.data.setDrawValues(true)
              pieChartView.data.setValueTextSize(14f)
              pieChartView.data.setValueTextColor(resources.getColor(R.color.colorWhite))

              pieChartView.setEntryLabelColor(resources.getColor(R.color.colorWhite))
              pieChartView.legend.isEnabled = false
              pieChartView.setDrawEntryLabels(false)
              pieChartView.description.text = ""
              pieChartView.holeRadius = 0.1f
              pieChartView.setUsePercentValues(true)

              pieChartView.setTransparentCircleAlpha(0)

              // Forces a redraw so the new data and styling appear.
              pieChartView.invalidate()

              // Wrappers become visible only after the chart and total time have been filled.
              mode810Wrapper.visibility = View.VISIBLE
              mode980Wrapper.visibility = View.VISIBLE
              modeDualWrapper.visibility = View.VISIBLE
            }
          }
          }

        }
      })

    return rootView
  }
}
