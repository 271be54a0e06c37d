/*
 * Keeps an in-memory list of orders as JSON objects, matched by their "order_id" field, together
 * with the index of the active order and a set of registered listeners. Each mutating call edits
 * the list in place, adjusts the index, and then pushes a copy of the list plus the index to every
 * listener in turn. Code that edits an order object it already holds can trigger the same push
 * with notifyOrdersChanged. The index starts at 0 and drops to -1 only when the list is replaced
 * with an empty one or emptied by removal. A separate set of order IDs under confirmation is
 * handed out by reference, so callers change it directly.
 */
package com.selderix.passenger

/**
 * 订单管理器 - 单例
 * 负责：订单列表管理、当前活跃订单索引、监听回调通知
 *
 * 职责：
 * - 维护订单列表
 * - 追踪当前活跃订单索引
 * - 当数据变化时通知监听器（仅通知，不直接调用UI方法）
 */
object OrderManager {

    // 订单数据监听器接口
    interface OrderDataListener {
        /**
         * 订单数据变化回调
         * @param orders 最新的订单列表
         * @param currentIndex 当前活跃订单索引
         */
        fun onOrdersChanged(orders: List<org.json.JSONObject>, currentIndex: Int)
    }

    // 订单列表
    private val _orders = mutableListOf<org.json.JSONObject>()

    // 当前活跃订单索引
    private var currentIndex = 0

    // 监听器集合（使用 LinkedHashSet 保证添加顺序）
    private val listeners = mutableSetOf<OrderDataListener>()

    /**
     * 添加监听器
     */
    fun addListener(listener: OrderDataListener) {
        // Adding a listener that is already registered has no effect, so it is still called once
        // per change.
        listeners.add(listener)
    }

    /**
     * 移除监听器
     */
    fun removeListener(listener: OrderDataListener) {
        listeners.remove(listener)
    }

    /**
     * 设置订单列表（全量替换）
     */
    fun setOrders(orders: List<org.json.JSONObject>) {
        _orders.clear()
        _orders.addAll(orders)
        // Any replacement resets the active order to the first entry, even if the previously
        // active order is still in the new list.
        currentIndex = if (_orders.isNotEmpty()) 0 else -1
        notifyListeners()
    }

    /**
     * 添加订单
     */
    fun addOrder(order: org.json.JSONObject) {
        _orders.add(order)
        // This only lifts -1 back to 0; an existing index keeps pointing at the same position.
        if (currentIndex < 0) currentIndex = 0
        notifyListeners()
    }

    /**
     * 删除订单
     */
    fun removeOrder(orderId: String) {
        // Every order with this ID is removed, including duplicates; an unknown ID removes nothing
        // but still notifies listeners.
        _orders.removeAll { it.optString("order_id") == orderId }
        // This clamps the index into range. For example, with 3 orders and index 2, removing the
        // last order leaves size 2 and index 1; removing all orders leaves -1.
        if (currentIndex >= _orders.size) currentIndex = _orders.size - 1
        notifyListeners()
    }

    /**
     * 确保订单存在并更新其字段
     * 如果订单不存在则先创建基本对象，然后更新
     * @param orderId 订单ID
     * @param fields 要更新的字段（JSONObject包含键值对）
     */
    @Throws(org.json.JSONException::class)
    fun ensureAndUpdateFields(orderId: String, fields: org.json.JSONObject) {
        val index = _orders.indexOfFirst { it.optString("order_id") == orderId }
        if (index >= 0) {
            val order = _orders[index]
            // Each key in fields overwrites the same key on the order, including "order_id" if
            // fields carries it; keys absent from fields are kept.
            fields.keys().forEach { key ->
                order.put(key, fields.get(key))
            }
        } else {
            // 创建新订单
            val newOrder = org.json.JSONObject().apply {
                // The ID is written first, so an "order_id" entry in fields would replace it.
                put("order_id", orderId)
                fields.keys().forEach { key ->
                    put(key, fields.get(key))
                }
            }
            _orders.add(newOrder)
            if (currentIndex < 0) currentIndex = 0
        }
        // Listeners are notified whether the order was updated or newly created.
        notifyListeners()
    }

