/*
 * Runs the passenger's main screen: a three-page ViewPager2 kept in step with a bottom navigation
 * bar, and the activity that receives WebSocketClient listener callbacks. onCreate must call
 * PassengerDataManager.init before anything reads the passenger id. It then registers this
 * activity as a listener, connects with that id, starts the background service, begins the
 * permission prompt chain and loads current orders from the server. Order, fee, driver-request and
 * logout events are moved onto the main thread and applied to OrderManager, usually with a short
 * overlay message and a new location-reporting check. The status handler and the final-fee handler
 * share shownRatingOrders, so one activity instance opens the rating screen at most once per
 * order.
 */
package com.selderix.passenger

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.PowerManager
import android.provider.Settings
import android.util.Log
import android.view.Gravity
import android.view.View
import android.widget.TextView
import android.view.WindowManager
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.core.view.WindowCompat
import androidx.viewpager2.widget.ViewPager2
import com.google.android.material.bottomnavigation.BottomNavigationView
import org.json.JSONObject

/**
 * Added as a WebSocketClient listener in onCreate and removed in onDestroy. Most callbacks pass
 * their work to runOnUiThread before they touch views or OrderManager.
 */
class MainActivity : AppCompatActivity(), WebSocketClient.WebSocketListener {

    private lateinit var viewPager: ViewPager2
    private lateinit var bottomNavigation: BottomNavigationView

    companion object {
        private const val TAG = "MainActivity"
    }
    private lateinit var pagerAdapter: MainPagerAdapter
    /**
     * Order ids whose rating screen has already been opened. It lives only in memory, so a
     * recreated activity starts with it empty. Whichever of the "completed" status path and
     * onOrderFinalFee runs first for an order adds the id, and the later one then does nothing.
     */
    private val shownRatingOrders = mutableSetOf<String>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // 隐藏系统 ActionBar
        supportActionBar?.hide()

        // 设置 XML 布局
        setContentView(R.layout.passenger_activity_main)

        // Edge-to-edge 布局
        val nightModeFlags = resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK
        // UI_MODE_NIGHT_MASK keeps only the night bits of uiMode. Dark status-bar icons are
        // requested only in light mode, so they stay readable against the background.
        val isDarkMode = nightModeFlags == Configuration.UI_MODE_NIGHT_YES
        // With false, content draws behind the system bars, and the layout itself must leave room
        // for the insets.
        WindowCompat.setDecorFitsSystemWindows(window, false)
        val controller = WindowCompat.getInsetsController(window, window.decorView)
        controller.isAppearanceLightStatusBars = !isDarkMode

        // Must run before the getPassengerId calls below, because the id is read through this
        // manager.
        PassengerDataManager.init(applicationContext)

        // 初始化 UI 组件
        viewPager = findViewById(R.id.viewPager)
        bottomNavigation = findViewById(R.id.bottomNavigation)

        // 初始化 GPS 追踪器
        OrderGpsTracker.init(applicationContext)

        // 从 PassengerDataManager 获取用户ID
        val userId = PassengerDataManager.getPassengerId()

        // 注册 WebSocketClient 监听器，随后统一连接
        WebSocketClient.addListener(this)
        // An empty id skips connecting here, but the listener registered above stays in place.
        if (userId.isNotEmpty()) {
            WebSocketClient.connect(userId, "passenger")
        }

        // 设置 ViewPager2 适配器
        pagerAdapter = MainPagerAdapter(this)
        viewPager.adapter = pagerAdapter
        viewPager.isUserInputEnabled = true  // 启用滑动切换

        // 设置滑动监听，同步 BottomNavigationView 与更新文字样式
        viewPager.registerOnPageChangeCallback(object : ViewPager2.OnPageChangeCallback() {
            override fun onPageSelected(position: Int) {
                super.onPageSelected(position)
                // Maps page index 0/1/2 to home/profile/history. Setting selectedItemId fires the
                // item listener below, which calls setCurrentItem with the page already shown.
                // That selects no new page, so the two callbacks settle instead of looping.
                when (position) {
                    0 -> bottomNavigation.selectedItemId = R.id.nav_home
                    1 -> bottomNavigation.selectedItemId = R.id.nav_profile
                    2 -> bottomNavigation.selectedItemId = R.id.nav_history
                }
                updateBottomNavTextStyle(position)
            }
        })

