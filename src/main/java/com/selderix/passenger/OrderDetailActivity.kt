/*
 * Shows one order from OrderManager, found by the order_id extra, and lets the passenger answer a
 * driver's request, cancel, confirm pickup and chat with the driver. Each action calls ApiClient
 * with a callback built by answer, which on success updates OrderManager on the UI thread;
 * orderListener then redraws through showOrder, which closes the screen once the order is gone.
 * Chat messages come from the local copy in shared preferences, the server list and live
 * WebSocketClient pushes, all merged into messages and written back by saveMessagesToLocal.
 * Listeners added in onCreate are removed in onDestroy.
 */
package com.selderix.passenger

import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ListView
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

import org.json.JSONArray
import org.json.JSONObject

/**
 * 行程单详情：路线、状态、费用、驾驶员信息，驾驶员请求的接受/拒绝，取消、确认上车与聊天。
 * Opened with the "order_id" extra; the order itself is read from OrderManager.
 */
class OrderDetailActivity : AppCompatActivity() {
    /**
     * isFromDriver chooses the driver side of a chat row; time is display text, either local
     * HH:mm:ss or the server's created_at.
     */
    data class MessageItem(val sender: String, val content: String, val time: String, val isFromDriver: Boolean)

    companion object {
        private const val TAG = "OrderDetail"
    }

    /**
     * Public, and the send callback is given this activity, so it can reach this list and the chat
     * views.
     */
    val messages = mutableListOf<MessageItem>()
    lateinit var messageInput: EditText
    lateinit var messageAdapter: OrderDetailActivityMessageAdapter
    lateinit var messageListView: ListView
    lateinit var sendMessageButton: Button

    /**
     * Empty when the extra is missing; it keys the OrderManager lookup, the chat push filter and
     * the saved messages.
     */
    private var orderId = ""

    private lateinit var orderIdText: TextView
    private lateinit var orderStatusText: TextView
    private lateinit var startLocationText: TextView
    private lateinit var endLocationText: TextView
    private lateinit var fareText: TextView
    private lateinit var distanceText: TextView
    private lateinit var driverInfoCard: View
    private lateinit var driverNameText: TextView
    private lateinit var driverPhoneText: TextView
    private lateinit var driverVehicleText: TextView
    private lateinit var vehiclePlateText: TextView
    private lateinit var driverRequestCard: View
    private lateinit var driverRequestMessage: TextView
    private lateinit var btnCancelOrderTop: Button
    private lateinit var btnConfirmPickupDetail: Button
    private lateinit var messageSection: View

    /**
     * A change to any order redraws this one; showOrder also finishes the screen once this order
     * has been removed.
     */
    private val orderListener = object : OrderManager.OrderDataListener {
        override fun onOrdersChanged(orders: List<JSONObject>, currentIndex: Int) {
            showOrder()
        }
    }

