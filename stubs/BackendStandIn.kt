// Stand-in for the passenger-service backend (HTTP API that ApiClient calls + the /ws WebSocket
// that WebSocketClient speaks), for tests and the start command. In-memory state; no canned answers.
package com.selderix.stubs

import java.net.InetAddress
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.max
import kotlin.math.pow
import kotlin.math.sin
import kotlin.math.sqrt
import kotlin.random.Random
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.json.JSONArray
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
 *
 * Rules. Every answer is JSON with success "true"/"false"; a refusal carries a Chinese message.
 * A driver step from the wrong status throws (the message says why). Order status:
 *   pending -> requested (driverRequest) -> confirmed (confirmOrder) | pending (rejectOrder)
 *   -> driver_en_route -> driver_arrived -> pickup_confirmed (confirmPickup) -> in_progress
 *   (driverStartTrip, also straight from driver_arrived) -> completed (driverComplete).
 *   cancelOrder: cancelled_by_passenger, until the trip starts. driverCancel pushes
 *   cancelled_by_driver and puts the stored order back to pending without driver, as the app does.
 * Price rule: fare = base fare of the type + 0.1 元/kg cargo + the type's 元/km × distance (metres
 *   from the app; straight line when 0). Final fee adds pickup (over 3 km: 5 元 + 1 元/km) and
 *   waiting at the start (over 5 min: 0.5 元/min). Codes: 6 random digits, valid 5 minutes, one use; the code of
 *   the last code login is also taken as the password (auto-login) until the next code login.
 * HTTP answers besides success/message:
 *   login*: user_id, user_name, auto_confirm, total_outcome, rating, degree, valid_datetime
 *   register*: user_id          getVehicleTypes: vehicle_types[{type_name, capacity, max_weight,
 *   base_fare, price_per_km}]    getPriceQuote: fare, base_fare, mileage_fare
 *   createPassengerOrder: order_id, fare, status      confirmOrder: status, need_confirm "false"
 *   getPassengerOrders (active) / getPassengerHistoryOrders (completed, cancelled; newest first):
 *   orders[]                     getOrderById: order_info{order fields, driver fields, pickup_distance m}
 *   sendMessage: message_id (chat_message pushed to receiver_id)
 *   getMessages: messages[{message_id, sender_id, sender_name, sender_type, receiver_id, content, created_at}]
 *   getOrderStatusUpdates: orders[] changed at or after last_update_time, given as millis or
 *   "yyyy-MM-dd HH:mm:ss" (local time); server_time (millis) to pass next time
 *   getAvailableDrivers: drivers[] within radius km, nearest first, each with distance (km)
 */
class BackendStandIn : java.io.Closeable {
    private class VehicleType(val name: String, val seats: Int, val maxKg: Int, val baseFare: Double, val perKm: Double,
                              val brand: String, val model: String, val color: String)
    private class Account(val id: String, val phone: String, val name: String, val password: String, val email: String) {
        var autoConfirm = false
        var totalOutcome = 0.0
        var loginCode = ""     // the code of the last code login, taken as a password until the next one
    }
    private class Code(val code: String, val phone: String, val expiresAt: Long) { var used = false }
    private class Refused(message: String) : Exception(message)

    private val vehicleTypes = listOf(
        VehicleType("经济型", 4, 100, 10.0, 2.0, "比亚迪", "秦PLUS", "白色"),
        VehicleType("舒适型", 4, 150, 14.0, 2.6, "大众", "帕萨特", "黑色"),
        VehicleType("商务型", 6, 300, 20.0, 3.2, "别克", "GL8", "银色"),
        VehicleType("小型货车", 2, 1500, 30.0, 3.5, "五菱", "荣光", "蓝色"))
    private val driverFields = listOf("driver_id", "driver_name", "driver_phone", "driver_license", "vehicle_plate_number",
        "vehicle_brand", "vehicle_model", "vehicle_color", "driver_vehicle_type")
    private val finished = setOf("completed", "cancelled_by_passenger", "cancelled_timeout")
    private val busy = setOf("confirmed", "driver_en_route", "driver_arrived", "pickup_confirmed", "in_progress")
    private val phoneRule = Regex("^1[0-9]{10}$")
    private val emailRule = Regex("^[\\w.+-]+@[\\w-]+(\\.[\\w-]+)+$")

