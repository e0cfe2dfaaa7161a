/*
 * Tests device setup through SplashActivity and BLEProvisionLanding: scanning a barcode and
 * registering the device, the onboarding screens' delayed launches of Wi-Fi setup, and
 * provisioning Wi-Fi. A scan is answered by taking the scanner request the activity started
 * through IntentIntegrator and returning a result, with the controller paused and resumed around
 * it. Screens no tap reaches here are put into R.id.container with show, and the main looper is
 * idled or moved forward in fixed steps to run delays. Tests that need the back end start it
 * through signedIn, and stopBackend stops it after the test.
 */
package com.dordemex.gemini

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import com.dordemex.gemini.accountmanagement.FetchDeviceListCallback
import com.dordemex.gemini.accountmanagement.TermsAndConditionsFragment
import com.dordemex.gemini.accountmanagement.UserAPI
import com.dordemex.gemini.connectdevice.BLEProvisionLanding
import com.dordemex.gemini.connectdevice.ConnectToWifiFragment
import com.dordemex.gemini.connectdevice.WiFiWarningFragment
import com.dordemex.gemini.models.Device
import com.dordemex.gemini.onboarding.OnboardFiveFragment
import com.dordemex.gemini.onboarding.OnboardFourFragment
import com.dordemex.gemini.onboarding.OnboardOneFragment
import com.dordemex.gemini.scanning.AddDeviceToAccountFragment
import com.dordemex.gemini.scanning.ScanCompleted
import com.dordemex.gemini.scanning.ScanYourDeviceFragment
import com.dordemex.gemini.ui.main.SplashActivity
import com.google.zxing.integration.android.IntentIntegrator
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper
import stubs.BackendServer
import java.util.concurrent.TimeUnit

/** Device setup: scan and register, onboarding, Wi-Fi over BLE. */
@RunWith(RobolectricTestRunner::class)
class DeviceSetupJobsTest {
    /**
     * Stays null in tests that run without a back end, and stopBackend then skips it.
     */
    private var server: BackendServer? = null

    @After
    fun stopBackend() {
        server?.stop()
    }

    /**
     * Starts the back end, signs in with the given serial–UID pairs registered, and returns the
     * session token.
     */
    private fun signedIn(vararg devices: Pair<String, String>): String {
        server = TestHost.startBackend()
        return TestHost.signIn("dr.lee@clinic.example", "Sm1le-2026", *devices)
    }

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    private fun shown(activity: SplashActivity): Fragment? = activity.supportFragmentManager.findFragmentById(R.id.container)

    /**
     * Sets the fromMain extra; with true, the first screen already has the scan button.
     */
    private fun splash(fromMain: Boolean = false): ActivityController<SplashActivity> =
        Robolectric.buildActivity(SplashActivity::class.java,
            Intent(TestHost.context, SplashActivity::class.java).putExtra("fromMain", fromMain)).setup()

    private fun show(activity: SplashActivity, fragment: Fragment) {
        // commitNow, then idle, so the fragment's views and any dialog it raises exist before the
        // test reads them.
        activity.supportFragmentManager.beginTransaction().replace(R.id.container, fragment).commitNow()
        idle()
    }

