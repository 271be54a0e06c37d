/*
 * Fills in RegisterActivity's form and picks one of three methods: password, SMS code or email
 * code. A successful registration must finish the screen, start LoginActivity, store the phone and
 * leave an account that can log in. Invalid input must be refused locally before any request. A
 * refusal from the server must show the server's message and keep the screen open.
 */
package com.selderix.passenger

import android.content.Context
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.RadioButton
import com.selderix.stubs.BackendStandIn
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class RegisterActivityTest {
    private lateinit var backend: BackendStandIn

    @Before fun setUp() { resetApp(); backend = BackendStandIn().start() }
    @After fun tearDown() { resetApp(); backend.close() }

    /**
     * confirm defaults to the password, so the two fields match unless a test passes a different
     * value.
     */
    private fun open(name: String, phone: String, method: Int, password: String = "", confirm: String = password): RegisterActivity {
        val activity = Robolectric.buildActivity(RegisterActivity::class.java).setup().get()
        activity.findViewById<EditText>(R.id.userNameEditText).setText(name)
        activity.findViewById<EditText>(R.id.phoneEditText).setText(phone)
        activity.findViewById<RadioButton>(method).isChecked = true
        activity.findViewById<EditText>(R.id.passwordEditText).setText(password)
        activity.findViewById<EditText>(R.id.confirmPasswordEditText).setText(confirm)
        return activity
    }

    /**
     * Tapping the button makes the server issue a code, kept under key (the phone or the email
     * address); the test then types that code into the form.
     */
    private fun requestCode(activity: RegisterActivity, key: String) {
        activity.findViewById<Button>(R.id.getVerificationCodeButton).performClick()
        waitUntil("the code for $key") { backend.issuedCode(key) != null }
        activity.findViewById<EditText>(R.id.verificationCodeEditText).setText(backend.issuedCode(key))
    }

    /**
     * A null password means logging in by SMS code: request a new code, then use it. A failure
     * answer from api has no success key, so it yields false.
     */
    private fun canLogIn(phone: String, password: String?): Boolean {
        val json = if (password != null) {
            api { ApiClient.loginWithPassword(phone, password, "passenger", it) }
        } else {
            api { ApiClient.getVerificationCode(phone, it) }
            api { ApiClient.loginWithVerificationCode(phone, backend.issuedCode(phone)!!, "passenger", it) }
        }
        return json.optString("success") == "true"
    }

    @Test
    fun registersByEachMethodThenTheAccountLogsIn() {
        // Each method uses its own phone, so the three accounts do not collide on the same server.
        for ((method, phone) in listOf(R.id.passwordRadioButton to "13800000001",
                R.id.smsRadioButton to "13800000002", R.id.emailRadioButton to "13800000003")) {
            val activity = open("张三", phone, method, "secret1")
            // Only SMS and email need a code; the email code is keyed by the address.
            if (method == R.id.smsRadioButton) requestCode(activity, phone)
            if (method == R.id.emailRadioButton) {
                activity.findViewById<EditText>(R.id.emailEditText).setText("zs@example.com")
                requestCode(activity, "zs@example.com")
            }
            activity.findViewById<Button>(R.id.registerButton).performClick()
            waitUntil("the screen to close") { activity.isFinishing }
            assertEquals(LoginActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
            assertEquals(phone, activity.getSharedPreferences("user_prefs", Context.MODE_PRIVATE).getString("phone", ""))
            // The password account logs in with its password; the SMS and email accounts log in
            // with a fresh SMS code.
            assertTrue(canLogIn(phone, if (method == R.id.passwordRadioButton) "secret1" else null))
        }
    }

    @Test
    fun emptyNameBadPhoneAndMismatchedPasswordsAreRefusedBeforeAnyRequest() {
        // Each row breaks one rule: an empty name, a phone that is too short and doesn't start
        // with 1, and a mismatched confirmation.
        for ((name, phone, confirm, toast) in listOf(listOf("", "13800000011", "secret1", "请输入姓名"),
                listOf("张三", "2380000001", "secret1", "请输入正确的手机号码"),
                listOf("张三", "13800000012", "secret2", "两次输入的密码不一致"))) {
            val activity = open(name, phone, R.id.passwordRadioButton, "secret1", confirm)
            activity.findViewById<Button>(R.id.registerButton).performClick()
            assertEquals(toast, ShadowToast.getTextOfLatestToast())
            // The mismatch error is visible only for the row whose confirmation differs.
            assertEquals(confirm != "secret1", activity.findViewById<View>(R.id.passwordMatchErrorTextView).visibility == View.VISIBLE)
            // No account was created: logging in with that phone fails.
            assertFalse(canLogIn(phone, "secret1"))
        }
    }

    @Test
    fun aRefusalShowsTheServersMessage() {
        // The phone is already registered on the server, so the server refuses the request.
        backend.addPassenger("13800000021", "李四", "secret1")
        val activity = open("张三", "13800000021", R.id.passwordRadioButton, "secret1")
        activity.findViewById<Button>(R.id.registerButton).performClick()
        // The button is enabled again once the request has finished.
        waitUntil("the register button again") { activity.findViewById<Button>(R.id.registerButton).isEnabled }
        assertEquals("该手机号已注册", ShadowToast.getTextOfLatestToast())
        assertFalse(activity.isFinishing)
    }
}
