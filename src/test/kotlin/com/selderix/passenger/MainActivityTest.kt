/*
 * Tests MainActivity's navigation, its permission guide, loading of active orders, location
 * reporting, and the handling of order progress pushed over the WebSocket. That handling covers
 * auto-confirm, notifications, floating messages, the rating screen, cancellations and forced
 * logout. setUp resets the app, starts BackendStandIn, logs a passenger in, publishes one order
 * and adds a driver, so each test begins with exactly that order. The driver side is advanced
 * through backend calls and the passenger side through ApiClient. Results are checked on
 * OrderManager's local copy and the backend's stored copy.
 */
package com.selderix.passenger

import android.Manifest
import android.app.Activity
import android.app.NotificationManager
import android.content.Context
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import android.provider.Settings
import android.view.WindowManager
import android.widget.TextView
import androidx.viewpager2.widget.ViewPager2
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.selderix.stubs.BackendStandIn
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.WebSocketListener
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
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowWindowManagerImpl

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val app = RuntimeEnvironment.getApplication()
    private lateinit var backend: BackendStandIn
    private lateinit var passengerId: String
    private lateinit var orderId: String
    private lateinit var driverId: String
    /**
     * Nullable so tearDown only destroys an activity a test actually launched.
     */
    private var controller: ActivityController<MainActivity>? = null

    @Before
    fun setUp() {
        resetApp()
        backend = BackendStandIn().start()
        passengerId = loggedInPassenger(backend)
        orderId = publishedOrder(passengerId)
        driverId = backend.addDriver("周师傅", "13900000001", "陕A12345", 34.30, 108.94)
    }

    @After
    fun tearDown() {
        controller?.pause()?.stop()?.destroy()
        resetApp()
        backend.close()
    }

    private fun launch(): MainActivity {
        controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        return controller!!.get()
    }

    /**
     * OrderManager's local copy of the setUp order; null once it has been removed.
     */
    private fun order() = OrderManager.getOrderById(orderId)

    /**
     * Waits for both the socket and the loaded order, so pushes sent afterwards find a connected
     * client holding the order.
     */
    private fun launchConnected(): MainActivity = launch().also {
        waitUntil("the socket and the active order") { backend.isConnected(passengerId) && order() != null }
    }

    /** Texts of the floating messages MainActivity has put on the window. */
    private fun floating(main: MainActivity) =
        Shadow.extract<ShadowWindowManagerImpl>(main.getSystemService(Context.WINDOW_SERVICE) as WindowManager).views
            .mapNotNull { it.findViewById<TextView>(R.id.floatingMessageText)?.text?.toString() }

    /**
     * generateSequence ends at the first null, so this drains every recorded start and keeps only
     * RatingActivity intents; a later call sees only newer starts.
     */
    private fun startedRatings(main: MainActivity) = generateSequence { shadowOf(main).nextStartedActivity }
        .filter { it.component?.className == RatingActivity::class.java.name }.toList()

    @Test
    fun pagerFollowsTheBottomNavigationAndThePermissionGuideRunsInOrder() {
        val main = launch()
        val pager = main.findViewById<ViewPager2>(R.id.viewPager)
        val nav = main.findViewById<BottomNavigationView>(R.id.bottomNavigation)
        // The menu order home, profile, history matches pages 0, 1 and 2, and the selection
        // follows the pager both ways.
        assertEquals(listOf(R.id.nav_home, R.id.nav_profile, R.id.nav_history), (0 until nav.menu.size()).map { nav.menu.getItem(it).itemId })
        nav.selectedItemId = R.id.nav_history
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(2, pager.currentItem)
        pager.currentItem = 1
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(R.id.nav_profile, nav.selectedItemId)

        val request = shadowOf(main).lastRequestedPermission
        // Both permissions are asked in one request, notification first.
        assertEquals(listOf(Manifest.permission.POST_NOTIFICATIONS, Manifest.permission.ACCESS_FINE_LOCATION), request.requestedPermissions.toList())
        // Denying notifications and granting location leads next to the battery-optimization
        // settings request.
        main.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
            intArrayOf(PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_GRANTED))
        val battery = shadowOf(main).nextStartedActivityForResult
        assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, battery.intent.action)
        // Cancelling that request brings up the guide dialog, which lists the notification item
        // and the background-run item as ① and ②.
        shadowOf(main).receiveResult(battery.intent, Activity.RESULT_CANCELED, null)
        val guide = ShadowDialog.getLatestDialog().findViewById<TextView>(android.R.id.message).text.toString()
        assertTrue(guide.contains("① 通知权限") && guide.contains("② 后台运行权限"))
    }

    @Test
    fun activeOrdersLoadAndTheLocationIsReportedWhileAnOrderIsConfirmed() {
        // Location is granted so the activity can receive location updates while an order is
        // confirmed.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        backend.driverRequest(orderId, driverId)
        // The order is requested and confirmed before launch, so it loads already confirmed.
        api { ApiClient.confirmOrder(orderId, "passenger", passengerId, driverId, it) }
        launch()
        waitUntil("the confirmed order") { order()?.optString("status") == "confirmed" }
        // The loaded distance must be exactly 6200.0, since the delta is zero.
        assertEquals(6200.0, order()!!.getDouble("distance"), 0.0)

        // The fix carries the current time; simulateLocation hands it to the registered location
        // listeners.
        val fix = Location(LocationManager.GPS_PROVIDER).apply { latitude = 34.2611; longitude = 108.9423; time = System.currentTimeMillis() }
        shadowOf(app.getSystemService(Context.LOCATION_SERVICE) as LocationManager).simulateLocation(fix)
        // The backend's stored passenger_lat must equal the fix latitude exactly.
        waitUntil("the reported location") { backend.order(orderId)!!.optDouble("passenger_lat") == 34.2611 }
    }

    @Test
    fun autoConfirmAcceptsADriversRequest() {
        PassengerDataManager.setAutoConfirm(true)
        launchConnected()
        backend.driverRequest(orderId, driverId)
        // Both the backend's and the local copy must read confirmed, and afterwards no order is
        // left awaiting confirmation.
        waitUntil("the confirmation") { backend.order(orderId)!!.getString("status") == "confirmed" && order()?.optString("status") == "confirmed" }
        assertTrue(OrderManager.getConfirmingOrderIds().isEmpty())
    }

    @Test
    fun pushedProgressUpdatesTheOrderNotifiesAndOpensTheRatingOnce() {
        val main = launchConnected()
        backend.driverRequest(orderId, driverId)
        // The pushed request fills in the local driver_id.
        waitUntil("the request") { order()?.optString("driver_id") == driverId }
        // Here the passenger confirms explicitly through ApiClient.
        api { ApiClient.confirmOrder(orderId, "passenger", passengerId, driverId, it) }
        backend.driverEnRoute(orderId)
        waitUntil("the driver details") { order()?.optString("status") == "driver_en_route" && order()?.optString("vehicle_plate_number") == "陕A12345" }
        val notifications = shadowOf(app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager)
        // "android.text" is the notification extra that holds the body text.
        assertEquals("驾驶员已接单，正在前往起点", notifications.allNotifications.last().extras.getString("android.text"))

        backend.driverLocation(orderId, 34.27, 108.9422)
        // The distance to the start is only checked within a 900–1100 m range.
        waitUntil("the driver distance") { OrderGpsTracker.getDistanceToStartMeters(orderId) in 900.0..1100.0 }
        // A geo_alert's message and the arrival are both shown as floating messages.
        backend.push(passengerId, JSONObject().put("type", "geo_alert").put("order_id", orderId).put("alert_level", 1)
            .put("distance_meters", 500.0).put("message", "驾驶员距您约500米"))
        backend.driverArrived(orderId)
        waitUntil("the arrival") { floating(main).containsAll(listOf("驾驶员距您约500米", "驾驶员已到达起点")) }

        // The passenger confirms pickup before the driver can start the trip.
        api { ApiClient.confirmPickup(orderId, "passenger", driverId, passengerId, it) }
        backend.driverStartTrip(orderId)
        waitUntil("the trip") { order()?.optString("status") == "in_progress" }
        backend.driverComplete(orderId)
        waitUntil("the completion") { order()?.optString("status") == "completed" }
        val ratings = startedRatings(main)
        // Completion opens the rating screen exactly once, carrying the backend's total_fare and
        // the driver id.
        assertEquals(1, ratings.size)
        assertEquals(backend.order(orderId)!!.getString("total_fare"), ratings[0].getStringExtra("total_fare"))
        assertEquals(driverId, ratings[0].getStringExtra("driver_id"))

        // After the driver disconnects and no_order arrives, the local list empties and the
        // driver-offline message floats.
        backend.push(passengerId, JSONObject().put("type", "peer_disconnected").put("user_id", driverId).put("order_id", orderId))
        backend.push(passengerId, JSONObject().put("type", "no_order"))
        waitUntil("no order") { OrderManager.getOrders().isEmpty() && "驾驶员已离线" in floating(main) }
    }

    @Test
    fun cancellationsResetOrRemoveTheOrder() {
        val main = launchConnected()
        backend.driverRequest(orderId, driverId)
        waitUntil("the request") { order()?.optString("driver_id") == driverId }
        backend.driverCancel(orderId)
        // A driver's cancellation puts the order back to pending with an empty driver_id.
        waitUntil("the driver's cancellation") { order()?.optString("status") == "pending" && order()?.optString("driver_id") == "" }
        assertTrue("驾驶员已取消行程单" in floating(main))
        for (status in listOf("cancelled_timeout", "cancelled_by_passenger")) {
            // The order is recreated as pending before each status, because the previous iteration
            // removed it.
            OrderManager.ensureOrderExists(orderId, "pending")
            backend.push(passengerId, JSONObject().put("type", "order_status_update").put("order_id", orderId).put("status", status))
            // Both cancellation statuses remove the order from OrderManager.
            waitUntil(status) { order() == null }
        }
    }

    @Test
    fun aFinalFeeCachedBeforeTheScreenExistsOpensTheRatingWhenItListens() {
        backend.driverRequest(orderId, driverId)
        api { ApiClient.confirmOrder(orderId, "passenger", passengerId, driverId, it) }
        // Runs the driver through en route, arrived and trip start before any screen exists,
        // calling each with orderId.
        for (step in listOf(backend::driverEnRoute, backend::driverArrived, backend::driverStartTrip)) step(orderId)
        NotificationHelper.init(app)
        // Only the notification helper and the socket are running when the completion arrives,
        // with no MainActivity yet.
        WebSocketClient.connect(passengerId, "passenger")
        waitUntil("the socket") { backend.isConnected(passengerId) }
        backend.driverComplete(orderId)
        val notifications = shadowOf(app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager)
        // The notification marks that the completion has been received and handled without a
        // screen.
        waitUntil("the completion to arrive") { notifications.allNotifications.isNotEmpty() }
        // An activity launched afterwards opens the rating for the cached completion exactly once,
        // with its order id.
        val ratings = startedRatings(launch())
        assertEquals(1, ratings.size)
        assertEquals(orderId, ratings[0].getStringExtra("order_id"))
    }

    @Test
    fun aSecondLoginElsewhereForcesLogout() {
        val main = launchConnected()
        // Opens a second raw socket to the URL in the "passenger.ws_url" system property and
        // announces the same passenger. The !! fails if the property is unset.
        OkHttpClient().newWebSocket(Request.Builder().url(System.getProperty("passenger.ws_url")!!).build(), object : WebSocketListener() {
            override fun onOpen(webSocket: okhttp3.WebSocket, response: okhttp3.Response) {
                webSocket.send(JSONObject().put("type", "connect").put("user_id", passengerId).put("user_type", "passenger").toString())
            }
        })
        waitUntil("the forced logout") {
            // Peeking leaves the intent in place, so the nextStartedActivity call below can still
            // read it.
            shadowOf(main).peekNextStartedActivity()?.component?.className == LoginActivity::class.java.name
        }
        val login = shadowOf(main).nextStartedActivity
        assertEquals("您的账号已在其他设备登录", login.getStringExtra("force_logout_message"))
        // After the forced logout the app's own socket is disconnected.
        assertFalse(WebSocketClient.isConnected())
    }
}
