/*
 * A process-wide singleton that follows the passenger's own position and keeps per-order distances
 * for the driver's approach to pickup and the trip's remaining distance. init must run first,
 * because startLocationReporting reads the application context and LocationManager it stores. Each
 * location fix overwrites currentLat/currentLng, uploads the position through ApiClient,
 * recomputes distances for the orders from OrderManager, then notifies listeners.
 * updateDriverLocation writes driver positions into the same per-order map, which the getters and
 * estimateRoadRemainingMeters read. Callbacks arrive on the main looper, and the fields have no
 * synchronisation.
 */
package com.selderix.passenger

import android.content.Context
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Looper
import androidx.core.content.ContextCompat
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.sin
import kotlin.math.sqrt

object OrderGpsTracker {

    private const val TAG = "OrderGpsTracker"
    /**
     * Passed as minTime in milliseconds to both providers, so a fix is asked for about every 10
     * seconds.
     */
    private const val LOCATION_UPDATE_INTERVAL = 10000L

    private var appContext: Context? = null
    private var locationManager: LocationManager? = null
    private var gpsLocationListener: LocationListener? = null
    private var isReportingLocation = false
    /**
     * A position of exactly 0.0, 0.0 means no fix yet, and recalculateOrderDistances does nothing
     * while it holds.
     */
    private var currentLat = 0.0
    private var currentLng = 0.0
    /**
     * While empty, reportPassengerLocation skips the upload but distance tracking still runs.
     */
    private var passengerId = ""

    internal val listeners = mutableSetOf<GpsTrackerListener>()
    /**
     * Keyed by order id, with entries created on first use by getOrPut from either update path.
     */
    private val driverGpsMap = mutableMapOf<String, DriverGpsState>()

    interface GpsTrackerListener {
        fun onPassengerLocationUpdate(lat: Double, lng: Double)
        fun onDriverDistanceUpdate(orderId: String)
    }

    /**
     * A zero in any field means unknown; the getters also return 0.0 when an order has no entry.
     */
    private data class DriverGpsState(
        var lat: Double = 0.0,
        var lng: Double = 0.0,
        var distanceToStartMeters: Double = 0.0,
        var distanceToEndMeters: Double = 0.0
    )

    /**
     * Replays an update for every order already tracked, so a new listener can read current
     * distances without waiting for the next fix.
     */
    fun addListener(listener: GpsTrackerListener) {
        listeners.add(listener)
        for (orderId in driverGpsMap.keys) {
            listener.onDriverDistanceUpdate(orderId)
        }
    }

    fun removeListener(listener: GpsTrackerListener) {
        listeners.remove(listener)
    }

    /**
     * Only the application context is kept, so the singleton does not hold a caller's Activity.
     */
    fun init(context: Context) {
        appContext = context.applicationContext
        locationManager = appContext?.getSystemService(Context.LOCATION_SERVICE) as LocationManager
    }

