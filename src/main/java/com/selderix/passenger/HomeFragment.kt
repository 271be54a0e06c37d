/*
 * Drives the home screen where a passenger builds and publishes a trip order and sees their active
 * orders. Address search or the device location fills the start and end coordinates, and each fill
 * calls calculateRoute, which does nothing until both ends are set. A route result feeds
 * updateFareEstimate, which also reruns when order type, vehicle type, passenger count or cargo
 * weight change. submitOrder checks the form and opens a confirmation dialog whose publish button
 * leads to publishOrder and ApiClient.createPassengerOrder. The banner area is rebuilt on
 * OrderManager and OrderGpsTracker notifications registered in onViewCreated and removed in
 * onDestroyView, so those two must stay paired.
 */
package com.selderix.passenger

import android.app.DatePickerDialog
import android.app.TimePickerDialog
import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.RadioGroup
import android.widget.Spinner
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.Fragment
import com.selderix.passenger.map.AMapAdapter
import com.selderix.passenger.map.MapConfig
import com.selderix.passenger.map.MapModule
import com.selderix.passenger.map.PoiInfo
import com.selderix.passenger.map.RouteInfo
import com.selderix.passenger.map.TiandituAdapter
import com.selderix.passenger.map.VehicleRouteParams
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import kotlin.jvm.internal.Ref
import org.json.JSONObject

/**
 * 首页：发布行程单表单（底部面板）+ 进行中行程单横幅。
 * 监听 OrderManager（横幅重绘）与 OrderGpsTracker（距离横幅）。
 */
class HomeFragment : Fragment(), OrderManager.OrderDataListener, OrderGpsTracker.GpsTrackerListener {

    /**
     * One entry from the server's vehicle_types list; typeName is both the spinner label and the
     * value sent to routing, quoting and order creation.
     */
    class VehicleType(val typeName: String)

    lateinit var bottomSheet: View
    /**
     * Public so the companion's publishOrder can disable it before the create request goes out.
     */
    lateinit var submitOrderButton: Button
    /**
     * Coordinates of the chosen start and end, read directly by publishOrder; hasStart and hasEnd
     * treat a pair of exactly 0.0, 0.0 as not chosen yet.
     */
    var startLat = 0.0
    var startLng = 0.0
    var endLat = 0.0
    var endLng = 0.0
    // 路线时长（秒）
    var routeDuration = 0L
    /**
     * Read from PassengerDataManager in onViewCreated and stays empty until then.
     */
    var passengerId = ""

    private lateinit var startLocationEditText: EditText
    private lateinit var endLocationEditText: EditText
    private lateinit var distanceText: TextView
    private lateinit var durationText: TextView
    private lateinit var fareEstimateText: TextView
    private lateinit var vehicleTypeSpinner: Spinner
    private lateinit var orderTypeRadioGroup: RadioGroup
    private lateinit var passengerInfoLayout: LinearLayout
    private lateinit var passengerCountEditText: EditText
    private lateinit var cargoInfoLayout: LinearLayout
    private lateinit var cargoLengthEditText: EditText
    private lateinit var cargoWidthEditText: EditText
    private lateinit var cargoHeightEditText: EditText
    private lateinit var cargoWeightEditText: EditText
    private lateinit var remarkEditText: EditText
    private lateinit var orderModeRadioGroup: RadioGroup
    private lateinit var reservationTimeEditText: EditText
    private lateinit var orderBannerContainer: LinearLayout
    private lateinit var bannerStatusIcon: ImageView
    private lateinit var bannerDistanceText: TextView

    private lateinit var mapModule: MapModule
    /**
     * Kept in the same order as the spinner adapter's labels, so the spinner position indexes
     * straight into this list.
     */
    private val vehicleTypes = mutableListOf<VehicleType>()
    // 路线距离（米）与直线距离（米）
    private var distance = 0L
    /**
     * Computed locally in calculateRoute and carried into the order next to the route distance.
     */
    private var haversineDistance = 0L
    // 预约出发时间（yyyy-MM-dd HH:mm:ss）
    private var reservationTime = ""
    // 最近一次询价的序号：只显示最新询价的回复
    private var fareQuoteRequest = 0

