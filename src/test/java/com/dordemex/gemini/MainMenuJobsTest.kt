/*
 * Exercises the main menu and the screens it opens against a stub back end. The back end is
 * started on first use and stopped after each test, and any temporary catalogue is deleted.
 * openMenu signs in a fresh account with the given devices, launches the main activity and, when
 * there are devices, waits until the first serial is stored as the topic. Helpers then tap tiles,
 * read and dismiss dialogs, find action-sheet rows by their text, and push fragments onto the back
 * stack. The tests cover the ten tiles and their dialogs, region-dependent warranty and manual
 * links, dashboard and warranty pages for one, several or no devices, warranty dates and failures,
 * videos, the manual, and the statistics list and chart.
 */
package com.dordemex.gemini

import android.content.DialogInterface
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.SeekBar
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import com.dordemex.gemini.detailviews.ManualFragment
import com.dordemex.gemini.detailviews.StatisticsFragment
import com.dordemex.gemini.detailviews.ValidWarrantyFragment
import com.dordemex.gemini.ui.main.DeviceListFragment
import com.dordemex.gemini.ui.main.MainMenuFragment
import com.github.mikephil.charting.charts.PieChart
import com.dordemex.gemini.TestHost.tap
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import stubs.BackendServer
import java.nio.file.Files
import java.nio.file.Path
import java.time.Duration
import java.time.LocalDateTime
import java.time.ZoneId

@RunWith(RobolectricTestRunner::class)
class MainMenuJobsTest {
    /**
     * Null until a back end is started, either by openMenu or by the statistics test. The
     * statistics test starts its own before calling openMenu, which then reuses it.
     */
    private var server: BackendServer? = null
    /**
     * Set only by the statistics test, and deleted after each test if present.
     */
    private var catalog: Path? = null
    /**
     * Token from the latest sign-in, used to build the page addresses the tests expect.
     */
    private var token = ""
    private lateinit var activity: MainActivity

    @After
    fun stopBackend() {
        server?.stop()
        catalog?.let { Files.deleteIfExists(it) }
    }

    /** Signs in with [devices] registered and opens the main menu; waits for the first device's selection. */
    private fun openMenu(vararg devices: Pair<String, String>) {
        if (server == null) server = TestHost.startBackend()
        // nanoTime makes the email unique on every call, so each test signs in with an account no
        // earlier test has used.
        token = TestHost.signIn("doc${System.nanoTime()}@clinic.example", "Passw0rd!", *devices)
        activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // The wait ends when the first pair's serial is stored as the topic, which happens once
        // the menu has selected that device.
        if (devices.isNotEmpty()) TestHost.idleUntil { TestHost.prefs().getString("topic", "") == devices[0].first }
        else TestHost.idleUntil { true }
    }

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** Gives the local back end a second to answer what is pending. */
    private fun settle() = repeat(20) { Thread.sleep(50); idle() }

    private fun current(): Fragment? = activity.supportFragmentManager.findFragmentById(R.id.container)

    private fun title() = activity.supportActionBar!!.customView.findViewById<TextView>(R.id.action_bar_title).text.toString()

    private fun row(list: Int, position: Int): View {
        val recycler = activity.findViewById<RecyclerView>(list)
        // Scrolling first makes the row get bound. findViewHolderForAdapterPosition returns null
        // for rows that are not laid out, and the !! would then throw.
        recycler.scrollToPosition(position)
        idle()
        return recycler.findViewHolderForAdapterPosition(position)!!.itemView
    }

    private fun tile(position: Int) = row(R.id.main_menu_recycler, position)

    /** A finger tap: the menu and video rows attach their click listener on the touch-down. */

    private fun tapTile(position: Int) = tap(tile(position))

    private fun dialogMessage(): String {
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        assertTrue(dialog.isShowing)
        val text = dialog.findViewById<TextView>(android.R.id.message)!!.text.toString()
        // Dismissed, so the dialog does not stay over the menu for the next tap.
        dialog.dismiss()
        idle()
        return text
    }

    /**
     * Collects every TextView in the tree depth-first, including those nested inside view groups.
     */
    private fun texts(view: View): List<TextView> = when (view) {
        is TextView -> listOf(view)
        is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }

    /** The rows of the action sheet on screen, by text. */
    private fun sheetRows(): Map<String, TextView> =
        texts(ShadowDialog.getLatestDialog().window!!.decorView).associateBy { it.text.toString() }