    /**
     * 更新订单字段
     * @param orderId 订单ID
     * @param newData 要更新的字段（JSONObject包含键值对）
     */
    fun updateOrderData(orderId: String, newData: org.json.JSONObject) {
        val index = _orders.indexOfFirst { it.optString("order_id") == orderId }
        if (index >= 0) {
            val order = _orders[index]
            newData.keys().forEach { key ->
                order.put(key, newData.get(key))
            }
            // An unknown ID changes nothing and sends no notification, unlike
            // ensureAndUpdateFields, which creates the order.
            notifyListeners()
        }
    }
    /**
     * 清除订单的司机信息字段
     * @param orderId 订单ID
     */
    @Throws(org.json.JSONException::class)
    fun clearOrderDriverFields(orderId: String) {
        val index = _orders.indexOfFirst { it.optString("order_id") == orderId }
        if (index >= 0) {
            val order = _orders[index]
            // The driver and vehicle fields are set to empty strings rather than removed, so the
            // keys stay present and optString reads "".
            order.put("driver_id", "")
            order.put("driver_name", "")
            order.put("driver_phone", "")
            order.put("driver_license", "")
            order.put("vehicle_plate_number", "")
            order.put("vehicle_brand", "")
            order.put("vehicle_model", "")
            order.put("vehicle_color", "")
            order.put("request_message", "")
            notifyListeners()
        }
    }
    /**
     * 确保订单存在（不存在则创建）
     */
    fun ensureOrderExists(orderId: String, status: String) {
        val index = _orders.indexOfFirst { it.optString("order_id") == orderId }
        // An existing order is left untouched, its status is not overwritten, and no notification
        // is sent.
        if (index < 0) {
            val newOrder = org.json.JSONObject().apply {
                put("order_id", orderId)
                put("status", status)
            }
            _orders.add(newOrder)
            if (currentIndex < 0) currentIndex = 0
            notifyListeners()
        }
    }

    /**
     * 更新订单状态
     * @return 更新是否成功
     */
    fun updateOrderStatus(orderId: String, newStatus: String): Boolean {
        val index = _orders.indexOfFirst { it.optString("order_id") == orderId }
        if (index >= 0) {
            // Only the first order with a matching ID is changed.
            _orders[index].put("status", newStatus)
            notifyListeners()
            return true
        }
        return false
    }

    /**
     * 根据订单ID获取订单
     */
    fun getOrderById(orderId: String): org.json.JSONObject? {
        // The returned object is the stored one, so edits to it reach listeners only after
        // notifyOrdersChanged.
        return _orders.find { it.optString("order_id") == orderId }
    }

    /**
     * 通知订单数据已更新
     */
    fun notifyOrdersChanged() {
        notifyListeners()
    }

    /**
     * 通知所有监听器
     */
    private fun notifyListeners() {
        android.util.Log.d("OrderManager", "notifyListeners: ${_orders.size} orders, currentIndex=$currentIndex, listenerCount=${listeners.size}")
        for (listener in listeners) {
            // Each listener gets its own list copy, but the JSON objects inside it are shared with
            // the manager.
            listener.onOrdersChanged(_orders.toList(), currentIndex)
        }
    }

    // === 正在确认中的订单追踪 ===
    /**
     * 正在确认中的订单ID集合
     */
    private val confirmingOrderIds: MutableSet<String> = mutableSetOf()

    /**
     * 获取正在确认中的订单ID集合
     */
    fun getConfirmingOrderIds(): MutableSet<String> = confirmingOrderIds

    /**
     * 获取当前活跃订单索引
     */
    fun getCurrentIndex(): Int = currentIndex

    /**
     * 获取订单列表（只读）
     */
    fun getOrders(): List<org.json.JSONObject> = _orders
}
