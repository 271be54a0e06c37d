/*
 * Fetches a passenger's past orders from ApiClient and shows them in a list, or shows an
 * empty-state text when there are none. newInstance stores the id in the arguments, onViewCreated
 * settles userId, and then setMenuVisibility or updateUserId calls loadOrderHistory. That method
 * turns the "orders" JSON array into OrderItem values on the UI thread and hands them to
 * OrderHistoryAdapter. Loading needs the views from onViewCreated, so it is skipped while there is
 * no view. Tapping a row opens OrderHistoryDetailFragment on top of the activity's content.
 */
package com.selderix.passenger

import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import android.widget.Toast
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import org.json.JSONObject

class HistoryFragment : Fragment() {

    /**
     * Set in onViewCreated and read by the load callback. Touching it before then throws, so
     * loadOrderHistory first checks that the view exists.
     */
    private lateinit var recyclerView: RecyclerView
    private lateinit var emptyStateTextView: TextView
    /**
     * Holds "" until onViewCreated or updateUserId sets it, and "-1" when no passenger id is
     * known. Loading is skipped in both cases.
     */
    private var userId: String = ""

    companion object {
        /**
         * The default is read each time newInstance is called. It is saved under "user_id", the
         * same key onViewCreated reads.
         */
        fun newInstance(userId: String = PassengerDataManager.getPassengerId()): HistoryFragment {
            val fragment = HistoryFragment()
            val args = Bundle()
            args.putString("user_id", userId)
            fragment.arguments = args
            return fragment
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.passenger_fragment_history, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        recyclerView = view.findViewById(R.id.orderHistoryRecyclerView)
        // Without a layout manager the RecyclerView lays out no rows, even once an adapter is set.
        recyclerView.layoutManager = LinearLayoutManager(requireContext())
        emptyStateTextView = view.findViewById(R.id.emptyStateTextView)

        // An id already set by updateUserId takes priority, then the "user_id" argument. The
        // newInstance default is read when the fragment is built, so it can differ from the current
        // passenger id. The fallback applies only when no argument exists.
        userId = userId.ifEmpty { arguments?.getString("user_id") ?: PassengerDataManager.getPassengerId().ifEmpty { "-1" } }
        // 初始化界面时不加载数据，等待Fragment可见时再加载
    }

    /**
     * Nothing loads here. Loading starts only from setMenuVisibility and updateUserId.
     */
    override fun onResume() {
        super.onResume()
    }

    override fun setMenuVisibility(menuVisible: Boolean) {
        super.setMenuVisibility(menuVisible)
        // Loads only when the fragment is shown and a real id is set. loadOrderHistory itself
        // skips the load until the view exists, so the unset views are never touched.
        if (menuVisible && userId.isNotEmpty() && userId != "-1") {
            loadOrderHistory()
        }
    }

    fun updateUserId(newUserId: String) {
        // An empty id falls back to the current passenger id, then to "-1". Once the view exists
        // this loads immediately, whether or not the fragment is visible; before that the id is
        // kept for onViewCreated.
        userId = newUserId.ifEmpty { PassengerDataManager.getPassengerId().ifEmpty { "-1" } }
        loadOrderHistory()
    }

    private fun loadOrderHistory() {
        if (view != null && userId.isNotEmpty() && userId != "-1") {
            // The callbacks switch to the UI thread before touching views or showing a Toast. If
            // the fragment has no activity by then, activity is null and the result is dropped.
            ApiClient.getPassengerHistoryOrders(userId, object : ApiClient.ApiCallback {
                override fun onSuccess(response: String) {
                    Log.d("HistoryFragment", "历史行程单响应: $response")
                    activity?.runOnUiThread {
                        try {
                            // Invalid JSON, or a missing or non-array "orders" key, throws here.
                            // The catch below turns that into a Toast and leaves the current list
                            // as it is.
                            val jsonObject = JSONObject(response)
                            val ordersArray = jsonObject.getJSONArray("orders")
                            val orderList = mutableListOf<OrderItem>()

                            for (i in 0 until ordersArray.length()) {
                                val orderObj = ordersArray.getJSONObject(i)
                                // Each missing key takes the default given beside it. For example,
                                // an order without "total_fare" gets "0.0", and one without
                                // "real_order" gets true. Numeric JSON values arrive as their
                                // string form, so 12.5 becomes "12.5". status is stored already
                                // translated by getStatusText, so OrderItem keeps display text,
                                // not the raw code.
                                orderList.add(
                                    OrderItem(
                                        orderId = orderObj.optString("order_id", ""),
                                        passengerId = orderObj.optString("passenger_id", ""),
                                        driverId = orderObj.optString("driver_id", ""),
                                        orderType = orderObj.optString("order_type", "passenger"),
                                        realOrder = orderObj.optBoolean("real_order", true),
                                        startLocation = orderObj.optString("start_location", ""),
                                        startLat = orderObj.optString("start_lat", "0"),
                                        startLng = orderObj.optString("start_lng", "0"),
                                        startTime = orderObj.optString("start_time", ""),
                                        endLocation = orderObj.optString("end_location", ""),
                                        endLat = orderObj.optString("end_lat", "0"),
                                        endLng = orderObj.optString("end_lng", "0"),
                                        distance = orderObj.optString("distance", ""),
                                        fare = orderObj.optString("fare", "0.0"),
                                        totalFare = orderObj.optString("total_fare", "0.0"),
                                        vehicleType = orderObj.optString("selected_vehicle_type", ""),
                                        driverVehicleType = orderObj.optString("driver_vehicle_type", ""),
                                        passengerCount = orderObj.optString("passenger_count", "0"),
                                        cargoLong = orderObj.optString("cargo_long", "0"),
                                        cargoWidth = orderObj.optString("cargo_width", "0"),
                                        cargoHeight = orderObj.optString("cargo_height", "0"),
                                        cargoWeight = orderObj.optString("cargo_weight", "0"),
                                        status = getStatusText(orderObj.optString("status", "")),
                                        createdAt = orderObj.optString("created_at", ""),
                                        completedAt = orderObj.optString("completed_at", ""),
                                        driverName = orderObj.optString("driver_name", ""),
                                        driverPhone = orderObj.optString("driver_phone", ""),
                                        vehiclePlateNumber = orderObj.optString("vehicle_plate_number", ""),
                                        driverLicense = orderObj.optString("driver_license", ""),
                                        passengerName = orderObj.optString("passenger_name", ""),
                                        passengerPhone = orderObj.optString("passenger_phone", ""),
                                        feeBaseFare = orderObj.optString("fee_base_fare", "0"),
                                        feePickupBaseFare = orderObj.optString("fee_pickup_base_fare", "0"),
                                        feePickupDistanceFare = orderObj.optString("fee_pickup_distance_fare", "0"),
                                        feePickupIdleFare = orderObj.optString("fee_pickup_idle_fare", "0"),
                                        feeTripIdleFare = orderObj.optString("fee_trip_idle_fare", "0"),
                                        feeTripMileageFare = orderObj.optString("fee_trip_mileage_fare", "0"),
                                        feePickupFeeDistance = orderObj.optString("fee_pickup_fee_distance", "0"),
                                        feePickupIdleTimes = orderObj.optString("fee_pickup_idle_times", "0"),
                                        feeTripFeeMileage = orderObj.optString("fee_trip_fee_mileage", "0"),
                                        feeTripIdleTimes = orderObj.optString("fee_trip_idle_times", "0"),
                                        remark = orderObj.optString("remark", ""),
                                        payed = orderObj.optString("payed", "")
                                    )
                                )
                            }

                            // An empty array only swaps visibility. Any adapter from an earlier
                            // load stays attached but hidden.
                            if (orderList.isEmpty()) {
                                recyclerView.visibility = View.GONE
                                emptyStateTextView.visibility = View.VISIBLE
                            } else {
                                recyclerView.visibility = View.VISIBLE
                                emptyStateTextView.visibility = View.GONE
                                // Every successful load builds a new adapter, so the new list
                                // fully replaces the old one.
                                recyclerView.adapter = OrderHistoryAdapter(orderList)
                            }
                        } catch (e: Exception) {
                            Toast.makeText(requireContext(), "解析行程单数据失败: ${e.message}", Toast.LENGTH_SHORT).show()
                        }
                    }
                }

                override fun onFailure(error: String) {
                    activity?.runOnUiThread {
                        Toast.makeText(requireContext(), "加载行程单历史失败: $error", Toast.LENGTH_SHORT).show()
                    }
                }
            })
        }
    }

    /**
     * Maps the raw server status through OrderStatus.getDisplayText. Its result is what the status
     * column shows.
     */
    private fun getStatusText(status: String): String {
        return OrderStatus.getDisplayText(status)
    }

    /**
     * An inner class, so the click handler can reach the fragment's requireActivity. It holds the
     * list given at construction and never changes it.
     */
    inner class OrderHistoryAdapter(private val orders: List<OrderItem>) :
        RecyclerView.Adapter<OrderHistoryAdapter.ViewHolder>() {

        /**
         * Each row's views are looked up once per holder and reused when the row is recycled.
         */
        inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
            val orderIdTextView: TextView = itemView.findViewById(R.id.orderIdTextView)
            val orderId: TextView = itemView.findViewById(R.id.orderId)
            val startLocation: TextView = itemView.findViewById(R.id.startLocation)
            val endLocation: TextView = itemView.findViewById(R.id.endLocation)
            val fareTextView: TextView = itemView.findViewById(R.id.fareTextView)
            val vehicleTypeText: TextView = itemView.findViewById(R.id.vehicleTypeText)
            val statusTextView: TextView = itemView.findViewById(R.id.statusTextView)
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
            val view = LayoutInflater.from(parent.context).inflate(R.layout.passenger_item_order_history, parent, false)
            return ViewHolder(view)
        }

        override fun onBindViewHolder(holder: ViewHolder, position: Int) {
            val order = orders[position]
            holder.orderId.text = order.orderId
            holder.startLocation.text = order.startLocation
            holder.endLocation.text = order.endLocation
            // A value that is empty or not a number shows as 0.0. The value keeps one decimal, so
            // "23.46" shows as "23.5 元" and "abc" shows as "0.0 元".
            holder.fareTextView.text = String.format("%.1f", order.totalFare.toDoubleOrNull() ?: 0.0) + " 元"
            val vehicleText = StringBuilder()
            // With vehicleType "" and driverVehicleType "SUV", the text is "--- | 驾驶员: SUV". With
            // an empty driverVehicleType, only the first part is shown.
            vehicleText.append(order.vehicleType.ifEmpty { "---" })
            if (order.driverVehicleType.isNotEmpty()) {
                vehicleText.append(" | 驾驶员: ${order.driverVehicleType}")
            }
            holder.vehicleTypeText.text = vehicleText.toString()
            holder.statusTextView.text = order.status

            // The listener is set again on every bind, so a recycled row always opens the order
            // now bound to it. Adding to android.R.id.content overlays the whole activity content,
            // and addToBackStack lets Back remove the detail view.
            holder.itemView.setOnClickListener {
                val detailFragment = OrderHistoryDetailFragment.newInstance(order)
                requireActivity().supportFragmentManager.beginTransaction()
                    .add(android.R.id.content, detailFragment)
                    .addToBackStack(null)
                    .commit()
            }
        }

        /**
         * Matches the list given to the adapter. An empty list is never passed in, because
         * loadOrderHistory shows the empty state instead.
         */
        override fun getItemCount(): Int = orders.size
    }