    /**
     * The id is stored before the early return, so a repeat call switches the uploaded passenger
     * without registering a second listener. Without fine-location permission it returns with
     * isReportingLocation still false, so a later call can try again.
     */
    fun startLocationReporting(pId: String) {
        passengerId = pId
        if (isReportingLocation && gpsLocationListener != null) return

        val ctx = appContext ?: return
        if (ContextCompat.checkSelfPermission(ctx, android.Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED) {
            return
        }

        isReportingLocation = true

        // One listener serves both providers, so GPS and network fixes interleave and the latest
        // from either becomes the current position.
        gpsLocationListener = object : LocationListener {
            override fun onLocationChanged(location: Location) {
                currentLat = location.latitude
                currentLng = location.longitude

                reportPassengerLocation(currentLat, currentLng)
                recalculateOrderDistances()

                for (listener in listeners) {
                    listener.onPassengerLocationUpdate(currentLat, currentLng)
                }
            }
        }

        try {
            // minDistance 0f makes updates time-based only; each provider's SecurityException is
            // caught separately so one failing does not stop the other from registering.
            locationManager?.requestLocationUpdates(
                LocationManager.GPS_PROVIDER,
                LOCATION_UPDATE_INTERVAL,
                0f,
                gpsLocationListener!!,
                Looper.getMainLooper()
            )
        } catch (_: SecurityException) {}

        try {
            locationManager?.requestLocationUpdates(
                LocationManager.NETWORK_PROVIDER,
                LOCATION_UPDATE_INTERVAL,
                0f,
                gpsLocationListener!!,
                Looper.getMainLooper()
            )
        } catch (_: SecurityException) {}
    }

    /**
     * The upload result is ignored, so a failed upload is not retried and the next fix simply
     * sends a newer position.
     */
    private fun reportPassengerLocation(lat: Double, lng: Double) {
        if (passengerId.isEmpty()) return

        ApiClient.updateLocation(passengerId, lat, lng, object : ApiClient.ApiCallback {
            override fun onSuccess(response: String) {}

            override fun onFailure(error: String) {
            }
        })
    }

    /**
     * For orders where the driver is en route, pickup distance comes from the driver's last known
     * position; once pickup is confirmed and passengers are aboard, the distance to the
     * destination is measured from the passenger's own fix.
     */
    fun recalculateOrderDistances() {
        if (currentLat == 0.0 && currentLng == 0.0) return

        for (order in OrderManager.getOrders()) {
            val orderId = order.optString("order_id", "")
            if (orderId.isEmpty()) continue

            val status = order.optString("status", "")
            val gpsState = driverGpsMap.getOrPut(orderId) { DriverGpsState() }

            when (status) {
                "driver_en_route" -> {
                    val startLat = order.optDouble("start_lat", 0.0)
                    val startLng = order.optDouble("start_lng", 0.0)
                    val pickupDist = order.optDouble("pickup_distance", 0.0)

                    // continue also skips the listener notification for this order.
                    if (startLat == 0.0 || startLng == 0.0) continue

                    if (gpsState.lat != 0.0 && gpsState.lng != 0.0) {
                        gpsState.distanceToStartMeters = calculateStraightLineDistance(
                            gpsState.lat, gpsState.lng, startLat, startLng
                        )
                    } else if (gpsState.distanceToStartMeters <= 0) {
                        // Falls back to the order's pickup_distance only when no driver position
                        // has arrived and no earlier value exists.
                        gpsState.distanceToStartMeters = pickupDist
                    }

                    for (listener in listeners) {
                        listener.onDriverDistanceUpdate(orderId)
                    }
                }

                "pickup_confirmed", "in_progress" -> {
                    val endLat = order.optDouble("end_lat", 0.0)
                    val endLng = order.optDouble("end_lng", 0.0)
                    val passengerCount = order.optInt("passenger_count", 0)

                    // Only orders with passengers are handled here; updateDriverLocation covers
                    // the passenger_count == 0 case from the driver's position.
                    if (passengerCount > 0 && endLat != 0.0 && endLng != 0.0) {
                        var newDist = 0.0
                        if (currentLat != 0.0 && currentLng != 0.0) {
                            newDist = calculateHaversineDistanceMeters(currentLat, currentLng, endLat, endLng)
                        }
                        // Keep last valid distance, don't reset to 0
                        if (gpsState.distanceToEndMeters <= 0) {
                            // First time: try loading from order data
                            val orderHaversine = order.optDouble("haversine_distance", 0.0)
                            // On the first pass the order's value wins even over a GPS result:
                            // with 0 stored, haversine_distance 3200 and newDist 3150, 3200 is
                            // kept; a later newDist of 3100 then replaces it.
                            if (orderHaversine > 0) {
                                newDist = orderHaversine
                            }
                            gpsState.distanceToEndMeters = newDist
                        } else if (newDist > 0) {
                            gpsState.distanceToEndMeters = newDist
                        }
                        // else: newDist == 0 and we already have a value, keep it

                        for (listener in listeners) {
                            listener.onDriverDistanceUpdate(orderId)
                        }
                    }
                }
            }
        }
    }

    /**
     * The driver position is stored even when the order is unknown, so a later
     * recalculateOrderDistances can still use it.
     */
    fun updateDriverLocation(orderId: String, driverLat: Double, driverLng: Double) {
        val gpsState = driverGpsMap.getOrPut(orderId) { DriverGpsState() }
        gpsState.lat = driverLat
        gpsState.lng = driverLng

        val order = OrderManager.getOrderById(orderId) ?: return
        val status = order.optString("status", "")

        if (status == "driver_en_route") {
            val startLat = order.optDouble("start_lat", 0.0)
            val startLng = order.optDouble("start_lng", 0.0)
            if (startLat != 0.0 && startLng != 0.0) {
                gpsState.distanceToStartMeters = calculateStraightLineDistance(
                    gpsState.lat, gpsState.lng, startLat, startLng
                )
                for (listener in listeners) {
                    listener.onDriverDistanceUpdate(orderId)
                }
            }
        } else if (status in listOf("pickup_confirmed", "in_progress")) {
            val passengerCount = order.optInt("passenger_count", 0)
            // When passengers are aboard, the passenger's fix drives the destination distance, so
            // driver updates stop here without notifying.
            if (passengerCount != 0) return

            val endLat = order.optDouble("end_lat", 0.0)
            val endLng = order.optDouble("end_lng", 0.0)
            if (endLat != 0.0 && endLng != 0.0) {
                gpsState.distanceToEndMeters = calculateHaversineDistanceMeters(
                    driverLat, driverLng, endLat, endLng
                )
            }
            for (listener in listeners) {
                listener.onDriverDistanceUpdate(orderId)
            }
        }
    }

    fun getDistanceToStartMeters(orderId: String): Double {
        return driverGpsMap[orderId]?.distanceToStartMeters ?: 0.0
    }

    fun getDistanceToEndMeters(orderId: String): Double {
        return driverGpsMap[orderId]?.distanceToEndMeters ?: 0.0
    }

    /**
     * Great-circle distance on a sphere of mean radius 6371000 m; for example, 0.01° of latitude
     * gives about 1112 m.
     */
    fun calculateHaversineDistanceMeters(lat1: Double, lng1: Double, lat2: Double, lng2: Double): Double {
        val R = 6371000.0
        val dLat = Math.toRadians(lat2 - lat1)
        val dLng = Math.toRadians(lng2 - lng1)
        val a = sin(dLat / 2) * sin(dLat / 2) +
                cos(Math.toRadians(lat1)) * cos(Math.toRadians(lat2)) *
                sin(dLng / 2) * sin(dLng / 2)
        val c = 2 * atan2(sqrt(a), sqrt(1 - a))
        return R * c
    }

    private fun calculateStraightLineDistance(lat1: Double, lng1: Double, lat2: Double, lng2: Double): Double {
        // Flat approximation at 111320 m per degree, with longitude shrunk by the cosine of the
        // mean latitude: at 60°, 0.01° of longitude is about 557 m.
        val latDiff = (lat2 - lat1) * 111320.0
        val lngDiff = (lng2 - lng1) * 111320.0 * cos(Math.toRadians((lat1 + lat2) / 2.0))
        return sqrt(latDiff * latDiff + lngDiff * lngDiff)
    }

    /**
     * Values of zero or below give null; 850 gives "850米" and 1234 gives "1.2公里", with the decimal
     * separator following the default locale.
     */
    fun formatDistance(meters: Double): String? {
        if (meters <= 0) return null
        return when {
            meters < 1000 -> "${String.format("%.0f", meters)}米"
            else -> "${String.format("%.1f", meters / 1000.0)}公里"
        }
    }

    /**
     * Estimate remaining road distance (meters) based on GPS haversine.
     *
     * The remaining haversine distance is scaled by the trip's road/haversine
     * factor. Once more than 1km has been travelled and more than 1km remains,
     * the factor is faded from roadFactor toward 1.0 in the second half of
     * that range using a Hermite blend.
     */
    fun estimateRoadRemainingMeters(
        orderId: String,
        totalRoadMeters: Double,
        haversineTotalMeters: Double
    ): Double {
        val haversineRem = getDistanceToEndMeters(orderId)

        // GPS not available yet — show the larger of the road and haversine totals
        if (haversineRem <= 0.0 && haversineTotalMeters > 0) {
            // Example: road 13000 and haversine 10000 with no GPS distance yet returns 13000.
            return totalRoadMeters.coerceAtLeast(haversineTotalMeters)
        }

        // No haversine reference — scale is 1:1
        if (haversineTotalMeters <= 0 || totalRoadMeters <= 0) {
            return haversineRem
        }

        // Ratio of road length to straight distance for the whole trip, such as 13000 / 10000 =
        // 1.3.
        val roadFactor = totalRoadMeters / haversineTotalMeters

        // GPS says we're past the start (shouldn't happen, but guard)
        if (haversineRem > haversineTotalMeters) {
            return haversineRem * roadFactor
        }

        val passed = haversineTotalMeters - haversineRem

        // First 1km or remaining < 1km: use constant factor (no calibration yet)
        if (passed < 1000.0 || haversineRem < 1000.0) {
            return haversineRem * roadFactor
        }

        // Trips of 2km or less: constant factor
        val calibrationEnd = haversineTotalMeters - 2000.0
        if (calibrationEnd <= 0) {
            return haversineRem * roadFactor
        }

        // s runs from 0 (1km travelled) to 1 (1km remaining)
        val blendStart = 0.5  // start the blend at half of the calibration range
        // With a 10000 m haversine total, calibrationEnd is 8000, so s goes from 0 at 1000 m
        // travelled to 1 when 1000 m remain, and the blend begins at 5000 m travelled.
        val s = (passed - 1000.0) / calibrationEnd

        // Weight of the road factor: full in the first half, then fades to 0
        val weight = if (s < blendStart) {
            1.0
        } else {
            val t = (s - blendStart) * 2.0  // 0 → 1
            val hermite = t * t * (3.0 - 2.0 * t)  // smooth ease-in-out
            1.0 - hermite
        }

        // Example: total 10000, factor 1.3, 3000 m remaining gives passed 7000, s 0.75, t 0.5,
        // hermite 0.5, weight 0.5, and 3000 × 1.15 = 3450 m.
        return haversineRem * ((roadFactor - 1.0) * weight + 1.0)
    }
}