    /**
     * The address the screen's WebView was last asked to load, as recorded by Robolectric's
     * shadow.
     */
    private fun loadedUrl() = shadowOf(activity.findViewById<WebView>(R.id.webView)).lastLoadedUrl

    private fun back() {
        // Pops synchronously, then idles so that work posted by the returning screen runs.
        activity.supportFragmentManager.popBackStackImmediate()
        idle()
    }

    private fun open(fragment: Fragment) {
        activity.supportFragmentManager.beginTransaction().addToBackStack(null).replace(R.id.container, fragment).commit()
        idle()
    }

    @Test
    fun mainMenuStoresTheDeviceShowsTheTenTilesAndOpensTheDeviceList() {
        // The stored topic names a device that is no longer in the account: the account's device takes its place.
        TestHost.prefs().edit().putString("topic", "GEM1003").commit()
        openMenu("GEM1002" to "UID1002")

        val prefs = TestHost.prefs()
        // The replaced topic's device data comes from the account's only device, GEM1002.
        assertEquals("UID1002", prefs.getString("deviceUID", null))
        assertEquals("Laser GEM1002", prefs.getString("deviceHeader", null))
        assertEquals(0, prefs.getInt("warrantyLength", -1))
        assertEquals("2025-11-03T09:00:00.000Z", prefs.getString("shipment_date", null))
        assertEquals("Gemini EVO", title())
        assertEquals(listOf("Wi-Fi", "Status", "Updates", "Warranty", "Devices", "Dashboard", "Videos", "User Manual", "Log Out", "Account"),
            (0 until 10).map { tile(it).findViewById<TextView>(R.id.main_menu_item_title).text.toString() })
        // Tile 3, Warranty, carries a visible badge.
        assertEquals(View.VISIBLE, tile(3).findViewById<View>(R.id.badge).visibility)
        // Tiles 0 to 2 (Wi-Fi, Status and Updates) each answer with the same not-available dialog.
        for (position in 0..2) {
            tapTile(position)
            assertEquals("This feature is not available for Android devices.", dialogMessage())
        }

        tapTile(4)
        assertTrue(current() is DeviceListFragment)
        assertEquals("Devices", title())
    }

