/*
 * Shared helpers for the Robolectric tests. They poll a condition while running the main looper,
 * turn ApiClient's callbacks into a blocking call, create a logged-in passenger and orders in
 * known states, and clear the app's singletons between tests.
 */
package com.selderix.passenger

import android.os.Looper
import com.selderix.stubs.BackendStandIn
import org.json.JSONObject
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Runs the main looper until [done] holds, or fails after ten seconds. */
fun waitUntil(what: String, done: () -> Boolean) {
    // The deadline is ten seconds from the call; the condition is checked first, so a condition
    // that already holds returns without idling.
    val deadline = System.currentTimeMillis() + 10_000
    while (!done()) {
        if (System.currentTimeMillis() > deadline) throw AssertionError("timed out waiting for $what")
        Thread.sleep(10)
        // The sleep gives background threads time to progress, and idle then runs whatever they
        // posted to the main looper.
        shadowOf(Looper.getMainLooper()).idle()
    }
}

/** Runs one ApiClient call and returns its answer; a failure comes back as {"failure": error}. */
fun api(call: (ApiClient.ApiCallback) -> Unit): JSONObject {
    var answer: JSONObject? = null
    call(object : ApiClient.ApiCallback {
        override fun onSuccess(response: String) { answer = JSONObject(response) }
        // Failures are wrapped in JSON under failure, so callers always get a JSONObject; a
        // success body that is not JSON makes JSONObject throw.
        override fun onFailure(error: String) { answer = JSONObject().put("failure", error) }
    })
    waitUntil("the ApiClient answer") { answer != null }
    return answer!!
}

/** A passenger registered with the stand-in and logged in on the device, as LoginActivity leaves it. */
fun loggedInPassenger(backend: BackendStandIn, phone: String = "13800000000", name: String = "张三"): String {
    val id = backend.addPassenger(phone, name, "secret1")
    // init comes before saveLoginData so the manager has the application context.
    PassengerDataManager.init(RuntimeEnvironment.getApplication())
    PassengerDataManager.saveLoginData(id, name, phone, 4.8, 12.5, false, "secret1")
    return id
}

/** A pending passenger order from 钟楼 to 大雁塔, published through ApiClient; returns its id. */
fun publishedOrder(passengerId: String): String = api {
    ApiClient.createPassengerOrder(passengerId, "钟楼", 34.2610, 108.9422, "大雁塔", 34.2183, 108.9641, "passenger",
        "经济型", 2, 0f, 0f, 0f, 0f, "2026-12-15 10:00:00", true, "", 6200L, it)
}.getString("order_id")

/**
 * The app's singletons outlive a test: this closes the socket and drops the orders and the
 * listeners that screens of earlier tests left behind, and lets OrderGpsTracker register anew.
 */
fun resetApp() {
    WebSocketClient.disconnect()
    // Each field is looked up by name through reflection; it must exist and hold a MutableSet, or
    // the cast or lookup throws.
    for ((owner, field) in listOf(WebSocketClient to "listeners", OrderManager to "listeners", OrderGpsTracker to "listeners")) {
        (owner.javaClass.getDeclaredField(field).apply { isAccessible = true }.get(owner) as MutableSet<*>).clear()
    }
    OrderGpsTracker.javaClass.getDeclaredField("isReportingLocation").apply { isAccessible = true }.setBoolean(OrderGpsTracker, false)
    // An empty list drops every order kept by earlier tests.
    OrderManager.setOrders(emptyList())
}

/** An order (by default a new publishedOrder) driven through the stand-in to completed, with its final fee; returns its id. */
fun completedOrder(backend: BackendStandIn, passengerId: String, driverId: String, orderId: String = publishedOrder(passengerId)): String {
    // The driver's request comes before confirmOrder. The driver steps then run in a fixed order:
    // en route, arrived, trip started, complete.
    backend.driverRequest(orderId, driverId)
    api { ApiClient.confirmOrder(orderId, "passenger", passengerId, driverId, it) }
    for (step in listOf(backend::driverEnRoute, backend::driverArrived, backend::driverStartTrip, backend::driverComplete)) step(orderId)
    return orderId
}
