/*
 * Runs the account screens end to end under Robolectric and checks the results in dialogs, toasts,
 * shared preferences and the user attributes the sign-in pool holds. Each test builds
 * SplashActivity or MainActivity, types into fields by view id and taps buttons. Small extension
 * helpers on Activity wrap the view lookups and idle the main looper after every tap, so posted
 * work, dialogs and fragment swaps are done before the next assertion. Flows are built from
 * helpers: signUpInApp reaches the verification screen, verifyWithEmailedCode finishes
 * registration, and mainSignedIn opens the main menu for a signed-in user who owns one device.
 * stopBackend runs after each test, stopping any back end that was started and putting System.out
 * back.
 */
package com.dordemex.gemini

import android.app.Activity
import android.content.DialogInterface.BUTTON_NEGATIVE
import android.content.DialogInterface.BUTTON_POSITIVE
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import com.amazonaws.mobileconnectors.cognitoidentityprovider.*
import com.amazonaws.mobileconnectors.cognitoidentityprovider.continuations.ForgotPasswordContinuation
import com.amazonaws.mobileconnectors.cognitoidentityprovider.handlers.*
import com.amazonaws.services.cognitoidentityprovider.model.SignUpResult
import com.dordemex.gemini.accountmanagement.*
import com.dordemex.gemini.detailviews.EditAccountFragment
import com.dordemex.gemini.scanning.ScanLandingFragment
import com.dordemex.gemini.ui.main.LandingScreenFragment
import com.dordemex.gemini.ui.main.MainMenuFragment
import com.dordemex.gemini.ui.main.SplashActivity
import org.junit.After
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.*
import stubs.BackendServer
import java.io.ByteArrayOutputStream
import java.io.PrintStream
import java.util.concurrent.TimeUnit

