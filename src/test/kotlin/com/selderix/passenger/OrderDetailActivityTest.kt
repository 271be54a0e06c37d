/*
 * Drives OrderDetailActivity under Robolectric against a BackendStandIn server started for each
 * test. Before each test there is a logged-in passenger, one driver and an open WebSocket. Orders
 * are published through ApiClient and copied into OrderManager, and can be given a driver request
 * pushed over the socket. The screen is opened either directly by intent or through MainActivity's
 * home banner. Every controller built is recorded, so tearDown can destroy the live ones before
 * resetApp clears the singletons and the server closes.
 */
package com.selderix.passenger

import android.content.Intent
import android.view.MotionEvent
import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import androidx.viewpager2.widget.ViewPager2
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
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class OrderDetailActivityTest {
    private lateinit var backend: BackendStandIn
    private lateinit var passengerId: String
    private lateinit var driverId: String
    /**
     * Every ActivityController built by this test, kept so tearDown can destroy the activities
     * that are still alive before the singletons are reset.
     */
    private val opened = mutableListOf<ActivityController<out android.app.Activity>>()

    @Before
    fun setUp() {
        // Clears what earlier tests left in WebSocketClient, OrderManager and OrderGpsTracker, so
        // this test starts from empty singletons.
        resetApp()
        backend = BackendStandIn().start()
        passengerId = loggedInPassenger(backend)
        driverId = backend.addDriver("李师傅", "13900000002", "京A12345", 39.91, 116.40)
        WebSocketClient.connect(passengerId, "passenger")
        // The socket has to be registered on the server first, because driver requests, status
        // changes and chat all arrive as pushes over it.
        waitUntil("the socket") { backend.isConnected(passengerId) }
    }

    @After
    fun tearDown() {
        // Skips controllers a test has already destroyed (the chat test destroys its own), so each
        // activity is destroyed once.
        opened.filter { !it.get().isDestroyed }.forEach { it.destroy() }
        resetApp()
        backend.close()
    }

    /** An order published through ApiClient and kept in OrderManager; with the driver's request pushed when asked. */
    private fun newOrder(withRequest: Boolean): String {
        val orderId = publishedOrder(passengerId)
        // OrderManager must hold the order: the getOrderById calls below use !! and would throw on
        // a missing order, and the screens look the order up there.
        OrderManager.addOrder(backend.order(orderId)!!)
        if (withRequest) {
            backend.driverRequest(orderId, driverId)
            // The pushed request counts as received once it has been merged into the OrderManager
            // copy, shown by a non-empty request_message.
            waitUntil("the driver's request") { OrderManager.getOrderById(orderId)!!.optString("request_message").isNotEmpty() }
        }
        return orderId
    }

    /**
     * The order id travels as the order_id extra; setup() takes the activity through create, start
     * and resume before the controller is recorded.
     */
    private fun open(orderId: String): ActivityController<OrderDetailActivity> =
        Robolectric.buildActivity(OrderDetailActivity::class.java,
            Intent(RuntimeEnvironment.getApplication(), OrderDetailActivity::class.java).putExtra("order_id", orderId)).setup().also { opened.add(it) }

    /** The app's way in: MainActivity loads the order, its home banner is tapped, the started screen is opened. */
    private fun openFromHomeBanner(orderId: String): OrderDetailActivity {
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().also { opened.add(it) }.get()
        // Robolectric does not lay out views on its own, so the ViewPager2 is measured and laid
        // out by hand to let it create its page and show the banner.
        main.findViewById<ViewPager2>(R.id.viewPager).apply { measure(1080, 1920); layout(0, 0, 1080, 1920) }
        // Exactly one card is expected, because this test published a single order.
        waitUntil("the home banner") { main.findViewById<LinearLayout>(R.id.orderBannerContainer)?.childCount == 1 }
        val card = main.findViewById<LinearLayout>(R.id.orderBannerContainer).getChildAt(0)
        // A DOWN followed 50 ms later by an UP at the same point is a tap, delivered through the
        // card's touch handling rather than performClick.
        card.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5f, 5f, 0))
        card.dispatchTouchEvent(MotionEvent.obtain(0, 50, MotionEvent.ACTION_UP, 5f, 5f, 0))
        // Started intents are drained in order until one targets OrderDetailActivity. If none
        // does, the sequence ends at the first null and first() throws.
        val intent = generateSequence { shadowOf(main).nextStartedActivity }
            .first { it.component?.className == OrderDetailActivity::class.java.name }
        assertEquals(orderId, intent.getStringExtra("order_id"))
        // The screen is built from the very intent the banner started, so it receives exactly the
        // extras the app sends.
        return Robolectric.buildActivity(OrderDetailActivity::class.java, intent).setup().also { opened.add(it) }.get()
    }

    private fun OrderDetailActivity.visible(id: Int) = findViewById<View>(id).visibility == View.VISIBLE
    private fun OrderDetailActivity.text(id: Int) = findViewById<TextView>(id).text.toString()
    /**
     * Reads the server's copy of the order, not OrderManager's, so assertions can compare the two
     * sides.
     */
    private fun status(orderId: String) = backend.order(orderId)!!.optString("status")

    @Test
    fun driverRequestIsAcceptedOrRejectedAndTheAnswerGoesToTheDriver() {
        val accepted = newOrder(withRequest = true)
        var activity = openFromHomeBanner(accepted)
        assertTrue(activity.visible(R.id.driverRequestCard))
        assertEquals("我可以接单", activity.text(R.id.driverRequestMessage))
        assertEquals("驾驶员: 李师傅", activity.text(R.id.driverNameText))
        activity.findViewById<Button>(R.id.btnAcceptDriverInfo).performClick()
        // Waits on the local OrderManager copy; the next line then checks that the server agrees.
        waitUntil("the confirmed order") { OrderManager.getOrderById(accepted)!!.optString("status") == "confirmed" }
        assertEquals("confirmed", status(accepted))
        assertEquals("已确认行程", activity.text(R.id.orderStatusText))
        assertFalse(activity.visible(R.id.driverRequestCard))
        // The passenger's answer reaches the driver as a chat message on the server, found by the
        // accept word in its content.
        waitUntil("the acceptance message") { backend.messages(accepted).any { it.optString("content").contains("接受") } }

        val rejected = newOrder(withRequest = true)
        // The second order is opened directly by intent, which skips the banner path.
        activity = open(rejected).get()
        activity.findViewById<Button>(R.id.btnRejectDriverInfo).performClick()
        // Both conditions must hold together: the local status is back to pending and the request
        // card is hidden.
        waitUntil("the rejected request") { OrderManager.getOrderById(rejected)!!.optString("status") == "pending" && !activity.visible(R.id.driverRequestCard) }
        assertEquals("pending", status(rejected))
        // Rejecting also clears the driver from the local order, so driver_id reads as empty.
        assertEquals("", OrderManager.getOrderById(rejected)!!.optString("driver_id"))
        waitUntil("the rejection message") { backend.messages(rejected).any { it.optString("content").contains("拒绝") } }
    }

    @Test
    fun cancelRemovesTheOrderAndPickupIsConfirmedOnceTheDriverHasArrived() {
        val cancelled = newOrder(withRequest = false)
        val cancelScreen = open(cancelled).get()
        cancelScreen.findViewById<Button>(R.id.btnCancelOrderTop).performClick()
        // Cancelling finishes the screen; after that the server status and the local removal are
        // checked.
        waitUntil("the screen to close") { cancelScreen.isFinishing }
        assertEquals("cancelled_by_passenger", status(cancelled))
        assertNull(OrderManager.getOrderById(cancelled))

        val picked = newOrder(withRequest = true)
        // The order is confirmed through ApiClient directly, not through the screen, so the test
        // can start at the en-route stage.
        api { ApiClient.confirmOrder(picked, "passenger", passengerId, driverId, it) }
        assertEquals("confirmed", status(picked))
        backend.driverEnRoute(picked)
        OrderManager.updateOrderStatus(picked, "driver_en_route") // as MainActivity does on the push
        val activity = open(picked).get()
        // While the driver is en route, the pickup button stays hidden.
        assertFalse(activity.visible(R.id.btnConfirmPickupDetail))
        backend.driverArrived(picked)
        OrderManager.updateOrderStatus(picked, "driver_arrived")
        // There is no wait after updateOrderStatus, so the open screen must react to the
        // OrderManager change before that call returns.
        assertEquals("到达起点", activity.text(R.id.orderStatusText))
        assertTrue(activity.visible(R.id.btnConfirmPickupDetail))
        activity.findViewById<Button>(R.id.btnConfirmPickupDetail).performClick()
        waitUntil("the confirmed pickup") { OrderManager.getOrderById(picked)!!.optString("status") == "pickup_confirmed" }
        assertEquals("pickup_confirmed", status(picked))
        assertFalse(activity.visible(R.id.btnConfirmPickupDetail))
    }

    @Test
    fun chatMessagesAreSentReceivedAndShownAgainOnReopening() {
        val orderId = newOrder(withRequest = true)
        val controller = open(orderId)
        val activity = controller.get()
        // An empty input only raises a toast; no message is added.
        activity.sendMessageButton.performClick()
        assertEquals("请输入消息内容", ShadowToast.getTextOfLatestToast())

        for ((i, text) in listOf("你好", "我在门口").withIndex()) {
            activity.messageInput.setText(text)
            activity.sendMessageButton.performClick()
            // The button is disabled from the click until the send completes.
            assertFalse(activity.sendMessageButton.isEnabled)
            // Each pass waits for both the new count (1, then 2) and the re-enabled button, so the
            // second send starts only after the first has finished.
            waitUntil("message ${i + 1} sent") { activity.messages.size == i + 1 && activity.sendMessageButton.isEnabled }
        }
        assertEquals("", activity.messageInput.text.toString())
        backend.driverChat(orderId, "马上到")
        waitUntil("the driver's message") { activity.messages.size == 3 }
        // The expected MessageItem copies the received item's own time, since the arrival time
        // cannot be predicted.
        assertEquals(OrderDetailActivity.MessageItem("李师傅", "马上到", activity.messages[2].time, true), activity.messages[2])
        // Two sent messages plus the driver's one make three on the server.
        assertEquals(3, backend.messages(orderId).size)
        // The full close sequence, so the reopened screen below starts fresh.
        controller.pause().stop().destroy()
        backend.driverChat(orderId, "到了") // arrives while the screen is closed: only the server has it

        val expected = listOf("我" to "你好", "我" to "我在门口", "李师傅" to "马上到", "李师傅" to "到了")
        val reopened = open(orderId)
        // The reopened screen loads four messages, including the one that arrived while it was
        // closed.
        waitUntil("the loaded messages") { reopened.get().messages.size == 4 }
        assertEquals(expected, reopened.get().messages.map { it.sender to it.content })
        // The list adapter shows the same four items as the loaded messages.
        assertEquals(4, reopened.get().messageListView.adapter.count)
        reopened.pause().stop().destroy()

        backend.close() // offline: the local copy alone
        // There is no wait here: the four messages must be present as soon as setup returns.
        assertEquals(expected, open(orderId).get().messages.map { it.sender to it.content })
    }
}
