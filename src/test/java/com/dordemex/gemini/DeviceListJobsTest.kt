/*
 * Tests the account's device list against a back end that TestHost starts before each test and
 * stops after it. Each test signs in with one or two serial–UID pairs, and openDeviceList starts
 * MainActivity, waits until a serial is stored under "topic", then taps the Devices tile. Rows are
 * read by measuring and laying out the RecyclerView at a fixed size, and taps go through
 * TestHost.tap. The tests cover listing, renaming through EditDeviceNameFragment, and deleting
 * after a confirmation dialog, including server refusals and leaving the screen before the server
 * answers. After each case they check that the window takes touches again.
 */
package com.dordemex.gemini

import android.content.DialogInterface
import android.os.Looper
import android.view.View
import android.view.WindowManager
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import com.dordemex.gemini.accountmanagement.DeleteDeviceFromListCallback
import com.dordemex.gemini.accountmanagement.UserAPI
import com.dordemex.gemini.detailviews.EditDeviceNameFragment
import com.dordemex.gemini.ui.main.DeviceListFragment
import com.dordemex.gemini.TestHost.tap
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import stubs.BackendServer

/** The account's devices through DeviceListFragment, opened from MainActivity's "Devices" tile. */
@RunWith(RobolectricTestRunner::class)
class DeviceListJobsTest {
    /**
     * Started fresh for each test, so each test's accounts and devices start from nothing.
     */
    private lateinit var server: BackendServer

    @Before
    fun startServer() {
        server = TestHost.startBackend()
    }

    @After
    fun stopServer() {
        server.stop()
    }

    /** A tap as a finger makes it: the rows and tiles attach their click listener on ACTION_DOWN. */

    private fun rows(list: RecyclerView): List<View> {
        // Measures and lays out at 480×2000 px so the adapter's rows exist as children before they
        // are read.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY))
        list.layout(0, 0, 480, 2000)
        return (0 until list.childCount).map { list.getChildAt(it) }
    }

    /**
     * Visible row names in list order.
     */
    private fun names(activity: MainActivity): List<String> =
        rows(activity.findViewById(R.id.device_list_recycler))
            .map { it.findViewById<TextView>(R.id.device_list_name).text.toString() }

    /**
     * first throws if no row has the name, which fails the test.
     */
    private fun row(activity: MainActivity, name: String): View =
        rows(activity.findViewById(R.id.device_list_recycler))
            .first { it.findViewById<TextView>(R.id.device_list_name).text.toString() == name }

    /** Starts MainActivity and taps the main menu's "Devices" tile once the menu has the account's devices. */
    private fun openDeviceList(): MainActivity {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // The menu has the account's devices once a serial is stored under "topic".
        TestHost.idleUntil { TestHost.prefs().getString("topic", "")!!.isNotEmpty() }
        val tile = rows(activity.findViewById(R.id.main_menu_recycler))
            .first { it.findViewById<TextView>(R.id.main_menu_item_title).text.toString() == "Devices" }
        tap(tile)
        TestHost.idleUntil { activity.supportFragmentManager.findFragmentById(R.id.container) is DeviceListFragment }
        return activity
    }

    private fun latestDialog(): AlertDialog = ShadowDialog.getLatestDialog() as AlertDialog

    @Test
    fun theListShowsTheAccountsDevices() {
        // Two devices; each row shows "Laser " followed by its serial as the name.
        TestHost.signIn("lister@example.com", "Secret-123", "GEM1001" to "UID1001", "GEM1002" to "UID1002")
        val activity = openDeviceList()
        TestHost.idleUntil { names(activity).isNotEmpty() }
        assertEquals(listOf("Laser GEM1001", "Laser GEM1002"), names(activity))
    }

