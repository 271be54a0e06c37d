/*
 * wgs84ToGcj02 adds an offset built from two polynomial-plus-sine series in the position's
 * distance from a fixed origin. gcj02ToWgs84 inverts that by repeatedly applying the forward
 * transform to a guess. Both skip points that fail a plain latitude/longitude rectangle test, so
 * any point inside the rectangle is shifted.
 */
package com.selderix.passenger.map

import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.sin
import kotlin.math.sqrt

/**
 * WGS-84 (GPS) <-> GCJ-02 (the offset datum Chinese map services use). Points outside China are
 * returned unchanged. Both functions return (lat, lng).
 */
object CoordinateConverter {
    private const val A = 6378245.0
    private const val EE = 0.00669342162296594323

    fun wgs84ToGcj02(lat: Double, lng: Double): Pair<Double, Double> {
        if (outOfChina(lat, lng)) return Pair(lat, lng)
        val (dLat, dLng) = offset(lat, lng)
        return Pair(lat + dLat, lng + dLng)
    }

    /** Inverts wgs84ToGcj02 by fixed-point iteration, to well under a metre. */
    fun gcj02ToWgs84(lat: Double, lng: Double): Pair<Double, Double> {
        if (outOfChina(lat, lng)) return Pair(lat, lng)
        var wLat = lat
        var wLng = lng
        // Each pass measures where the current guess lands after the forward transform and
        // subtracts the miss from the guess. The offset varies slowly with position, so the miss
        // shrinks quickly, and the loop runs a fixed ten passes without testing for convergence.
        repeat(10) {
            val (gLat, gLng) = wgs84ToGcj02(wLat, wLng)
            wLat -= gLat - lat
            wLng -= gLng - lng
        }
        return Pair(wLat, wLng)
    }

    /**
     * Points exactly on a bound count as inside.
     */
    private fun outOfChina(lat: Double, lng: Double): Boolean =
        lng < 72.004 || lng > 137.8347 || lat < 0.8293 || lat > 55.8271

    private fun offset(lat: Double, lng: Double): Pair<Double, Double> {
        // The series take x and y as degree differences from 105°E, 35°N.
        var dLat = transformLat(lng - 105.0, lat - 35.0)
        var dLng = transformLng(lng - 105.0, lat - 35.0)
        val radLat = lat / 180.0 * PI
        var magic = sin(radLat)
        magic = 1 - EE * magic * magic
        val sqrtMagic = sqrt(magic)
        // Dividing by R·PI/180, the length of one degree for radius R, turns each series value, in
        // A's unit, into degrees. R is the north-south radius built from A and EE for latitude and
        // the east-west one for longitude. The longitude divisor also scales with cos(radLat), so
        // longitude shifts grow toward the north.
        dLat = (dLat * 180.0) / ((A * (1 - EE)) / (magic * sqrtMagic) * PI)
        dLng = (dLng * 180.0) / (A / sqrtMagic * cos(radLat) * PI)
        return Pair(dLat, dLng)
    }

    private fun transformLat(x: Double, y: Double): Double {
        // abs keeps sqrt defined west of 105°E, where x is negative.
        var ret = -100.0 + 2.0 * x + 3.0 * y + 0.2 * y * y + 0.1 * x * y + 0.2 * sqrt(abs(x))
        ret += (20.0 * sin(6.0 * x * PI) + 20.0 * sin(2.0 * x * PI)) * 2.0 / 3.0
        ret += (20.0 * sin(y * PI) + 40.0 * sin(y / 3.0 * PI)) * 2.0 / 3.0
        ret += (160.0 * sin(y / 12.0 * PI) + 320 * sin(y * PI / 30.0)) * 2.0 / 3.0
        return ret
    }

    private fun transformLng(x: Double, y: Double): Double {
        var ret = 300.0 + x + 2.0 * y + 0.1 * x * x + 0.1 * x * y + 0.1 * sqrt(abs(x))
        ret += (20.0 * sin(6.0 * x * PI) + 20.0 * sin(2.0 * x * PI)) * 2.0 / 3.0
        ret += (20.0 * sin(x * PI) + 40.0 * sin(x / 3.0 * PI)) * 2.0 / 3.0
        ret += (150.0 * sin(x / 12.0 * PI) + 300.0 * sin(x / 30.0 * PI)) * 2.0 / 3.0
        return ret
    }
}
