// The README's start command: starts the stand-ins, points the app at them and launches the
// manifest's launcher activity under Robolectric, printing what the first screen shows.
package com.selderix.stubs

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import org.robolectric.RuntimeEnvironment
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class StartApp {
    @Test
    fun start() {
        BackendStandIn().start().use {
            MapStandIn().start().use {
                val app = RuntimeEnvironment.getApplication()
                app.getSharedPreferences("map_config", Context.MODE_PRIVATE).edit()
                    .putString("amap_key", MapStandIn.KEY).putString("tianditu_key", MapStandIn.KEY).commit()
                val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
                val launcher = Robolectric.buildActivity(activityOf(launch), launch).setup().get()
                println("Launched ${launcher.javaClass.name}")
                val next: Intent = shadowOf(launcher).nextStartedActivity
                val screen = Robolectric.buildActivity(activityOf(next), next).setup().get()
                shadowOf(Looper.getMainLooper()).idle()
                println("First screen: ${screen.javaClass.simpleName}")
                show(screen.window.decorView)
            }
        }
    }

    @Suppress("UNCHECKED_CAST")
    private fun activityOf(intent: Intent) = Class.forName(intent.component!!.className) as Class<Activity>

    private fun show(view: View) {
        if (view.visibility != View.VISIBLE) return
        if (view is EditText) println("  [${view.hint ?: ""}] ${view.text}")
        else if (view is TextView && view.text.isNotBlank()) println("  ${view.text}")
        if (view is ViewGroup) for (i in 0 until view.childCount) show(view.getChildAt(i))
    }
}
