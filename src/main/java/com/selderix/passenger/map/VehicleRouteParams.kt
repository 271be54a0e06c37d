package com.selderix.passenger.map

/** routeMode: "driving" or "riding"; vehicleType: the order's vehicle type name. */
data class VehicleRouteParams(
    val routeMode: String = "driving",
    val vehicleType: String = ""
)
