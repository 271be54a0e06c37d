/*
 * Reads the provider choice and the keys once, when the object is constructed, from private
 * preferences. A new MapConfig is needed to see later changes.
 */
package com.selderix.passenger.map

import android.content.Context

/**
 * Which map provider the app uses and its keys, kept in the "map_config" preferences.
 */
class MapConfig(context: Context) {
    private val prefs = context.getSharedPreferences("map_config", Context.MODE_PRIVATE)

    /**
     * A missing provider falls back to amap, and missing keys become empty strings.
     */
    val provider: String = prefs.getString("provider", PROVIDER_AMAP) ?: PROVIDER_AMAP
    val amapKey: String = prefs.getString("amap_key", "") ?: ""
    val amapSecurityJsCode: String = prefs.getString("amap_security_js_code", "") ?: ""
    val tiandituKey: String = prefs.getString("tianditu_key", "") ?: ""

    companion object {
        const val PROVIDER_AMAP = "amap"
        const val PROVIDER_TIANDITU = "tianditu"
    }
}
