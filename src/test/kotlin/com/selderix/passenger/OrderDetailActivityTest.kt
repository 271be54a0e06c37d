package com.selderix.passenger

import android.content.Intent
import android.os.Looper
import android.view.MotionEvent
import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import androidx.viewpager2.widget.ViewPager2
import com.selderix.stubs.BackendStandIn
import java.util.concurrent.atomic.AtomicReference
import org.json.JSONObject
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
    private val opened = mutableListOf<ActivityController<out android.app.Activity>>()

    @Before
    fun setUp() {
        backend = BackendStandIn().start()
        PassengerDataManager.init(RuntimeEnvironment.getApplication())
        passengerId = backend.addPassenger("13800000001", "张三", "pass1234")
        PassengerDataManager.saveLoginData(passengerId, "张三", "13800000001", 5.0, 0.0, false, "")
        driverId = backend.addDriver("李师傅", "13900000002", "京A12345", 39.91, 116.40)
        OrderManager.setOrders(emptyList())
        WebSocketClient.connect(passengerId, "passenger")
        waitFor { backend.isConnected(passengerId) }
    }

    @After
    fun tearDown() {
        opened.filter { !it.get().isDestroyed }.forEach { it.destroy() }
        WebSocketClient.disconnect()
        OrderManager.setOrders(emptyList())
        backend.close()
    }

    private fun waitFor(condition: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 10_000
        while (!condition() && System.currentTimeMillis() < deadline) {
            Thread.sleep(10)
            shadowOf(Looper.getMainLooper()).idle()
        }
        assertTrue(condition())
    }

    /** An order published through ApiClient and kept in OrderManager; with the driver's request pushed when asked. */
    private fun newOrder(withRequest: Boolean): String {
        val orderId = AtomicReference("")
        ApiClient.createPassengerOrder(passengerId, "天安门", 39.9087, 116.3975, "北京站", 39.9029, 116.4270, "passenger",
            "经济型", 1, 0f, 0f, 0f, 0f, "", true, distance = 2600L, callback = object : ApiClient.ApiCallback {
                override fun onSuccess(response: String) { orderId.set(JSONObject(response).optString("order_id")) }
                override fun onFailure(error: String) {}
            })
        waitFor { orderId.get().isNotEmpty() }
        OrderManager.addOrder(backend.order(orderId.get())!!)
        if (withRequest) {
            backend.driverRequest(orderId.get(), driverId)
            waitFor { OrderManager.getOrderById(orderId.get())!!.optString("request_message").isNotEmpty() }
        }
        return orderId.get()
    }

    private fun open(orderId: String): ActivityController<OrderDetailActivity> =
        Robolectric.buildActivity(OrderDetailActivity::class.java,
            Intent(RuntimeEnvironment.getApplication(), OrderDetailActivity::class.java).putExtra("order_id", orderId)).setup().also { opened.add(it) }

    /** The app's way in: MainActivity loads the order, its home banner is tapped, the started screen is opened. */
    private fun openFromHomeBanner(orderId: String): OrderDetailActivity {
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().also { opened.add(it) }.get()
        main.findViewById<ViewPager2>(R.id.viewPager).apply { measure(1080, 1920); layout(0, 0, 1080, 1920) }
        waitFor { main.findViewById<LinearLayout>(R.id.orderBannerContainer)?.childCount == 1 }
        val card = main.findViewById<LinearLayout>(R.id.orderBannerContainer).getChildAt(0)
        card.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5f, 5f, 0))
        card.dispatchTouchEvent(MotionEvent.obtain(0, 50, MotionEvent.ACTION_UP, 5f, 5f, 0))
        val intent = generateSequence { shadowOf(main).nextStartedActivity }
            .first { it.component?.className == OrderDetailActivity::class.java.name }
        assertEquals(orderId, intent.getStringExtra("order_id"))
        return Robolectric.buildActivity(OrderDetailActivity::class.java, intent).setup().also { opened.add(it) }.get()
    }

    private fun OrderDetailActivity.visible(id: Int) = findViewById<View>(id).visibility == View.VISIBLE
    private fun OrderDetailActivity.text(id: Int) = findViewById<TextView>(id).text.toString()
    private fun status(orderId: String) = backend.order(orderId)!!.optString("status")

    @Test
    fun driverRequestIsAcceptedOrRejectedAndTheAnswerGoesToTheDriver() {
        val accepted = newOrder(withRequest = true)
        var activity = openFromHomeBanner(accepted)
        assertTrue(activity.visible(R.id.driverRequestCard))
        assertEquals("我可以接单", activity.text(R.id.driverRequestMessage))
        assertEquals("驾驶员: 李师傅", activity.text(R.id.driverNameText))
        activity.findViewById<Button>(R.id.btnAcceptDriverInfo).performClick()
        waitFor { OrderManager.getOrderById(accepted)!!.optString("status") == "confirmed" }
        assertEquals("confirmed", status(accepted))
        assertEquals("已确认行程", activity.text(R.id.orderStatusText))
        assertFalse(activity.visible(R.id.driverRequestCard))
        waitFor { backend.messages(accepted).any { it.optString("content").contains("接受") } }

        val rejected = newOrder(withRequest = true)
        activity = open(rejected).get()
        activity.findViewById<Button>(R.id.btnRejectDriverInfo).performClick()
        waitFor { OrderManager.getOrderById(rejected)!!.optString("status") == "pending" && !activity.visible(R.id.driverRequestCard) }
        assertEquals("pending", status(rejected))
        assertEquals("", OrderManager.getOrderById(rejected)!!.optString("driver_id"))
        waitFor { backend.messages(rejected).any { it.optString("content").contains("拒绝") } }
    }

    @Test
    fun cancelRemovesTheOrderAndPickupIsConfirmedOnceTheDriverHasArrived() {
        val cancelled = newOrder(withRequest = false)
        val cancelScreen = open(cancelled).get()
        cancelScreen.findViewById<Button>(R.id.btnCancelOrderTop).performClick()
        waitFor { cancelScreen.isFinishing }
        assertEquals("cancelled_by_passenger", status(cancelled))
        assertNull(OrderManager.getOrderById(cancelled))

        val picked = newOrder(withRequest = true)
        ApiClient.confirmOrder(picked, "passenger", passengerId, driverId, object : ApiClient.ApiCallback {
            override fun onSuccess(response: String) {}
            override fun onFailure(error: String) {}
        })
        waitFor { status(picked) == "confirmed" }
        backend.driverEnRoute(picked)
        OrderManager.updateOrderStatus(picked, "driver_en_route") // as MainActivity does on the push
        val activity = open(picked).get()
        assertFalse(activity.visible(R.id.btnConfirmPickupDetail))
        backend.driverArrived(picked)
        OrderManager.updateOrderStatus(picked, "driver_arrived")
        assertEquals("到达起点", activity.text(R.id.orderStatusText))
        assertTrue(activity.visible(R.id.btnConfirmPickupDetail))
        activity.findViewById<Button>(R.id.btnConfirmPickupDetail).performClick()
        waitFor { OrderManager.getOrderById(picked)!!.optString("status") == "pickup_confirmed" }
        assertEquals("pickup_confirmed", status(picked))
        assertFalse(activity.visible(R.id.btnConfirmPickupDetail))
    }

    @Test
    fun chatMessagesAreSentReceivedAndShownAgainOnReopening() {
        val orderId = newOrder(withRequest = true)
        val controller = open(orderId)
        val activity = controller.get()
        activity.sendMessageButton.performClick()
        assertEquals("请输入消息内容", ShadowToast.getTextOfLatestToast())

        for ((i, text) in listOf("你好", "我在门口").withIndex()) {
            activity.messageInput.setText(text)
            activity.sendMessageButton.performClick()
            assertFalse(activity.sendMessageButton.isEnabled)
            waitFor { activity.messages.size == i + 1 && activity.sendMessageButton.isEnabled }
        }
        assertEquals("", activity.messageInput.text.toString())
        backend.driverChat(orderId, "马上到")
        waitFor { activity.messages.size == 3 }
        assertEquals(OrderDetailActivity.MessageItem("李师傅", "马上到", activity.messages[2].time, true), activity.messages[2])
        assertEquals(3, backend.messages(orderId).size)
        controller.pause().stop().destroy()
        backend.driverChat(orderId, "到了") // arrives while the screen is closed: only the server has it

        val expected = listOf("我" to "你好", "我" to "我在门口", "李师傅" to "马上到", "李师傅" to "到了")
        val reopened = open(orderId)
        waitFor { reopened.get().messages.size == 4 }
        assertEquals(expected, reopened.get().messages.map { it.sender to it.content })
        assertEquals(4, reopened.get().messageListView.adapter.count)
        reopened.pause().stop().destroy()

        backend.close() // offline: the local copy alone
        assertEquals(expected, open(orderId).get().messages.map { it.sender to it.content })
    }
}
