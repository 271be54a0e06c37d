/*
 * Hosts HistoryFragment in a bare AppCompatActivity, with a completed order created on a fresh
 * server. The first test taps the order in the list, checks that OrderHistoryDetailFragment shows
 * the server's values, and checks that both the screen's back button and system Back return to the
 * list. The second test checks that a passenger id passed to updateUserId before the fragment has
 * a view is the one used for loading.
 */
package com.selderix.passenger

import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.RecyclerView
import com.selderix.stubs.BackendStandIn
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class OrderHistoryDetailFragmentTest {
    private lateinit var backend: BackendStandIn

    @Before fun setUp() { resetApp(); backend = BackendStandIn().start() }
    @After fun tearDown() { resetApp(); backend.close() }

    @Test
    fun aCompletedOrderOpensToItsDetailAndBackShowsTheList() {
        val passengerId = loggedInPassenger(backend, "13900000001", "李四")
        val driverId = backend.addDriver("王师傅", "13700000001", "京A12345", 39.90, 116.39)
        // The order gets an explicit route, remark and time, and completedOrder then drives it to
        // completed; its id is passed as completedOrder's last argument.
        val orderId = completedOrder(backend, passengerId, driverId, api {
            ApiClient.createPassengerOrder(passengerId, "天安门", 39.908, 116.397, "西单", 39.913, 116.374,
                "passenger", "经济型", 2, 0f, 0f, 0f, 0f, "2025-05-01 10:00:00", true, "带伞", 3000L, it)
        }.getString("order_id"))
        // The server's copy supplies the plate and fare, which the server sets during the trip.
        val stored = backend.order(orderId)!!

        val activity = Robolectric.buildActivity(AppCompatActivity::class.java).setup().get()
        val history = HistoryFragment.newInstance(passengerId)
        activity.supportFragmentManager.beginTransaction().add(android.R.id.content, history).commitNow()
        history.setMenuVisibility(true)
        val list = history.requireView().findViewById<RecyclerView>(R.id.orderHistoryRecyclerView)
        waitUntil("the history list") { list.adapter?.itemCount == 1 }
        // Without a layout pass the RecyclerView has no view holders, and
        // findViewHolderForAdapterPosition(0) would return null.
        list.measure(1080, 1920); list.layout(0, 0, 1080, 1920)
        list.findViewHolderForAdapterPosition(0)!!.itemView.performClick()
        // Runs the pending fragment transaction started by the tap.
        shadowOf(Looper.getMainLooper()).idle()

        // single() fails if the tap added no detail fragment or more than one.
        val detail = activity.supportFragmentManager.fragments.filterIsInstance<OrderHistoryDetailFragment>().single()
        fun text(id: Int) = detail.requireView().findViewById<TextView>(id).text.toString()
        assertEquals("行程单号: $orderId", text(R.id.orderIdText))
        assertEquals("已完成", text(R.id.orderStatusText))
        assertEquals("起点: 天安门", text(R.id.startLocationText))
        assertEquals("车牌号: ${stored.getString("vehicle_plate_number")}", text(R.id.vehiclePlateNumberText))
        assertTrue(text(R.id.driverNameText).contains("王师傅"))
        // The fare is shown with one decimal; for example, a total_fare of 28 is written as 28.0.
        assertEquals("合计: ¥${String.format("%.1f", stored.getDouble("total_fare"))}", text(R.id.feeTotalFareText))
        assertEquals("备注: 带伞", text(R.id.remarkText))

        // The back button and system Back each close the detail and show the list again.
        detail.requireView().findViewById<View>(R.id.backButton).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(activity.supportFragmentManager.fragments.none { it is OrderHistoryDetailFragment })
        // The same list and holder are still there after going back, so the order can be opened a
        // second time.
        list.findViewHolderForAdapterPosition(0)!!.itemView.performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(activity.supportFragmentManager.fragments.any { it is OrderHistoryDetailFragment })
        activity.onBackPressedDispatcher.onBackPressed()
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(activity.supportFragmentManager.fragments.none { it is OrderHistoryDetailFragment })
        // isShown is true only if the list and all its ancestors are visible.
        assertTrue(list.isShown)
    }

    @Test
    fun anIdGivenBeforeTheViewExistsIsTheOneLoaded() {
        val passengerId = loggedInPassenger(backend, "13900000002", "王五")
        completedOrder(backend, passengerId, backend.addDriver("赵师傅", "13700000002", "陕A54321", 34.26, 108.94))
        val activity = Robolectric.buildActivity(AppCompatActivity::class.java).setup().get()
        val history = HistoryFragment.newInstance("-1")   // built before the passenger was known
        // The real id replaces the "-1" passed to newInstance before the fragment is attached.
        history.updateUserId(passengerId)
        // Puts time between the id change and the creation of the fragment's view.
        Thread.sleep(300)
        activity.supportFragmentManager.beginTransaction().add(android.R.id.content, history).commitNow()
        history.setMenuVisibility(true)
        val list = history.requireView().findViewById<RecyclerView>(R.id.orderHistoryRecyclerView)
        // One item appears only if the real passenger's orders are loaded; no orders were created
        // for "-1".
        waitUntil("the history list") { list.adapter?.itemCount == 1 }
    }
}
