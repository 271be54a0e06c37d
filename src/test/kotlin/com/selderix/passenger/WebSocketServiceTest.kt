/*
 * Checks that WebSocketService keeps a logged-in passenger connected to the in-memory backend with
 * no activity open. It also checks that a pushed order_status_update becomes a notification
 * showing its message, and that the socket closes once the service is stopped and destroyed.
 */
package com.selderix.passenger

import android.app.NotificationManager
import android.content.Context
import com.selderix.stubs.BackendStandIn
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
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

    /**
     * BackendStandIn.start sets the passenger.api_base_url and passenger.ws_url system properties,
     * so it must run before anything in the app reads them.
     */
    @Before fun setUp() { resetApp(); backend = BackendStandIn().start() }
    @After fun tearDown() { resetApp(); backend.close() }

    @Test
    fun keepsThePassengerConnectedWithoutAScreenUntilStopped() {
        val app = RuntimeEnvironment.getApplication()
        val passengerId = loggedInPassenger(backend, "13900000002", "王五")

        WebSocketService.start(app)
        // Under Robolectric, startService only records the intent without running the service. The
        // test checks that the recorded component is WebSocketService, then builds the service
        // from that same intent.
        val started = shadowOf(app).nextStartedService
        assertEquals(WebSocketService::class.java.name, started.component!!.className)
        val service = Robolectric.buildService(WebSocketService::class.java, started).create().startCommand(0, 1)
        // isConnected turns true only after the socket has sent a "connect" message carrying this
        // passenger's user_id, not merely when the socket opens.
        waitUntil("the socket") { backend.isConnected(passengerId) }

        // No activity exists: the pushed status still becomes a notification.
        backend.push(passengerId, JSONObject().put("type", "order_status_update").put("order_id", "o-1")
            .put("status", "driver_arrived").put("message", "驾驶员已到达起点"))
        val notifications = shadowOf(app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager)
        waitUntil("the notification") { notifications.allNotifications.size == 1 }
        assertEquals("驾驶员已到达起点", shadowOf(notifications.allNotifications[0]).contentText)

        WebSocketService.stop(app)
        // Stopping is also only recorded, so destroy is called by hand. The wait below then checks
        // that destroying the service closes the socket and the backend drops the session.
        assertEquals(WebSocketService::class.java.name, shadowOf(app).nextStoppedService.component!!.className)
        service.destroy()
        waitUntil("the socket to close") { !backend.isConnected(passengerId) }
    }
}
