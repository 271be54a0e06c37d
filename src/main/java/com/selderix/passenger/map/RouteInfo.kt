package com.selderix.passenger.map

/** A planned route: distance in metres, duration in seconds. */
data class RouteInfo(
    val distance: Long,
    val duration: Long,
    val steps: List<RouteStep> = emptyList()
)