    /**
     * Holds one order as the server sent it. Apart from realOrder, every field is text, so numbers
     * must be parsed where they are used, as onBindViewHolder does with totalFare. Only String and
     * Boolean fields are present, which keeps the Serializable type storable in a Bundle. The
     * fields with defaults can be left out by callers other than loadOrderHistory.
     */
    data class OrderItem(
        val orderId: String,
        val passengerId: String,
        val driverId: String,
        val orderType: String,
        val realOrder: Boolean,
        val startLocation: String,
        val startLat: String,
        val startLng: String,
        val startTime: String,
        val endLocation: String,
        val endLat: String,
        val endLng: String,
        val distance: String,
        val fare: String,
        val totalFare: String,
        val vehicleType: String,
        val driverVehicleType: String = "",
        val passengerCount: String,
        val cargoLong: String,
        val cargoWidth: String,
        val cargoHeight: String,
        val cargoWeight: String,
        val status: String,
        val createdAt: String,
        val completedAt: String,
        val driverName: String,
        val driverPhone: String,
        val vehiclePlateNumber: String,
        val driverLicense: String,
        val passengerName: String,
        val passengerPhone: String,
        val feeBaseFare: String,
        val feePickupBaseFare: String,
        val feePickupDistanceFare: String,
        val feePickupIdleFare: String,
        val feeTripIdleFare: String,
        val feeTripMileageFare: String,
        val feePickupFeeDistance: String = "0",
        val feePickupIdleTimes: String = "0",
        val feeTripFeeMileage: String = "0",
        val feeTripIdleTimes: String = "0",
        val remark: String = "",
        val payed: String = ""
    ) : java.io.Serializable
}
