/*
 * One leg of a RouteInfo route, with its start and end coordinates.
 */
package com.selderix.passenger.map

data class RouteStep(
    val instruction: String,
    val distance: Long,
    val duration: Long,
    val startLat: Double,
    val startLng: Double,
    val endLat: Double,
    val endLng: Double
)