        // 设置 BottomNavigationView 点击监听
        bottomNavigation.setOnItemSelectedListener { item ->
            when (item.itemId) {
                // These indices must match the ones in onPageSelected and the menu order that
                // updateBottomNavTextStyle relies on. Returning true accepts the selection, and
                // false for an unknown id leaves the selection unchanged.
                R.id.nav_home -> {
                    viewPager.setCurrentItem(0)
                    updateBottomNavTextStyle(0)
                    true
                }
                R.id.nav_profile -> {
                    viewPager.setCurrentItem(1)
                    updateBottomNavTextStyle(1)
                    true
                }
                R.id.nav_history -> {
                    viewPager.setCurrentItem(2)
                    updateBottomNavTextStyle(2)
                    true
                }
                else -> false
            }
        }

        // 权限引导：通知 + 电池优化白名单
        showPermissionGuide()

        // 初始化通知助手
        NotificationHelper.init(applicationContext)

        // 启动后台 WebSocket 服务
        WebSocketService.start(this)

        // 加载进行中的订单（如果有）
        if (PassengerDataManager.getPassengerId().isNotEmpty()) {
            loadActiveOrder()
        }

        // 设置初始底部导航文字样式（首页选中）
        updateBottomNavTextStyle(0)
    }

    /**
     * Restyles each menu item's labels by its menu position. The item at selectedPosition gets
     * 14sp bold and all others get 12sp normal; for example, 1 bolds the second item. The labels
     * are found through Material's internal view ids, and when one is not found the ?. calls
     * simply do nothing.
     */
    private fun updateBottomNavTextStyle(selectedPosition: Int) {
        val menu = bottomNavigation.menu
        for (i in 0 until menu.size()) {
            val item = menu.getItem(i)
            // A menu item with no matching view is skipped and keeps its current style.
            val itemView = bottomNavigation.findViewById<View>(item.itemId) ?: continue

            val largeLabel = itemView.findViewById<TextView>(com.google.android.material.R.id.navigation_bar_item_large_label_view)
            val smallLabel = itemView.findViewById<TextView>(com.google.android.material.R.id.navigation_bar_item_small_label_view)

            if (i == selectedPosition) {
                largeLabel?.textSize = 14f
                largeLabel?.setTypeface(null, android.graphics.Typeface.BOLD)
                smallLabel?.textSize = 14f
                smallLabel?.setTypeface(null, android.graphics.Typeface.BOLD)
            } else {
                largeLabel?.textSize = 12f
                largeLabel?.setTypeface(null, android.graphics.Typeface.NORMAL)
                smallLabel?.textSize = 12f
                smallLabel?.setTypeface(null, android.graphics.Typeface.NORMAL)
            }

            // Selected and unselected labels get the same colour; only size and weight tell them
            // apart.
            val textColor = ContextCompat.getColor(this, R.color.bottom_nav_text_color)
            largeLabel?.setTextColor(textColor)
            smallLabel?.setTextColor(textColor)
        }
    }

    /**
     * Fetches the passenger's orders, normalises each one, replaces OrderManager's list on the
     * main thread and then re-evaluates location reporting. An empty body, unparsable JSON or a
     * network failure is only logged and leaves the current list unchanged. A parsed response
     * whose success is false clears the list.
     */
    private fun loadActiveOrder() {
        val userId = PassengerDataManager.getPassengerId()
        if (userId.isEmpty()) return

        ApiClient.getPassengerOrders(userId, object : ApiClient.ApiCallback {
            override fun onSuccess(response: String) {
                try {
// 验证 JSON 响应
                    if (response.isEmpty()) {
                        Log.e(TAG, "loadActiveOrder: response is empty")
                        return
                    }
                    Log.d(TAG, "getPassengerOrders response: $response")
                    val json = try {
                        JSONObject(response)
                    } catch (e: Exception) {
                        Log.e(TAG, "Invalid JSON: $response")
                        return
                    }
                    // Accepts success as the boolean true or the string "true". A missing key or
                    // any other value counts as false.
                    val success = json.optBoolean("success", false) || json.optString("success") == "true"
                    if (success) {
                        val ordersArray = mutableListOf<JSONObject>()

                        // 遍历orders数组
                        if (json.has("orders")) {
                            val orders = json.getJSONArray("orders")
                            Log.d(TAG, "orders count: ${orders.length()}")
                            for (i in 0 until orders.length()) {
                                val order = orders.getJSONObject(i)
                                // Missing coordinates become 0.0 and a missing order_type becomes
                                // "passenger", so later readers always find these keys.
                                if (!order.has("start_lat")) order.put("start_lat", 0.0)
                                if (!order.has("start_lng")) order.put("start_lng", 0.0)
                                if (!order.has("end_lat")) order.put("end_lat", 0.0)
                                if (!order.has("end_lng")) order.put("end_lng", 0.0)
                                if (!order.has("order_type")) order.put("order_type", "passenger")
                                // optString also returns numbers in string form, so both "12.5"
                                // and 12.5 end up as the double 12.5. A missing value or text such
                                // as "abc" becomes 0.0.
                                val distanceStr = order.optString("distance", "0")
                                val fareStr = order.optString("fare", "0")
                                try {
                                    order.put("distance", distanceStr.toDoubleOrNull() ?: 0.0)
                                    order.put("fare", fareStr.toDoubleOrNull() ?: 0.0)
                                } catch (e: Exception) {
                                    order.put("distance", 0.0)
                                    order.put("fare", 0.0)
                                }
                                ordersArray.add(order)
                            }
                        }

                        // checkLocationReporting must run after setOrders, because it reads the
                        // list that OrderManager now holds.
                        runOnUiThread {
                            OrderManager.setOrders(ordersArray)
                            checkLocationReporting()
                            Log.d(TAG, "activeOrders set: ${ordersArray.size} orders, details: ${ordersArray.map { it.optString("order_id") }}")
                        }
                    } else {
                        runOnUiThread {
                            OrderManager.setOrders(emptyList())
                        }
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                    Log.e(TAG, "loadActiveOrder error: ${e.message}")
                }
            }

            override fun onFailure(error: String) {
                Log.e(TAG, "loadActiveOrder failed: $error")
            }
        })
    }

    override fun onResume() {
        super.onResume()
    }

    private fun setUserOnline() {
        val passengerId = PassengerDataManager.getPassengerId()
        if (passengerId.isNotEmpty()) {
            ApiClient.updatePassengerSettings(passengerId, PassengerDataManager.getAutoConfirm(), object : ApiClient.ApiCallback {
                override fun onSuccess(response: String) {}
                override fun onFailure(error: String) {}
            })
        }
    }

    /**
     * The launcher is registered as a property initializer, so registration happens before the
     * activity starts, as registerForActivityResult requires. The grant results are ignored: the
     * battery step follows whether the user allowed or denied.
     */
    private val permissionLauncher = registerForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions()
    ) { _ ->
        requestBatteryOptimization()
    }

    /**
     * The result code is ignored. showMissingPermissionGuide checks the current state itself.
     */
    private val batteryLauncher = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { _ ->
        showMissingPermissionGuide()
    }

    /**
     * First step of the chain: runtime permissions, then the battery exemption, then the summary
     * dialog. Notification permission is requested only on API 33 and above, while fine location
     * is requested on any version when missing. When nothing is missing, the system dialog is
     * skipped and the chain continues directly.
     */
    private fun showPermissionGuide() {
        val permissions = mutableListOf<String>()
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS)
                != PackageManager.PERMISSION_GRANTED
            ) {
                permissions.add(Manifest.permission.POST_NOTIFICATIONS)
            }
        }
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)
            != PackageManager.PERMISSION_GRANTED
        ) {
            permissions.add(Manifest.permission.ACCESS_FINE_LOCATION)
        }
        if (permissions.isNotEmpty()) {
            permissionLauncher.launch(permissions.toTypedArray())
        } else {
            requestBatteryOptimization()
        }
    }

    /**
     * The system exemption prompt opens only when the app is not already exempt. If launching it
     * throws, or the app is already exempt, the chain goes straight to the summary.
     */
    private fun requestBatteryOptimization() {
        val pm = getSystemService(POWER_SERVICE) as PowerManager
        if (!pm.isIgnoringBatteryOptimizations(packageName)) {
            try {
                val intent = Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS)
                intent.data = android.net.Uri.parse("package:$packageName")
                batteryLauncher.launch(intent)
            } catch (e: Exception) {
                showMissingPermissionGuide()
            }
        } else {
            showMissingPermissionGuide()
        }
    }

    /**
     * Checks notification permission and the battery exemption again after the chain and lists
     * only those still missing. Location is not checked here. With nothing missing, no dialog is
     * shown. The positive button opens this app's system details page.
     */
    private fun showMissingPermissionGuide() {
        val missingItems = mutableListOf<String>()

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            if (androidx.core.content.ContextCompat.checkSelfPermission(this,
                    Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
                missingItems.add("① 通知权限 — 需要开启以接收行程单状态更新和聊天消息通知")
            }
        }
        val pm = getSystemService(Context.POWER_SERVICE) as PowerManager
        if (!pm.isIgnoringBatteryOptimizations(packageName)) {
            missingItems.add("② 后台运行权限 — 需要开启以保证通知服务正常运行")
        }

        if (missingItems.isEmpty()) return

        val message = "为了在后台正常接收行程单消息通知，" +
                "请在系统设置中开启以下功能配置：\n\n" +
                missingItems.joinToString("\n") +
                "\n\n部分手机还需额外关闭厂商电池优化策略如「省电策略」「耗电保护」「后台冻结」等开关。"

        AlertDialog.Builder(this)
            .setTitle("权限设置引导")
            .setMessage(message)
            .setPositiveButton("去设置") { _, _ ->
                val intent = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
                intent.data = android.net.Uri.parse("package:$packageName")
                startActivity(intent)
            }
            .setNegativeButton("稍后") { _, _ -> }
            .show()
    }

    /**
     * 检查是否有已确认的订单（confirmed / driver_en_route / driver_arrived / pickup_confirmed / in_progress）
     */
    private fun hasConfirmedOrder(): Boolean {
        // One matching order is enough. An order without a status reads as "" and matches none of
        // the values.
        return OrderManager.getOrders().any { order ->
            val status = order.optString("status", "")
            status == "confirmed" ||
            status == "driver_en_route" ||
            status == "driver_arrived" ||
            status == "pickup_confirmed" ||
            status == "in_progress"
        }
    }

    /**
     * 根据是否有已确认订单，启动/停止乘客位置上报
     */
    private fun checkLocationReporting() {
        val userId = PassengerDataManager.getPassengerId()
        // Called after each change this activity makes to OrderManager, so reporting follows the
        // current list. For example, an order moving to "completed" leaves no matching status and
        // reporting stops.
        if (hasConfirmedOrder()) {
            OrderGpsTracker.startLocationReporting(userId)
        } else {
            OrderGpsTracker.startLocationReporting("") // 停止上报
        }
    }

    /**
     * Pops a fragment back-stack entry if there is one. Otherwise it starts the launcher activity
     * by class name in this package; CLEAR_TOP with SINGLE_TOP reuses a running instance in the
     * task and closes the activities above it.
     */
    @Deprecated("Use OnBackPressedCallback instead")
    override fun onBackPressed() {
        if (supportFragmentManager.backStackEntryCount > 0) {
            supportFragmentManager.popBackStack()
        } else {
            val intent = Intent()
            intent.setClassName(packageName, "com.selderix.launcher.LauncherActivity")
            intent.flags = Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_CLEAR_TOP
            startActivity(intent)
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Paired with addListener in onCreate, so the shared client no longer calls back into a
        // destroyed activity.
        WebSocketClient.removeListener(this)
    }

    // WebSocketListener回调方法
    override fun onConnected() {
        Log.d(TAG, "WebSocket connected")
    }

    override fun onDisconnected() {
        Log.d(TAG, "WebSocket disconnected")
    }

    /**
     * The three cancellation statuses are handled first and return early, each running its own
     * location check. Every other status is written into the cached order, then gets
     * status-specific UI, then the location check at the end.
     */
    override fun onOrderStatusUpdate(orderId: String, status: String, message: String, orderJson: JSONObject?) {
        Log.d(TAG, "Order status update: orderId=$orderId, status=$status, message=$message")

        runOnUiThread {
            // 处理取消订单状态
            if (status == "cancelled_timeout") {
                // A timeout or a passenger cancellation removes the order. A driver cancellation,
                // below, keeps it.
                OrderManager.removeOrder(orderId)
                showFloatingMessage("行程单已超时取消")
                checkLocationReporting()
                return@runOnUiThread
            }
            if (status == "cancelled_by_driver") {
                // 重置订单状态为pending，并清空驾驶员信息
                OrderManager.ensureAndUpdateFields(orderId, JSONObject().apply {
                    put("status", "pending")
                    put("driver_id", "")
                    put("driver_name", "")
                    put("driver_phone", "")
                    put("driver_license", "")
                    put("vehicle_plate_number", "")
                    put("vehicle_brand", "")
                    put("vehicle_model", "")
                    put("vehicle_color", "")
                    put("request_message", "")
                })
                showFloatingMessage("驾驶员已取消行程单")
                checkLocationReporting()
                return@runOnUiThread
            }
            // 处理乘客取消订单状态
            if (status == "cancelled_by_passenger") {
                OrderManager.removeOrder(orderId)
                showFloatingMessage("行程单已取消")
                checkLocationReporting()
                return@runOnUiThread
            }

            // 更新订单的状态字段
            val incomingJson = JSONObject().apply {
                put("status", status)
            }
            // Written before the when, so the order_type lookup in driver_en_route reads the
            // already updated cached order.
            OrderManager.ensureAndUpdateFields(orderId, incomingJson)

            // 根据不同状态更新UI
            when (status) {
                "requested" -> {
                    // 显示新订单提示
                    if (message.isNotEmpty()) {
                        showFloatingMessage(message)
                    }
                }
                "driver_en_route" -> {
                    // 显示驾驶员接单提示
                    if (message.isNotEmpty()) {
                        showFloatingMessage(message)
                    }
                    // 获取驾驶员详情
                    val existingOrder = OrderManager.getOrderById(orderId)
                    // Falls back to "passenger" when the order is not cached or has no order_type.
                    val orderType = existingOrder?.optString("order_type", "passenger") ?: "passenger"
                    ApiClient.getOrderById(orderId, orderType, object : ApiClient.ApiCallback {
                        override fun onSuccess(response: String) {
                            try {
                                val json = JSONObject(response)
                                val success = json.optString("success") == "true"
                                if (success) {
                                    // If order_info arrives as a nested object, optString returns
                                    // its JSON text, which the next line parses the same way as a
                                    // string value.
                                    val orderInfoStr = json.optString("order_info")
                                    if (orderInfoStr.isNotEmpty()) {
                                        val orderInfo = JSONObject(orderInfoStr)
                                        // The fetched details are merged on the main thread. Parse
                                        // errors and request failures are ignored, so the order
                                        // keeps only its status update.
                                        runOnUiThread {
                                            OrderManager.updateOrderData(orderId, orderInfo)
                                        }
                                    }
                                }
                            } catch (e: Exception) {
                            }
                        }
                        override fun onFailure(error: String) {
                        }
                    })
                }
                "driver_arrived" -> {
                    // 司机已到达，悬浮框显示
                    showFloatingMessage("驾驶员已到达起点")
                }
                "in_progress" -> {
                    showFloatingMessage("行程已开始")
                }
                "completed" -> {
                    // 订单已完成 -> 提示评价
                    showFloatingMessage("行程已结束，请评价")
                    /**
                     * 订单完成时，打开 RatingActivity
                     * 直接通过 onOrderStatusUpdate 的 orderJson 参数获取费用数据
                     */
                    // The rating screen opens here only when orderJson carries success "true".
                    // Otherwise onOrderFinalFee can still open it, and the shared set keeps it to
                    // one opening.
                    if (orderJson != null) {
                        val success = orderJson.optString("success") == "true"
                        if (success) {
                            // 防止重复打开评价页面
                            if (!shownRatingOrders.contains(orderId)) {
                                shownRatingOrders.add(orderId)
                                // 从内部数据自动获取 driver_id
                                val cachedOrder = OrderManager.getOrderById(orderId)
                                // A cached order always wins, even when its driver_id is empty.
                                // For example, a cached order with driver_id "" passes "".
                                // orderJson's driver_id is used only when the order is not cached.
                                val driverId = cachedOrder?.optString("driver_id", "") ?: orderJson.optString("driver_id", "")
                                // Fee amounts and details are passed as strings, "0" when absent;
                                // fee_created_at defaults to "".
                                val intent = Intent(this@MainActivity, RatingActivity::class.java).apply {
                                    putExtra("order_id", orderId)
                                    putExtra("user_id", PassengerDataManager.getPassengerId())
                                    putExtra("driver_id", driverId)
                                    putExtra("order_type", "passenger")
                                    // 传递个人费用数据
                                    putExtra("fee_base_fare", orderJson.optString("fee_base_fare", "0"))
                                    putExtra("fee_pickup_base_fare", orderJson.optString("fee_pickup_base_fare", "0"))
                                    putExtra("fee_pickup_distance_fare", orderJson.optString("fee_pickup_distance_fare", "0"))
                                    putExtra("fee_pickup_idle_fare", orderJson.optString("fee_pickup_idle_fare", "0"))
                                    putExtra("fee_trip_idle_fare", orderJson.optString("fee_trip_idle_fare", "0"))
                                    putExtra("fee_trip_mileage_fare", orderJson.optString("fee_trip_mileage_fare", "0"))
                                    putExtra("total_fare", orderJson.optString("total_fare", "0"))
                                    // 传递费用明细数据
                                    putExtra("fee_pickup_fee_distance", orderJson.optString("fee_pickup_fee_distance", "0"))
                                    putExtra("fee_pickup_idle_times", orderJson.optString("fee_pickup_idle_times", "0"))
                                    putExtra("fee_trip_fee_mileage", orderJson.optString("fee_trip_fee_mileage", "0"))
                                    putExtra("fee_trip_idle_times", orderJson.optString("fee_trip_idle_times", "0"))
                                    putExtra("fee_created_at", orderJson.optString("fee_created_at", ""))
                                }
                                startActivity(intent)
                            }
                        }
                    }
                }
                else -> {
                    if (message.isNotEmpty()) {
                        showFloatingMessage("行程单状态更新: $message")
                    }
                }
            }
            // Runs after every status that is not a cancellation, so, for example, driver_en_route
            // starts reporting with the passenger id.
            checkLocationReporting()
        }
    }

    /**
     * Only forwards the position to the tracker on the main thread; the order's data is not
     * changed here.
     */
    override fun onDriverLocationUpdate(orderId: String, lat: Double, lng: Double) {
        runOnUiThread {
            OrderGpsTracker.updateDriverLocation(orderId, lat, lng)
        }
    }

    override fun onGeoAlert(orderId: String, alertLevel: Int, distanceMeters: Double, message: String) {
        runOnUiThread {
            showFloatingMessage(message)
        }
    }

    /**
     * Opens the rating screen from the fee payload without the success check used in the
     * "completed" status path. The shared set still limits it to one opening per order.
     */
    override fun onOrderFinalFee(orderId: String, feeJson: JSONObject) {
        runOnUiThread {
            // 只打开一次
            if (shownRatingOrders.contains(orderId)) return@runOnUiThread
            shownRatingOrders.add(orderId)

            // 自动从内部数据获取 driver_id
            val cachedOrder = OrderManager.getOrderById(orderId)
            // Same rule as the status path: a cached order's driver_id is used even when empty,
            // and feeJson's value only when the order is not cached.
            val driverId = cachedOrder?.optString("driver_id", "") ?: feeJson.optString("driver_id", "")
            val intent = Intent(this@MainActivity, RatingActivity::class.java).apply {
                putExtra("order_id", orderId)
                putExtra("user_id", PassengerDataManager.getPassengerId())
                putExtra("driver_id", driverId)
                putExtra("order_type", "passenger")
                putExtra("fee_base_fare", feeJson.optString("fee_base_fare", "0"))
                putExtra("fee_pickup_base_fare", feeJson.optString("fee_pickup_base_fare", "0"))
                putExtra("fee_pickup_distance_fare", feeJson.optString("fee_pickup_distance_fare", "0"))
                putExtra("fee_pickup_idle_fare", feeJson.optString("fee_pickup_idle_fare", "0"))
                putExtra("fee_trip_idle_fare", feeJson.optString("fee_trip_idle_fare", "0"))
                putExtra("fee_trip_mileage_fare", feeJson.optString("fee_trip_mileage_fare", "0"))
                putExtra("total_fare", feeJson.optString("total_fare", "0"))
                putExtra("fee_pickup_fee_distance", feeJson.optString("fee_pickup_fee_distance", "0"))
                putExtra("fee_pickup_idle_times", feeJson.optString("fee_pickup_idle_times", "0"))
                putExtra("fee_trip_fee_mileage", feeJson.optString("fee_trip_fee_mileage", "0"))
                putExtra("fee_trip_idle_times", feeJson.optString("fee_trip_idle_times", "0"))
                putExtra("fee_created_at", feeJson.optString("fee_created_at", ""))
            }
            startActivity(intent)
        }
    }

    /**
     * Uses OrderManager's confirming set as a lock per order: add returns false when the id is
     * already present, and the call then stops. Every later exit releases the id again: an empty
     * driverId, a server success or a server failure.
     */
    private fun autoConfirmOrder(orderId: String, orderType: String, driverId: String) {
        // 防重复：正在确认中的 orderId 不再处理
        if (!OrderManager.getConfirmingOrderIds().add(orderId)) {
            return
        }

        Log.d(TAG, "Auto-confirming order: $orderId")
        if (driverId.isEmpty()) {
            Log.e(TAG, "Auto-confirm failed: driverId is empty")
            OrderManager.getConfirmingOrderIds().remove(orderId)
            return
        }

        ApiClient.confirmOrder(orderId, orderType, PassengerDataManager.getPassengerId(), driverId, object : ApiClient.ApiCallback {
            override fun onSuccess(response: String) {
                Log.d(TAG, "Auto-confirm response: $response")
                runOnUiThread {
                    OrderManager.getConfirmingOrderIds().remove(orderId)
                    try {
                        val json = JSONObject(response)
                        // 需要人工确认时，先更新订单数据
                        val needConfirm = json.optString("need_confirm") == "true"
                        if (needConfirm) {
                            OrderManager.updateOrderData(orderId, json)
                        }
                    } catch (e: Exception) {
                    }
                    // 将订单状态设为已确认
                    OrderManager.updateOrderStatus(orderId, "confirmed")
                }
            }
            override fun onFailure(error: String) {
                Log.e(TAG, "Auto-confirm failed: $error")
                runOnUiThread {
                    OrderManager.getConfirmingOrderIds().remove(orderId)
                }
            }
        })
    }

    /**
     * Each call adds a new view through the activity's WindowManager with the default application
     * window type. Messages shown close together stack at the same spot. y = 200 is a pixel offset
     * up from the bottom, and FLAG_NOT_FOCUSABLE leaves key input with the activity.
     */
    private fun showFloatingMessage(message: String) {
        val floatingView = layoutInflater.inflate(R.layout.passenger_floating_message, null)
        val textView = floatingView.findViewById<TextView>(R.id.floatingMessageText)
        textView.text = message

        val layoutParams = WindowManager.LayoutParams().apply {
            width = WindowManager.LayoutParams.MATCH_PARENT
            height = WindowManager.LayoutParams.WRAP_CONTENT
            gravity = Gravity.BOTTOM
            y = 200
            flags = WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN or
                    WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
        }

        val windowManager = getSystemService(Context.WINDOW_SERVICE) as WindowManager
        // Each added view is removed by the handler below after 3000 ms; a failed removal is only
        // logged.
        windowManager.addView(floatingView, layoutParams)

        // 3秒后自动移除
        Handler(Looper.getMainLooper()).postDelayed({
            try {
                windowManager.removeView(floatingView)
            } catch (e: Exception) {
                Log.e(TAG, "Failed to remove floating view: ${e.message}")
            }
        }, 3000)
    }

    /**
     * Does nothing unless auto-confirm is enabled. A missing driver_id reaches autoConfirmOrder as
     * "", which releases the order at once without a request.
     */
    override fun onDriverRequestInfo(orderId: String, driverInfo: JSONObject) {
        Log.d(TAG, "Driver request info: orderId=$orderId, driverInfo=$driverInfo")

        // 检查是否开启自动确认
        if (!PassengerDataManager.getAutoConfirm()) {
            return
        }

        val orderType = driverInfo.optString("order_type", "passenger")
        val driverId = driverInfo.optString("driver_id", "")
        autoConfirmOrder(orderId, orderType, driverId)
    }

    private fun calculateDistance(lat1: Double, lng1: Double, lat2: Double, lng2: Double): Double {
        val R = 6371.0
        val dLat = Math.toRadians(lat2 - lat1)
        val dLng = Math.toRadians(lng2 - lng1)
        val a = Math.sin(dLat / 2) * Math.sin(dLat / 2) +
                Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) *
                Math.sin(dLng / 2) * Math.sin(dLng / 2)
        val c = 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a))
        return R * c
    }

    /**
     * Only logs; chat messages do not change any state here.
     */
    override fun onChatMessage(orderId: String, senderId: String, senderName: String, content: String, senderType: String) {
        Log.d(TAG, "Chat message: orderId=$orderId, sender=$senderName, content=$content")
    }

    override fun onError(error: String) {
        Log.e(TAG, "WebSocket error: $error")
    }

    /**
     * Ignores both arguments and only shows the offline notice.
     */
    override fun onPeerDisconnected(userId: String, orderId: String) {
        runOnUiThread { showFloatingMessage("驾驶员已离线") }
    }

    /**
     * Disconnects the socket and stops the service before it opens LoginActivity. NEW_TASK with
     * CLEAR_TASK clears the existing task, so Back does not return to this screen. The message is
     * handed over as an extra.
     */
    override fun onForceLogout(message: String) {
        runOnUiThread {
            WebSocketClient.disconnect()
            WebSocketService.stop(this@MainActivity)
            val intent = Intent(this@MainActivity, LoginActivity::class.java).apply {
                flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
                putExtra("force_logout_message", message)
            }
            startActivity(intent)
        }
    }

    /**
     * Clears the order list on the main thread. Unlike loadActiveOrder, it does not re-run
     * checkLocationReporting.
     */
    override fun onNoOrder() {
        runOnUiThread {
            OrderManager.setOrders(emptyList())
        }
    }
}
