/*
 * Drives the passenger home page in Robolectric against a local BackendStandIn and MapStandIn.
 * Each test opens MainActivity and lays out the pager so the home fragment's view exists. It then
 * fills the address fields through the search dialog and publishes orders through the confirm
 * dialog. Results are checked on screen (banner cards, fare text, toasts) and in the orders
 * BackendStandIn stored for the logged-in passenger. Driver progress pushed by the backend is read
 * back from the banner cards. setUp resets the app before starting both servers, and tearDown
 * destroys any open activity before resetting and closing them.
 */
package com.selderix.passenger

import android.content.Context
import android.content.DialogInterface
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.RadioButton
import android.widget.Spinner
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.viewpager2.widget.ViewPager2
import com.selderix.stubs.BackendStandIn
import com.selderix.stubs.MapStandIn
import java.time.Duration
import org.json.JSONObject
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
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class HomeFragmentTest {
    private lateinit var backend: BackendStandIn
    private lateinit var maps: MapStandIn
    private lateinit var passengerId: String
    /**
     * Nullable so tearDown can skip it when a test never opened the activity or has already
     * destroyed it and cleared the field.
     */
    private var controller: ActivityController<MainActivity>? = null

    @Before
    fun setUp() {
        resetApp()
        backend = BackendStandIn().start()
        maps = MapStandIn().start()
        passengerId = loggedInPassenger(backend)
        // With auto-confirm on, a driver's request becomes confirmed without the passenger
        // answering, which the first test's banner wait relies on.
        PassengerDataManager.setAutoConfirm(true)
        // commit() writes synchronously, so the amap provider and MapStandIn.KEY are stored before
        // any activity reads "map_config".
        RuntimeEnvironment.getApplication().getSharedPreferences("map_config", Context.MODE_PRIVATE).edit()
            .putString("provider", "amap").putString("amap_key", MapStandIn.KEY).commit()
    }

    @After
    fun tearDown() {
        // Safe calls make this a no-op when controller is null. Destroying the activity first
        // means the page is gone before app state is reset and the servers close.
        controller?.pause()?.stop()?.destroy()
        resetApp()
        backend.close()
        maps.close()
    }

    /** MainActivity with the home page (page 0) created; returns the page's root view. */
    private fun openHome(): View {
        // setup() takes the activity through create, start and resume, so its views exist on
        // return.
        controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        val activity = controller!!.get()
        val pager = activity.findViewById<ViewPager2>(R.id.viewPager)
        // ViewPager2 only creates its pages once it has been measured and laid out, so it is given
        // a fixed 1080×1920 size here before the home fragment is looked up.
        pager.measure(1080, 1920); pager.layout(0, 0, 1080, 1920)
        // Runs the main-looper tasks the layout left pending, such as the fragment transaction
        // that attaches page 0.
        shadowOf(Looper.getMainLooper()).idle()
        // first() throws if no HomeFragment has been attached, which fails the test early.
        val home = activity.supportFragmentManager.fragments.filterIsInstance<HomeFragment>().first()
        val root = home.requireView()
        // The vehicle types arrive asynchronously from the backend. A missing adapter counts as 0,
        // so the wait keeps polling until at least one entry is present.
        waitUntil("vehicle types loaded") { (root.findViewById<Spinner>(R.id.vehicleTypeSpinner).adapter?.count ?: 0) > 0 }
        return root
    }

    /**
     * Types a keyword, opens the search results with the field's search button, waits for a
     * showing dialog that holds the results list, and picks position 0. Picking that first result
     * must leave the field holding exactly the keyword typed.
     */
    private fun pickAddress(root: View, editId: Int, searchId: Int, keyword: String) {
        root.findViewById<EditText>(editId).setText(keyword)
        root.findViewById<Button>(searchId).performClick()
        waitUntil("search results for $keyword") {
            ShadowDialog.getLatestDialog()?.let { it.isShowing && it.findViewById<ListView>(R.id.searchResultsList) != null } == true
        }
        // performItemClick with a null view selects position 0 as if it had been tapped.
        ShadowDialog.getLatestDialog().findViewById<ListView>(R.id.searchResultsList).performItemClick(null, 0, 0)
        assertEquals(keyword, root.findViewById<EditText>(editId).text.toString())
    }

    /** Publishes the form through the confirm dialog; returns the fare estimate the dialog showed. */
    private fun publish(root: View): String {
        root.findViewById<Button>(R.id.submitOrderButton).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        // The latest dialog after the submit click must be the confirm AlertDialog; the cast fails
        // otherwise.
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        // The fare estimate is the last line of the dialog's message; the tests compare it with
        // estimateOf for the stored fare.
        val estimate = dialog.findViewById<TextView>(android.R.id.message)!!.text.lines().last()
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        return estimate
    }

    /**
     * The route counts as shown once the fare text carries the yuan sign and the distance text
     * carries the kilometre unit.
     */
    private fun routeShown(root: View) = waitUntil("route and fare shown") {
        root.findViewById<TextView>(R.id.fareEstimateText).text.contains("¥") &&
            root.findViewById<TextView>(R.id.distanceText).text.contains("公里")
    }

    /**
     * Formats a fare to one decimal the way the estimate line shows it; for example, 18.0 becomes
     * "预估费用: ¥18.0".
     */
    private fun estimateOf(fare: Double) = "预估费用: ¥${String.format("%.1f", fare)}"

    /**
     * Reads the status line of the banner card at the given child index of the banner container.
     */
    private fun cardStatus(root: View, index: Int) =
        root.findViewById<LinearLayout>(R.id.orderBannerContainer).getChildAt(index)
            .findViewById<TextView>(R.id.orderCardStatus).text.toString()

    @Test
    fun publishedOrdersShowAsBannersAndFollowPushedProgress() {
        val root = openHome()
        pickAddress(root, R.id.startLocationEditText, R.id.startMapPickBtn, "钟楼")
        pickAddress(root, R.id.endLocationEditText, R.id.endMapPickBtn, "大雁塔")
        routeShown(root)

        // The passenger order is published for two riders.
        root.findViewById<EditText>(R.id.passengerCountEditText).setText("2")
        val passengerEstimate = publish(root)
        val banners = root.findViewById<LinearLayout>(R.id.orderBannerContainer)
        // Each published order adds one child to the banner container.
        waitUntil("passenger order banner") { banners.childCount == 1 }

        // Choosing cargo hides the passenger-count section, which is checked right away.
        root.findViewById<RadioButton>(R.id.cargoRadio).performClick()
        assertEquals(View.GONE, root.findViewById<View>(R.id.passengerInfoLayout).visibility)
        // The stored cargo order later reports the vehicle type at this spinner position as 小型货车.
        root.findViewById<Spinner>(R.id.vehicleTypeSpinner).setSelection(3)
        shadowOf(Looper.getMainLooper()).idle()
        // The weight typed after the vehicle type is priced too: wait for the stand-in's quote of the whole form
        root.findViewById<EditText>(R.id.cargoWeightEditText).setText("500")
        // single() requires that exactly the passenger order is stored at this point. Its distance
        // is reused so the quote is asked for the same route.
        val distance = backend.ordersOf(passengerId).single().getLong("distance")
        // Asks ApiClient for the fare of that distance with 500 kg of cargo. The form's estimate
        // must equal this figure, showing the weight was priced.
        val quote = api { ApiClient.getPriceQuote(distance, "小型货车", "cargo", 500f, 0, it) }.getDouble("fare")
        waitUntil("estimate for 500 kg") { root.findViewById<TextView>(R.id.fareEstimateText).text == estimateOf(quote) }
        val cargoEstimate = publish(root)
        waitUntil("cargo order banner") { banners.childCount == 2 }

        // Both new banners start in the pending-request status.
        assertEquals("状态: 待请求", cardStatus(root, 0))
        assertEquals("状态: 待请求", cardStatus(root, 1))
        val stored = backend.ordersOf(passengerId)
        // One passenger order and one cargo order; both share the picked start and end.
        assertEquals(setOf("passenger", "cargo"), stored.map { it.optString("order_type") }.toSet())
        assertTrue(stored.all { it.optString("start_location") == "钟楼" && it.optString("end_location") == "大雁塔" })
        assertEquals("小型货车", stored.first { it.optString("order_type") == "cargo" }.optString("selected_vehicle_type"))
        // The passenger was asked to confirm the fare each order got
        assertEquals(estimateOf(stored.first { it.optString("order_type") == "passenger" }.getDouble("fare")), passengerEstimate)
        assertEquals(estimateOf(stored.first { it.optString("order_type") == "cargo" }.getDouble("fare")), cargoEstimate)

        // A driver's request is auto-confirmed; then the driver's progress arrives over the WebSocket
        waitUntil("websocket connected") { backend.isConnected(passengerId) }
        // The order's position in OrderManager's list is used as its banner index, since the
        // banners follow that list.
        val orderId = OrderManager.getOrders().first { it.optString("order_type") == "passenger" }.optString("order_id")
        val index = OrderManager.getOrders().indexOfFirst { it.optString("order_id") == orderId }
        // addDriver returns the new driver's id, which the request below names.
        val driverId = backend.addDriver("李师傅", "13900000002", "陕A12345", 34.30, 108.95)
        backend.driverRequest(orderId, driverId)
        waitUntil("confirmed status on the banner") { cardStatus(root, index) == "状态: 已确认行程" }
        backend.driverEnRoute(orderId)
        waitUntil("en route status on the banner") { cardStatus(root, index) == "状态: 去往起点" }
        // findViewById returns the first status icon in the page, the one on the active banner.
        val icon = root.findViewById<ImageView>(R.id.bannerStatusIcon)
        assertEquals(View.VISIBLE, icon.visibility)
        // Comparing constantState checks that the icon shows the en-route drawable resource, not
        // just any drawable instance.
        assertEquals(root.context.getDrawable(R.drawable.passenger_ic_status_en_route)!!.constantState, icon.drawable.constantState)

        val distanceText = root.findViewById<TextView>(R.id.bannerDistanceText)
        // Moving the driver near the start makes the banner show the distance to the start as a
        // whole number of metres.
        backend.driverLocation(orderId, 34.2700, 108.9426)
        waitUntil("driver distance shown") { distanceText.text.matches(Regex("驾驶员距起点 \\d+米")) }
    }

    @Test
    fun aPublishReplyAfterLeavingTheScreenIsDropped() {
        val root = openHome()
        pickAddress(root, R.id.startLocationEditText, R.id.startMapPickBtn, "钟楼")
        pickAddress(root, R.id.endLocationEditText, R.id.endMapPickBtn, "大雁塔")
        routeShown(root)
        // Publishing here confirms the dialog, which starts sending the order.
        publish(root)
        // The dialog's button sends the order and disables the button until the reply has run.
        val submit = root.findViewById<Button>(R.id.submitOrderButton)
        // Runs main-looper tasks one at a time and stops as soon as the button turns disabled, so
        // the send has started but its reply has not run.
        while (submit.isEnabled) shadowOf(Looper.getMainLooper()).runOneTask()
        // The reply is posted while the page still shows; the passenger leaves before it runs.
        Thread.sleep(500)
        // The order did reach the backend before the page goes away.
        assertEquals(1, backend.ordersOf(passengerId).size)
        // The activity is destroyed while the reply is still queued; clearing controller keeps
        // tearDown from destroying it twice.
        controller!!.pause().stop().destroy()
        controller = null
        // Running the queued reply after destruction must not throw, which is all this test
        // requires.
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun aDriversRequestAfterTheListEmptiedShowsAsTheActiveBanner() {
        // The order is published before the page opens, so the home page loads it as the active
        // order.
        val orderId = publishedOrder(passengerId)
        val root = openHome()
        val banners = root.findViewById<LinearLayout>(R.id.orderBannerContainer)
        waitUntil("the active order loaded and the socket") { banners.childCount == 1 && backend.isConnected(passengerId) }
        // A no_order push empties the page's order list and removes its banner.
        backend.push(passengerId, JSONObject().put("type", "no_order"))
        waitUntil("the emptied list") { banners.childCount == 0 }
        // A driver request for that same order must bring its banner back, with the status icon
        // visible.
        backend.driverRequest(orderId, backend.addDriver("李师傅", "13900000002", "陕A12345", 34.30, 108.95))
        waitUntil("the requested order's banner") { banners.childCount == 1 }
        assertEquals(View.VISIBLE, root.findViewById<ImageView>(R.id.bannerStatusIcon).visibility)
    }

    @Test
    fun bannerCardsCollapseAndExpandByTapAndDrag() {
        // The card is built on its own with the home page's context and is never attached to a
        // window.
        val card = SwipeableOrderCardView(openHome().context)
        card.measure(View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY))
        card.layout(0, 0, 400, 200)   // collapsed, the card sits 100 px to the right
        var expands = 0
        card.setOnSwipeExpandListener { expands++ }
        // Sends DOWN at the first x, MOVE for each middle x and UP at the last, all at y 50 with
        // one timestamp. It then advances the clock 400 ms so any settle animation finishes. Two
        // points make a tap.
        fun gesture(vararg xs: Float) {
            val time = SystemClock.uptimeMillis()
            xs.forEachIndexed { i, x ->
                val action = when (i) { 0 -> MotionEvent.ACTION_DOWN; xs.lastIndex -> MotionEvent.ACTION_UP; else -> MotionEvent.ACTION_MOVE }
                card.onTouchEvent(MotionEvent.obtain(time, time, action, x, 50f, 0))
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400))
        }
        // Starting collapsed, a 150 px drag from x 300 leaves the card collapsed.
        gesture(300f, 150f, 150f)
        assertFalse(card.isCardExpanded())
        gesture(200f, 200f)   // a tap expands it, once
        // Pairing the flag with the counter checks that the card expanded and that the listener
        // fired exactly once.
        assertEquals(true to 1, card.isCardExpanded() to expands)
        // The same drag collapses the expanded card again before the drag checks.
        gesture(300f, 150f, 150f)
        // 20 px is less than half of the 100 px offset, 50 px, so the card springs back collapsed.
        gesture(200f, 180f, 180f)   // a short drag leaves it collapsed
        assertFalse(card.isCardExpanded())
        // 70 px passes the 50 px half-way mark, so the card expands and the listener fires a
        // second time.
        gesture(200f, 130f, 130f)   // dragged past half the way back, it expands
        assertEquals(true to 2, card.isCardExpanded() to expands)
    }

    @Test
    fun incompleteFormsAreRefused() {
        val root = openHome()
        pickAddress(root, R.id.startLocationEditText, R.id.startMapPickBtn, "钟楼")
        // With only a start picked, submitting shows the missing-destination toast instead of the
        // confirm dialog.
        root.findViewById<Button>(R.id.submitOrderButton).performClick()
        assertEquals("请选择终点", ShadowToast.getTextOfLatestToast())
        // The latest dialog is still the closed search dialog from pickAddress, so no confirm
        // dialog was opened.
        assertFalse(ShadowDialog.getLatestDialog().isShowing)

        pickAddress(root, R.id.endLocationEditText, R.id.endMapPickBtn, "小寨")
        // Clearing the rider count makes the count check refuse the form.
        root.findViewById<EditText>(R.id.passengerCountEditText).setText("")
        root.findViewById<Button>(R.id.submitOrderButton).performClick()
        assertEquals("请输入乘车人数", ShadowToast.getTextOfLatestToast())

        // In cargo mode the weight field is empty, so the weight check refuses the form.
        root.findViewById<RadioButton>(R.id.cargoRadio).performClick()
        root.findViewById<Button>(R.id.submitOrderButton).performClick()
        assertEquals("请输入货物重量", ShadowToast.getTextOfLatestToast())
        assertFalse(ShadowDialog.getLatestDialog().isShowing)
        // None of the refused submits reached the backend.
        assertTrue(backend.ordersOf(passengerId).isEmpty())
    }
}