/** The account screens, from sign-up to account details (the landing screen is in LandingTest). Tall screen: all menu tiles laid out. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h1000dp")
class AccountJobsTest {
    /**
     * The address used for every sign-up and sign-in here; codes sent to it are read back through
     * TestHost.emailedCode.
     */
    private val email = "ana@example.com"
    /**
     * Passes the app's password checks, unlike "weakpassword" in the refusal test; several tests
     * assert that no stored preference value equals it.
     */
    private val password = "Secret!pass1"
    /**
     * The six one-digit code boxes in screen order; enterCode fills them by index, so this order
     * must match the order of the digits.
     */
    private val codeFields = intArrayOf(R.id.login_verification_code_field_one, R.id.login_verification_code_field_two,
        R.id.login_verification_code_field_three, R.id.login_verification_code_field_one_four,
        R.id.login_verification_code_field_five, R.id.login_verification_code_field_six)
    private var backend: BackendServer? = null
    /**
     * The real standard output, kept so unlockAccountEdits can capture printed mail and then
     * restore it.
     */
    private val stdout = System.out

    @After
    fun stopBackend() {
        backend?.stop()
        // Restores output even when unlockAccountEdits failed while System.out was still
        // redirected.
        System.setOut(stdout)
    }

    /**
     * Runs every task due now on the main looper without moving the clock.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()
    /**
     * Moves the main looper's clock ms forward so delayed posts run, then idles again for anything
     * those posts queued.
     */
    private fun later(ms: Long) = ShadowLooper.idleMainLooper(ms, TimeUnit.MILLISECONDS).also { idle() }
    private fun Activity.type(id: Int, text: String) = findViewById<TextView>(id).setText(text)
    private fun Activity.text(id: Int) = findViewById<TextView>(id).text.toString()
    private fun Activity.shows(id: Int) = findViewById<View>(id).visibility == View.VISIBLE
    /**
     * performClick then idle, so the click's handlers, dialogs and fragment transactions finish
     * before the caller checks the screen.
     */
    private fun Activity.tap(id: Int) = findViewById<View>(id).performClick().also { idle() }
    /**
     * The fragment in R.id.container, the one slot both activities swap their screens through.
     */
    private fun Activity.shown() = (this as AppCompatActivity).supportFragmentManager.findFragmentById(R.id.container)
    /**
     * Consumes the next started-activity intent the shadow recorded and gives its class name, or
     * null when none was started.
     */
    private fun Activity.started() = shadowOf(this).nextStartedActivity?.component?.className
    /**
     * One character per box; a shorter code leaves the rest empty, because getOrElse gives a space
     * and trim empties it. "12345" fills five boxes and blanks the sixth.
     */
    private fun Activity.enterCode(code: String) = codeFields.forEachIndexed { i, id -> type(id, code.getOrElse(i) { ' ' }.toString().trim()) }
    /**
     * Any six-digit code that differs from the real one: 111111 when the real code is 000000,
     * otherwise 000000.
     */
    private fun wrong(code: String) = if (code == "000000") "111111" else "000000"
    /**
     * Null when the key was never written; this is different from the empty string that log-out
     * writes.
     */
    private fun pref(key: String) = TestHost.prefs().getString(key, null)

    /** Checks the dialog on screen is titled [title], taps [button] if given; returns its message. */
    private fun dialog(title: String, button: Int? = null): String {
        // The most recent dialog; the cast fails the test if it is not an AppCompat AlertDialog.
        val d = ShadowDialog.getLatestDialog() as AlertDialog
        assertTrue("dialog $title showing", d.isShowing)
        assertEquals(title, d.findViewById<TextView>(androidx.appcompat.R.id.alertTitle)!!.text.toString())
        // The dialog's views stay readable after the button dismisses it, so the message is read
        // after the click.
        if (button != null) d.getButton(button).performClick().also { idle() }
        return d.findViewById<TextView>(android.R.id.message)!!.text.toString()
    }

    /**
     * setup runs create, start and resume; the extra idle lets the splash screen's first fragment
     * settle before any tap.
     */
    private fun splash() = Robolectric.buildActivity(SplashActivity::class.java).setup().get().also { idle() }

    /**
     * The defaults make a valid form, and each test overrides one field to cause one refusal. A
     * non-empty phone makes the app also ask the "Stay in Touch" question.
     */
    private fun SplashActivity.fillSignUp(first: String = "Ana", confirm: String = password, phone: String = "") {
        type(R.id.first_name_field, first); type(R.id.last_name_field, "Lee"); type(R.id.email_field, email)
        type(R.id.phone_field, phone); type(R.id.password_field, password); type(R.id.confirm_password_field, confirm)
        tap(R.id.create_account_button)
    }

    /** Landing, Create Account, sign-up, "Email Verification Required" OK: the verification screen. */
    private fun signUpInApp() = splash().apply {
        tap(R.id.landing_create_account_button)
        fillSignUp()
        // With no phone there is no "Stay in Touch" question, so this is the first dialog;
        // dismissing it leaves the verification screen up.
        dialog("Email Verification Required", BUTTON_NEGATIVE)
    }

    private fun SplashActivity.verifyWithEmailedCode() {
        // The box contents must be the latest code sent to the address.
        enterCode(TestHost.emailedCode(email)); tap(R.id.verify_button)
        dialog("Registration Complete", BUTTON_NEGATIVE)
        // The app's step after "Registration Complete" is delayed, and 1500 ms of looper time lets
        // it run.
        later(1500)
    }

    private fun SplashActivity.signInWith(user: String, pw: String) {
        type(R.id.login_email_field, user); type(R.id.login_password_field, pw); tap(R.id.login_button)
    }

    /** The signed-in user's attributes as the sign-in service holds them. */
    private fun attributes(): Map<String, String> {
        // The details arrive through a callback, so result starts null and the test waits until it
        // is set. A failure throws from the callback and fails the test.
        var result: Map<String, String>? = null
        TestHost.pool().currentUser.getDetailsInBackground(object : GetDetailsHandler {
            override fun onSuccess(details: CognitoUserDetails?) { result = details!!.attributes.attributes }
            override fun onFailure(exception: Exception?) { throw AssertionError(exception) }
        })
        TestHost.idleUntil { result != null }
        return result!!
    }

    /** MainActivity's menu for a signed-in user named Ana Lee who owns GEM1001. */
    private fun mainSignedIn(): MainActivity {
        // Stored in backend so stopBackend stops it after the test.
        backend = TestHost.startBackend()
        // Signs in as the test user and registers the serial–UID pair GEM1001/UID1001 to the
        // account.
        TestHost.signIn(email, password, "GEM1001" to "UID1001")
        var named = false
        // Given and family names are written straight to the pool's user, so the Account screen
        // has a first name to show.
        val names = CognitoUserAttributes().apply { addAttribute("given_name", "Ana"); addAttribute("family_name", "Lee") }
        TestHost.pool().currentUser.updateAttributesInBackground(names, object : UpdateAttributesHandler {
            override fun onSuccess(list: MutableList<CognitoUserCodeDeliveryDetails>?) { named = true }
            override fun onFailure(exception: Exception?) { throw AssertionError(exception) }
        })
        TestHost.idleUntil { named }
        // The menu is ready once MainActivity stores the owned serial under "topic".
        return Robolectric.buildActivity(MainActivity::class.java).setup().get()
            .also { TestHost.idleUntil { pref("topic") == "GEM1001" } }
    }

    /** Touches the menu tile titled [title] (the tile sets its click listener on touch down). */
    private fun MainActivity.tapMenu(title: String) {
        val list = findViewById<ViewGroup>(R.id.main_menu_recycler)
        // first throws if no laid-out tile has that title, which is why the class uses a tall
        // screen qualifier.
        val tile = (0 until list.childCount).map(list::getChildAt).first { it.findViewById<TextView>(R.id.main_menu_item_title).text == title }
        // later(200) gives the tile's fragment transaction time to land.
        TestHost.tap(tile)
        later(200)
    }

    /** Account's Edit, then the code the back end "emails" (verify-change, printed by the server): edits allowed. */
    private fun MainActivity.unlockAccountEdits() {
        // The edit code reaches the test only as a line the back end prints, so standard output is
        // captured until six digits follow the expected prefix.
        val mail = ByteArrayOutputStream()
        System.setOut(PrintStream(mail, true))
        tap(R.id.edit_button)
        val sent = Regex("Email to $email: your confirmation code is (\\d{6})")
        TestHost.idleUntil { sent.containsMatchIn(mail.toString()) }
        // Restored before typing, so later output goes to the console again.
        System.setOut(stdout)
        enterCode(sent.find(mail.toString())!!.groupValues[1]); tap(R.id.verify_button)
        // Only a matching code opens the editor with Save and Reset Password visible; before that,
        // Save is hidden.
        assertTrue(shown() is EditAccountFragment)
        assertTrue(shows(R.id.save_button) && shows(R.id.reset_password_button))
    }

    // create account

    @Test
    fun createAccountAsksStayInTouchThenOpensVerification() {
        val a = splash()
        a.tap(R.id.landing_create_account_button)
        // A phone number is given, so "Stay in Touch" comes before the verification notice.
        a.fillSignUp(phone = "2015550123")
        dialog("Stay in Touch", BUTTON_POSITIVE)
        dialog("Email Verification Required", BUTTON_NEGATIVE)

        assertTrue(a.shown() is VerificationFragment)
        assertEquals(email, a.text(R.id.email_target_text))
        // Answering yes to "Stay in Touch" stores "1" under allowPhone.
        assertEquals("1", pref("allowPhone"))
        assertEquals(6, TestHost.emailedCode(email).length)
        // No stored preference value equals the password.
        assertFalse(TestHost.prefs().all.containsValue(password))
    }

    @Test
    fun createAccountRefusesMissingNameMismatchedPasswordsAndTakenEmail() {
        // The address already belongs to a confirmed user, so the final, otherwise valid form is
        // refused with a toast.
        TestHost.createConfirmedUser(email, password)
        val a = splash()
        a.tap(R.id.landing_create_account_button)

        a.fillSignUp(first = "")
        // Exactly one dialog is on screen: an empty first name raises only the missing-name
        // dialog.
        assertEquals(1, ShadowDialog.getShownDialogs().count { it.isShowing })
        dialog("Missing First Name", BUTTON_NEGATIVE)
        a.fillSignUp(confirm = "Other!pass1")
        dialog("Password Not Confirmed", BUTTON_NEGATIVE)
        // A valid form for a taken address stays on CreateAccountFragment and only shows a toast.
        a.fillSignUp()
        assertEquals("Sign-up failed. This username may already exist.", ShadowToast.getTextOfLatestToast())
        assertTrue(a.shown() is CreateAccountFragment)
    }

    // verify account

    @Test
    fun verifyingTheEmailedCodeSignsInAndOpensTheTerms() {
        signUpInApp().run {
            // The code is confirmed, the app signs in and, since the terms were never accepted,
            // opens them.
            verifyWithEmailedCode()
            assertTrue(shown() is TermsAndConditionsFragment)
        }
        assertEquals(email, pref("email"))
        // The stored token has three dot-separated parts, the shape of a JWT.
        assertEquals(3, pref("token")!!.split(".").size)
        // Verifying also writes custom:AppPlatform "2" and keeps the given name typed at sign-up.
        assertEquals("2", attributes()["custom:AppPlatform"])
        assertEquals("Ana", attributes()["given_name"])
    }

    @Test
    fun verificationRefusesShortAndWrongCodesSendsNewOnesAndSkipsAcceptedTerms() {
        // Terms already accepted, so after verification the app goes straight to the scan landing
        // screen.
        TestHost.prefs().edit().putString("terms", "true").commit()
        val a = signUpInApp()

        // Five digits leave one box empty, and the app refuses the code before checking it.
        a.enterCode("12345"); a.tap(R.id.verify_button)
        assertEquals("Please enter the six digit verification code.", dialog("Invalid Code", BUTTON_NEGATIVE))
        a.enterCode(wrong(TestHost.emailedCode(email))); a.tap(R.id.verify_button)
        dialog("Invalid Code", BUTTON_NEGATIVE)
        // A refused code clears all six boxes.
        assertTrue(codeFields.all { a.text(it).isEmpty() })
        a.tap(R.id.new_code)
        assertEquals("A new verification code has been emailed to you.", ShadowToast.getTextOfLatestToast())
        // Two sign-up codes are logged under the pool's tag, one at sign-up and one from "new
        // code". emailedCode then gives the newer one, which must work.
        assertEquals(2, ShadowLog.getLogsForTag(CognitoUserPool.LOG_TAG).count { it.msg.contains("Sign-up code for $email") })

        a.verifyWithEmailedCode()
        assertTrue(a.shown() is ScanLandingFragment)
    }

    @Test
    fun aSignInAfterVerificationThatFailsSaysSoAndGoesBack() {
        val a = signUpInApp()
        // The code is accepted, but the "Registration Complete" dialog is still open when the
        // password is reset through the pool.
        a.enterCode(TestHost.emailedCode(email)); a.tap(R.id.verify_button)
        // The password is changed elsewhere before the app signs in with the one typed at sign-up.
        val reset = object : ForgotPasswordHandler {
            override fun onSuccess() {}
            override fun getResetCode(continuation: ForgotPasswordContinuation?) {}
            override fun onFailure(exception: Exception?) { throw AssertionError(exception) }
        }
        TestHost.pool().getUser(email).forgotPasswordInBackground(reset); idle()
        // The latest code for the address is now the reset code; it sets a second password, so the
        // one typed at sign-up no longer signs in.
        TestHost.pool().getUser(email).confirmPasswordInBackground(TestHost.emailedCode(email), "Other!pass2", reset); idle()
        dialog("Registration Complete", BUTTON_NEGATIVE)

        // The app's own sign-in fails, shows "Login Failed" and returns to the create-account
        // screen.
        assertEquals("Username or password are incorrect.", dialog("Login Failed", BUTTON_NEGATIVE))
        assertTrue(a.shown() is CreateAccountFragment)
        // FLAG_NOT_TOUCHABLE is cleared, so the window takes touches again after the failed
        // sign-in.
        assertEquals(0, a.window.attributes.flags and android.view.WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE)
    }

    @Test
    fun leavingInTheMomentAfterASignInSucceedsLeavesTheAppRunning() {
        // Each screen's delayed step after the sign-in runs with the screen already gone.
        val a = signUpInApp()
        a.enterCode(TestHost.emailedCode(email)); a.tap(R.id.verify_button)
        dialog("Registration Complete", BUTTON_NEGATIVE)
        // Back is pressed before the delayed step, and that step then runs for a screen that is
        // gone; the test passes if nothing throws.
        a.onBackPressed(); later(1500)

        // Signs out, then repeats the same race from the login screen.
        TestHost.pool().currentUser.signOut()
        val b = splash()
        b.tap(R.id.landing_login_button)
        b.signInWith(email, password)
        b.onBackPressed(); later(1500)
        assertTrue(b.shown() is LandingScreenFragment)
    }

    // terms

    @Test
    fun termsMustBeAgreedBeforeTheScanLandingScreen() {
        val a = signUpInApp()
        a.verifyWithEmailedCode()

        // Ticking twice leaves the box unticked, so Continue is refused.
        a.tap(R.id.terms_checkbox); a.tap(R.id.terms_checkbox)
        a.tap(R.id.terms_continue_button)
        dialog("Please Agree", BUTTON_NEGATIVE)
        // "terms" is written only once the user agrees.
        assertNull(pref("terms"))
        a.tap(R.id.terms_checkbox); a.tap(R.id.terms_continue_button)
        assertEquals("true", pref("terms"))
        assertTrue(a.shown() is ScanLandingFragment)
    }

    // sign in

    @Test
    fun signInStoresTheSessionUpdatesAttributesAndOpensMain() {
        TestHost.createConfirmedUser(email, password)
        val a = splash()
        a.tap(R.id.landing_login_button)
        a.signInWith(email, password)
        // Sign-in's next step is delayed; after 1500 ms MainActivity has been started.
        later(1500)

        assertEquals(MainActivity::class.java.name, a.started())
        assertEquals(email, pref("email"))
        assertEquals(3, pref("token")!!.split(".").size)
        // Sign-in writes custom:AppVersion "1.0" to the user's attributes.
        assertEquals("1.0", attributes()["custom:AppVersion"])
    }

    @Test
    fun signInRefusesWrongPasswordAndBadInputAndSendsUnconfirmedUsersToVerification() {
        TestHost.createConfirmedUser(email, password)
        var signedUp = false
        // A second user signed up straight through the pool and never confirmed.
        TestHost.pool().signUpInBackground("bo@example.com", password, CognitoUserAttributes(), null, object : SignUpHandler {
            override fun onSuccess(user: CognitoUser?, result: SignUpResult?) { signedUp = true }
            override fun onFailure(exception: Exception?) { throw AssertionError(exception) }
        })
        TestHost.idleUntil { signedUp }
        val a = splash()
        a.tap(R.id.landing_login_button)

        a.signInWith(email, "Wrong!pass1")
        // A wrong password shows inline error text in the failure wrapper, not a dialog.
        assertEquals("Username or password are incorrect.", a.text(R.id.login_error_text))
        assertTrue(a.shows(R.id.login_fail_wrapper))
        // A malformed address and a password failing the app's rules each raise their own dialog.
        a.signInWith("ana.example.com", password)
        dialog("Invalid Email", BUTTON_NEGATIVE)
        a.signInWith(email, "weakpassword")
        dialog("Invalid Password", BUTTON_NEGATIVE)
        // The unconfirmed user is sent to verification for that address, and MainActivity is not
        // started.
        a.signInWith("bo@example.com", password)
        assertEquals("Please check your email to verify your registration.", a.text(R.id.login_error_text))
        assertTrue(a.shown() is VerificationFragment)
        assertNull(a.started())
        assertEquals("bo@example.com", a.text(R.id.email_target_text))
        assertFalse(TestHost.prefs().all.containsValue(password))
        // Confirming there completes registration, and after the delayed sign-in the second user's
        // address is stored.
        a.enterCode(TestHost.emailedCode("bo@example.com")); a.tap(R.id.verify_button)
        dialog("Registration Complete", BUTTON_NEGATIVE)
        later(1500)
        assertEquals("bo@example.com", pref("email"))
    }

    // forgot password

    @Test
    fun forgotPasswordResetsWithTheEmailedCodeAndOnlyTheNewPasswordSignsIn() {
        TestHost.createConfirmedUser(email, password)
        val a = splash()
        a.tap(R.id.landing_login_button)
        // Forgot password uses the address already typed in the login field.
        a.type(R.id.login_email_field, email); a.tap(R.id.forgot_password_login)
        dialog("Verification Code Required", BUTTON_NEGATIVE)
        assertTrue(a.shown() is NewPasswordFragment)
        a.type(R.id.new_password_code_field, TestHost.emailedCode(email))
        a.type(R.id.new_password_field, "Newer!pass2"); a.tap(R.id.new_password_submit_button)
        dialog("Password Change Success", BUTTON_NEGATIVE)
        // After the change the app returns to login; the old password is refused and only the new
        // one reaches MainActivity.
        assertTrue(a.shown() is LoginFragment)

        a.signInWith(email, password)
        assertEquals("Username or password are incorrect.", a.text(R.id.login_error_text))
        a.signInWith(email, "Newer!pass2")
        later(1500)
        assertEquals(MainActivity::class.java.name, a.started())
    }

    @Test
    fun forgotPasswordRefusesMissingEmailAndWrongCodeAndSendsANewCode() {
        TestHost.createConfirmedUser(email, password)
        val a = splash()
        a.tap(R.id.landing_login_button)

        // The email field is empty, so "Missing Email" is shown.
        a.tap(R.id.forgot_password_login)
        dialog("Missing Email", BUTTON_NEGATIVE)
        a.type(R.id.login_email_field, email); a.tap(R.id.forgot_password_login)
        dialog("Verification Code Required", BUTTON_NEGATIVE)
        a.type(R.id.new_password_code_field, wrong(TestHost.emailedCode(email)))
        a.type(R.id.new_password_field, "Newer!pass2"); a.tap(R.id.new_password_submit_button)
        // A wrong code keeps the user on NewPasswordFragment with an "Error" dialog.
        dialog("Error", BUTTON_NEGATIVE)
        assertTrue(a.shown() is NewPasswordFragment)

        // The code from before asking for a new one; once a new code is sent it is refused, and
        // only the newest works.
        val first = TestHost.emailedCode(email)
        a.tap(R.id.new_password_new_code)
        assertEquals("A new verification code has been emailed to you.", ShadowToast.getTextOfLatestToast())
        a.type(R.id.new_password_code_field, first); a.tap(R.id.new_password_submit_button)
        dialog("Error", BUTTON_NEGATIVE)
        a.type(R.id.new_password_code_field, TestHost.emailedCode(email)); a.tap(R.id.new_password_submit_button)
        dialog("Password Change Success", BUTTON_NEGATIVE)
    }

    @Test
    fun forgotPasswordScreenStoresAValidEmailAndSendsACode() {
        TestHost.createConfirmedUser(email, password)
        val a = splash()
        // No tap leads to this screen here, so it is placed in the container directly; commitNow
        // makes its views exist at once.
        a.supportFragmentManager.beginTransaction().replace(R.id.container, ForgotPasswordFragment.newInstance()).commitNow()

        // A value without an address shape stores nothing.
        a.type(R.id.forgot_password_email_field, "ana"); a.tap(R.id.forgot_password_button)
        assertNull(pref("userEmailPasswordReset"))
        a.type(R.id.forgot_password_email_field, email); a.tap(R.id.forgot_password_button)
        assertEquals(email, pref("userEmailPasswordReset"))
        // The pool logged a reset code for the address.
        assertTrue(ShadowLog.getLogsForTag(CognitoUserPool.LOG_TAG).last().msg.startsWith("Password reset code for $email"))
        // An address with no account raises "Password Reset Failed".
        a.type(R.id.forgot_password_email_field, "cy@example.com"); a.tap(R.id.forgot_password_button)
        dialog("Password Reset Failed", BUTTON_NEGATIVE)
    }

    // log out

    @Test
    fun logOutBlanksTheStoredSessionAndShowsTheLandingButtonsAgain() {
        val main = mainSignedIn()
        main.tapMenu("Log Out")
        dialog("Logout", BUTTON_POSITIVE)

        // Each key is set to an empty string rather than removed; the key doubles as the assertion
        // message.
        for (key in listOf("token", "topic", "deviceUID", "deviceHeader", "objId")) assertEquals(key, "", pref(key))
        // The splash is built from the intent MainActivity started, so it gets that intent's
        // extras.
        val splash = Robolectric.buildActivity(SplashActivity::class.java, shadowOf(main).nextStartedActivity).setup().get()
        idle()
        assertTrue(splash.shows(R.id.landing_login_button) && splash.shows(R.id.landing_create_account_button))
    }

    // account info

    @Test
    fun accountShowsTheDetailsAndSavesEditsAfterTheEmailedCode() {
        val main = mainSignedIn()
        main.tapMenu("Account")
        assertEquals("Ana", main.text(R.id.first_name_field))
        assertEquals(email, main.text(R.id.email_field))
        assertEquals("Version 1.0", main.text(R.id.account_version_textView))
        // Save stays hidden until the emailed code unlocks edits.
        assertFalse(main.shows(R.id.save_button))

        main.unlockAccountEdits()
        main.type(R.id.first_name_field, "Anna"); main.type(R.id.phone_field, "2015550123")
        main.tap(R.id.save_button)
        // Adding a phone raises "Stay in Touch" again before "Success".
        dialog("Stay in Touch", BUTTON_POSITIVE)
        dialog("Success", BUTTON_NEGATIVE)
        assertTrue(main.shown() is MainMenuFragment)
        assertEquals("Anna", attributes()["given_name"])
        // The phone is stored as the custom:phone attribute.
        assertEquals("2015550123", attributes()["custom:phone"])

        // Saved again, and the screen left before the sign-in service answers: the save still lands.
        main.tapMenu("Account")
        main.unlockAccountEdits()
        main.type(R.id.first_name_field, "Ann")
        // Save then Back with no idle between, so the pool answers after the screen is gone; the
        // attribute still changes and the window is touchable again.
        main.findViewById<View>(R.id.save_button).performClick(); main.onBackPressed(); idle()
        assertEquals("Ann", attributes()["given_name"])
        assertEquals(0, main.window.attributes.flags and android.view.WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE)
    }

    @Test
    fun accountEditCodeLeftBeforeItIsSentOrThatFailsLeavesTheAppRunning() {
        val main = mainSignedIn()
        main.tapMenu("Account")
        main.findViewById<View>(R.id.edit_button).performClick()
        // executePendingTransactions puts the code screen up so Back pops it at once, before the
        // code is sent; the account screen is shown again.
        main.supportFragmentManager.executePendingTransactions(); main.onBackPressed()
        // The code is still created in the background; its log tag shows that it was.
        TestHost.idleUntil { ShadowLog.getLogsForTag("create code ").isNotEmpty() }
        assertTrue(main.shown() is EditAccountFragment)

        // With the back end stopped the code request fails, and the app reports it with a toast
        // instead of crashing.
        backend!!.stop(); backend = null
        main.tap(R.id.edit_button)
        TestHost.idleUntil { ShadowToast.getTextOfLatestToast() == "The verification code could not be sent. Please try again." }
    }

    @Test
    fun accountResetsThePasswordAndOpensTheDeletionPage() {
        val main = mainSignedIn()
        main.tapMenu("Account")
        main.unlockAccountEdits()
        main.tap(R.id.reset_password_button)
        dialog("Verification Code Required", BUTTON_NEGATIVE)
        main.type(R.id.new_password_code_field, TestHost.emailedCode(email))
        main.type(R.id.new_password_field, "Newer!pass2"); main.tap(R.id.new_password_submit_button)
        // NewPasswordFragment with fromMain pops twice here, closing both itself and the account
        // screen.
        dialog("Password Change Success", BUTTON_NEGATIVE)
        // NewPasswordFragment (fromMain) pops twice: itself and the account screen.
        assertTrue(main.shown() is MainMenuFragment)

        main.tapMenu("Account")
        // The deletion request opens a web page whose URL carries the stored token as its query.
        main.tap(R.id.account_delete_request_button2)
        val url = shadowOf(main.findViewById<WebView>(R.id.webView)).lastLoadedUrl
        assertTrue(url, url.endsWith("/mobile/delete-account?token=" + pref("token")))
    }
}
