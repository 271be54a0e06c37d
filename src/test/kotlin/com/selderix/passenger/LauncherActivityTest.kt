package com.selderix.passenger

import android.widget.TextView
import com.selderix.launcher.LauncherActivity
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class LauncherActivityTest {
    @Test
    fun launcherOpensLogin() {
        val launcher = Robolectric.buildActivity(LauncherActivity::class.java).setup().get()
        val next = shadowOf(launcher).nextStartedActivity
        assertEquals(LoginActivity::class.java.name, next.component!!.className)
        val login = Robolectric.buildActivity(LoginActivity::class.java, next).setup().get()
        println(login.findViewById<TextView>(R.id.loginButton).text)
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        main.onBackPressed()
        println(shadowOf(main).nextStartedActivity)
    }
}
