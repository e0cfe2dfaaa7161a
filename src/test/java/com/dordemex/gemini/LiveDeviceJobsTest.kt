/*
 * Drives the live-device screens against a real MQTT broker, a stub back end and a simulated
 * device that publishes payloads as GEM1001. Before each test it clears the shared status map,
 * starts the back end against the broker, signs in with two devices, binds the MQTT service,
 * starts the device and opens the main menu. After each test it stops the device, briefly connects
 * under the app's client id and stops the back end. The tests check four things: the menu tiles go
 * online and offline with the watchdog, the device list marks the publishing device, the status
 * screen redraws from each payload, and the firmware update either completes or falls back to
 * retry.
 */
package com.dordemex.gemini

import android.os.Bundle
import android.os.Looper
import android.view.View
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.Fragment
import com.dordemex.gemini.detailviews.InstallUpdateFragment
import com.dordemex.gemini.detailviews.StatusFragment
import com.dordemex.gemini.models.Payload
import com.dordemex.gemini.ui.main.DeviceListFragment
import com.dordemex.gemini.ui.main.MainMenuFragment
import com.dordemex.gemini.utilities.GlobalStatus
import org.eclipse.paho.client.mqttv3.MqttClient
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence
import com.dordemex.gemini.TestHost.tap
import org.junit.After
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper
import stubs.BackendServer
import stubs.BrokerLauncher
import stubs.DeviceStandIn
import java.nio.file.Paths
import java.util.concurrent.TimeUnit

/**
 * The screens that follow the device live over MQTT. The menu's watchdog compares
 * System.currentTimeMillis(), which Robolectric puts on the looper clock only in instrumented packages.
 */
@RunWith(RobolectricTestRunner::class)
@Config(instrumentedPackages = ["com.dordemex.gemini.ui.main"])
class LiveDeviceJobsTest {

    companion object {
        /**
         * Shared by every test in the class: started once before the first test and stopped after
         * the last.
         */
        lateinit var broker: BrokerLauncher

        @BeforeClass @JvmStatic fun startBroker() { broker = BrokerLauncher.start() }

        @AfterClass @JvmStatic fun stopBroker() = broker.stop()
    }

    private lateinit var backend: BackendServer
    /**
     * Built as a field, so JUnit's fresh instance for each test gives every test its own simulated
     * device.
     */
    private val device = DeviceStandIn.fromCatalog(Paths.get(TestHost.CATALOG), "GEM1001", 300)
    private lateinit var activity: MainActivity
    private lateinit var menu: MainMenuFragment

    @Before
    fun signInAndOpenMenu() {
        GlobalStatus.currentStatus = HashMap() // static: outlives the previous test
        backend = TestHost.startBackend(broker.url())
        TestHost.signIn("live@example.com", "Secret#123", "GEM1001" to "UID1001", "GEM1002" to "UID1002")
        TestHost.bindMqttService()
        device.start(broker.url())
        // setup() runs create, start and resume. The menu fragment is then found by the tag it was
        // added under, and its public state serves as the source of truth for the waits below.
        activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        menu = activity.supportFragmentManager.findFragmentByTag("main_menu") as MainMenuFragment
    }

    /**
     * The static AWSManager outlives the test with its client still subscribed to the device, which
     * would feed the next test. A new connection under the app's client id (as its next connect
     * makes) has the broker drop that client.
     */
    @After
    fun endLink() {
        device.stop()
        val takeover = MqttClient(broker.url(), "g2_GEM1001_app", MemoryPersistence())
        takeover.connect()
        takeover.disconnect()
        takeover.close()
        backend.stop()
    }

    private fun tileIcon(position: Int): Int {
        // The !! requires the row to be laid out, which holds for the first tiles on screen. The
        // icon is compared by the drawable resource it was created from, so online and offline
        // icons can be told apart by resource id.
        val holder = menu.recyclerView.findViewHolderForAdapterPosition(position)!!
        return shadowOf(holder.itemView.findViewById<ImageView>(R.id.main_menu_item_image).drawable).createdFromResId
    }

