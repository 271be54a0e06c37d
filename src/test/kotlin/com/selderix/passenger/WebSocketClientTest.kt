/*
 * Tests WebSocketClient against the server: the connect message, the heartbeat, status-update
 * dispatch, reconnection after the server closes the socket, and a quick disconnect and connect
 * keeping a single session. A listener records connected and status events in a blocking queue.
 * The tests poll it with timeouts, so they do not depend on the main looper.
 */
package com.selderix.passenger

import android.os.Looper
import com.selderix.stubs.BackendStandIn
import java.time.Duration
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class WebSocketClientTest {
    private lateinit var backend: BackendStandIn
    private lateinit var userId: String
    /**
     * Filled from the listener's callbacks and read with timed polls; an empty queue at the end
     * shows that no extra event arrived.
     */
    private val events = LinkedBlockingQueue<String>()
    private val listener = object : WebSocketClient.WebSocketListener {
        override fun onConnected() { events.put("connected") }
        override fun onDisconnected() {}
        override fun onOrderStatusUpdate(orderId: String, status: String, message: String, orderJson: JSONObject?) {
            events.put("$orderId $status $message")
        }
        override fun onChatMessage(orderId: String, senderId: String, senderName: String, content: String, senderType: String) {}
        override fun onError(error: String) {}
    }

    @Before
    fun setUp() {
        backend = BackendStandIn().start()
        userId = backend.addPassenger("13800000009", "赵六", "secret1")
        WebSocketClient.addListener(listener)
        WebSocketClient.connect(userId, "passenger")
        // The connected event must arrive within 15 s; the next line then waits for the server to
        // register the user.
        assertEquals("connected", events.poll(15, TimeUnit.SECONDS))
        waitUntil("the connect message") { backend.isConnected(userId) }
    }

    @After
    fun tearDown() {
        WebSocketClient.removeListener(listener)
        WebSocketClient.disconnect()
        backend.close()
    }

    @Test
    fun sessionSendsConnectAndHeartbeatAndReceivesStatusUpdates() {
        // The connect message carries user_type passenger.
        assertEquals("passenger", backend.received(userId).first { it.getString("type") == "connect" }.getString("user_type"))
        // the heartbeat is due 30 s after the socket opened
        waitUntil("a heartbeat") {
            // Each poll moves the looper's clock 30 s ahead, so a heartbeat scheduled on the main
            // looper runs without real waiting.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30))
            backend.received(userId).any { it.getString("type") == "heartbeat" }
        }

        backend.push(userId, JSONObject().put("type", "order_status_update").put("order_id", "3001")
            .put("status", "driver_arrived").put("message", "驾驶员已到达起点"))
        // Events are written as order id, status and message separated by spaces.
        assertEquals("3001 driver_arrived 驾驶员已到达起点", events.poll(10, TimeUnit.SECONDS))
    }

    @Test
    fun reconnectsAfterTheServerClosesTheSocket() {
        api { ApiClient.logout(userId, "passenger", it) }   // the stand-in closes the user's socket
        waitUntil("the reconnect") {
            // Moves the clock one second per poll, so a delayed reconnect on the main looper gets
            // to run.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
            backend.isConnected(userId)
        }
        assertEquals("connected", events.poll(10, TimeUnit.SECONDS))
        // Exactly two connect messages: the one from setUp and the one from the reconnect.
        assertEquals(2, backend.received(userId).count { it.getString("type") == "connect" })
    }

    @Test
    fun aQuickLogoutAndLoginKeepsOneSocket() {
        WebSocketClient.disconnect()
        // Connects again at once, before the old socket's close has been handled.
        WebSocketClient.connect(userId, "passenger")
        assertEquals("connected", events.poll(15, TimeUnit.SECONDS))
        Thread.sleep(300)   // the old socket's close arrives after the new one opened
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        Thread.sleep(300)
        // Only two connect messages: the old socket's close must not start another reconnect.
        assertEquals(2, backend.received(userId).count { it.getString("type") == "connect" })
        // No further event is queued, so no second connected callback fired.
        assertEquals(null, events.poll())
    }
}