    @Test
    fun renamingADeviceShowsTheNewNameAfterTheListReloadsAndAFailureLeavesTheAppUsable() {
        TestHost.signIn("renamer@example.com", "Secret-123", "GEM1001" to "UID1001")
        val activity = openDeviceList()
        TestHost.idleUntil { names(activity) == listOf("Laser GEM1001") }
        // The edit icon opens the rename form filled with the current name.
        tap(row(activity, "Laser GEM1001").findViewById(R.id.device_list_edit_view))
        TestHost.idleUntil { activity.supportFragmentManager.findFragmentById(R.id.container) is EditDeviceNameFragment }
        val field = activity.findViewById<EditText>(R.id.add_device_name)
        assertEquals("Laser GEM1001", field.text.toString())
        // An empty name is refused with "Edit Device Name Failed"; after dismissing it the window
        // takes touches again.
        field.setText("")
        activity.findViewById<View>(R.id.add_device_button).performClick()
        TestHost.idleUntil { ShadowDialog.getLatestDialog()?.isShowing == true }
        assertEquals("Edit Device Name Failed", latestDialog().findViewById<TextView>(androidx.appcompat.R.id.alertTitle)!!.text.toString())
        latestDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
        assertEquals(0, activity.window.attributes.flags and WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE)
        field.setText("Front Room")
        activity.findViewById<View>(R.id.add_device_button).performClick()
        TestHost.idleUntil { activity.supportFragmentManager.findFragmentById(R.id.container) is DeviceListFragment }
        // After a good rename the app returns to the list, which reloads and shows the new name.
        TestHost.idleUntil { names(activity) == listOf("Front Room") }

        // Renamed again, and the screen left before the answer: the name is kept, the app stays usable.
        tap(row(activity, "Front Room").findViewById(R.id.device_list_edit_view))
        TestHost.idleUntil { activity.supportFragmentManager.findFragmentById(R.id.container) is EditDeviceNameFragment }
        activity.findViewById<EditText>(R.id.add_device_name).setText("Back Room")
        activity.findViewById<View>(R.id.add_device_button).performClick()
        // Back right after Save: the rename still reaches the back end, the stored "deviceHeader"
        // becomes the new name, and touch blocking is cleared.
        activity.onBackPressed()
        TestHost.idleUntil { TestHost.prefs().getString("deviceHeader", "") == "Back Room" }
        assertEquals(0, activity.window.attributes.flags and WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE)
    }

    @Test
    fun deletingADeviceRemovesItAndAFailureShowsTheServersText() {
        // signIn returns the session token, used below to remove a device through UserAPI
        // directly.
        val token = TestHost.signIn("deleter@example.com", "Secret-123", "GEM1001" to "UID1001", "GEM1002" to "UID1002")
        val activity = openDeviceList()
        TestHost.idleUntil { names(activity).size == 2 }

        tap(row(activity, "Laser GEM1002").findViewById(R.id.device_list_delete_view))
        // Confirms the delete; the list reloads without that row.
        latestDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        TestHost.idleUntil { names(activity) == listOf("Laser GEM1001") }

        // Another phone of the account removes GEM1001 meanwhile; deleting it here now fails.
        var removed = false
        // Removes GEM1001 on the server, so the app's own delete of it is refused.
        UserAPI().deleteDeviceFromAccount(token, "GEM1001", "UID1001", object : DeleteDeviceFromListCallback {
            override fun onCallback(success: Boolean, error: String) { removed = success }
        })
        TestHost.idleUntil { removed }
        tap(row(activity, "Laser GEM1001").findViewById(R.id.device_list_delete_view))
        val confirm = latestDialog()
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // Waits until a new dialog replaces the confirmation.
        TestHost.idleUntil { latestDialog() !== confirm }
        val error = latestDialog()
        assertTrue(error.isShowing)
        assertEquals("Error Deleting Device", error.findViewById<TextView>(androidx.appcompat.R.id.alertTitle)!!.text.toString())
        assertEquals("Device GEM1001 is not registered to this account",
            error.findViewById<TextView>(android.R.id.message)!!.text.toString())
        // The refused delete keeps the row and hides the loader, and the dialog shows the server's
        // text.
        assertEquals(listOf("Laser GEM1001"), names(activity))
        assertEquals(android.view.View.GONE, activity.findViewById<android.view.View>(R.id.accountLoader).visibility)

        // Leaving the list before the server answers a delete: the answer only unblocks the window.
        tap(row(activity, "Laser GEM1001").findViewById(R.id.device_list_delete_view))
        latestDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // runOneTask runs the queued click so the delete starts and the window blocks touches.
        shadowOf(Looper.getMainLooper()).runOneTask() // the dialog hands the click over through the looper
        assertTrue(activity.window.attributes.flags and WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE != 0)
        activity.onBackPressed()
        // Back before the answer; when the answer comes it only clears the touch block.
        TestHost.idleUntil { activity.window.attributes.flags and WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE == 0 }
    }
}
