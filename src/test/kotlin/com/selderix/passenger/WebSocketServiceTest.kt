package com.selderix.passenger

import android.app.NotificationManager
import android.content.Context
import android.os.Looper
import com.selderix.stubs.BackendStandIn
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class WebSocketServiceTest {
    private lateinit var backend: BackendStandIn

    @Before fun setUp() { backend = BackendStandIn().start() }
    @After fun tearDown() { WebSocketClient.disconnect(); backend.close() }

    private fun waitFor(cond: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 15_000
        while (!cond() && System.currentTimeMillis() < deadline) {
            Thread.sleep(10)
            shadowOf(Looper.getMainLooper()).idle()
        }
        assertTrue(cond())
    }

    @Test
    fun keepsThePassengerConnectedWithoutAScreenUntilStopped() {
        val app = RuntimeEnvironment.getApplication()
        val passengerId = backend.addPassenger("13900000002", "王五", "secret1")
        PassengerDataManager.init(app)
        PassengerDataManager.saveLoginData(passengerId, "王五", "13900000002", 5.0, 0.0, false, "secret1")

        WebSocketService.start(app)
        val started = shadowOf(app).nextStartedService
        assertEquals(WebSocketService::class.java.name, started.component!!.className)
        val service = Robolectric.buildService(WebSocketService::class.java, started).create().startCommand(0, 1)
        waitFor { backend.isConnected(passengerId) }

        // No activity exists: the pushed status still becomes a notification.
        backend.push(passengerId, JSONObject().put("type", "order_status_update").put("order_id", "o-1")
            .put("status", "driver_arrived").put("message", "驾驶员已到达起点"))
        val notifications = shadowOf(app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager)
        waitFor { notifications.allNotifications.size == 1 }
        assertEquals("驾驶员已到达起点", shadowOf(notifications.allNotifications[0]).contentText)

        WebSocketService.stop(app)
        assertEquals(WebSocketService::class.java.name, shadowOf(app).nextStoppedService.component!!.className)
        service.destroy()
        waitFor { !backend.isConnected(passengerId) }
    }
}
