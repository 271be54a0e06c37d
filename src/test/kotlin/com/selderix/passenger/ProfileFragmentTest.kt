/*
 * Opens MainActivity on its profile tab for a passenger saved by loggedInPassenger, and keeps the
 * ProfileFragment's view for the tests. The tests cover the saved values shown on screen, the
 * auto-confirm switch reaching the server and rolling back once the server is gone, logout, and
 * account deletion through two dialogs. tearDown takes MainActivity through pause, stop and
 * destroy, then resets the singletons and closes the server.
 */
package com.selderix.passenger

import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.Switch
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.viewpager2.widget.ViewPager2
import com.google.android.material.bottomnavigation.BottomNavigationView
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
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class ProfileFragmentTest {
    private lateinit var backend: BackendStandIn
    private lateinit var passengerId: String
    private lateinit var controller: ActivityController<MainActivity>
    private lateinit var main: MainActivity
    private lateinit var profile: View

    @Before
    fun setUp() {
        resetApp()
        backend = BackendStandIn().start()
        passengerId = loggedInPassenger(backend)
        controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        main = controller.get()
        main.findViewById<BottomNavigationView>(R.id.bottomNavigation).selectedItemId = R.id.nav_profile
        // The ViewPager2 is laid out by hand and the looper is idled so the profile page is
        // created; only then can the fragment be found.
        main.findViewById<ViewPager2>(R.id.viewPager).apply { measure(1080, 1920); layout(0, 0, 1080, 1920) }
        shadowOf(Looper.getMainLooper()).idle()
        // single() requires exactly one ProfileFragment among MainActivity's fragments.
        profile = main.supportFragmentManager.fragments.filterIsInstance<ProfileFragment>().single().requireView()
    }

    @After
    fun tearDown() {
        controller.pause().stop().destroy()
        resetApp()
        backend.close()
    }

    private fun text(id: Int) = profile.findViewById<TextView>(id).text.toString()

    /**
     * Each poll takes one started intent and discards it unless it is LoginActivity with
     * FLAG_ACTIVITY_CLEAR_TASK set; a null intent counts as not yet.
     */
    private fun opensLogin() = waitUntil("the login screen") {
        shadowOf(main).nextStartedActivity?.let {
            it.component?.className == LoginActivity::class.java.name && it.flags and Intent.FLAG_ACTIVITY_CLEAR_TASK != 0
        } ?: false
    }

    @Test
    fun showsTheSavedDataAndTheAutoConfirmSwitchRollsBackWhenTheServerFails() {
        // The name, phone, 4.8 and 12.5 are the values saved by loggedInPassenger.
        assertEquals(listOf("张三", "13800000000", "4.8", "免费用户", "永久有效", "12.5 元"),
            listOf(R.id.nameTextView, R.id.phoneTextView, R.id.ratingTextView, R.id.degreeTextView, R.id.validDatetimeTextView, R.id.totalOutcomeTextView).map(::text))
        val switch = profile.findViewById<Switch>(R.id.autoConfirmSwitch)
        // Setting isChecked fires the switch's listener, the same as a user toggle would.
        switch.isChecked = true
        waitUntil("the setting on the server") { backend.autoConfirm(passengerId) }
        // The local setting follows the server's.
        assertTrue(PassengerDataManager.getAutoConfirm())
        Thread.sleep(300) // the answer reaches the fragment just after the server stored the setting
        shadowOf(Looper.getMainLooper()).idle()

        backend.close()
        // With the server closed, switching off fails.
        switch.isChecked = false
        // The switch goes back to checked, and the saved setting stays true.
        waitUntil("the rollback") { switch.isChecked }
        assertTrue(PassengerDataManager.getAutoConfirm())
    }

    @Test
    fun aProfileBuiltWithoutValuesShowsTheSavedOnes() {
        val activity = Robolectric.buildActivity(AppCompatActivity::class.java).setup().get()
        val fragment = ProfileFragment.newInstance()
        activity.supportFragmentManager.beginTransaction().add(android.R.id.content, fragment).commitNow()
        // profile is reassigned so that text() reads this fragment's views.
        profile = fragment.requireView()
        // Although newInstance receives no values, the rating and spend saved by loggedInPassenger
        // still appear.
        assertEquals(listOf("4.8", "12.5 元"), listOf(R.id.ratingTextView, R.id.totalOutcomeTextView).map(::text))
    }

    @Test
    fun logoutClosesTheSocketAndReturnsToLogin() {
        // The socket must be up first, so the disconnect message can be seen on the server.
        waitUntil("the socket") { backend.isConnected(passengerId) }
        profile.findViewById<View>(R.id.logoutButton).performClick()
        opensLogin()
        assertFalse(WebSocketClient.isConnected())
        // Logging out sends a disconnect message before the socket closes.
        assertTrue(backend.received(passengerId).any { it.getString("type") == "disconnect" })
        assertTrue(main.getSharedPreferences("user_prefs", Context.MODE_PRIVATE).getBoolean("is_logged_out", false))
    }

    @Test
    fun deleteAccountAfterConfirmation() {
        profile.findViewById<View>(R.id.deleteAccountButton).performClick()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        waitUntil("the confirmation of the deletion") {
            // A second dialog appears, with the success title, once the server has deleted the
            // account.
            ShadowDialog.getLatestDialog().findViewById<TextView>(androidx.appcompat.R.id.alertTitle)?.text == "注销成功"
        }
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // Pressing that dialog's positive button leads back to the login screen.
        opensLogin()
        val login = api { ApiClient.loginWithPassword("13800000000", "secret1", "passenger", it) }
        // The old phone and password are now refused with the server's not-registered message.
        assertEquals("该手机号未注册", login.getString("message"))
    }
}
