/*
 * Defines what a map provider must implement. Each asynchronous operation has its own callback
 * interface with one success method and one error method.
 */
package com.selderix.passenger.map

/**
 * What the home page needs from a map provider. Every callback is delivered on the main thread.
 */
interface MapModule {
    fun initialize()
    fun setLocationEnabled(enabled: Boolean)
    fun getCurrentLocation(callback: LocationCallback)
    /**
     * city may be null.
     */
    fun searchAddress(keyword: String, city: String?, callback: SearchCallback)
    fun reverseGeocode(lat: Double, lng: Double, callback: ReverseGeocodeCallback)
    fun calculateRoute(
        startLat: Double, startLng: Double,
        endLat: Double, endLng: Double,
        params: VehicleRouteParams,
        callback: RouteCallback
    )
    fun destroy()

    interface LocationCallback {
        // address is nullable, so a location can arrive without one.
        fun onLocationResult(lat: Double, lng: Double, address: String?)
        fun onLocationError(error: String)
    }

    interface SearchCallback {
        fun onSearchResult(results: List<PoiInfo>)
        fun onSearchError(error: String)
    }

    interface ReverseGeocodeCallback {
        fun onResult(address: String)
        fun onError(error: String)
    }

    interface RouteCallback {
        fun onRouteResult(routeInfo: RouteInfo)
        fun onRouteError(error: String)
    }
}
