/*
 * Launches the splash screen under Robolectric and checks both of its outcomes. With no stored
 * session, the landing buttons and the version text show. With a session from an earlier sign-in,
 * the splash starts the main screen, writes the token back into preferences and finishes. The
 * first test drains the main looper after setup so that posted work has run before the views are
 * read. The second test also ends by building a splash that is torn down before its session check
 * answers.
 */
package com.dordemex.gemini

import android.os.Looper
import android.view.View
import android.widget.TextView
import com.dordemex.gemini.ui.main.SplashActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class LandingTest {

    @Test
    fun withNoStoredSessionTheLandingButtonsAndVersionShow() {
        val activity = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        shadowOf(Looper.getMainLooper()).idle()

        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.landing_create_account_button).visibility)
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.landing_login_button).visibility)
        assertEquals("Version 1.0", activity.findViewById<TextView>(R.id.version_textView).text.toString())
    }

    @Test
    fun withASessionFromAnEarlierSignInSplashGoesStraightToMainAndStoresTheToken() {
        val token = TestHost.signIn("ana@example.com", "Secret!pass1")
        // Removes the token from preferences while keeping the session, so the later token check
        // passes only if the splash writes the token back itself.
        TestHost.prefs().edit().remove("token").commit()

        val activity = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        shadowOf(Looper.getMainLooper()).idle()

        assertEquals(MainActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
        assertEquals(token, TestHost.prefs().getString("token", null))
        assertEquals(View.INVISIBLE, activity.findViewById<View>(R.id.landing_login_button).visibility)
        assertTrue(activity.isFinishing)

        // Left before the session check answers (setup() would idle it in first): the late answer does nothing.
        Robolectric.buildActivity(SplashActivity::class.java).create().start().resume().pause().stop().destroy()
        // Delivers the late answer to the destroyed activity; the test passes as long as this
        // drain raises nothing.
        shadowOf(Looper.getMainLooper()).idle()
    }
}
