package com.selderix.passenger.map

/** A place found by a search, in WGS-84. */
data class PoiInfo(
    val name: String,
    val latitude: Double,
    val longitude: Double,
    val address: String = "",
    val city: String = "",
    val district: String = "",
    val province: String = ""
)