    companion object {
        /**
         * A getter, so every access builds a new SimpleDateFormat and no formatter instance is
         * shared between callers.
         */
        private val timeFormat get() = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault())

        fun newInstance() = HomeFragment()

        /** 行程单类型的显示名（首页横幅与历史详情共用） */
        fun orderTypeText(orderType: String) = when (orderType) {
            "cargo" -> "载货"
            "mixed" -> "人货混装"
            else -> "载客"
        }

        /**
         * 确认对话框的"发布"按钮调用：实时单的出发时间取点击时刻，按钮禁用到服务端回复为止。
         */
        fun publishOrder(
            startTime: Ref.ObjectRef<String>, isRealOrder: Boolean, fragment: HomeFragment, orderType: String,
            startLocation: String, endLocation: String, vehicleType: VehicleType, passengerCount: Int,
            cargoLength: Float, cargoWidth: Float, cargoHeight: Float, cargoWeight: Float, remark: String,
            distance: Long, haversineDistance: Long, dialog: DialogInterface, which: Int
        ) {
            // The holder is the same object later handed to HomeFragmentSubmitOrderCallback, so
            // the time written here is what both the request and that callback receive.
            if (isRealOrder) {
                startTime.element = timeFormat.format(Date())
            }
            fragment.submitOrderButton.isEnabled = false
            // Coordinates are read from the fragment at click time, while address texts, counts,
            // sizes and distances were captured when the dialog was built.
            ApiClient.createPassengerOrder(
                fragment.passengerId, startLocation, fragment.startLat, fragment.startLng,
                endLocation, fragment.endLat, fragment.endLng, orderType, vehicleType.typeName,
                passengerCount, cargoLength, cargoWidth, cargoHeight, cargoWeight,
                startTime.element, isRealOrder, remark, distance,
                callback = HomeFragmentSubmitOrderCallback(
                    fragment, orderType, startLocation, endLocation, distance, startTime, vehicleType,
                    passengerCount, cargoLength, cargoWidth, cargoHeight, cargoWeight, isRealOrder,
                    remark, haversineDistance
                )
            )
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.passenger_fragment_home, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        passengerId = PassengerDataManager.getPassengerId()

        bottomSheet = view.findViewById(R.id.bottomSheet)
        submitOrderButton = view.findViewById(R.id.submitOrderButton)
        startLocationEditText = view.findViewById(R.id.startLocationEditText)
        endLocationEditText = view.findViewById(R.id.endLocationEditText)
        distanceText = view.findViewById(R.id.distanceText)
        durationText = view.findViewById(R.id.durationText)
        fareEstimateText = view.findViewById(R.id.fareEstimateText)
        vehicleTypeSpinner = view.findViewById(R.id.vehicleTypeSpinner)
        orderTypeRadioGroup = view.findViewById(R.id.orderTypeRadioGroup)
        passengerInfoLayout = view.findViewById(R.id.passengerInfoLayout)
        passengerCountEditText = view.findViewById(R.id.passengerCountEditText)
        cargoInfoLayout = view.findViewById(R.id.cargoInfoLayout)
        cargoLengthEditText = view.findViewById(R.id.cargoLengthEditText)
        cargoWidthEditText = view.findViewById(R.id.cargoWidthEditText)
        cargoHeightEditText = view.findViewById(R.id.cargoHeightEditText)
        cargoWeightEditText = view.findViewById(R.id.cargoWeightEditText)
        remarkEditText = view.findViewById(R.id.remarkEditText)
        orderModeRadioGroup = view.findViewById(R.id.orderModeRadioGroup)
        reservationTimeEditText = view.findViewById(R.id.reservationTimeEditText)
        orderBannerContainer = view.findViewById(R.id.orderBannerContainer)
        bannerStatusIcon = view.findViewById(R.id.bannerStatusIcon)
        bannerDistanceText = view.findViewById(R.id.bannerDistanceText)

        // 按 MapConfig 选择地图服务
        val config = MapConfig(requireContext())
        // Tianditu is used only when the configured provider matches exactly; any other value
        // falls back to AMap. initialize runs once here and destroy once in onDestroyView.
        mapModule = if (config.provider == MapConfig.PROVIDER_TIANDITU) {
            TiandituAdapter(requireContext(), config.tiandituKey)
        } else {
            AMapAdapter(requireContext(), config.amapKey)
        }
        mapModule.initialize()

        view.findViewById<Button>(R.id.startMapPickBtn).setOnClickListener { searchAddress(true) }
        view.findViewById<Button>(R.id.endMapPickBtn).setOnClickListener { searchAddress(false) }
        view.findViewById<Button>(R.id.myLocationButton).setOnClickListener { useCurrentLocation() }

        // Passenger shows only the passenger count, cargo only the cargo fields, mixed shows both;
        // the fare is requoted because the order type is part of the price request.
        orderTypeRadioGroup.setOnCheckedChangeListener { _, _ ->
            val type = getOrderType()
            passengerInfoLayout.visibility = if (type != "cargo") View.VISIBLE else View.GONE
            cargoInfoLayout.visibility = if (type != "passenger") View.VISIBLE else View.GONE
            updateFareEstimate()
        }
        // The time field is shown only in reservation mode; a reservationTime already picked is
        // kept when switching back and forth.
        orderModeRadioGroup.setOnCheckedChangeListener { _, checkedId ->
            reservationTimeEditText.visibility = if (checkedId == R.id.reservationRadio) View.VISIBLE else View.GONE
        }
        reservationTimeEditText.setOnClickListener { pickReservationTime() }
        // Changing the vehicle only requotes the fare against the existing route distance.
        vehicleTypeSpinner.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: AdapterView<*>?, v: View?, position: Int, id: Long) {
                updateFareEstimate()
            }
            override fun onNothingSelected(parent: AdapterView<*>?) {}
        }
        // 乘车人数、货物重量变化时重新询价
        val fareInputWatcher = object : android.text.TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: android.text.Editable?) = updateFareEstimate()
        }
        passengerCountEditText.addTextChangedListener(fareInputWatcher)
        cargoWeightEditText.addTextChangedListener(fareInputWatcher)
        submitOrderButton.setOnClickListener { submitOrder() }

        // The spinner stays empty until this request returns, so submitOrder and
        // updateFareEstimate stop early until then.
        loadVehicleTypes()

        // Listeners are added after the views are bound because both callbacks touch banner views;
        // the two direct calls then paint the current state without waiting for a change.
        OrderManager.addListener(this)
        OrderGpsTracker.addListener(this)
        showAllOrderBanners()
        refreshDistanceBanner()
    }

    override fun onDestroyView() {
        OrderManager.removeListener(this)
        OrderGpsTracker.removeListener(this)
        // Removing the listeners keeps OrderManager and OrderGpsTracker from calling into views
        // that are being released.
        mapModule.destroy()
        super.onDestroyView()
    }

    override fun onOrdersChanged(orders: List<JSONObject>, currentIndex: Int) {
        showAllOrderBanners()
        refreshDistanceBanner()
    }

    /**
     * The passenger's own position is not shown here; only driver distance updates refresh the
     * banner.
     */
    override fun onPassengerLocationUpdate(lat: Double, lng: Double) {}

    override fun onDriverDistanceUpdate(orderId: String) {
        refreshDistanceBanner()
    }

    private fun toast(message: String) {
        // context is null once the fragment is detached, and the message is then dropped.
        context?.let { Toast.makeText(it, message, Toast.LENGTH_SHORT).show() }
    }

    /**
     * No checked button, or any other id, counts as a passenger order.
     */
    private fun getOrderType(): String = when (orderTypeRadioGroup.checkedRadioButtonId) {
        R.id.cargoRadio -> "cargo"
        R.id.passengerCargoRadio -> "mixed"
        else -> "passenger"
    }

    /**
     * Returns null when the list is empty or the spinner has no selection, since its position is
     * then out of range, for example -1.
     */
    private fun selectedVehicleType(): VehicleType? =
        vehicleTypes.getOrNull(vehicleTypeSpinner.selectedItemPosition)

    private fun loadVehicleTypes() {
        ApiClient.getVehicleTypes(object : ApiClient.ApiCallback {
            override fun onSuccess(response: String) {
                // activity is null after detach, so a late reply is discarded.
                activity?.runOnUiThread {
                    try {
                        val json = JSONObject(response)
                        // A reply without vehicle_types leaves the previous list and adapter as
                        // they were.
                        val array = json.optJSONArray("vehicle_types") ?: return@runOnUiThread
                        vehicleTypes.clear()
                        for (i in 0 until array.length()) {
                            vehicleTypes.add(VehicleType(array.getJSONObject(i).optString("type_name")))
                        }
                        // Labels are mapped from vehicleTypes in order, which keeps spinner
                        // positions aligned with list indexes.
                        val adapter = ArrayAdapter(requireContext(), R.layout.spinner_item_black, vehicleTypes.map { it.typeName })
                        adapter.setDropDownViewResource(R.layout.spinner_dropdown_black)
                        vehicleTypeSpinner.adapter = adapter
                    } catch (e: Exception) {
                        toast("车型数据解析失败")
                    }
                }
            }

            override fun onFailure(error: String) {
                activity?.runOnUiThread { toast(error) }
            }
        })
    }

    /**
     * 输入框中的关键字 -> 地图搜索 -> 弹出候选列表，选中后写入地址与坐标
     */
    private fun searchAddress(isStart: Boolean) {
        val editText = if (isStart) startLocationEditText else endLocationEditText
        val keyword = editText.text.toString().trim()
        // Empty or whitespace-only input never reaches the map service.
        if (keyword.isEmpty()) {
            toast("请输入地址关键字")
            return
        }
        mapModule.searchAddress(keyword, null, object : MapModule.SearchCallback {
            override fun onSearchResult(results: List<PoiInfo>) {
                // The search answers later; a result arriving after the fragment is detached is
                // ignored.
                if (!isAdded) return
                if (results.isEmpty()) {
                    toast("未找到相关地址")
                    return
                }
                // The picked place replaces the typed keyword and only the matching end's
                // coordinates, then the route is retried, which needs both ends set.
                showAddressPicker(results) { poi ->
                    editText.setText(poi.name)
                    if (isStart) {
                        startLat = poi.latitude
                        startLng = poi.longitude
                    } else {
                        endLat = poi.latitude
                        endLng = poi.longitude
                    }
                    calculateRoute()
                }
            }

            override fun onSearchError(error: String) {
                toast(error)
            }
        })
    }

    private fun showAddressPicker(results: List<PoiInfo>, onPick: (PoiInfo) -> Unit) {
        val popupView = layoutInflater.inflate(R.layout.popup_address_search, null)
        val listView = popupView.findViewById<ListView>(R.id.searchResultsList)
        // Each row reads name（address）, or just the name when the address is empty; rows keep the
        // order of results, so the clicked position indexes results directly.
        listView.adapter = ArrayAdapter(
            requireContext(), R.layout.spinner_dropdown_black,
            results.map { if (it.address.isNotEmpty()) "${it.name}（${it.address}）" else it.name }
        )
        val dialog = AlertDialog.Builder(requireContext())
            .setTitle("选择地址")
            .setView(popupView)
            .setNegativeButton("取消", null)
            .show()
        // The dialog is dismissed before onPick, so the handler updates the form with the dialog
        // already gone.
        listView.setOnItemClickListener { _, _, position, _ ->
            dialog.dismiss()
            onPick(results[position])
        }
    }

    /**
     * 起点取当前位置，地址为空时再逆地理编码
     */
    private fun useCurrentLocation() {
        // Only the start point is taken from the device location.
        mapModule.getCurrentLocation(object : MapModule.LocationCallback {
            override fun onLocationResult(lat: Double, lng: Double, address: String?) {
                if (!isAdded) return
                // Coordinates are stored before any address is known, so if reverse geocoding then
                // fails, the start counts as chosen while the text field keeps its old value.
                startLat = lat
                startLng = lng
                if (!address.isNullOrEmpty()) {
                    startLocationEditText.setText(address)
                    calculateRoute()
                    return
                }
                // A null or empty address triggers a second lookup; the route is calculated only
                // after some address text has been set.
                mapModule.reverseGeocode(lat, lng, object : MapModule.ReverseGeocodeCallback {
                    override fun onResult(address: String) {
                        if (!isAdded) return
                        startLocationEditText.setText(address)
                        calculateRoute()
                    }

                    override fun onError(error: String) {
                        toast(error)
                    }
                })
            }

            override fun onLocationError(error: String) {
                toast(error)
            }
        })
    }

    /**
     * A point counts as set when either coordinate is non-zero.
     */
    private fun hasStart() = startLat != 0.0 || startLng != 0.0
    private fun hasEnd() = endLat != 0.0 || endLng != 0.0

    private fun calculateRoute() {
        if (!hasStart() || !hasEnd()) return
        // The straight-line distance is kept even if routing then fails, in which case distance
        // and routeDuration keep their previous values.
        haversineDistance = OrderGpsTracker.calculateHaversineDistanceMeters(startLat, startLng, endLat, endLng).toLong()
        // With no vehicle selected yet the routing request gets an empty type name.
        val params = VehicleRouteParams("driving", selectedVehicleType()?.typeName ?: "")
        mapModule.calculateRoute(startLat, startLng, endLat, endLng, params, object : MapModule.RouteCallback {
            override fun onRouteResult(routeInfo: RouteInfo) {
                if (!isAdded) return
                distance = routeInfo.distance
                routeDuration = routeInfo.duration
                // distance is metres and duration seconds: 12345 m shows as 12.3公里, and 1850 s as
                // 30分钟 because integer division drops the remainder.
                distanceText.text = "距离: ${String.format("%.1f", distance / 1000.0)}公里"
                durationText.text = "预计: ${routeDuration / 60}分钟"
                updateFareEstimate()
            }

            override fun onRouteError(error: String) {
                toast(error)
            }
        })
    }

    private fun updateFareEstimate() {
        // No quote is requested before a vehicle type is loaded and a route distance above zero
        // exists.
        val vehicleType = selectedVehicleType() ?: return
        if (distance <= 0) return
        val orderType = getOrderType()
        // Fields hidden for the current order type count as 0, and blank or non-numeric input also
        // becomes 0 instead of blocking the quote.
        val passengerCount = if (orderType != "cargo") passengerCountEditText.text.toString().toIntOrNull() ?: 0 else 0
        val cargoWeight = if (orderType != "passenger") cargoWeightEditText.text.toString().toFloatOrNull() ?: 0f else 0f
        // Every call takes a new sequence number: with quotes 1 and 2 in flight, a late reply to 1
        // no longer equals fareQuoteRequest 2 and is dropped, both on success and failure.
        val request = ++fareQuoteRequest
        ApiClient.getPriceQuote(distance, vehicleType.typeName, orderType, cargoWeight, passengerCount, object : ApiClient.ApiCallback {
            override fun onSuccess(response: String) {
                activity?.runOnUiThread {
                    if (request != fareQuoteRequest) return@runOnUiThread
                    try {
                        val json = JSONObject(response)
                        // optString turns a JSON boolean true into "true", so the flag may arrive
                        // as a boolean or a string.
                        if (json.optString("success") == "true") {
                            fareEstimateText.text = "预估费用: ¥${String.format("%.1f", json.optDouble("fare", 0.0))}"
                        } else {
                            fareEstimateText.text = json.optString("message", "获取价格失败")
                        }
                    } catch (e: Exception) {
                        fareEstimateText.text = "获取价格失败"
                    }
                }
            }

            override fun onFailure(error: String) {
                activity?.runOnUiThread { if (request == fareQuoteRequest) fareEstimateText.text = error }
            }
        })
    }

    private fun pickReservationTime() {
        val calendar = Calendar.getInstance()
        // The date is picked first, then the time, both starting at the current moment.
        // DatePicker's month is zero-based like Calendar's, so it passes to set unchanged, and
        // seconds are fixed at 0.
        DatePickerDialog(requireContext(), { _, year, month, day ->
            TimePickerDialog(requireContext(), { _, hour, minute ->
                calendar.set(year, month, day, hour, minute, 0)
                reservationTime = timeFormat.format(calendar.time)
                reservationTimeEditText.setText(reservationTime)
            }, calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE), true).show()
        }, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH)).show()
    }

    /**
     * 校验表单后弹出确认对话框，确认后由 HomeFragmentPublishClickListener 发布
     */
    private fun submitOrder() {
        val startLocation = startLocationEditText.text.toString().trim()
        val endLocation = endLocationEditText.text.toString().trim()
        // Checks stop at the first failure in this order: start, end, vehicle type, passenger
        // count, cargo weight, reservation time. Each end needs both coordinates and non-blank
        // text.
        if (!hasStart() || startLocation.isEmpty()) {
            toast("请选择起点")
            return
        }
        if (!hasEnd() || endLocation.isEmpty()) {
            toast("请选择终点")
            return
        }
        val vehicleType = selectedVehicleType()
        if (vehicleType == null) {
            toast("请选择车型")
            return
        }
        val orderType = getOrderType()
        var passengerCount = 0
        // Passenger count is required for passenger and mixed orders, cargo weight for cargo and
        // mixed orders.
        if (orderType != "cargo") {
            passengerCount = passengerCountEditText.text.toString().toIntOrNull() ?: 0
            if (passengerCount <= 0) {
                toast("请输入乘车人数")
                return
            }
        }
        var cargoWeight = 0f
        if (orderType != "passenger") {
            cargoWeight = cargoWeightEditText.text.toString().toFloatOrNull() ?: 0f
            if (cargoWeight <= 0f) {
                toast("请输入货物重量")
                return
            }
        }
        // Cargo dimensions are optional and become 0 when blank or invalid, even for
        // passenger-only orders.
        val cargoLength = cargoLengthEditText.text.toString().toFloatOrNull() ?: 0f
        val cargoWidth = cargoWidthEditText.text.toString().toFloatOrNull() ?: 0f
        val cargoHeight = cargoHeightEditText.text.toString().toFloatOrNull() ?: 0f
        // Anything other than the reservation button, including no selection, counts as a
        // real-time order.
        val isRealOrder = orderModeRadioGroup.checkedRadioButtonId != R.id.reservationRadio
        if (!isRealOrder && reservationTime.isEmpty()) {
            toast("请选择出发时间")
            return
        }
        // 实时单在确认发布时取当前时间
        val startTime = Ref.ObjectRef<String>()
        startTime.element = if (isRealOrder) timeFormat.format(Date()) else reservationTime
        val remark = remarkEditText.text.toString().trim()

        // The confirmation repeats the fare line's current text, which may be an error message or
        // a quote that a pending request will replace.
        val message = "起点: $startLocation\n终点: $endLocation\n车型: ${vehicleType.typeName}\n" +
                "出发时间: ${if (isRealOrder) "立即出发" else reservationTime}\n${fareEstimateText.text}"
        AlertDialog.Builder(requireContext())
            .setTitle("确认发布行程单")
            .setMessage(message)
            .setPositiveButton("发布", HomeFragmentPublishClickListener(
                startTime, isRealOrder, this, orderType, startLocation, endLocation, vehicleType,
                passengerCount, cargoLength, cargoWidth, cargoHeight, cargoWeight, remark,
                distance, haversineDistance
            ))
            .setNegativeButton("取消", null)
            .show()
    }

    /**
     * 每个行程单一张卡片；点击卡片进入行程单详情
     */
    fun showAllOrderBanners() {
        // Banner views exist only between onViewCreated and onDestroyView, so a call without a
        // view does nothing.
        if (view == null) return
        // Cards are rebuilt from scratch on every change rather than updated in place.
        orderBannerContainer.removeAllViews()
        val orders = OrderManager.getOrders()
        for (order in orders) {
            val orderId = order.optString("order_id")
            val typeText = orderTypeText(order.optString("order_type"))
            val card = SwipeableOrderCardView(requireContext())
            card.setOrderTitle("${typeText}行程单")
            card.setOrderStatus(OrderStatus.getDisplayText(order.optString("status")))
            card.setOrderRoute("${order.optString("start_location")} → ${order.optString("end_location")}")
            card.setDriverInfo(order.optString("driver_name"), order.optString("driver_phone"))
            card.setFare(order.optDouble("fare", 0.0))
            // orderId is captured per card, so each card opens its own order in
            // OrderDetailActivity.
            card.setOnCardClickListener {
                startActivity(Intent(requireContext(), OrderDetailActivity::class.java).putExtra("order_id", orderId))
            }
            orderBannerContainer.addView(card)
        }
        // 状态图标显示当前活跃行程单的状态
        val current = orders.getOrNull(OrderManager.getCurrentIndex())
        if (current != null) {
            OrderStatusIcon.setIcon(bannerStatusIcon, current.optString("status"))
            bannerStatusIcon.visibility = View.VISIBLE
        } else {
            bannerStatusIcon.visibility = View.GONE
        }
    }

    /**
     * 驾驶员前往起点时显示其到起点的距离；上车后/行程中显示剩余路程
     */
    fun refreshDistanceBanner() {
        if (view == null) return
        // Only the first order in list order whose status is en route, pickup confirmed or in
        // progress drives the distance line.
        val order = OrderManager.getOrders().firstOrNull {
            it.optString("status") in listOf(
                OrderStatus.STATUS_DRIVER_EN_ROUTE, OrderStatus.STATUS_PICKUP_CONFIRMED, OrderStatus.STATUS_IN_PROGRESS
            )
        }
        if (order == null) {
            bannerDistanceText.visibility = View.GONE
            return
        }
        val orderId = order.optString("order_id")
        // En route shows the driver's distance to the start; the other two statuses estimate the
        // remaining road distance from the order's stored route and straight-line distances.
        val text = if (order.optString("status") == OrderStatus.STATUS_DRIVER_EN_ROUTE) {
            OrderGpsTracker.formatDistance(OrderGpsTracker.getDistanceToStartMeters(orderId))?.let { "驾驶员距起点 $it" }
        } else {
            val remaining = OrderGpsTracker.estimateRoadRemainingMeters(
                orderId, order.optDouble("distance", 0.0), order.optDouble("haversine_distance", 0.0)
            )
            OrderGpsTracker.formatDistance(remaining)?.let { "距终点约 $it" }
        }
        // A null from formatDistance shows the placeholder instead of leaving old text.
        bannerDistanceText.text = text ?: "距离计算中"
        bannerDistanceText.visibility = View.VISIBLE
    }
}