    @Test
    fun withAnInternationalDeviceWarrantyIsRefusedAndTheManualIsTheInternationalOne() {
        openMenu("GEM1002" to "UID1002")

        tapTile(3)
        assertEquals("Extended warranty options are not available in your region", dialogMessage())
        tapTile(7)
        // The manual is handed to an external viewer through an ACTION_VIEW intent rather than
        // shown in the app.
        val manual = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, manual.action)
        assertEquals("https://support-materials.example/Downloads/IFU-INTL.pdf", manual.dataString)
    }

    @Test
    fun withOneDeviceDashboardAndWarrantyOpenItsPages() {
        openMenu("GEM1001" to "UID1001")

        tapTile(5)
        // With one device, the dashboard opens straight on that device's page, with the session
        // token in the query and the device header as the title.
        assertEquals("https://dashboard.example/mobile/mobile-vitals-dashboard/GEM1001?token=$token", loadedUrl())
        assertEquals("Laser GEM1001", title())
        back()
        tapTile(3)
        assertEquals("https://dashboard.vendor.example/mobile/warranty/GEM1001?token=$token", loadedUrl())
    }

    @Test
    fun withSeveralDevicesDashboardAndWarrantyAskWhichDevice() {
        openMenu("GEM1001" to "UID1001", "GEM1003" to "UID1003")

        tapTile(5)
        // With several devices, an action sheet lists each device header plus an All Devices row.
        // Rows are found by text, so their order does not matter.
        assertTrue(sheetRows().keys.containsAll(listOf("Laser GEM1001", "Laser GEM1003", "All Devices")))
        sheetRows().getValue("Laser GEM1003").performClick()
        idle()
        assertEquals("https://dashboard.example/mobile/mobile-vitals-dashboard/GEM1003?token=$token", loadedUrl())
        assertEquals("Laser GEM1003", title())
        back()
        tapTile(5)
        sheetRows().getValue("All Devices").performClick()
        idle()
        // All Devices loads a page without any serial and takes its title from the row.
        assertEquals("https://dashboard.example/mobile/mobile-dashboard?token=$token", loadedUrl())
        assertEquals("All Devices", title())
        back()

        tapTile(3)
        sheetRows().getValue("Laser GEM1003").performClick()
        idle()
        assertEquals("https://dashboard.vendor.example/mobile/warranty/GEM1003?token=$token", loadedUrl())
    }

    @Test
    fun withNoDevicesDashboardAndWarrantySayThereIsNone() {
        openMenu()

        tapTile(5)
        // With no devices, the dashboard shows a message dialog, while the warranty tile shows a
        // dialog whose title carries the text.
        assertEquals("No Devices", dialogMessage())
        tapTile(3)
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        assertEquals("No Device Enabled", dialog.findViewById<TextView>(androidx.appcompat.R.id.alertTitle)!!.text.toString())
    }

    @Test
    fun validWarrantyShowsTheExtensionAndFillsInTheShipmentDateOrTheError() {
        openMenu("GEM1001" to "UID1001")
        val fragment = ValidWarrantyFragment()
        open(fragment)
        val date = activity.findViewById<TextView>(R.id.warranty_date)
        val days = activity.findViewById<TextView>(R.id.warranty_days)
        // Before any fetch, the date field holds the extension sentence.
        assertEquals("Extended warranty valid for 24 months after factory warranty expires.", date.text.toString())

        fragment.fetchDeviceList()
        // The days field is filled only by a successful fetch, which makes it a signal that the
        // answer has arrived.
        TestHost.idleUntil { days.text.isNotEmpty() }
        assertEquals("June 15, 2025", date.text.toString())
        val shipped = LocalDateTime.of(2025, 6, 15, 10, 30).atZone(ZoneId.systemDefault()).toInstant()
        // The expected count is computed at test time from now to the shipment instant in the
        // local zone, so it goes negative once that time has passed.
        assertEquals("${Duration.between(java.time.Instant.now(), shipped).toDays()} Days", days.text.toString())
        TestHost.prefs().edit().putString("topic", "GEM9999").commit()
        fragment.fetchDeviceList()
        // A topic that matches no device in the account leaves the earlier date on screen.
        settle()
        assertEquals("June 15, 2025", date.text.toString())

        // A token the back end rejects makes the fetch fail, which brings up the error dialog
        // checked below.
        TestHost.prefs().edit().putString("token", "not-a-token").commit()
        fragment.fetchDeviceList()
        TestHost.idleUntil { ShadowDialog.getLatestDialog() is AlertDialog }
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        assertEquals("Your warranty information is not available at this time. Please make sure your device is connected to the internet and try again.",
            dialog.findViewById<TextView>(android.R.id.message)!!.text.toString())
        // The negative button leaves the warranty screen, and the menu is shown again.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
        idle()
        assertTrue(current() is MainMenuFragment)

        // Left before the failed answer arrives: no dialog, the app runs on.
        val again = ValidWarrantyFragment()
        open(again)
        again.fetchDeviceList()
        // Pops the screen before its answer can arrive; settle() then lets the answer land on the
        // detached fragment.
        back()
        settle()
        assertTrue(current() is MainMenuFragment)
    }

    @Test
    fun videosListTheSixteenTitlesAndOpenTheTappedOne() {
        openMenu("GEM1001" to "UID1001")

        tapTile(6)
        assertEquals("Videos", title())
        // Sixteen rows are expected; row 15 is the last, and it is scrolled into view by row().
        assertEquals(16, activity.findViewById<RecyclerView>(R.id.video_recycler).adapter!!.itemCount)
        val last = row(R.id.video_recycler, 15)
        assertEquals("How To: Excision", last.findViewById<TextView>(R.id.video_title).text.toString())
        tap(last)
        val started = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, started.action)
        assertEquals("https://youtu.be/5WjHJyItCLE", started.dataString)
    }

    @Test
    fun userManualOpensTheManualPdf() {
        openMenu("GEM1001" to "UID1001")

        tapTile(7)
        // The menu tile and ManualFragment each hand a PDF to an external viewer, each with its
        // own address. The fragment also sets the action-bar title.
        assertEquals("https://manuals.example/manual/IFU.pdf", shadowOf(activity).nextStartedActivity.dataString)
        open(ManualFragment())
        assertEquals("https://www.vendor.example/manual/user-manual.pdf", shadowOf(activity).nextStartedActivity.dataString)
        assertEquals("User Manual", title())
    }

    @Test
    @Config(qualifiers = "w411dp-h891dp") // a phone-sized screen: the procedure list gets the height left under the chart
    fun statisticsListProceduresByLevelAndChartTheModes() {
        // Procedure levels (OBJID) are numbers to the app; the test's catalogue spans all three slider colours.
        catalog = Files.createTempFile("catalog", ".json")
        // Each procedure's OBJID gives its level: 3, 12 and 25 fall in the three slider bands, and
        // Excision has no count.
        Files.writeString(catalog!!, """{ "devices": [ { "SerialNumber": "GEM1001", "UID": "UID1001", "Kit": "us", "WarrantyLength": 2,
            "statistics": { "Modes": [ {"Mode_810": "3600", "Mode_980": "1800", "Mode_Dual": "600"} ],
              "Procedures": [ {"Name": "Gingivectomy", "count": "12", "OBJID": "3"}, {"Name": "Frenectomy", "count": "9", "OBJID": "12"},
                              {"Name": "Pain Therapy", "count": "4", "OBJID": "25"}, {"Name": "Excision", "OBJID": "7"} ] } } ] }""")
        server = BackendServer.start(0, catalog!!, null)
        // Pointing the app's API at this server before openMenu means the menu also loads from it;
        // openMenu keeps the server since it is already set.
        System.setProperty("gemini.api.url", server!!.url())
        openMenu("GEM1001" to "UID1001")

        // commitNow: the screen is checked before the main looper can deliver the answer.
        activity.supportFragmentManager.beginTransaction().replace(R.id.container, StatisticsFragment()).commitNow()
        val legend = activity.findViewById<View>(R.id.eightten_wrapper)
        // The 810 legend stays invisible until the statistics answer is applied.
        assertEquals(View.INVISIBLE, legend.visibility)
        TestHost.idleUntil { legend.visibility == View.VISIBLE }
        assertEquals("Statistics", title())
        // The modes total 3600 + 1800 + 600 = 6000 seconds, shown as hours : minutes : seconds,
        // that is 1 : 40 : 0.
        assertEquals("1 : 40 : 0", activity.findViewById<TextView>(R.id.stats_time_textview).text.toString())
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.nineeighty_wrapper).visibility)
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.dual_wrapper).visibility)

        val rows = activity.findViewById<RecyclerView>(R.id.stats_recycler).adapter!!.itemCount
        // Each row becomes its name, its count, and each visible slider's colour with its
        // progress. A row with no visible slider ends with a trailing space.
        val shown = (0 until rows).map { i ->
            val row = row(R.id.stats_recycler, i)
            val slider = listOf(R.id.procedure_slider_orange to "orange", R.id.procedure_slider_green to "green", R.id.procedure_slider_blue to "blue")
                .filter { row.findViewById<SeekBar>(it.first).visibility == View.VISIBLE }
                .joinToString { "${it.second} ${row.findViewById<SeekBar>(it.first).progress}" }
            row.findViewById<TextView>(R.id.name_text_view).text.toString() + " " +
                row.findViewById<TextView>(R.id.procedure_count_text_view).text + " " + slider
        }
        // Level 3 is orange, 12 is green and 25 is blue, each slider set to the count. Excision
        // has no count, so it shows 0 and no slider.
        assertEquals(listOf("Gingivectomy 12 orange 12", "Frenectomy 9 green 9", "Pain Therapy 4 blue 4", "Excision 0 "), shown)

        val chart = activity.findViewById<PieChart>(R.id.stats_pie_chart)
        val set = chart.data.dataSet
        // Each slice is a percentage of the total: 3600/6000 gives 60, 1800 gives 30 and 600 gives
        // 10, formatted by the set's own formatter.
        assertEquals(listOf("60.0 %", "30.0 %", "10.0 %"),
            set.values.map { set.valueFormatter.getPieLabel(it.value / chart.data.yValueSum * 100f, it) })
        assertEquals(listOf("810", "980", "dual"), set.values.map { it.label })

        // A screen left before its answer, and an answer that failed, leave the app running.
        val statistics = {
            activity.supportFragmentManager.beginTransaction().addToBackStack(null).replace(R.id.container, StatisticsFragment()).commit()
            activity.supportFragmentManager.executePendingTransactions()
        }
        // The first screen is popped before its answer arrives. The second runs with a rejected
        // token, and settle() gives the failure time to arrive.
        statistics(); back()
        TestHost.prefs().edit().putString("token", "not-a-token").commit()
        statistics()
        settle()
        // After the failed load, the legend is still hidden and the app is still running.
        assertEquals(View.INVISIBLE, activity.findViewById<View>(R.id.eightten_wrapper).visibility)
    }
}
