/*
 * Opens the passenger login on first creation only; when recreated from saved state it starts
 * nothing, so a configuration change does not stack a second login.
 */
package com.selderix.launcher

import android.content.Intent
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import com.selderix.passenger.LoginActivity

/**
 * The app's entry point (MAIN/LAUNCHER). It opens the passenger login and stays below it, so
 * MainActivity's Back, which brings this activity forward by class name, lands here.
 */
class LauncherActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Saved state means the login was already started before recreation.
        if (savedInstanceState == null) {
            startActivity(Intent(this, LoginActivity::class.java))
        }
    }
}
