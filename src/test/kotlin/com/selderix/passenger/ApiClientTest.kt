/*
 * Drives ApiClient end to end against the backend started before each test and closed after it.
 * Three scenarios cover account lifecycle, an order's full status path with chat and rating, and
 * location and status polling; a fourth runs against a MockWebServer. api runs one call and
 * returns its JSON answer. ok asserts success and hands the answer on, while refused asserts a
 * failure with a given message. The backend's driver-side methods change orders between the
 * passenger calls, so the steps depend on their order.
 */
package com.selderix.passenger

import com.selderix.stubs.BackendStandIn
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ApiClientTest {
    private lateinit var backend: BackendStandIn

    @Before fun setUp() { backend = BackendStandIn().start() }
    @After fun tearDown() { backend.close() }

    /**
     * The answer itself is the assertion message, so a failed check prints the whole JSON.
     */
    private fun ok(answer: JSONObject) = answer.also { assertEquals(it.toString(), "true", it.optString("success")) }

    /**
     * Comparing a pair reports the success flag and the message together when either differs.
     */
    private fun refused(message: String, answer: JSONObject) =
        assertEquals("false" to message, answer.optString("success") to answer.optString("message"))

    @Test
    fun registerLoginAndLeave() {
        val phone = "13800000001"
        // A malformed phone number is refused before any code is issued.
        refused("手机号格式不正确", api { ApiClient.getVerificationCode("12345", it) })
        ok(api { ApiClient.getVerificationCode(phone, it) })
        refused("验证码错误或已过期", api { ApiClient.registerWithVerificationCode(phone, "张三", "abcdef", "passenger", it) })
        // issuedCode reads the code the backend recorded for this phone, and !! fails the test if
        // none was issued.
        val userId = ok(api { ApiClient.registerWithVerificationCode(phone, "张三", backend.issuedCode(phone)!!, "passenger", it) }).getString("user_id")

        // A phone already registered by code cannot register again with a password.
        refused("该手机号已注册", api { ApiClient.registerWithPassword(phone, "张三", "secret1", "passenger", it) })
        ok(api { ApiClient.registerWithPassword("13800000002", "李四", "secret1", "passenger", it) })
        refused("密码错误", api { ApiClient.loginWithPassword("13800000002", "wrong1", "passenger", it) })
        val login = ok(api { ApiClient.loginWithPassword("13800000002", "secret1", "passenger", it) })
        // A new account starts with total_outcome 0.0.
        assertEquals("李四" to 0.0, login.getString("user_name") to login.getDouble("total_outcome"))

        refused("邮箱格式不正确", api { ApiClient.getEmailVerificationCode("13800000003", "wang@", "passenger", it) })
        ok(api { ApiClient.getEmailVerificationCode("13800000003", "wang@example.com", "passenger", it) })
        val code = backend.issuedCode("wang@example.com")!!
        ok(api { ApiClient.registerWithEmailCode("13800000003", "wang@example.com", "王五", code, "passenger", it) })
        // A code issued to one email address is refused for another.
        refused("验证码错误或已过期", api { ApiClient.registerWithEmailCode("13800000004", "zhao@example.com", "赵六", code, "passenger", it) })

        ok(api { ApiClient.getVerificationCode(phone, it) })
        val smsCode = backend.issuedCode(phone)!!
        assertEquals(userId, ok(api { ApiClient.loginWithVerificationCode(phone, smsCode, "passenger", it) }).getString("user_id"))
        // Codes are single use: the same SMS code is refused after one successful login.
        refused("验证码错误或已过期", api { ApiClient.loginWithVerificationCode(phone, smsCode, "passenger", it) })

        ok(api { ApiClient.updatePassengerSettings(userId, true, it) })
        assertTrue(backend.autoConfirm(userId))
        refused("用户不存在", api { ApiClient.updatePassengerSettings("999", true, it) })
        ok(api { ApiClient.logout(userId, "passenger", it) })
        refused("用户不存在", api { ApiClient.logout("999", "passenger", it) })
        ok(api { ApiClient.deleteAccount(userId, "passenger", it) })
        refused("用户不存在", api { ApiClient.deleteAccount(userId, "passenger", it) })
        // After deletion the phone counts as unregistered.
        refused("该手机号未注册", api { ApiClient.loginWithPassword(phone, smsCode, "passenger", it) })
    }

    @Test
    fun orderRunsThroughItsStatusesWithChatAndRating() {
        val passengerId = backend.addPassenger("13900000001", "李四", "secret1")
        val driverId = backend.addDriver("王师傅", "13700000001", "陕A12345", 34.2610, 108.9422)
        val types = ok(api { ApiClient.getVehicleTypes(it) }).getJSONArray("vehicle_types")
        // 经济型 seats 4, which is why a quote for 7 passengers is refused below.
        assertEquals("经济型" to 4, types.getJSONObject(0).getString("type_name") to types.getJSONObject(0).getInt("capacity"))
        // 经济型: 10 元 + 2 元/km × 10 km
        assertEquals(30.0, ok(api { ApiClient.getPriceQuote(10_000L, "经济型", "passenger", 0f, 2, it) }).getDouble("fare"), 0.001)
        refused("乘客人数超过该车型座位数", api { ApiClient.getPriceQuote(10_000L, "经济型", "passenger", 0f, 7, it) })
        refused("不支持的车型", api {
            ApiClient.createPassengerOrder(passengerId, "钟楼", 34.2610, 108.9422, "大雁塔", 34.2183, 108.9641, "passenger",
                "飞船", 2, 0f, 0f, 0f, 0f, "2026-12-15 10:00:00", true, "", 6200L, it)
        })
        val orderId = publishedOrder(passengerId)
        // At the 经济型 rate above, 22.4 equals 10 + 2 × 6.2, the 6200-metre distance the refused 飞船
        // order carries.
        assertEquals(22.4, backend.order(orderId)!!.getDouble("fare"), 0.001)
        assertEquals(orderId, ok(api { ApiClient.getPassengerOrders(passengerId, it) }).getJSONArray("orders").getJSONObject(0).getString("order_id"))
        refused("用户不存在", api { ApiClient.getPassengerOrders("999", it) })

        // Confirming requires a pending driver request, which backend.driverRequest creates from
        // the driver side.
        refused("该行程单没有待确认的驾驶员请求", api { ApiClient.confirmOrder(orderId, "passenger", passengerId, driverId, it) })
        backend.driverRequest(orderId, driverId)
        // The call is refused when the passenger id is not the order's owner.
        refused("无权操作该行程单", api { ApiClient.rejectOrder(orderId, "passenger", driverId, "999", it) })
        ok(api { ApiClient.rejectOrder(orderId, "passenger", driverId, passengerId, it) })
        // Rejecting returns the order to pending and clears its driver.
        assertEquals("pending" to "", backend.order(orderId)!!.let { it.getString("status") to it.getString("driver_id") })
        backend.driverRequest(orderId, driverId)
        ok(api { ApiClient.confirmOrder(orderId, "passenger", passengerId, driverId, it) })
        backend.driverEnRoute(orderId)
        val info = ok(api { ApiClient.getOrderById(orderId, "passenger", it) }).getJSONObject("order_info")
        assertEquals("王师傅" to "driver_en_route", info.getString("driver_name") to info.getString("status"))
        refused("行程单不存在", api { ApiClient.getOrderById("999", "passenger", it) })

        refused("消息内容不能为空", api { ApiClient.sendMessage(orderId, passengerId, driverId, " ", "passenger", "driver", "李四", it) })
        ok(api { ApiClient.sendMessage(orderId, passengerId, driverId, "我在路口等", "passenger", "driver", "李四", it) })
        backend.driverChat(orderId, "马上到")
        val messages = ok(api { ApiClient.getMessages(passengerId, orderId, it) }).getJSONArray("messages")
        assertEquals(listOf("我在路口等", "马上到"), (0 until messages.length()).map { messages.getJSONObject(it).getString("content") })
        refused("无权查看该行程单的消息", api { ApiClient.getMessages("999", orderId, it) })

        // Pickup can be confirmed only after the driver is marked arrived.
        refused("驾驶员尚未到达，无法确认上车", api { ApiClient.confirmPickup(orderId, "passenger", driverId, passengerId, it) })
        backend.driverArrived(orderId)
        ok(api { ApiClient.confirmPickup(orderId, "passenger", driverId, passengerId, it) })
        backend.driverStartTrip(orderId)
        // Once the trip has started, cancelling is refused.
        refused("行程已开始或已结束，无法取消", api { ApiClient.cancelOrder(orderId, passengerId, "passenger", "passenger", driverId, it) })
        refused("行程尚未完成，无法评价", api { ApiClient.submitPassengerRating(orderId, passengerId, driverId, 4, "准时", "passenger", it) })
        backend.driverComplete(orderId)
        ok(api { ApiClient.submitPassengerRating(orderId, passengerId, driverId, 4, "准时", "passenger", it) })
        assertEquals(4, backend.rating(orderId)!!.getInt("rating"))
        // An order takes one rating, so a second rating is refused.
        refused("该行程单已评价", api { ApiClient.submitPassengerRating(orderId, passengerId, driverId, 5, "好评", "passenger", it) })

        val second = publishedOrder(passengerId)
        ok(api { ApiClient.cancelOrder(second, passengerId, "passenger", "passenger", "", it) })
        val history = ok(api { ApiClient.getPassengerHistoryOrders(passengerId, it) }).getJSONArray("orders")
        // The later, cancelled order comes first in the history list.
        assertEquals(listOf("cancelled_by_passenger", "completed"), (0 until history.length()).map { history.getJSONObject(it).getString("status") })
        // History reports total_fare as a string with two decimals.
        assertEquals("22.40", history.getJSONObject(1).getString("total_fare"))
        refused("用户不存在", api { ApiClient.getPassengerHistoryOrders("999", it) })
        // Completed and cancelled orders drop out of the active list.
        assertEquals(0, ok(api { ApiClient.getPassengerOrders(passengerId, it) }).getJSONArray("orders").length())
    }

    @Test
    fun locationStatusUpdatesAndNearbyDrivers() {
        val passengerId = backend.addPassenger("13900000002", "王五", "secret1")
        val near = backend.addDriver("近师傅", "13700000002", "陕B11111", 34.2650, 108.9480)
        backend.addDriver("远师傅", "13700000003", "京C22222", 39.9042, 116.4074)
        ok(api { ApiClient.updateLocation(passengerId, 34.2610, 108.9422, it) })
        // 123 is outside the −90 to 90 latitude range.
        refused("位置坐标无效", api { ApiClient.updateLocation(passengerId, 123.0, 108.9422, it) })

        val drivers = ok(api { ApiClient.getAvailableDrivers(34.2610, 108.9422, 5.0, it) }).getJSONArray("drivers")
        assertEquals(1, drivers.length())
        assertEquals(near, drivers.getJSONObject(0).getString("driver_id"))
        // 0.004° of latitude is about 0.44 km, and 0.0058° of longitude at 34.26° is about 0.53
        // km. √(0.44² + 0.53²) ≈ 0.69, within the 0.1 tolerance of 0.7. The Beijing driver lies
        // far outside 5 km.
        assertEquals(0.7, drivers.getJSONObject(0).getDouble("distance"), 0.1)
        refused("搜索半径必须大于0", api { ApiClient.getAvailableDrivers(34.2610, 108.9422, 0.0, it) })

        val orderId = publishedOrder(passengerId)
        // The pause keeps the order's last change a few milliseconds before the server_time the
        // next poll returns. Polling again from that time then finds nothing until the driver
        // acts.
        Thread.sleep(5)
        val first = ok(api { ApiClient.getOrderStatusUpdates(passengerId, "2000-01-01 00:00:00", it) })
        assertEquals(orderId, first.getJSONArray("orders").getJSONObject(0).getString("order_id"))
        val since = first.getString("server_time")
        assertEquals(0, ok(api { ApiClient.getOrderStatusUpdates(passengerId, since, it) }).getJSONArray("orders").length())
        backend.driverRequest(orderId, near)
        val changed = ok(api { ApiClient.getOrderStatusUpdates(passengerId, since, it) }).getJSONArray("orders")
        assertEquals(1 to "requested", changed.length() to changed.getJSONObject(0).getString("status"))
        // The since argument must be milliseconds or yyyy-MM-dd HH:mm:ss; the last test passes "0"
        // in the millisecond form.
        refused("时间格式错误，应为毫秒数或 yyyy-MM-dd HH:mm:ss", api { ApiClient.getOrderStatusUpdates(passengerId, "昨天", it) })
    }

    @Test
    fun aServerErrorReleasesItsConnection() {
        MockWebServer().use { server ->
            repeat(2) { server.enqueue(MockResponse().setResponseCode(500).setBody("{}")) }
            server.start()
            // ApiClient is pointed at the mock server through this system property.
            System.setProperty("passenger.api_base_url", server.url("/").toString().removeSuffix("/"))
            // On a 500 response the answer carries the call's failure message under "failure", not
            // the server's body.
            repeat(2) { assertEquals("获取行程单状态更新失败", api { ApiClient.getOrderStatusUpdates("1", "0", it) }.getString("failure")) }
            server.takeRequest()
            // MockWebServer numbers requests per connection from 0, so 1 means the second poll
            // reused the first poll's connection. OkHttp reuses a connection only after the
            // earlier response body has been closed.
            assertEquals("the second poll reuses the connection", 1, server.takeRequest().sequenceNumber)
        }
    }
}
