/*
 * Handles the server reply to an order submission. Both callbacks switch to the hosting activity's
 * UI thread and stop if the fragment is no longer added; otherwise they show a toast and re-enable
 * the submit button. On a reported success it collapses the bottom sheet. When the reply also
 * carries an order id, it builds a local order record from the captured form fields plus the
 * fragment's coordinates, route duration and passenger id, and stores it with OrderManager. It
 * then refreshes the order and distance banners.
 */
package com.selderix.passenger

import android.widget.Toast
import com.google.android.material.bottomsheet.BottomSheetBehavior
import kotlin.jvm.internal.Ref
import org.json.JSONObject

class HomeFragmentSubmitOrderCallback(
    private val fragment: HomeFragment,
    private val orderType: String,
    private val startLocation: String,
    private val endLocation: String,
    private val distance: Long,
    private val startTime: Ref.ObjectRef<String>,
    private val vehicleType: HomeFragment.VehicleType,
    private val passengerCount: Int,
    private val cargoLength: Float,
    private val cargoWidth: Float,
    private val cargoHeight: Float,
    private val cargoWeight: Float,
    private val isRealOrder: Boolean,
    private val remark: String,
    private val haversineDistance: Long
) : ApiClient.ApiCallback {

    override fun onSuccess(response: String) {
        // When the fragment has no activity, the whole block is skipped, including the line that
        // re-enables the button.
        fragment.activity?.runOnUiThread {
            if (!fragment.isAdded) return@runOnUiThread
            try {
                val jsonResponse = JSONObject(response)
                // The server may report success as a boolean or as the string "true"
                val successValue = jsonResponse.optBoolean("success", false)
                val successStr = jsonResponse.optString("success", "")
                if (successValue || successStr == "true") {
                    Toast.makeText(fragment.requireContext(), "发布成功", Toast.LENGTH_SHORT).show()
                    
                    val bottomSheetBehavior = BottomSheetBehavior.from(fragment.bottomSheet)
                    bottomSheetBehavior.state = BottomSheetBehavior.STATE_COLLAPSED
                    
                    // A missing order id yields an empty string, which skips the local record
                    // while the banners are still refreshed. A missing fare becomes 0.0.
                    val orderId = jsonResponse.optString("order_id", "")
                    val fare = jsonResponse.optDouble("fare", 0.0)
                    
                    if (orderId.isNotEmpty()) {
                        val orderData = JSONObject().apply {
                            put("order_id", orderId)
                            put("start_lat", fragment.startLat)
                            put("start_lng", fragment.startLng)
                            put("end_lat", fragment.endLat)
                            put("end_lng", fragment.endLng)
                            put("order_type", orderType)
                            put("start_location", startLocation)
                            put("end_location", endLocation)
                            // Numeric fields are widened to Double before being put, so the record
                            // stores them as doubles. The start_time field takes the ref's element
                            // as it is when the reply arrives.
                            put("distance", distance.toDouble())
                            put("duration", fragment.routeDuration.toDouble())
                            put("status", "pending")
                            put("passenger_id", fragment.passengerId)
                            put("fare", fare)
                            put("start_time", startTime.element)
                            put("selected_vehicle_type", vehicleType.typeName)
                            put("passenger_count", passengerCount)
                            put("cargo_long", cargoLength.toDouble())
                            put("cargo_width", cargoWidth.toDouble())
                            put("cargo_height", cargoHeight.toDouble())
                            put("cargo_weight", cargoWeight.toDouble())
                            put("real_order", isRealOrder)
                            put("remark", remark)
                            put("haversine_distance", haversineDistance.toDouble())
                        }
                        OrderManager.addOrder(orderData)
                    }
                    
                    fragment.showAllOrderBanners()
                    fragment.refreshDistanceBanner()
                } else {
                    // The server's message is shown when present; otherwise a fixed failure text
                    // is shown.
                    Toast.makeText(
                        fragment.requireContext(),
                        jsonResponse.optString("message", "发布失败"),
                        Toast.LENGTH_SHORT
                    ).show()
                }
            } catch (e: Exception) {
                Toast.makeText(
                    fragment.requireContext(),
                    "解析失败",
                    Toast.LENGTH_SHORT
                ).show()
            }
            // This runs after success, after a server-reported failure and after a parse error
            // alike, so the user can submit again in every case.
            fragment.submitOrderButton.isEnabled = true
        }
    }

    /**
     * The error text is ignored here; the user only sees the fixed failure toast.
     */
    override fun onFailure(error: String) {
        fragment.activity?.runOnUiThread {
            if (!fragment.isAdded) return@runOnUiThread
            Toast.makeText(
                fragment.requireContext(),
                "发布失败",
                Toast.LENGTH_SHORT
            ).show()
            fragment.submitOrderButton.isEnabled = true
        }
    }
}
