/*
 * Keeps one OkHttp WebSocket to the server at WS_URL and fans its JSON messages out to registered
 * listeners. connect() stores the user id and type and opens the socket; onOpen sends a "connect"
 * message with an IP address, notifies listeners and starts a heartbeat that the main-thread
 * handler reposts every 30 s. handleMessage switches on each message's "type": it calls listeners,
 * shows some messages as notifications, posts driver request data to OrderManager, and caches the
 * final fee and completed status so the next listener added can replay them. After a close or
 * failure, scheduleReconnect retries until disconnect() turns reconnection off. State is shared
 * between OkHttp's callback thread and the main-looper handler.
 */
package com.selderix.passenger

import android.os.Handler
import android.os.Looper
import android.util.Log

import java.net.NetworkInterface
import java.util.concurrent.TimeUnit

import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket

import org.json.JSONObject

object WebSocketClient {
    private const val TAG = "WebSocketPassengerClient"
    /**
     * A getter, so the system property is read again on every doConnect(); the default applies
     * only when the property is unset.
     */
    private val WS_URL: String get() = System.getProperty("passenger.ws_url", "wss://www.ride-service.example/ws")

    /**
     * The 30 s ping interval is a WebSocket-level keepalive inside OkHttp, separate from the JSON
     * heartbeat below.
     */
    private val client = OkHttpClient.Builder()
        .connectTimeout(10, TimeUnit.SECONDS)
        .readTimeout(60, TimeUnit.SECONDS)
        .writeTimeout(15, TimeUnit.SECONDS)
        .pingInterval(30, TimeUnit.SECONDS)
        .build()

    /**
     * Non-null from the moment doConnect() creates a socket, before onOpen, until a close, a
     * failure or disconnect() clears it. Callbacks from a superseded socket compare against this
     * field and are ignored.
     */
    private var webSocket: WebSocket? = null

    /**
     * Only onConnected, onDisconnected, onOrderStatusUpdate, onChatMessage and onError must be
     * implemented; the other callbacks default to no-ops.
     */
    interface WebSocketListener {
        fun onConnected()
        fun onDisconnected()
        fun onOrderStatusUpdate(orderId: String, status: String, message: String, orderJson: JSONObject? = null)
        fun onChatMessage(orderId: String, senderId: String, senderName: String, content: String, senderType: String)
        fun onDriverRequestInfo(orderId: String, driverInfo: JSONObject) {}
        fun onDriverLocationUpdate(orderId: String, lat: Double, lng: Double) {}
        fun onGeoAlert(orderId: String, alertLevel: Int, distanceMeters: Double, message: String) {}
        fun onPeerDisconnected(userId: String, orderId: String) {}
        fun onForceLogout(message: String) {}
        fun onOrderFinalFee(orderId: String, feeJson: JSONObject) {}
        fun onNoOrder() {}
        fun onError(error: String)
    }

    // Screens add and remove listeners on the main thread while messages are dispatched on
    // OkHttp's thread, so iteration runs over a snapshot.
    private val listeners = java.util.concurrent.CopyOnWriteArraySet<WebSocketListener>()
    private var savedUserId: String = ""
    private var savedUserType: String = ""
    private var reconnectEnabled = false
    /**
     * Delay before each of the first MAX_RECONNECT_ATTEMPTS retries; it is set back to 1000 ms in
     * connect() and onOpen.
     */
    private var reconnectDelay = 1000L
    /**
     * Counts retries since the last successful open; scheduleReconnect resets it to 0 when it
     * starts a cooldown.
     */
    private var reconnectAttempts = 0
    private var reconnectRunnable: Runnable? = null
    private var heartbeatRunnable: Runnable? = null
    
    // 缓存关键消息，供之后注册的监听器回放
    private var cachedFinalFeeOrderId: String? = null
    private var cachedFinalFeeJson: JSONObject? = null
    private var cachedCompletedStatusOrderId: String? = null
    private var cachedCompletedStatusJson: JSONObject? = null
    private var cachedCompletedStatusMessage: String? = null
    private const val MAX_RECONNECT_ATTEMPTS = 3
    private const val RECONNECT_COOLDOWN_MS = 180_000L
    private const val HEARTBEAT_INTERVAL_MS = 30_000L
    private val handler = Handler(Looper.getMainLooper())
    private var cachedPublicIp: String? = null

