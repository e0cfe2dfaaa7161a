package com.dordemex.gemini

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.os.Looper
import android.view.MotionEvent
import android.view.View
import com.amazonaws.mobileconnectors.cognitoidentityprovider.CognitoDevice
import com.amazonaws.mobileconnectors.cognitoidentityprovider.CognitoUser
import com.amazonaws.mobileconnectors.cognitoidentityprovider.CognitoUserAttributes
import com.amazonaws.mobileconnectors.cognitoidentityprovider.CognitoUserPool
import com.amazonaws.mobileconnectors.cognitoidentityprovider.CognitoUserSession
import com.amazonaws.mobileconnectors.cognitoidentityprovider.continuations.AuthenticationContinuation
import com.amazonaws.mobileconnectors.cognitoidentityprovider.continuations.AuthenticationDetails
import com.amazonaws.mobileconnectors.cognitoidentityprovider.continuations.ChallengeContinuation
import com.amazonaws.mobileconnectors.cognitoidentityprovider.continuations.MultiFactorAuthenticationContinuation
import com.amazonaws.mobileconnectors.cognitoidentityprovider.handlers.AuthenticationHandler
import com.amazonaws.mobileconnectors.cognitoidentityprovider.handlers.GenericHandler
import com.amazonaws.mobileconnectors.cognitoidentityprovider.handlers.SignUpHandler
import com.amazonaws.regions.Regions
import com.amazonaws.services.cognitoidentityprovider.model.SignUpResult
import com.dordemex.gemini.accountmanagement.RegisterDeviceCallback
import com.dordemex.gemini.accountmanagement.UserAPI
import org.eclipse.paho.android.service.MqttService
import org.junit.Assert.assertTrue
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import stubs.BackendServer
import java.nio.file.Paths

/** The host's part that several tests share: the phone, the sign-in service and the back end. */
object TestHost {
    const val CATALOG = "stubs/sample-catalog.json"

    val context: Context get() = RuntimeEnvironment.getApplication()

    /** The app's one preferences file. */
    fun prefs(): SharedPreferences =
        context.getSharedPreferences(context.packageName + "_preferences", Context.MODE_PRIVATE)

    /** Runs the main looper until [condition] holds (other threads answer meanwhile). */
    fun idleUntil(timeoutMs: Long = 10_000, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        while (true) {
            shadowOf(Looper.getMainLooper()).idle()
            if (condition()) return
            assertTrue("condition not reached in $timeoutMs ms", System.currentTimeMillis() < end)
            Thread.sleep(10)
        }
    }

    /** A finger's tap on [view] (the app's adapters set their click listeners on touch-down). */
    fun tap(view: View) {
        for (action in intArrayOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP)) view.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, 1f, 1f, 0))
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** Starts the back-end replacement and points the app at it. */
    fun startBackend(brokerUrl: String? = null): BackendServer {
        System.setProperty("gemini.catalog", CATALOG)
        val server = BackendServer.start(0, Paths.get(CATALOG), brokerUrl)
        System.setProperty("gemini.api.url", server.url())
        return server
    }

    /** The last code the sign-in stand-in "emailed" to [userId]. */
    fun emailedCode(userId: String): String =
        ShadowLog.getLogsForTag(CognitoUserPool.LOG_TAG).last { it.msg.contains(userId) }.msg.takeLast(6)

    /** The sign-in service's one pool (the ids are ignored by the stand-in, as by the app's callers). */
    fun pool() = CognitoUserPool(context, "pool", "client", "", Regions.US_WEST_2)

    /** Signs up and confirms [email] with the sign-in service, as a user did on another day. */
    fun createConfirmedUser(email: String, password: String) {
        val attributes = CognitoUserAttributes()
        attributes.addAttribute("email", email)
        var done = false
        pool().signUpInBackground(email, password, attributes, null, object : SignUpHandler {
            override fun onSuccess(user: CognitoUser?, result: SignUpResult?) { done = true }
            override fun onFailure(exception: Exception?) { throw AssertionError(exception) }
        })
        idleUntil { done }
        done = false
        pool().getUser(email).confirmSignUpInBackground(emailedCode(email), false, object : GenericHandler {
            override fun onSuccess() { done = true }
            override fun onFailure(exception: Exception?) { throw AssertionError(exception) }
        })
        idleUntil { done }
    }

    /**
     * A signed-in user, stored as the app's sign-in stores it ("token", "email"), with the
     * catalogue devices [devices] (serial to UID) registered to the account; returns the id token.
     */
    fun signIn(email: String, password: String, vararg devices: Pair<String, String>): String {
        createConfirmedUser(email, password)
        var token: String? = null
        pool().getUser(email).getSessionInBackground(object : AuthenticationHandler {
            override fun onSuccess(session: CognitoUserSession?, device: CognitoDevice?) { token = session!!.idToken.jwtToken }
            override fun getAuthenticationDetails(continuation: AuthenticationContinuation?, userId: String?) {
                continuation!!.setAuthenticationDetails(AuthenticationDetails(email, password, null))
                continuation.continueTask()
            }
            override fun getMFACode(continuation: MultiFactorAuthenticationContinuation?) {}
            override fun authenticationChallenge(continuation: ChallengeContinuation?) {}
            override fun onFailure(exception: Exception?) { throw AssertionError(exception) }
        })
        idleUntil { token != null }
        prefs().edit().putString("token", token).putString("email", email).commit()
        for ((serial, uid) in devices) {
            var registered: Boolean? = null
            UserAPI().registerDevice(token!!, serial, uid, "Laser $serial", object : RegisterDeviceCallback {
                override fun onCallback(success: Boolean, error: String?) { registered = success }
            })
            idleUntil { registered != null }
            assertTrue(registered!!)
        }
        return token!!
    }

    /** Binds Paho's MqttService as a phone would (Robolectric binds no service by itself). */
    fun bindMqttService() {
        val service = Robolectric.buildService(MqttService::class.java).create().startCommand(0, 1).get()
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
            ComponentName(context, MqttService::class.java), service.onBind(Intent()))
    }
}
