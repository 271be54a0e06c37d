// Stand-in for the passenger-service backend (HTTP API that ApiClient calls + the /ws WebSocket
// that WebSocketClient speaks), for tests and the start command. In-memory state; no canned answers.
package com.selderix.stubs

import org.json.JSONObject

/**
 * PUBLIC API (fixed; other helpers code against it):
 *
 *   val backend = BackendStandIn().start()   // MockWebServer on 127.0.0.1, random port; sets System
 *                                             // properties passenger.api_base_url = http://127.0.0.1:P
 *                                             // and passenger.ws_url = ws://127.0.0.1:P/ws
 *   backend.close()                            // stops the server, closes sockets
 *
 *   // accounts (test setup; the app registers through the HTTP API)
 *   backend.addPassenger(phone, name, password): String          -> passenger user_id
 *   backend.issuedCode(phoneOrEmail): String?                     -> last code issued (also printed)
 *   backend.addDriver(name, phone, plate, lat, lng, vehicleType = "经济型"): String -> driver id
 *
 *   // views for assertions
 *   backend.order(orderId): JSONObject?            stored order (a copy)
 *   backend.ordersOf(passengerId): List<JSONObject>
 *   backend.messages(orderId): List<JSONObject>
 *   backend.rating(orderId): JSONObject?
 *   backend.isConnected(userId): Boolean          an open /ws session that sent "connect"
 *   backend.received(userId): List<JSONObject>     every ws message received from that user
 *   backend.autoConfirm(passengerId): Boolean
 *
 *   // acting as the driver of an order; each step changes the stored order and pushes to the
 *   // passenger's WebSocket what the app reads
 *   backend.driverRequest(orderId, driverId, requestMessage = "我可以接单")   -> driver_request_info
 *   backend.driverEnRoute(orderId)            status driver_en_route (+ driver details on the order)
 *   backend.driverLocation(orderId, lat, lng) driver_location_update
 *   backend.driverArrived(orderId)            status driver_arrived
 *   backend.driverStartTrip(orderId)          status in_progress
 *   backend.driverComplete(orderId)           order_final_fee (fee breakdown from the price rule and
 *                                             the order's distance) then status completed
 *   backend.driverCancel(orderId)             status cancelled_by_driver (driver fields cleared)
 *   backend.driverChat(orderId, content)      stored message + chat_message push
 *   backend.push(userId, json)                any raw push (geo_alert, peer_disconnected, no_order…)
 */
class BackendStandIn : java.io.Closeable {
    fun start(): BackendStandIn = TODO()
    override fun close() = TODO()
    fun addPassenger(phone: String, name: String, password: String): String = TODO()
    fun issuedCode(phoneOrEmail: String): String? = TODO()
    fun addDriver(name: String, phone: String, plate: String, lat: Double, lng: Double, vehicleType: String = "经济型"): String = TODO()
    fun order(orderId: String): JSONObject? = TODO()
    fun ordersOf(passengerId: String): List<JSONObject> = TODO()
    fun messages(orderId: String): List<JSONObject> = TODO()
    fun rating(orderId: String): JSONObject? = TODO()
    fun isConnected(userId: String): Boolean = TODO()
    fun received(userId: String): List<JSONObject> = TODO()
    fun autoConfirm(passengerId: String): Boolean = TODO()
    fun driverRequest(orderId: String, driverId: String, requestMessage: String = "我可以接单"): Unit = TODO()
    fun driverEnRoute(orderId: String): Unit = TODO()
    fun driverLocation(orderId: String, lat: Double, lng: Double): Unit = TODO()
    fun driverArrived(orderId: String): Unit = TODO()
    fun driverStartTrip(orderId: String): Unit = TODO()
    fun driverComplete(orderId: String): Unit = TODO()
    fun driverCancel(orderId: String): Unit = TODO()
    fun driverChat(orderId: String, content: String): Unit = TODO()
    fun push(userId: String, json: JSONObject): Unit = TODO()
}