    /**
     * Cached messages are replayed only to the first listener added after they arrive, because the
     * cache is cleared below. The final fee is replayed before the completed status. Synchronized
     * with handleMessage, so a message is either delivered to the new listener or cached for it.
     */
    @Synchronized
    fun addListener(listener: WebSocketListener) {
        // The replay below runs on the caller's thread. handleMessage cannot run meanwhile because
        // both methods are synchronized.
        listeners.add(listener)
        // 向新监听器回放缓存的消息
        cachedFinalFeeOrderId?.let { orderId ->
            cachedFinalFeeJson?.let { json ->
                listener.onOrderFinalFee(orderId, json)
            }
        }
        // All three values are set together in handleMessage, so the replay needs all three to be
        // non-null; message comes from optString and is never null.
        cachedCompletedStatusOrderId?.let { orderId ->
            cachedCompletedStatusJson?.let { json ->
                cachedCompletedStatusMessage?.let { msg ->
                    listener.onOrderStatusUpdate(orderId, "completed", msg, json)
                }
            }
        }
        // 回放后清空缓存
        cachedFinalFeeOrderId = null
        cachedFinalFeeJson = null
        cachedCompletedStatusOrderId = null
        cachedCompletedStatusJson = null
        cachedCompletedStatusMessage = null
    }
    
    fun removeListener(listener: WebSocketListener) {
        listeners.remove(listener)
    }

    /**
     * Reconnect state is reset even when a socket already exists. In that case a new userId or
     * userType is only sent to the server in the "connect" message of the next onOpen.
     */
    fun connect(userId: String, userType: String) {
        savedUserId = userId
        savedUserType = userType
        reconnectEnabled = true
        reconnectDelay = 1000L
        reconnectAttempts = 0

        if (webSocket != null) {
            Log.d(TAG, "WebSocket already connected")
            return
        }

        doConnect()
    }

    /**
     * This is a blocking HTTP call made from onOpen on OkHttp's thread, with up to 3 s each for
     * connecting and reading. Only a non-empty public IP is cached; a fallback result is not
     * cached, so every later open tries the network again.
     */
    private fun getIpAddress(): String {
        cachedPublicIp?.let { return it }

        return try {
            val url = java.net.URL("https://api.ipify.org")
            val conn = url.openConnection() as java.net.HttpURLConnection
            conn.connectTimeout = 3000
            conn.readTimeout = 3000
            val ip = try {
                conn.inputStream.bufferedReader().use { it.readText() }.trim()
            } finally {
                conn.disconnect()
            }
            if (ip.isNotEmpty()) {
                cachedPublicIp = ip
                ip
            } else {
                fallbackLocalIp()
            }
        } catch (e: Exception) {
            fallbackLocalIp()
        }
    }

    /**
     * Returns the first site-local address found across all interfaces, in the order the system
     * lists them, for example a 192.168.x.x or 10.x.x.x address. It returns "unknown" when there
     * is none or when enumeration throws.
     */
    private fun fallbackLocalIp(): String {
        try {
            val interfaces = NetworkInterface.getNetworkInterfaces()
            for (intf in interfaces) {
                val addrs = intf.inetAddresses
                for (addr in addrs) {
                    if (!addr.isLoopbackAddress) {
                        val sAddr = addr.hostAddress
                        // Only site-local (private) addresses are used
                        if (addr.isSiteLocalAddress) {
                            return sAddr ?: "unknown"
                        }
                    }
                }
            }
        } catch (e: Exception) {
            Log.e(TAG, "Failed to get local IP", e)
        }
        return "unknown"
    }