    /** Waits until the menu shows the device online; returns the payload it got from the device. */
    private fun waitGreen(): Payload {
        // Waits for both conditions, because the payload is read from deviceData[0] right after
        // and would fail on an empty list.
        TestHost.idleUntil { menu.isGreen && menu.deviceData.isNotEmpty() }
        return menu.deviceData[0]
    }

    private fun <F : Fragment> open(fragment: F, args: Bundle): F {
        // Replaces the container's content and adds the change to the back stack, so Back returns
        // to the menu. Idling then runs the commit, so the new fragment's views exist when this
        // returns.
        fragment.arguments = args
        activity.supportFragmentManager.beginTransaction().addToBackStack(null).replace(R.id.container, fragment).commit()
        shadowOf(Looper.getMainLooper()).idle()
        return fragment
    }

    /** A finger tap: the menu tiles take their click listener on touch down. */

    private fun text(id: Int) = activity.findViewById<TextView>(id).text.toString()

    /**
     * The resolved colour as an int, compared with colours the tests read from the activity's
     * resources.
     */
    private fun color(id: Int) = activity.findViewById<TextView>(id).currentTextColor

    private fun shown(id: Int) = activity.findViewById<View>(id).visibility == View.VISIBLE

    @Test
    fun mainMenuTurnsGreenWhileTheDevicePublishesAndGreyAfterTheWatchdog() {
        waitGreen()
        // Each payload restarts the one watchdog rather than adding another.
        val watchdog = menu.runnable!!
        // Waiting for a different runnable object proves that a new payload replaced the watchdog.
        // The next line proves the old runnable was removed from the handler, not left queued
        // beside the new one.
        TestHost.idleUntil { menu.runnable !== watchdog }
        assertFalse(menu.handler.hasCallbacks(watchdog))
        TestHost.idleUntil { tileIcon(0) == R.drawable.ic_wifi && tileIcon(1) == R.drawable.ic_status }
        // The selected device's serial is stored under the topic key.
        assertEquals("GEM1001", TestHost.prefs().getString("topic", ""))

        device.stop()
        // Advances the looper clock by 12 seconds with the device silent. The following wait
        // expects the watchdog to have fired by then and greyed both tiles.
        ShadowLooper.idleMainLooper(12, TimeUnit.SECONDS)
        TestHost.idleUntil { tileIcon(0) == R.drawable.ic_wifi_disable && tileIcon(1) == R.drawable.ic_status_disable }
        // The status map holds strings, so the offline state is "false", not a Boolean.
        assertEquals("false", GlobalStatus.currentStatus["GEM1001"])

        // The menu's status map is the one the watchdog published: the device back online shows there too.
        device.start(broker.url())
        TestHost.idleUntil { tileIcon(0) == R.drawable.ic_wifi && tileIcon(1) == R.drawable.ic_status }
        assertEquals("true", GlobalStatus.currentStatus["GEM1001"])
    }

    @Test
    fun deviceListMarksThePublishingDeviceOnline() {
        // Both registered devices must be loaded before tile 4, Devices, is tapped.
        TestHost.idleUntil { menu.deviceList.size == 2 }
        tap(menu.recyclerView.findViewHolderForAdapterPosition(4)!!.itemView)
        val list = activity.supportFragmentManager.findFragmentById(R.id.container) as DeviceListFragment
        // The list the screen fetched itself (the menu hands over its own, which the menu marks).
        TestHost.idleUntil { list.deviceList !== menu.deviceList && list.deviceList.any { it.serialNumber == "GEM1001" && it.isOnline == true } }
        // assertNotEquals(true) accepts either false or null for the device that never publishes.
        assertNotEquals(true, list.deviceList.single { it.serialNumber == "GEM1002" }.isOnline)
        assertEquals("true", GlobalStatus.currentStatus["GEM1001"])
    }