    /** The app has asked the scanner for a barcode; the phone's scanner answers with [barcode]. */
    private fun scan(controller: ActivityController<SplashActivity>, barcode: String) {
        val activity = controller.get()
        // Consumes the pending startActivityForResult and fails the test unless it carries the
        // scanner's request code.
        val request = shadowOf(activity).nextStartedActivityForResult
        assertEquals(IntentIntegrator.REQUEST_CODE, request.requestCode)
        // Paused and resumed around the result, as when the user comes back from the scanner.
        controller.pause()
        // The barcode goes in the SCAN_RESULT extra, where the scanner result is read from.
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, Intent().putExtra("SCAN_RESULT", barcode))
        controller.resume()
        idle()
    }

    private fun dialog() = ShadowDialog.getLatestDialog() as AlertDialog

    /**
     * Title and message joined by ": " so one string can be asserted.
     */
    private fun dialogText(): String = dialog().let {
        it.findViewById<TextView>(androidx.appcompat.R.id.alertTitle)!!.text.toString() + ": " +
            it.findViewById<TextView>(android.R.id.message)!!.text
    }

    @Test
    fun afterTermsAScannedDeviceIsRegisteredAndOnboardingOpens() {
        val token = signedIn()
        val controller = splash()
        val activity = controller.get()
        show(activity, TermsAndConditionsFragment.newInstance())
        activity.findViewById<View>(R.id.terms_checkbox).performClick()
        activity.findViewById<View>(R.id.terms_continue_button).performClick()
        idle()
        activity.findViewById<View>(R.id.scan_landing_button).performClick()
        idle()
        // serial,UID,pop: the three parts are stored as "topic", "deviceUID" and "pop", and the
        // typed name as "deviceHeader".
        scan(controller, "GEM1001,UID1001,pop1001")

        assertTrue(shown(activity) is AddDeviceToAccountFragment)
        activity.findViewById<EditText>(R.id.add_device_name).setText("Front Desk Laser")
        activity.findViewById<View>(R.id.add_device_button).performClick()
        TestHost.idleUntil { shown(activity) is OnboardOneFragment }

        val prefs = TestHost.prefs()
        assertEquals(listOf("GEM1001", "UID1001", "Front Desk Laser", "pop1001"),
            listOf("topic", "deviceUID", "deviceHeader", "pop").map { prefs.getString(it, null) })
        assertEquals(View.GONE, activity.findViewById<View>(R.id.accountLoader).visibility)
        var listed: List<Device>? = null
        // Reads the account's devices straight from the back end to check that the registration
        // landed there.
        UserAPI().getDevices(token, object : FetchDeviceListCallback {
            override fun onCallback(devices: ArrayList<Device>?, success: Boolean, error: String?) { listed = devices.orEmpty() }
        })
        TestHost.idleUntil { listed != null }
        assertEquals(listOf("GEM1001" to "Front Desk Laser"), listed!!.map { it.serialNumber to it.nickname })
    }

    @Test
    fun fromTheDeviceListBadBarcodesEmptyNamesAndRefusedSerialsDoNotRegister() {
        signedIn()
        val controller = splash(fromMain = true)
        val activity = controller.get()
        activity.findViewById<View>(R.id.scan_landing_button).performClick()
        idle()
        // Only two comma-separated fields, so "Incorrect Bar Code"; dismissing it returns to the
        // scanner screen.
        scan(controller, "GEM1001,UID1001")
        assertTrue(dialogText().startsWith("Incorrect Bar Code: "))
        dialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
        idle()
        assertTrue(shown(activity) is ScanYourDeviceFragment)

        // A serial the back end does not know.
        scan(controller, "GEM9999,UID9999,pop9999")
        // Baseline count: an empty name is refused with no new dialog and without showing the
        // loader.
        val dialogs = ShadowDialog.getShownDialogs().size
        activity.findViewById<View>(R.id.add_device_button).performClick()
        idle()
        assertEquals(dialogs, ShadowDialog.getShownDialogs().size)
        assertEquals(View.GONE, activity.findViewById<View>(R.id.accountLoader).visibility)

        activity.findViewById<EditText>(R.id.add_device_name).setText("Spare")
        activity.findViewById<View>(R.id.add_device_button).performClick()
        // The server's refusal text appears in "Device Registration Failed", the form stays up,
        // and nothing is stored under "topic".
        TestHost.idleUntil { ShadowDialog.getShownDialogs().size > dialogs }
        assertEquals("Device Registration Failed: Unknown device GEM9999", dialogText())
        assertTrue(shown(activity) is AddDeviceToAccountFragment)
        assertEquals(View.GONE, activity.findViewById<View>(R.id.accountLoader).visibility)
        assertNull(TestHost.prefs().getString("topic", null))

        // Back leaves the form for the scanner, and returning to the app there brings no old scan back.
        activity.onBackPressed()
        idle()
        assertTrue(shown(activity) is ScanYourDeviceFragment)
        // Pausing and resuming must not replay the earlier scan result and open the form again.
        controller.pause().resume()
        idle()
        assertTrue(shown(activity) is ScanYourDeviceFragment)

        // Back before the server refuses or accepts a device: the window is unblocked and an accepted device kept.
        scan(controller, "GEM9999,UID9999,pop9999")
        activity.findViewById<EditText>(R.id.add_device_name).setText("Spare")
        activity.findViewById<View>(R.id.add_device_button).performClick()
        // Back right after submitting an unknown serial; the refusal only hides the loader.
        activity.onBackPressed()
        TestHost.idleUntil { activity.findViewById<View>(R.id.accountLoader).visibility == View.GONE }
        scan(controller, "GEM1001,UID1001,pop1001")
        activity.findViewById<EditText>(R.id.add_device_name).setText("Spare")
        activity.findViewById<View>(R.id.add_device_button).performClick()
        // Back right after submitting a known serial; the device is still stored and the loader
        // hidden.
        activity.onBackPressed()
        TestHost.idleUntil { TestHost.prefs().getString("topic", null) == "GEM1001" }
        assertEquals(View.GONE, activity.findViewById<View>(R.id.accountLoader).visibility)
    }

    @Test
    fun scanCompletedPassesAGoodBarcodeOnAndRefusesABadOne() {
        val activity = splash().get()
        // Dashes instead of commas, so the barcode is refused and ScanCompleted stays.
        show(activity, ScanCompleted.getInstance("GEM1001-UID1001-pop1001"))
        assertTrue(dialogText().startsWith("Incorrect Bar Code: "))
        assertTrue(shown(activity) is ScanCompleted)

        show(activity, ScanCompleted.getInstance("GEM1001,UID1001,pop1001"))
        // A valid barcode makes ScanCompleted open the form, passing the barcode as an argument
        // and marked validated.
        val added = shown(activity) as AddDeviceToAccountFragment
        assertEquals("GEM1001,UID1001,pop1001", added.requireArguments().getString(AddDeviceToAccountFragment.ARGUMENT_BARCODE))
        assertTrue(added.validated)
        // Back from the form returns to the scan result rather than opening the form again.
        activity.onBackPressed()
        idle()
        assertTrue(shown(activity) is ScanCompleted)
    }

    @Test
    fun onboardingOpensWifiSetupAfterItsDelays() {
        val controller = splash()
        val activity = controller.get()
        show(activity, OnboardOneFragment())
        activity.findViewById<View>(R.id.one_continue_button).performClick()
        idle()
        assertTrue(shown(activity) is OnboardFourFragment)
        // OnboardFour launches Wi-Fi setup after 10 000 ms: nothing is started at 9 900 ms, and it
        // is launched at 10 000 ms.
        ShadowLooper.idleMainLooper(9_900, TimeUnit.MILLISECONDS)
        assertNull(shadowOf(activity).nextStartedActivity)
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS)
        assertEquals(BLEProvisionLanding::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)

        show(activity, OnboardFiveFragment())
        // OnboardFive waits 7 000 ms before the same launch.
        ShadowLooper.idleMainLooper(6_900, TimeUnit.MILLISECONDS)
        assertNull(shadowOf(activity).nextStartedActivity)
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS)
        assertEquals(BLEProvisionLanding::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)

        // Leaving a screen within its delay cancels its launch; leaving the app and coming back launches once.
        show(activity, OnboardFiveFragment())
        ShadowLooper.idleMainLooper(3_000, TimeUnit.MILLISECONDS)
        show(activity, OnboardFourFragment())
        ShadowLooper.idleMainLooper(5_000, TimeUnit.MILLISECONDS)
        controller.pause().stop().restart().resume()
        ShadowLooper.idleMainLooper(10_000, TimeUnit.MILLISECONDS)
        assertEquals(BLEProvisionLanding::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
        // Only one launch is recorded across that whole sequence.
        assertNull(shadowOf(activity).nextStartedActivity)
    }

    /**
     * single: exactly one row must carry that SSID.
     */
    private fun row(recycler: RecyclerView, ssid: String): View = (0 until recycler.childCount).map { recycler.getChildAt(it) }
        .single { it.findViewById<TextView>(R.id.wifi_name).text == ssid }

    /**
     * The drawable resource the image was made from, or null when the view has no drawable.
     */
    private fun icon(row: View, id: Int): Int? =
        row.findViewById<ImageView>(id).drawable?.let { shadowOf(it).createdFromResId }

    private fun enterPassword(recycler: RecyclerView, ssid: String, password: String) {
        val target = row(recycler, ssid).findViewById<View>(R.id.wifi_view)
        // Tapping the row opens a password dialog, and its positive button submits.
        TestHost.tap(target)
        dialog().findViewById<EditText>(R.id.network_password_field)!!.setText(password)
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
    }

    @Test
    fun wifiOverBleListsNetworksRefusesAWrongPasswordAndProvisionsWithTheRightOne() {
        signedIn("GEM1001" to "UID1001")
        // Serial and pop stored as registration leaves them, for the BLE screen to use.
        TestHost.prefs().edit().putString("topic", "GEM1001").putString("pop", "pop1001").commit()
        val ble = Robolectric.buildActivity(BLEProvisionLanding::class.java).setup().get()
        val recycler = ble.findViewById<RecyclerView>(R.id.wifi_search_recycler)
        // Two networks found; the secured one shows strong-signal and lock icons, the open one a
        // weak signal and no lock.
        TestHost.idleUntil { recycler.childCount == 2 }
        assertEquals(listOf(R.drawable.wifi_strong, R.drawable.wifi_security), listOf(
            icon(row(recycler, "HomeNet"), R.id.wifi_signal_image_view), icon(row(recycler, "HomeNet"), R.id.wifi_auth_image_view)))
        assertEquals(listOf(R.drawable.wifi_weak, null), listOf(
            icon(row(recycler, "OpenCafe"), R.id.wifi_signal_image_view), icon(row(recycler, "OpenCafe"), R.id.wifi_auth_image_view)))

        // A wrong password shows "Wi-Fi Setup Failed", keeps both rows, and starts no activity.
        enterPassword(recycler, "HomeNet", "secret12")
        TestHost.idleUntil { dialogText().startsWith("Wi-Fi Setup Failed: ") }
        assertEquals(2, recycler.childCount)
        assertNull(shadowOf(ble).peekNextStartedActivity())
        dialog().dismiss()

        enterPassword(recycler, "HomeNet", "secret123")
        TestHost.idleUntil { shadowOf(ble).peekNextStartedActivity() != null }
        // A good password stores isfromProvisioning, finishes this activity and starts
        // MainActivity.
        assertTrue(TestHost.prefs().getBoolean("isfromProvisioning", false))
        assertTrue(ble.isFinishing)
        val started = shadowOf(ble).nextStartedActivity
        assertEquals(MainActivity::class.java.name, started.component!!.className)
        val main = Robolectric.buildActivity(MainActivity::class.java, started).setup().get()
        TestHost.idleUntil { server!!.wifiProvisioned("GEM1001") }
        // MainActivity, opened after provisioning, shows the fetching text and resets the flag to
        // false.
        assertEquals("Fetching the latest updates ...", main.findViewById<TextView>(R.id.progress_text_main).text.toString())
        assertFalse(TestHost.prefs().getBoolean("isfromProvisioning", true))
    }

    @Test
    fun connectToWifiOpensBleSetupAndItsSkipWarnsBeforeGoingOnWithout() {
        val activity = splash().get()
        show(activity, ConnectToWifiFragment())
        activity.findViewById<View>(R.id.connect_to_wifi_button).performClick()
        // The connect button starts BLE Wi-Fi setup.
        assertEquals(BLEProvisionLanding::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)

        // Skip in the menu opens the warning, whose skip button leads back to
        // ConnectToWifiFragment.
        shadowOf(activity).clickMenuItem(R.id.action_skip_wifi)
        idle()
        assertTrue(shown(activity) is WiFiWarningFragment)
        activity.findViewById<View>(R.id.skip_connect_to_wifi_button).performClick()
        idle()
        assertTrue(shown(activity) is ConnectToWifiFragment)

        shadowOf(activity).clickMenuItem(R.id.action_skip_wifi)
        idle()
        // The warning's other control starts MainActivity without Wi-Fi.
        activity.findViewById<View>(R.id.skip_connect).performClick()
        assertEquals(MainActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
    }
}