    private val server = MockWebServer()
    private val lock = Any()
    private var seq = 1000
    private val accounts = LinkedHashMap<String, Account>()
    private val drivers = LinkedHashMap<String, JSONObject>()
    private val orders = LinkedHashMap<String, JSONObject>()
    private val statusTimes = HashMap<String, Long>()      // "orderId/status" and "orderId" (last change) -> millis
    private val chats = HashMap<String, MutableList<JSONObject>>()
    private val ratings = HashMap<String, JSONObject>()
    private val codes = HashMap<String, Code>()            // phone or email -> last code
    private val sockets = HashMap<String, WebSocket>()
    private val inbox = HashMap<String, MutableList<JSONObject>>()
    private val timeFormat = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).apply { isLenient = false }

    fun start(): BackendStandIn {
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse {
                val path = request.path.orEmpty().substringBefore('?').removePrefix("/")
                if (path == "ws") return MockResponse().withWebSocketUpgrade(SocketListener())
                val body = request.body.readUtf8()
                val answer = synchronized(lock) {
                    try {
                        handle(path, if (body.isBlank()) JSONObject() else JSONObject(body))
                    } catch (e: Refused) {
                        JSONObject().put("success", "false").put("message", e.message)
                    }
                } ?: return MockResponse().setResponseCode(404)
                return MockResponse().setHeader("Content-Type", "application/json; charset=utf-8").setBody(answer.toString())
            }
        }
        server.start(InetAddress.getByName("127.0.0.1"), 0)
        System.setProperty("passenger.api_base_url", "http://127.0.0.1:${server.port}")
        System.setProperty("passenger.ws_url", "ws://127.0.0.1:${server.port}/ws")
        return this
    }

    override fun close() {
        synchronized(lock) {
            sockets.values.forEach { it.close(1001, "服务已停止") }
            sockets.clear()
        }
        server.shutdown()
    }

    fun addPassenger(phone: String, name: String, password: String): String = synchronized(lock) {
        require(accountByPhone(phone) == null) { "phone $phone already registered" }
        newAccount(phone, name, password, "").id
    }

    fun issuedCode(phoneOrEmail: String): String? = synchronized(lock) { codes[phoneOrEmail]?.code }

    fun addDriver(name: String, phone: String, plate: String, lat: Double, lng: Double, vehicleType: String = "经济型"): String = synchronized(lock) {
        val t = vehicleTypes.first { it.name == vehicleType }
        val id = "${++seq}"
        drivers[id] = JSONObject().put("driver_id", id).put("driver_name", name).put("driver_phone", phone)
            .put("driver_license", "DL$id${phone.takeLast(4)}").put("vehicle_plate_number", plate).put("vehicle_brand", t.brand)
            .put("vehicle_model", t.model).put("vehicle_color", t.color).put("driver_vehicle_type", t.name).put("lat", lat).put("lng", lng)
        id
    }

    fun order(orderId: String): JSONObject? = synchronized(lock) { orders[orderId]?.let(::copy) }
    fun ordersOf(passengerId: String): List<JSONObject> = synchronized(lock) {
        orders.values.filter { it.optString("passenger_id") == passengerId }.map(::copy)
    }
    fun messages(orderId: String): List<JSONObject> = synchronized(lock) { chats[orderId].orEmpty().map(::copy) }
    fun rating(orderId: String): JSONObject? = synchronized(lock) { ratings[orderId]?.let(::copy) }
    fun isConnected(userId: String): Boolean = synchronized(lock) { userId in sockets }
    fun received(userId: String): List<JSONObject> = synchronized(lock) { inbox[userId].orEmpty().map(::copy) }
    fun autoConfirm(passengerId: String): Boolean = synchronized(lock) { accounts[passengerId]?.autoConfirm ?: false }

    fun driverRequest(orderId: String, driverId: String, requestMessage: String = "我可以接单") = drive(orderId) { o ->
        val d = drivers[driverId] ?: throw Refused("驾驶员不存在")
        move(o, setOf("pending"), "requested", "行程单已被请求或已结束")
        driverFields.forEach { o.put(it, d.get(it)) }
        o.put("request_message", requestMessage)
        o.put("pickup_distance", roundToHundredths(km(d.getDouble("lat"), d.getDouble("lng"), o.getDouble("start_lat"), o.getDouble("start_lng")) * 1000))
        val push = JSONObject().put("type", "driver_request_info").put("status", "requested")
        listOf("order_id", "order_type", "fare", "pickup_distance", "request_message").plus(driverFields).forEach { push.put(it, o.get(it)) }
        push(o.getString("passenger_id"), push)
    }

    fun driverEnRoute(orderId: String) = drive(orderId) { o ->
        move(o, setOf("confirmed"), "driver_en_route", "乘客尚未确认驾驶员")
        pushStatus(o, "驾驶员已接单，正在前往起点")
    }

    fun driverLocation(orderId: String, lat: Double, lng: Double) = drive(orderId) { o ->
        if (o.optString("status") !in busy) throw Refused("行程单没有进行中的驾驶员")
        drivers[o.getString("driver_id")]?.put("lat", lat)?.put("lng", lng)
        push(o.getString("passenger_id"), JSONObject().put("type", "driver_location_update").put("order_id", orderId).put("lat", lat).put("lng", lng))
    }

    fun driverArrived(orderId: String) = drive(orderId) { o ->
        move(o, setOf("driver_en_route"), "driver_arrived", "驾驶员不在前往起点途中")
        pushStatus(o, "驾驶员已到达起点")
    }

    fun driverStartTrip(orderId: String) = drive(orderId) { o ->
        move(o, setOf("driver_arrived", "pickup_confirmed"), "in_progress", "驾驶员尚未到达起点")
        pushStatus(o, "行程已开始")
    }

    fun driverComplete(orderId: String) = drive(orderId) { o ->
        move(o, setOf("in_progress"), "completed", "行程尚未开始")
        val t = vehicleType(o.optString("selected_vehicle_type"))
        val pickupKm = o.optDouble("pickup_distance", 0.0) / 1000
        val waitMinutes = ((statusTimes["$orderId/in_progress"]!! - statusTimes["$orderId/driver_arrived"]!!) / 60_000).toInt()
        val tripKm = o.optDouble("distance", 0.0) / 1000
        val fees = linkedMapOf(
            "fee_base_fare" to roundToHundredths(t.baseFare + o.optDouble("cargo_weight", 0.0) * 0.1),
            "fee_pickup_base_fare" to if (pickupKm > 3) 5.0 else 0.0,
            "fee_pickup_distance_fare" to roundToHundredths(max(0.0, pickupKm - 3) * 1.0),
            "fee_pickup_idle_fare" to max(0, waitMinutes - 5) * 0.5,
            "fee_trip_idle_fare" to 0.0,    // no speed trace of the trip here, so no waiting on the way
            "fee_trip_mileage_fare" to roundToHundredths(tripKm * t.perKm))
        val fee = JSONObject().put("order_id", orderId).put("driver_id", o.optString("driver_id"))
            .put("total_fare", money(fees.values.sum())).put("fee_pickup_fee_distance", money(pickupKm))
            .put("fee_pickup_idle_times", "$waitMinutes").put("fee_trip_fee_mileage", money(tripKm))
            .put("fee_trip_idle_times", "0").put("fee_created_at", stamp())
        fees.forEach { (name, value) -> fee.put(name, money(value)) }
        fee.keys().forEach { o.put(it, fee.get(it)) }
        o.put("completed_at", stamp())
        accounts[o.getString("passenger_id")]?.let { it.totalOutcome = roundToHundredths(it.totalOutcome + fees.values.sum()) }
        push(o.getString("passenger_id"), copy(fee).put("type", "order_final_fee"))
        push(o.getString("passenger_id"), copy(fee).put("type", "order_status_update").put("status", "completed")
            .put("message", "行程已结束，费用 ${fee.getString("total_fare")} 元").put("success", "true"))
    }

    fun driverCancel(orderId: String) = drive(orderId) { o ->
        move(o, setOf("requested", "confirmed", "driver_en_route", "driver_arrived"), "pending", "行程单无驾驶员或已开始")
        (driverFields + "request_message").forEach { o.put(it, "") }
        push(o.getString("passenger_id"), statusUpdate(o, "cancelled_by_driver", "驾驶员已取消行程单"))
    }

    fun driverChat(orderId: String, content: String) = drive(orderId) { o ->
        val driverId = o.optString("driver_id").ifEmpty { throw Refused("行程单没有驾驶员") }
        chat(o, driverId, "driver", drivers[driverId]?.optString("driver_name").orEmpty(), content, o.getString("passenger_id"))
    }

    fun push(userId: String, json: JSONObject) {
        synchronized(lock) { sockets[userId]?.send(json.toString()) }
    }

    private fun handle(path: String, q: JSONObject): JSONObject? {
        val phone = q.optString("phone")
        return when (path) {
            "getVerificationCode" -> {
                need(phoneRule.matches(phone), "手机号格式不正确")
                issue(phone, phone, "短信")
            }
            "getEmailVerificationCode" -> {
                val email = q.optString("email")
                need(phoneRule.matches(phone), "手机号格式不正确")
                need(emailRule.matches(email), "邮箱格式不正确")
                val bound = accountByPhone(phone)?.email.orEmpty()
                need(bound.isEmpty() || bound == email, "该邮箱与手机号绑定的邮箱不一致")
                issue(email, phone, "邮件")
            }
            "loginWithPassword" -> {
                val a = accountByPhone(phone) ?: throw Refused("该手机号未注册")
                val password = q.optString("password")
                need(password.isNotEmpty() && (a.password == password || a.loginCode == password), "密码错误")
                login(a)
            }
            "loginWithVerificationCode" -> {
                val a = accountByPhone(phone) ?: throw Refused("该手机号未注册")
                need(takeCode(phone, q.optString("verification_code"), null), "验证码错误或已过期")
                a.loginCode = q.optString("verification_code")
                login(a)
            }
            "registerWithPassword" -> register(q) { need(q.optString("password").length >= 6, "密码长度不能少于6位") }
            "registerWithVerificationCode" -> register(q) {
                need(takeCode(phone, q.optString("verification_code"), phone), "验证码错误或已过期")
            }
            "registerWithEmailCode" -> register(q) {
                val email = q.optString("email")
                need(accounts.values.none { it.email == email }, "该邮箱已注册")
                need(takeCode(phone, q.optString("verification_code"), email), "验证码错误或已过期")
            }
            "getVehicleTypes" -> ok("vehicle_types" to JSONArray(vehicleTypes.map {
                JSONObject().put("type_name", it.name).put("capacity", it.seats).put("max_weight", it.maxKg)
                    .put("base_fare", it.baseFare).put("price_per_km", it.perKm)
            }))
            "getPriceQuote" -> {
                val (base, mileage) = quote(q.optString("vehicle_type"), q.optDouble("distance", 0.0), q)
                ok("fare" to roundToHundredths(base + mileage), "base_fare" to base, "mileage_fare" to mileage)
            }
            "createPassengerOrder" -> {
                val a = account(q.optString("passenger_id"))
                need(q.optString("start_location").isNotBlank() && q.optString("end_location").isNotBlank(), "请选择起点和终点")
                val meters = q.optDouble("distance", 0.0).takeIf { it > 0 } ?: roundToHundredths(1000 * km(q.optDouble("start_lat", 0.0),
                    q.optDouble("start_lng", 0.0), q.optDouble("end_lat", 0.0), q.optDouble("end_lng", 0.0)))
                val (base, mileage) = quote(q.optString("selected_vehicle_type"), meters, q)
                val id = "${++seq}"
                val o = copy(q).put("order_id", id).put("status", "pending").put("distance", meters).put("fare", roundToHundredths(base + mileage))
                    .put("cargo_long", q.optDouble("cargo_length", 0.0)).put("passenger_name", a.name).put("passenger_phone", a.phone)
                    .put("created_at", stamp())
                orders[id] = o
                touch(o, "pending")
                ok("message" to "发布成功", "order_id" to id, "fare" to o.getDouble("fare"), "status" to "pending")
            }
            "updatePassengerLocation" -> {
                val a = account(q.optString("passenger_id"))
                val lat = q.optDouble("lat")
                val lng = q.optDouble("lng")
                need(lat in -90.0..90.0 && lng in -180.0..180.0, "位置坐标无效")
                // the driver of a running order sees where the passenger is
                orders.values.filter { it.optString("passenger_id") == a.id && it.optString("status") in busy }
                    .forEach { it.put("passenger_lat", lat).put("passenger_lng", lng) }
                ok("message" to "位置已更新")
            }
            "confirmOrder", "rejectOrder" -> {
                val o = ownOrder(q)
                need(o.optString("status") == "requested", "该行程单没有待确认的驾驶员请求")
                need(o.optString("driver_id") == q.optString("driver_id"), "驾驶员信息不匹配")
                if (path == "confirmOrder") {
                    move(o, setOf("requested"), "confirmed", "")
                    ok("message" to "已确认驾驶员", "order_id" to o.getString("order_id"), "status" to "confirmed", "need_confirm" to "false")
                } else {
                    move(o, setOf("requested"), "pending", "")
                    (driverFields + "request_message").forEach { o.put(it, "") }
                    ok("message" to "已拒绝驾驶员", "order_id" to o.getString("order_id"), "status" to "pending")
                }
            }
            "confirmPickup" -> {
                val o = ownOrder(q)
                move(o, setOf("driver_arrived"), "pickup_confirmed", "驾驶员尚未到达，无法确认上车")
                ok("message" to "已确认上车", "status" to "pickup_confirmed")
            }
            "cancelOrder" -> {
                val o = ownOrder(q)
                val driverId = o.optString("driver_id")
                move(o, setOf("pending", "requested", "confirmed", "driver_en_route", "driver_arrived"), "cancelled_by_passenger", "行程已开始或已结束，无法取消")
                o.put("completed_at", stamp())
                if (driverId.isNotEmpty()) push(driverId, statusUpdate(o, "cancelled_by_passenger", "乘客已取消行程单"))
                ok("message" to "行程单已取消", "status" to "cancelled_by_passenger")
            }
            "sendMessage" -> {
                val o = stored(q.optString("order_id"))
                val sender = q.optString("sender_id")
                need(q.optString("content").isNotBlank(), "消息内容不能为空")
                need(sender.isNotEmpty() && sender in party(o), "无权在该行程单发送消息")
                // the receiver comes from the request: a rejected driver still gets the passenger's answer
                val receiver = q.optString("receiver_id")
                need(receiver != sender && (receiver in drivers || receiver in accounts), "消息接收方不存在")
                val name = q.optString("sender_name").ifEmpty { accounts[sender]?.name ?: drivers[sender]?.optString("driver_name").orEmpty() }
                val m = chat(o, sender, q.optString("sender_type"), name, q.optString("content"), receiver)
                ok("message" to "发送成功", "message_id" to m.getString("message_id"))
            }
            "getMessages" -> {
                val o = stored(q.optString("order_id"))
                need(q.optString("user_id") in party(o), "无权查看该行程单的消息")
                ok("messages" to JSONArray(chats[o.getString("order_id")].orEmpty()))
            }
            "getPassengerOrders", "getPassengerHistoryOrders" -> {
                val a = account(q.optString("passenger_id"))
                val mine = orders.values.filter { it.optString("passenger_id") == a.id }
                ok("orders" to JSONArray(if (path == "getPassengerOrders") mine.filter { it.optString("status") !in finished }
                    else mine.filter { it.optString("status") in finished }.reversed()))
            }
            "getOrderById" -> ok("order_info" to stored(q.optString("order_id")))
            "submitPassengerRating" -> {
                val o = ownOrder(q)
                val id = o.getString("order_id")
                need(o.optString("status") == "completed", "行程尚未完成，无法评价")
                need(id !in ratings, "该行程单已评价")
                need(q.optInt("rating") in 1..5, "评分须为1到5星")
                ratings[id] = JSONObject().put("order_id", id).put("passenger_id", o.optString("passenger_id"))
                    .put("driver_id", o.optString("driver_id")).put("rating", q.optInt("rating"))
                    .put("comment", q.optString("comment")).put("created_at", stamp())
                ok("message" to "评价成功")
            }
            "updatePassengerSettings" -> {
                val a = account(q.optString("passenger_id"))
                a.autoConfirm = q.optInt("auto_confirm") == 1
                ok("message" to "设置已更新", "auto_confirm" to a.autoConfirm)
            }
            "logout" -> {
                val a = account(q.optString("passenger_id"))
                sockets.remove(a.id)?.close(1000, "退出登录")
                ok("message" to "已退出登录")
            }
            "deleteAccount" -> {
                val a = account(q.optString("user_id"))
                need(orders.values.none { it.optString("passenger_id") == a.id && it.optString("status") !in finished },
                    "存在未完成的行程单，无法注销")
                accounts.remove(a.id)
                sockets.remove(a.id)?.close(1000, "账号已注销")
                ok("message" to "账号已注销")
            }
            "getOrderStatusUpdates" -> {
                val user = q.optString("user_id")
                need(user in accounts || user in drivers, "用户不存在")
                val text = q.optString("last_update_time")
                val since = text.toLongOrNull() ?: runCatching { timeFormat.parse(text)!!.time }.getOrNull()
                    ?: throw Refused("时间格式错误，应为毫秒数或 yyyy-MM-dd HH:mm:ss")
                val changed = orders.values.filter { user in party(it) && statusTimes[it.getString("order_id")]!! >= since }
                ok("orders" to JSONArray(changed), "server_time" to System.currentTimeMillis().toString())
            }
            "getAvailableDrivers" -> {
                val lat = q.optDouble("lat")
                val lng = q.optDouble("lng")
                val radius = q.optDouble("radius")
                need(radius > 0, "搜索半径必须大于0")
                val free = drivers.values.filter { d -> orders.values.none { it.optString("driver_id") == d.getString("driver_id") && it.optString("status") in busy } }
                val near = free.map { it to km(lat, lng, it.getDouble("lat"), it.getDouble("lng")) }.filter { it.second <= radius }.sortedBy { it.second }
                ok("drivers" to JSONArray(near.map { (d, distance) -> copy(d).put("distance", roundToHundredths(distance)) }))
            }
            else -> null
        }
    }

    private inner class SocketListener : WebSocketListener() {
        private var user = ""

        override fun onMessage(webSocket: WebSocket, text: String) = synchronized(lock) {
            val m = JSONObject(text)
            when (m.optString("type")) {
                "connect" -> {
                    user = m.optString("user_id")
                    // the same user on another socket: the older one is told to log out
                    sockets.put(user, webSocket)?.takeIf { it !== webSocket }?.send(
                        JSONObject().put("type", "force_logout").put("message", "您的账号已在其他设备登录").toString())
                    webSocket.send(JSONObject().put("type", "connected").put("user_id", user).toString())
                }
                "disconnect" -> leave(webSocket)
            }
            inbox.getOrPut(m.optString("user_id").ifEmpty { user }) { mutableListOf() }.add(m)
            Unit
        }

        override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
            webSocket.close(1000, null)
            leave(webSocket)
        }

        override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) = leave(webSocket)

        private fun leave(webSocket: WebSocket) = synchronized(lock) {
            if (sockets[user] === webSocket) sockets.remove(user)
        }
    }

    private fun need(condition: Boolean, refusal: String) {
        if (!condition) throw Refused(refusal)
    }

    private fun ok(vararg fields: Pair<String, Any?>) =
        JSONObject().put("success", "true").also { json -> fields.forEach { json.put(it.first, it.second) } }

    private fun issue(key: String, phone: String, channel: String): JSONObject {
        val code = "%06d".format(Random.nextInt(1_000_000))
        codes[key] = Code(code, phone, System.currentTimeMillis() + 5 * 60_000)
        println("[BackendStandIn] ${channel}验证码 $code 已发送至 $key（5分钟内有效）")
        return ok("message" to "验证码已发送")
    }

    /** A code issued for [phone] (under [key] if given: the phone for SMS, the email for mail); used up once it matches. */
    private fun takeCode(phone: String, code: String, key: String?): Boolean {
        val now = System.currentTimeMillis()
        val hit = codes.entries.firstOrNull { (k, c) -> (key == null || k == key) && !c.used && c.phone == phone && c.code == code && c.expiresAt >= now }
        hit?.value?.used = true
        return hit != null
    }

    private fun register(q: JSONObject, checkCredential: () -> Unit): JSONObject {
        val phone = q.optString("phone")
        need(phoneRule.matches(phone), "手机号格式不正确")
        need(q.optString("name").isNotBlank(), "请输入姓名")
        need(accountByPhone(phone) == null, "该手机号已注册")
        checkCredential()
        val a = newAccount(phone, q.optString("name").trim(), q.optString("password"), q.optString("email"))
        return ok("message" to "注册成功", "user_id" to a.id)
    }

    private fun newAccount(phone: String, name: String, password: String, email: String) =
        Account("${++seq}", phone, name, password, email).also { accounts[it.id] = it }

    private fun login(a: Account) = ok("message" to "登录成功", "user_id" to a.id, "user_name" to a.name,
        "auto_confirm" to a.autoConfirm, "total_outcome" to a.totalOutcome, "rating" to 5.0, "degree" to 0, "valid_datetime" to "0")

    private fun accountByPhone(phone: String) = accounts.values.firstOrNull { it.phone == phone }
    private fun account(id: String) = accounts[id] ?: throw Refused("用户不存在")
    private fun vehicleType(name: String) = vehicleTypes.firstOrNull { it.name == name } ?: throw Refused("不支持的车型")
    private fun stored(id: String) = orders[id] ?: throw Refused("行程单不存在")
    private fun party(o: JSONObject) = listOf(o.optString("passenger_id"), o.optString("driver_id")).filter { it.isNotEmpty() }

    private fun ownOrder(q: JSONObject) = stored(q.optString("order_id")).also {
        need(it.optString("passenger_id") == q.optString("passenger_id"), "无权操作该行程单")
    }

    /** Price rule: (base fare incl. 0.1 元/kg cargo, mileage fare); refuses what the type can't carry. */
    private fun quote(typeName: String, meters: Double, q: JSONObject): Pair<Double, Double> {
        val t = vehicleType(typeName)
        val kg = q.optDouble("cargo_weight", 0.0)
        need(meters > 0, "行程距离无效")
        need(q.optInt("passenger_count") <= t.seats, "乘客人数超过该车型座位数")
        need(kg <= t.maxKg, "货物重量超过该车型载重")
        return roundToHundredths(t.baseFare + kg * 0.1) to roundToHundredths(meters / 1000 * t.perKm)
    }

    private fun move(o: JSONObject, from: Set<String>, to: String, refusal: String) {
        need(o.optString("status") in from, refusal)
        o.put("status", to)
        touch(o, to)
    }

    private fun touch(o: JSONObject, status: String) {
        val now = System.currentTimeMillis()
        statusTimes[o.getString("order_id")] = now
        statusTimes[o.getString("order_id") + "/" + status] = now
        o.put("updated_at", stamp())
    }

    private fun drive(orderId: String, step: (JSONObject) -> Unit) = synchronized(lock) { step(stored(orderId)) }

    private fun chat(o: JSONObject, senderId: String, senderType: String, senderName: String, content: String, receiver: String): JSONObject {
        val m = JSONObject().put("message_id", "${++seq}").put("order_id", o.getString("order_id")).put("sender_id", senderId)
            .put("sender_name", senderName).put("sender_type", senderType).put("receiver_id", receiver)
            .put("content", content).put("created_at", stamp())
        chats.getOrPut(o.getString("order_id")) { mutableListOf() }.add(m)
        push(receiver, copy(m).put("type", "chat_message"))
        return m
    }

    private fun statusUpdate(o: JSONObject, status: String, message: String) = JSONObject().put("type", "order_status_update")
        .put("order_id", o.getString("order_id")).put("status", status).put("message", message)

    private fun pushStatus(o: JSONObject, message: String) = push(o.getString("passenger_id"), statusUpdate(o, o.getString("status"), message))

    private fun copy(json: JSONObject) = JSONObject(json.toString())
    private fun stamp() = timeFormat.format(Date())
    private fun roundToHundredths(value: Double) = Math.round(value * 100) / 100.0
    private fun money(value: Double) = String.format(Locale.US, "%.2f", value)

    private fun km(lat1: Double, lng1: Double, lat2: Double, lng2: Double): Double {
        val dLat = Math.toRadians(lat2 - lat1)
        val dLng = Math.toRadians(lng2 - lng1)
        val a = sin(dLat / 2).pow(2) + cos(Math.toRadians(lat1)) * cos(Math.toRadians(lat2)) * sin(dLng / 2).pow(2)
        return 6371.0 * 2 * atan2(sqrt(a), sqrt(1 - a))
    }
}