    @Test
    fun statusScreenShowsTheDeviceAndRefreshesOnItsNextPayload() {
        val args = Bundle()
        args.putSerializable("payload", waitGreen())
        args.putString("multiple", "true")
        // The menu's own device list is handed to the status screen; the change-device button
        // later relies on it holding both devices.
        args.putSerializable("devices", menu.deviceList)
        open(StatusFragment(), args)
        assertFalse(menu.handler.hasCallbacks(menu.runnable!!)) // the menu's watchdog stops while it is away
        val green = activity.getColor(R.color.successGreen)
        val red = activity.getColor(android.R.color.holo_red_dark)

        // Voltage 4.12V and current 350mA come from the first payload. The 810 value 12 and the
        // 910 value -3 are checked for colour two lines below.
        assertEquals(listOf("GEM1001", "Laser GEM1001", "Mercury-2301", "Connected", "Disconnected", "4.12V", "350mA", "810: Life 9500", "980: Life 8700", "12", "-3"),
            listOf(R.id.serial_number_text, R.id.account_name_text, R.id.batch_text, R.id.wifi_text, R.id.bluetooth_text, R.id.battery_voltage_text,
                R.id.battery_current_text, R.id.eight_ten_life_label, R.id.nine_eighty_label, R.id.eight_ten_number_text, R.id.nine_ten_number_text).map(::text))
        assertEquals(listOf(true, false), listOf(shown(R.id.wifi_check_icon), shown(R.id.bluetooth_check_icon)))
        assertEquals(listOf(green, red), listOf(color(R.id.eight_ten_number_text), color(R.id.nine_ten_number_text)))

        // Changing these fields alters the simulated device's next payload. The wait below proves
        // the status screen redraws from that payload without being reopened.
        device.ble = 1
        device.cal810 = -1
        device.voltage = 3700
        // A voltage of 3700 shows as "3.7V", consistent with the earlier 4.12V.
        TestHost.idleUntil { text(R.id.battery_voltage_text) == "3.7V" && text(R.id.bluetooth_text) == "Connected" && text(R.id.eight_ten_number_text) == "-1" }
        // The negative -1 is red like -3 before it; only the positive 12 was green.
        assertEquals(red, color(R.id.eight_ten_number_text))
        assertEquals(true, shown(R.id.bluetooth_check_icon))

        // The change-device button replaces the status screen with the device list, which holds
        // both registered devices.
        activity.findViewById<View>(R.id.status_change_device_button).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        val list = activity.supportFragmentManager.findFragmentById(R.id.container) as DeviceListFragment
        assertEquals(2, list.deviceList.size)
    }

    @Test
    fun firmwareUpdateFollowsTheDeviceAndOffersRetryWhenItStaysSilent() {
        val payload = waitGreen()
        val args = Bundle()
        args.putSerializable("payload", payload)

        // The device is stopped before the install screen opens, so nothing answers the update
        // request.
        device.stop()
        open(InstallUpdateFragment(), args)
        activity.findViewById<View>(R.id.install_button).performClick()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle() // the dialog hands the click over through the looper
        // Runs 45 seconds of looper time with the device silent; after that, the retry button has
        // taken the install button's place.
        ShadowLooper.idleMainLooper(45, TimeUnit.SECONDS)
        assertEquals(listOf(false, true), listOf(shown(R.id.install_button), shown(R.id.retry_install_button)))

        device.start(broker.url())
        // A fresh fragment with the same payload, now answered by the restarted device.
        val update = open(InstallUpdateFragment(), args)
        activity.findViewById<View>(R.id.install_button).performClick()
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        // The confirmation dialog quotes the firmware revision on offer before asking.
        assertEquals("Firmware revision: 2.40\nAre you sure you would like to update?", dialog.findViewById<TextView>(android.R.id.message)!!.text.toString())
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        val bar = activity.findViewById<ProgressBar>(R.id.install_progress)
        // Waits for a mid-way value, so the percent text can be checked against the bar while the
        // install is still in progress.
        TestHost.idleUntil { bar.progress in 1..99 }
        assertEquals("${bar.progress}% Complete", text(R.id.install_progress_text))
        TestHost.idleUntil { shown(R.id.install_checkmark) }
        assertEquals(listOf(true, false), listOf(shown(R.id.install_complete_button), shown(R.id.install_progress)))
        // Three seconds of looper time after completion, the fragment is no longer added.
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS)
        assertFalse(update.isAdded)
    }
}
