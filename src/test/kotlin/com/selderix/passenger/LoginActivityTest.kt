/*
 * Checks the app entry and LoginActivity against BackendStandIn, covering password, SMS-code and
 * email-code logins, input checks, automatic login from saved preferences and the forced-logout
 * message. A test types into the fields, clicks, and then waits until Robolectric records
 * MainActivity as the next started activity. The saved session is read from PassengerDataManager
 * and the "user_prefs" preferences. tearDown disconnects WebSocketClient before closing the
 * backend.
 */
package com.selderix.passenger

import android.content.Context
import android.content.Intent
import android.view.View
import android.widget.EditText
import com.selderix.launcher.LauncherActivity
import com.selderix.stubs.BackendStandIn
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class LoginActivityTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * Holds the same "user_prefs" file the login screen writes, so tests can seed it and check it
     * directly.
     */
    private val userPrefs = app.getSharedPreferences("user_prefs", Context.MODE_PRIVATE)
    private lateinit var backend: BackendStandIn

    @Before
    fun setUp() {
        backend = BackendStandIn().start()
    }

    @After
    fun tearDown() {
        WebSocketClient.disconnect()
        backend.close()
    }

    /**
     * The default intent carries no extras; setup() brings the activity to resumed, where
     * auto-login may already start.
     */
    private fun open(intent: Intent = Intent(app, LoginActivity::class.java)) =
        Robolectric.buildActivity(LoginActivity::class.java, intent).setup().get()

    private fun LoginActivity.type(id: Int, text: String) = findViewById<EditText>(id).setText(text)
    private fun LoginActivity.click(id: Int) = findViewById<View>(id).performClick()
    /**
     * nextStartedActivity removes each intent it returns, so every poll consumes one recorded
     * start until a MainActivity intent turns up.
     */
    private fun LoginActivity.opensMain() = waitUntil("MainActivity to open") {
        shadowOf(this).nextStartedActivity?.component?.className == MainActivity::class.java.name
    }

    @Test
    fun launcherOpensLoginAndBackOnTheMainScreenReturnsToIt() {
        val launcher = Robolectric.buildActivity(LauncherActivity::class.java).setup().get()
        // The launcher immediately starts LoginActivity.
        assertEquals(LoginActivity::class.java.name, shadowOf(launcher).nextStartedActivity.component!!.className)

        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // Back on the main screen starts LauncherActivity with FLAG_ACTIVITY_CLEAR_TOP set, tested
        // as a bit mask.
        main.onBackPressed()
        val back = shadowOf(main).nextStartedActivity
        assertEquals(LauncherActivity::class.java.name, back.component!!.className)
        assertTrue(back.flags and Intent.FLAG_ACTIVITY_CLEAR_TOP != 0)
    }

    @Test
    fun passwordLoginSavesTheAccountAndOpensMain() {
        val id = backend.addPassenger("13800000001", "李四", "secret1")
        val login = open()
        login.type(R.id.phoneEditText, "13800000001")
        login.type(R.id.passwordEditText, "secret1")
        login.click(R.id.loginButton)
        login.opensMain()
        assertEquals(id, PassengerDataManager.getPassengerId())
        assertEquals("李四", PassengerDataManager.getUserName())
        // The password is saved under "verification_code"; the auto-login test seeds that same
        // key.
        assertEquals("secret1", userPrefs.getString("verification_code", ""))
        // The default is true, so a missing flag fails the check rather than passing it.
        assertFalse(userPrefs.getBoolean("is_logged_out", true))
        assertTrue(login.isFinishing)
    }

    @Test
    fun passwordLoginRefusesBadInputAndShowsTheServersRefusal() {
        backend.addPassenger("13800000002", "王五", "secret1")
        val login = open()
        login.click(R.id.loginButton)
        assertEquals("请输入手机号", ShadowToast.getTextOfLatestToast())
        login.type(R.id.phoneEditText, "2380000000")
        // The phone field shows its inline error as soon as an invalid number is typed, before any
        // click.
        assertEquals(View.VISIBLE, login.findViewById<View>(R.id.phoneErrorTextView).visibility)
        login.click(R.id.loginButton)
        assertEquals("请输入正确的手机号码", ShadowToast.getTextOfLatestToast())
        login.type(R.id.phoneEditText, "13800000002")
        // Clearing the password once the phone is valid isolates the password-required check.
        login.type(R.id.passwordEditText, "")
        login.click(R.id.loginButton)
        assertEquals("请输入密码", ShadowToast.getTextOfLatestToast())

        login.type(R.id.passwordEditText, "wrong1")
        login.click(R.id.loginButton)
        // A wrong password reaches the backend, and its refusal is shown as a toast.
        waitUntil("the refusal") { ShadowToast.getTextOfLatestToast() == "密码错误" }
        assertTrue(login.findViewById<View>(R.id.loginButton).isEnabled)
        // peekNextStartedActivity does not consume, and finding none shows nothing was started.
        assertNull(shadowOf(login).peekNextStartedActivity())
    }

    @Test
    fun smsCodeLoginWithTheCountdown() {
        val id = backend.addPassenger("13800000003", "赵六", "secret1")
        val login = open()
        login.type(R.id.phoneEditText, "13800000003")
        login.click(R.id.smsRadioButton)
        // The SMS option hides the password input.
        assertEquals(View.GONE, login.findViewById<View>(R.id.passwordInputLayout).visibility)
        login.click(R.id.getVerificationCodeButton)
        // Requesting a code disables the button at once, and the countdown text starts from 60
        // once the looper has run.
        assertFalse(login.findViewById<View>(R.id.getVerificationCodeButton).isEnabled)
        shadowOf(android.os.Looper.getMainLooper()).idle()
        assertEquals("重新获取(60)", login.findViewById<android.widget.TextView>(R.id.countdownTextView).text.toString())
        // issuedCode exposes the code the backend generated for this phone.
        waitUntil("the SMS code") { backend.issuedCode("13800000003") != null }

        login.type(R.id.verificationCodeEditText, backend.issuedCode("13800000003")!!)
        login.click(R.id.loginButton)
        login.opensMain()
        assertEquals(id, PassengerDataManager.getPassengerId())
        // Advancing the looper clock 61 seconds runs past the 60-second countdown, after which the
        // button is enabled again.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(61))
        assertTrue(login.findViewById<View>(R.id.getVerificationCodeButton).isEnabled)
    }

    @Test
    fun emailCodeLoginChecksTheAddress() {
        val id = backend.addPassenger("13800000004", "钱七", "secret1")
        val login = open()
        login.type(R.id.phoneEditText, "13800000004")
        login.click(R.id.emailRadioButton)
        // An address with nothing after the @ shows the inline error, and requesting a code is
        // refused with a format toast.
        login.type(R.id.emailEditText, "qian@")
        assertEquals(View.VISIBLE, login.findViewById<View>(R.id.emailErrorTextView).visibility)
        login.click(R.id.getVerificationCodeButton)
        assertEquals("邮箱格式不正确", ShadowToast.getTextOfLatestToast())

        login.type(R.id.emailEditText, "qian@example.com")
        login.click(R.id.getVerificationCodeButton)
        waitUntil("the mailed code") { backend.issuedCode("qian@example.com") != null }
        login.type(R.id.verificationCodeEditText, backend.issuedCode("qian@example.com")!!)
        login.click(R.id.loginButton)
        login.opensMain()
        assertEquals(id, PassengerDataManager.getPassengerId())
    }

    @Test
    fun autoLoginWithinThirtyDaysAndForcedLogoutMessage() {
        backend.addPassenger("13800000005", "孙八", "secret1")
        // The product is Long because of 29L: 29×24×3600×1000 is 2,505,600,000 ms, more than Int
        // can hold. This puts the last login 29 days back, inside the thirty days the test name
        // gives.
        userPrefs.edit().putString("phone", "13800000005").putString("verification_code", "secret1")
            .putLong("last_login_time", System.currentTimeMillis() - 29L * 24 * 3600 * 1000)
            .putBoolean("is_logged_out", false).commit()
        // Opening with the saved phone and code and no logout flag goes straight to MainActivity.
        open().opensMain()

        // The force_logout_message extra is shown as a toast, sets is_logged_out, and suppresses
        // auto-login; the false default means the flag must really have been written.
        val forced = open(Intent(app, LoginActivity::class.java).putExtra("force_logout_message", "当前用户已经在别处登录"))
        assertEquals("当前用户已经在别处登录", ShadowToast.getTextOfLatestToast())
        assertTrue(userPrefs.getBoolean("is_logged_out", false))
        assertNull(shadowOf(forced).peekNextStartedActivity())
    }
}