    /**
     * WebSocketClient calls this on its own thread, so the list is changed on the UI thread.
     */
    private val chatListener = object : WebSocketClient.WebSocketListener {
        override fun onConnected() {}
        override fun onDisconnected() {}
        override fun onOrderStatusUpdate(orderId: String, status: String, message: String, orderJson: JSONObject?) {}
        override fun onError(error: String) {}

        override fun onChatMessage(orderId: String, senderId: String, senderName: String, content: String, senderType: String) {
            runOnUiThread {
                // Pushes for other orders are dropped; the check runs on the UI thread against the
                // current orderId.
                if (orderId != this@OrderDetailActivity.orderId) return@runOnUiThread
                val time = SimpleDateFormat("HH:mm:ss", Locale.getDefault()).format(Date())
                // Pushed messages are stamped with the local receive time, not a server time.
                messages.add(MessageItem(senderName, content, time, senderType == "driver"))
                messageAdapter.notifyDataSetChanged()
                // Scrolls to the newest message and saves the whole list on every push.
                messageListView.setSelection(messages.size - 1)
                saveMessagesToLocal()
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        supportActionBar?.hide()
        setContentView(R.layout.activity_order_detail)

        // Set up here because every action reads the passenger id or name from
        // PassengerDataManager.
        PassengerDataManager.init(applicationContext)
        orderId = intent.getStringExtra("order_id") ?: ""

        orderIdText = findViewById(R.id.orderIdText)
        orderStatusText = findViewById(R.id.orderStatusText)
        startLocationText = findViewById(R.id.startLocationText)
        endLocationText = findViewById(R.id.endLocationText)
        fareText = findViewById(R.id.fareText)
        distanceText = findViewById(R.id.distanceText)
        driverInfoCard = findViewById(R.id.driverInfoCard)
        driverNameText = findViewById(R.id.driverNameText)
        driverPhoneText = findViewById(R.id.driverPhoneText)
        driverVehicleText = findViewById(R.id.driverVehicleText)
        vehiclePlateText = findViewById(R.id.vehiclePlateText)
        driverRequestCard = findViewById(R.id.driverRequestCard)
        driverRequestMessage = findViewById(R.id.driverRequestMessage)
        btnCancelOrderTop = findViewById(R.id.btnCancelOrderTop)
        btnConfirmPickupDetail = findViewById(R.id.btnConfirmPickupDetail)
        messageSection = findViewById(R.id.messageSection)
        messageListView = findViewById(R.id.messageListView)
        messageInput = findViewById(R.id.messageInput)
        sendMessageButton = findViewById(R.id.sendMessageButton)

        messageAdapter = OrderDetailActivityMessageAdapter(this, R.layout.passenger_item_message, mutableListOf())
        messageListView.adapter = messageAdapter

        findViewById<View>(R.id.backButton).setOnClickListener { finish() }
        findViewById<Button>(R.id.btnAcceptDriverInfo).setOnClickListener { acceptDriverRequest() }
        findViewById<Button>(R.id.btnRejectDriverInfo).setOnClickListener { rejectDriverRequest() }
        btnCancelOrderTop.setOnClickListener { cancelOrder() }
        btnConfirmPickupDetail.setOnClickListener { confirmPickup() }
        sendMessageButton.setOnClickListener { sendMessage() }

        // showOrder runs before the listeners are added so the first draw does not wait for a
        // change; loadMessages comes after the adapter is attached.
        showOrder()
        OrderManager.addListener(orderListener)
        WebSocketClient.addListener(chatListener)
        loadMessages()
    }

    /**
     * Removing both listeners pairs with onCreate, so pushes and order changes stop reaching a
     * destroyed screen.
     */
    override fun onDestroy() {
        super.onDestroy()
        OrderManager.removeListener(orderListener)
        WebSocketClient.removeListener(chatListener)
    }

    private fun showOrder() {
        val order = OrderManager.getOrderById(orderId)
        if (order == null) {
            // The order has left OrderManager (cancelled or finished elsewhere).
            finish()
            return
        }
        val status = order.optString("status", "")
        val driverId = order.optString("driver_id", "")
        val requestMessage = order.optString("request_message", "")

        orderIdText.text = "行程单号: $orderId"
        orderStatusText.text = OrderStatus.getDisplayText(status)
        startLocationText.text = "起点: ${order.optString("start_location", "")}"
        endLocationText.text = "终点: ${order.optString("end_location", "")}"
        fareText.text = "费用: ¥${String.format("%.1f", order.optDouble("fare", 0.0))}"
        // distance is in metres.
        val meters = order.optDouble("distance", 0.0)
        // 850 shows as 850米, 2500 as 2.5公里.
        distanceText.text = if (meters < 1000) "距离: ${String.format("%.0f", meters)}米" else "距离: ${String.format("%.1f", meters / 1000.0)}公里"

        driverInfoCard.visibility = if (driverId.isNotEmpty()) View.VISIBLE else View.GONE
        driverNameText.text = "驾驶员: ${order.optString("driver_name", "")}"
        driverPhoneText.text = "电话: ${order.optString("driver_phone", "")}"
        // trim removes the outer spaces left when brand or color is empty; inner double spaces
        // remain.
        driverVehicleText.text = "车辆: ${order.optString("vehicle_brand", "")} ${order.optString("vehicle_model", "")} ${order.optString("vehicle_color", "")}".trim()
        vehiclePlateText.text = "车牌: ${order.optString("vehicle_plate_number", "")}"

        // A request waits for the passenger's answer until the order is confirmed.
        val requestOpen = driverId.isNotEmpty() && requestMessage.isNotEmpty() &&
                (status == OrderStatus.STATUS_REQUESTED || status == OrderStatus.STATUS_PENDING)
        driverRequestCard.visibility = if (requestOpen) View.VISIBLE else View.GONE
        driverRequestMessage.text = requestMessage

        // Pickup can be confirmed only after the driver has arrived.
        btnConfirmPickupDetail.visibility = if (status == OrderStatus.STATUS_DRIVER_ARRIVED) View.VISIBLE else View.GONE
        // Cancel is hidden from pickup confirmation onward; every other status, including unknown
        // ones, keeps it visible.
        btnCancelOrderTop.visibility = when (status) {
            OrderStatus.STATUS_PICKUP_CONFIRMED, OrderStatus.STATUS_IN_PROGRESS, OrderStatus.STATUS_COMPLETED -> View.GONE
            else -> View.VISIBLE
        }
        // Chat appears only once a driver is assigned.
        messageSection.visibility = if (driverId.isNotEmpty()) View.VISIBLE else View.GONE
    }

    /**
     * Reads the live OrderManager copy at call time, so it reflects the latest update; a missing
     * order or key yields the default.
     */
    private fun orderField(key: String, default: String = ""): String =
        OrderManager.getOrderById(orderId)?.optString(key, default) ?: default

    private fun toast(message: String) = Toast.makeText(this, message, Toast.LENGTH_SHORT).show()

    /**
     * Runs [onSuccess] on the UI thread when the server answers success; otherwise its message (or
     * [failText]) is shown.
     */
    private fun answer(failText: String, onSuccess: (JSONObject) -> Unit) = object : ApiClient.ApiCallback {
        // optString turns a JSON boolean true into "true", so success may be a boolean or a
        // string. An exception thrown inside onSuccess is also caught here and shows failText.
        override fun onSuccess(response: String) {
            runOnUiThread {
                try {
                    val json = JSONObject(response)
                    if (json.optString("success") == "true") onSuccess(json) else toast(json.optString("message", failText))
                } catch (e: Exception) {
                    toast(failText)
                }
            }
        }

        // Transport failures show the raw error text rather than failText.
        override fun onFailure(error: String) {
            runOnUiThread { toast(error) }
        }
    }

    private fun acceptDriverRequest() {
        val driverId = orderField("driver_id")
        // The driver id is read before the call so the response message reaches the driver who
        // asked.
        ApiClient.confirmOrder(orderId, orderField("order_type", "passenger"), PassengerDataManager.getPassengerId(), driverId,
            answer("确认失败") { json ->
                // Same update as MainActivity's auto-confirm.
                if (json.optString("need_confirm") == "true") {
                    // When the reply carries need_confirm, its fields are merged into the stored
                    // order before the status changes.
                    OrderManager.updateOrderData(orderId, json)
                }
                OrderManager.updateOrderStatus(orderId, "confirmed")
                sendResponseMessage(driverId, "乘客已接受您的行程请求")
                toast("已接受")
            })
    }

    private fun rejectDriverRequest() {
        // The driver id is read before a successful reply clears the driver fields, so
        // sendResponseMessage still has it.
        val driverId = orderField("driver_id")
        ApiClient.rejectOrder(orderId, orderField("order_type", "passenger"), driverId, PassengerDataManager.getPassengerId(),
            answer("拒绝失败") {
                // With driver_id cleared, the next redraw hides the request card, driver card and
                // chat.
                OrderManager.clearOrderDriverFields(orderId)
                OrderManager.updateOrderStatus(orderId, "pending")
                sendResponseMessage(driverId, "乘客已拒绝您的行程请求")
                toast("已拒绝")
            })
    }

    /**
     * The passenger's answer to a request also goes to the driver as a chat message.
     */
    private fun sendResponseMessage(driverId: String, content: String) {
        ApiClient.sendMessage(orderId, PassengerDataManager.getPassengerId(), driverId, content, "passenger", "driver",
            PassengerDataManager.getUserName(), OrderDetailActivitySendResponseChatMessageCallback(content))
    }

    private fun cancelOrder() {
        ApiClient.cancelOrder(orderId, PassengerDataManager.getPassengerId(), "passenger", orderField("order_type", "passenger"),
            orderField("driver_id"), answer("取消失败") {
                // removeOrder notifies orderListener, whose showOrder also finishes the screen
                // once the order is gone.
                toast("行程单已取消")
                OrderManager.removeOrder(orderId)
                finish()
            })
    }

    private fun confirmPickup() {
        ApiClient.confirmPickup(orderId, orderField("order_type", "passenger"), orderField("driver_id"), PassengerDataManager.getPassengerId(),
            answer("确认上车失败") {
                // The status change redraws through orderListener, hiding both the pickup and
                // cancel buttons.
                OrderManager.updateOrderStatus(orderId, OrderStatus.STATUS_PICKUP_CONFIRMED)
                toast("已确认上车")
            })
    }

    private fun sendMessage() {
        val content = messageInput.text.toString().trim()
        if (content.isEmpty()) {
            toast("请输入消息内容")
            return
        }
        // Disabled while the send is pending so it cannot be sent twice; nothing in this method
        // enables it again.
        sendMessageButton.isEnabled = false
        ApiClient.sendMessage(orderId, PassengerDataManager.getPassengerId(), orderField("driver_id"), content, "passenger", "driver",
            PassengerDataManager.getUserName(), OrderDetailActivitySetupMessageListenersCallback(this, content))
    }

    /**
     * The local copy shows at once; the server's list then replaces it.
     */
    private fun loadMessages() {
        // Saved messages are stored per order id in the order_messages preferences.
        val saved = getSharedPreferences("order_messages", MODE_PRIVATE).getString(orderId, null)
        if (saved != null) {
            val array = JSONArray(saved)
            for (i in 0 until array.length()) {
                val item = array.getJSONObject(i)
                messages.add(MessageItem(item.optString("sender"), item.optString("content"), item.optString("time"), item.optBoolean("is_from_driver")))
            }
            messageAdapter.notifyDataSetChanged()
        }

        val passengerId = PassengerDataManager.getPassengerId()
        ApiClient.getMessages(passengerId, orderId, object : ApiClient.ApiCallback {
            override fun onSuccess(response: String) {
                runOnUiThread {
                    try {
                        val json = JSONObject(response)
                        if (json.optString("success") == "true") {
                            val array = json.optJSONArray("messages") ?: JSONArray()
                            // A success reply replaces everything, including local and pushed
                            // messages; a failure or non-success reply leaves the local copy
                            // shown.
                            messages.clear()
                            for (i in 0 until array.length()) {
                                val item = array.getJSONObject(i)
                                // Own messages are labelled 我 by comparing sender_id with the
                                // passenger id.
                                val sender = if (item.optString("sender_id") == passengerId) "我" else item.optString("sender_name")
                                messages.add(MessageItem(sender, item.optString("content"), item.optString("created_at"), item.optString("sender_type") == "driver"))
                            }
                            messageAdapter.notifyDataSetChanged()
                            if (messages.isNotEmpty()) messageListView.setSelection(messages.size - 1)
                            // The server list overwrites the saved copy, so the next open starts
                            // from it.
                            saveMessagesToLocal()
                        }
                    } catch (e: Exception) {
                        Log.e(TAG, "getMessages parse error: ${e.message}")
                    }
                }
            }

            override fun onFailure(error: String) {
                Log.e(TAG, "getMessages failed: $error")
            }
        })
    }

    /**
     * Rewrites the whole list for this order on every call; apply stores the change in the
     * background.
     */
    fun saveMessagesToLocal() {
        val array = JSONArray()
        for (message in messages) {
            array.put(JSONObject().apply {
                put("sender", message.sender)
                put("content", message.content)
                put("time", message.time)
                put("is_from_driver", message.isFromDriver)
            })
        }
        getSharedPreferences("order_messages", MODE_PRIVATE).edit().putString(orderId, array.toString()).apply()
    }
}