    private fun doConnect() {
        val request = Request.Builder()
            .url(WS_URL)
            .build()

        // All of these callbacks run on OkHttp's thread, not on the main looper that drives the
        // reconnect and heartbeat runnables.
        webSocket = client.newWebSocket(request, object : okhttp3.WebSocketListener() {
            override fun onOpen(webSocket: WebSocket, response: Response) {
                Log.d(TAG, "WebSocket connected")
                // A successful open ends the current retry run, so the next failure starts again
                // at attempt 1 with a 1000 ms delay.
                reconnectDelay = 1000L
                reconnectAttempts = 0

                val ipAddress = getIpAddress()
                
                // The "connect" message is sent before listeners hear onConnected, so anything
                // they send arrives after it.
                val connectMsg = JSONObject().apply {
                    put("type", "connect")
                    put("user_id", savedUserId)
                    put("user_type", savedUserType)
                    put("ipaddr", ipAddress)
                }
                webSocket.send(connectMsg.toString())

                listeners.forEach { it.onConnected() }
                startHeartbeat()
            }

            override fun onMessage(webSocket: WebSocket, text: String) {
                Log.d(TAG, "WebSocket message received: $text")
                handleMessage(text)
            }

            override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
                Log.d(TAG, "WebSocket closing: $code $reason")
                // Answers the peer's close with a normal close (1000) to finish the close
                // handshake; onClosed follows.
                webSocket.close(1000, null)
            }

            override fun onClosed(webSocket: WebSocket, code: Int, reason: String) {
                Log.d(TAG, "WebSocket closed: $code $reason")
                // A socket replaced by a newer connect() no longer owns the client's state.
                if (this@WebSocketClient.webSocket.let { it != null && it !== webSocket }) return
                stopHeartbeat()
                this@WebSocketClient.webSocket = null
                listeners.forEach { it.onDisconnected() }
                scheduleReconnect()
            }

            override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
                Log.e(TAG, "WebSocket failure: ${t.message}", t)
                if (this@WebSocketClient.webSocket.let { it != null && it !== webSocket }) return
                stopHeartbeat()
                this@WebSocketClient.webSocket = null
                // Falls back to the exception's class name and string form when the throwable has
                // no message.
                listeners.forEach { it.onError(t.message ?: "${t.javaClass.simpleName}: $t") }
                scheduleReconnect()
            }
        })
    }

    /**
     * Called after every close or failure. With the default 1000 ms delay, failures 1 to 3 each
     * schedule a retry 1 s later, counting attempts 1/3 to 3/3. The fourth failure resets the
     * count to 0 and waits 180 s, and then the cycle repeats.
     */
    private fun scheduleReconnect() {
        if (!reconnectEnabled) return
        // Removes any pending retry so only one reconnect runnable is queued at a time.
        reconnectRunnable?.let { handler.removeCallbacks(it) }

        if (reconnectAttempts >= MAX_RECONNECT_ATTEMPTS) {
            reconnectAttempts = 0
            Log.d(TAG, "Reconnect failed 3 times, waiting 180s before next attempt")
            reconnectRunnable = Runnable {
                // Skips the retry if disconnect() ran or connect() already created a new socket
                // during the wait.
                if (reconnectEnabled && webSocket == null) {
                    Log.d(TAG, "Cooldown ended, reconnecting...")
                    doConnect()
                }
            }
            handler.postDelayed(reconnectRunnable!!, RECONNECT_COOLDOWN_MS)
        } else {
            reconnectAttempts++
            Log.d(TAG, "Reconnecting... (attempt $reconnectAttempts/$MAX_RECONNECT_ATTEMPTS)")
            reconnectRunnable = Runnable {
                if (reconnectEnabled && webSocket == null) {
                    Log.d(TAG, "Reconnecting...")
                    doConnect()
                }
            }
            handler.postDelayed(reconnectRunnable!!, reconnectDelay)
        }
    }

    /**
     * Removes any earlier heartbeat first, so a reopen does not leave two self-reposting chains
     * running.
     */
    private fun startHeartbeat() {
        stopHeartbeat()
        heartbeatRunnable = Runnable {
            // The chain ends, without reposting, once the socket is cleared or no user id is
            // stored.
            if (webSocket != null && savedUserId.isNotEmpty()) {
                val heartbeatMsg = JSONObject().apply {
                    put("type", "heartbeat")
                    put("user_id", savedUserId)
                }
                webSocket?.send(heartbeatMsg.toString())
                heartbeatRunnable?.let { handler.postDelayed(it, HEARTBEAT_INTERVAL_MS) }
            }
        }
        handler.postDelayed(heartbeatRunnable!!, HEARTBEAT_INTERVAL_MS)
    }

    private fun stopHeartbeat() {
        heartbeatRunnable?.let { handler.removeCallbacks(it) }
        heartbeatRunnable = null
    }

    /**
     * reconnectEnabled is cleared before the socket is closed, so the onClosed that follows does
     * not schedule a retry. The caches are cleared so a later listener gets no replay from this
     * session.
     */
    fun disconnect() {
        stopHeartbeat()
        reconnectEnabled = false
        reconnectRunnable?.let { handler.removeCallbacks(it) }
        reconnectRunnable = null
        // 清空缓存的消息
        cachedFinalFeeOrderId = null
        cachedFinalFeeJson = null
        cachedCompletedStatusOrderId = null
        cachedCompletedStatusJson = null
        cachedCompletedStatusMessage = null
        // The "disconnect" message is sent only while a socket exists, and it is sent before the
        // close frame.
        if (webSocket != null && savedUserId.isNotEmpty()) {
            val disconnectMsg = JSONObject().apply {
                put("type", "disconnect")
                put("user_id", savedUserId)
            }
            webSocket?.send(disconnectMsg.toString())
        }
        webSocket?.close(1000, "User disconnected")
        webSocket = null
    }

    /**
     * Drops the message silently when there is no socket. The Boolean returned by send is ignored.
     */
    fun sendMessage(message: String) {
        webSocket?.send(message)
    }

    /**
     * Synchronized with addListener, so cache writes here and the replay and clearing there cannot
     * interleave. Unknown types are ignored, and parse errors are only logged.
     */
    @Synchronized
    private fun handleMessage(text: String) {
        try {
            val json = JSONObject(text)
            when (json.optString("type")) {
                "order_status_update" -> {
                    val orderId = json.optString("order_id")
                    val status = json.optString("status")
                    val message = json.optString("message")
                    // Listeners are called first. The completed status is cached afterwards, so it
                    // is delivered to current listeners and also kept for the next listener added.
                    listeners.forEach { it.onOrderStatusUpdate(orderId, status, message, json) }

                    if (message.isNotEmpty()) {
                        NotificationHelper.showOrderNotification(orderId, status, message)
                    }

                    // 缓存 completed 状态，供之后注册的监听器回放
                    if (status == "completed") {
                        cachedCompletedStatusOrderId = orderId
                        cachedCompletedStatusJson = json
                        cachedCompletedStatusMessage = message
                    }
                }
                "chat_message" -> {
                    val orderId = json.optString("order_id")
                    val senderId = json.optString("sender_id")
                    val senderName = json.optString("sender_name")
                    val content = json.optString("content")
                    val senderType = json.optString("sender_type")

                    // The return leaves handleMessage, so a blank message triggers neither
                    // listeners nor a notification.
                    if (content.isBlank()) {
                        Log.d(TAG, "Skipping empty chat message")
                        return
                    }

                    listeners.forEach { it.onChatMessage(orderId, senderId, senderName, content, senderType) }
                    NotificationHelper.showChatNotification(orderId, senderName, content)
                }
                "driver_request_info" -> {
                    val orderId = json.optString("order_id")
                    // 在主线程写入全局 OrderManager
                    handler.post {
                        OrderManager.ensureOrderExists(orderId, "requested")
                        OrderManager.updateOrderData(orderId, json)
                    }
                    listeners.forEach { it.onDriverRequestInfo(orderId, driverInfo = json) }
                    Log.d("driver_request", "驾驶员请求行程单: $json")
                }
                "driver_location_update" -> {
                    val orderId = json.optString("order_id")
                    // A missing or non-numeric coordinate becomes 0.0 rather than skipping the
                    // update.
                    val lat = json.optDouble("lat", 0.0)
                    val lng = json.optDouble("lng", 0.0)
                    listeners.forEach { it.onDriverLocationUpdate(orderId, lat, lng) }
                }
                "geo_alert" -> {
                    val orderId = json.optString("order_id")
                    val alertLevel = json.optInt("alert_level", 0)
                    val distanceMeters = json.optDouble("distance_meters", 0.0)
                    val message = json.optString("message", "")
                    listeners.forEach { it.onGeoAlert(orderId, alertLevel, distanceMeters, message) }
                }
                "peer_disconnected" -> {
                    val userId = json.optString("user_id")
                    val orderId = json.optString("order_id")
                    listeners.forEach { it.onPeerDisconnected(userId, orderId) }
                }
                "force_logout" -> {
                    // The fallback text is used only when the message field is absent.
                    val message = json.optString("message", "当前用户已经在别处登录")
                    listeners.forEach { it.onForceLogout(message) }
                }
                "error" -> {
                    val errorMsg = json.optString("message", "Unknown error")
                    listeners.forEach { it.onError(errorMsg) }
                }
                "connected" -> {
                    Log.d(TAG, "Server acknowledged connection")
                }
                "no_order" -> {
                    listeners.forEach { it.onNoOrder() }
                }
                "order_final_fee" -> {
                    val orderId = json.optString("order_id")
                    // 缓存 order_final_fee，供之后注册的监听器回放
                    cachedFinalFeeOrderId = orderId
                    cachedFinalFeeJson = json
                    listeners.forEach { it.onOrderFinalFee(orderId, json) }
                }
            }
        } catch (e: Exception) {
            Log.e(TAG, "Failed to parse WebSocket message: ${e.message}")
        }
    }

    /**
     * Also true while a socket is still opening, because the field is set before onOpen.
     */
    fun isConnected(): Boolean = webSocket != null
}
