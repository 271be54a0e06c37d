/*
 * Adapts the MapModule interface to a web map service over HTTP and to Android's LocationManager.
 * Reverse geocoding, place search and route planning each build a URL from a scheme, host and port
 * read from system properties plus the API key, run the blocking call on a shared two-thread pool,
 * parse the JSON with org.json, and post the outcome to the caller through a main-looper handler.
 * getCurrentLocation waits for the first fix from the GPS or network provider and races it against
 * a timeout that falls back to a cached fix; either path resolves an address with
 * getAddressFromCoord on the pool. setLocationEnabled and destroy start and stop a separate
 * continuous GPS listener.
 */
package com.selderix.passenger.map

import android.annotation.SuppressLint
import android.content.Context
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import android.util.Log
import com.selderix.passenger.map.MapModule.*

import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit

import okhttp3.HttpUrl
import okhttp3.OkHttpClient
import okhttp3.Request

import org.json.JSONArray
import org.json.JSONObject

/**
 * 天地图地图适配器实现
 * 
 * 使用天地图官方 API：
 * - 地理编码/逆地理编码：https://api.tianditu.gov.cn/geocoder
 * - 地点搜索：https://api.tianditu.gov.cn/api/place/search
 * - 路线规划：https://api.tianditu.gov.cn/direction
 */
class TiandituAdapter(
    private val context: Context,
    private val apiKey: String
) : MapModule {

    /**
     * Shared by every adapter instance, including the thread pool, so all instances queue their
     * network work on the same two threads.
     */
    companion object {
        private const val TAG = "TiandituAdapter"
        /**
         * Delay in milliseconds before getCurrentLocation stops waiting for a live fix.
         */
        private const val LOCATION_TIMEOUT_MS = 15000L
        private const val DEFAULT_LAT = 34.2580
        private const val DEFAULT_LNG = 108.9402
        /**
         * Returned by getAddressFromCoord when the response has no usable address; reverseGeocode
         * compares against this text to detect that case.
         */
        private const val DEFAULT_ADDRESS = "陕西省西安市莲湖区钟楼"
        /**
         * These are getters, so the property is read again on every access and a change at runtime
         * affects the next URL built.
         */
        private val HOST: String get() = System.getProperty("passenger.tianditu_host", "api.tianditu.gov.cn")
        /**
         * toInt throws NumberFormatException for a non-numeric property; inside the network
         * methods that exception is caught and reported as an error.
         */
        private val PORT: Int get() = System.getProperty("passenger.tianditu_port", "443").toInt()
        private val API_SCHEME: String get() = System.getProperty("passenger.tianditu_scheme", "https")
        /**
         * Two fixed threads; further tasks wait in the pool's queue until a thread is free.
         */
        private val executor = Executors.newFixedThreadPool(2)

        /**
         * Stops the pool for every instance. Tasks already queued still run, but any later execute
         * call from any instance is rejected with RejectedExecutionException.
         */
        fun shutdownExecutor() {
            executor.shutdown()
        }
    }

    /**
     * Every callback in this class runs on the main thread, either posted through this handler or
     * run inside a runnable it already posted.
     */
    private val handler = Handler(Looper.getMainLooper())
    /**
     * One client per adapter, with 10-second connect and read timeouts, so a stalled request fails
     * after at most that long per phase.
     */
    private val client = OkHttpClient.Builder()
        .connectTimeout(10, TimeUnit.SECONDS)
        .readTimeout(10, TimeUnit.SECONDS)
        .build()
    /**
     * Listener registered by startLocationUpdates, or null while continuous updates are off.
     */
    private var locationListener: LocationListener? = null

    /**
     * Nothing to set up, so the other methods can be called without it.
     */
    override fun initialize() {
    }

    override fun setLocationEnabled(enabled: Boolean) {
        if (enabled) {
            startLocationUpdates()
        } else {
            stopLocationUpdates()
        }
    }

    /**
     * Requests GPS fixes no more often than every 3000 ms and only after 10 m of movement.
     */
    private fun startLocationUpdates() {
        val locationManager = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        // A listener from an earlier call is removed first, so it stops receiving updates.
        stopLocationUpdates()
        try {
            locationListener = object : LocationListener {
                override fun onLocationChanged(location: Location) {
                }
            }
            locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 3000L, 10f, locationListener!!)
        } catch (e: SecurityException) {
            // A missing location permission is only printed here; no callback is notified.
            e.printStackTrace()
        }
    }

    /**
     * Does nothing when no listener is held, so repeated calls are harmless.
     */
    private fun stopLocationUpdates() {
        locationListener?.let { listener ->
            val locationManager = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager
            locationManager.removeUpdates(listener)
            locationListener = null
        }
    }

    /**
     * Permission failures are not checked in advance; they surface as the SecurityException caught
     * further down.
     */
    @SuppressLint("MissingPermission")
    override fun getCurrentLocation(callback: LocationCallback) {
        val locationManager = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        val gpsEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)
        val networkEnabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)

        // With both providers off, no listener or timeout is registered; only the error is posted.
        if (!gpsEnabled && !networkEnabled) {
            handler.post { callback.onLocationError("请在设置中开启位置服务") }
            return
        }

        // Shared by the listener and the timeout runnable; under the lock, whichever runs first
        // sets it and the other returns, so each call reports at most once.
        var isLocationReceived = false
        val lock = Any()

        // The same listener object is registered with both providers, so the first fix from either
        // one wins.
        val singleUpdateListener = object : LocationListener {
            override fun onLocationChanged(location: Location) {
                synchronized(lock) {
                    if (isLocationReceived) return
                    isLocationReceived = true
                    // Removing this listener unregisters it from both providers in one call.
                    locationManager.removeUpdates(this)
                    
                    // The address lookup is a network call, so it runs on the pool, not on the
                    // main looper that delivers the fix.
                    executor.execute {
                        // An address failure does not fail the request: the fix is still reported,
                        // with a null address.
                        val address = try {
                            getAddressFromCoord(location.latitude, location.longitude)
                        } catch (e: Exception) {
                            Log.e(TAG, "getCurrentLocation getAddress", e)
                            null
                        }

                        handler.post {
                            callback.onLocationResult(location.latitude, location.longitude, address)
                        }
                    }
                }
            }
        }

        try {
            if (gpsEnabled) {
                // Zero interval and distance ask for fixes as soon as the provider has them,
                // delivered on the main looper.
                locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0L, 0f, singleUpdateListener, Looper.getMainLooper())
            }
            if (networkEnabled) {
                locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0L, 0f, singleUpdateListener, Looper.getMainLooper())
            }

            // After 15000 ms with no fix, stop listening and fall back to a cached location. This
            // runs on the main thread, so the error is reported directly; the address lookup is a
            // network call and runs on the pool.
            handler.postDelayed({
                // The delayed runnable is never cancelled when a fix arrives; the flag is what
                // makes it return without doing anything.
                synchronized(lock) {
                    if (isLocationReceived) return@postDelayed
                    isLocationReceived = true
                    locationManager.removeUpdates(singleUpdateListener)
                    
                    // A cached GPS fix is preferred over a network one, and either may be
                    // arbitrarily old.
                    val lastLocation = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER)
                        ?: locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER)
                    
                    // With no cached fix from either provider, the error below is reported instead
                    // of a location.
                    if (lastLocation != null) {
                        executor.execute {
                            val address = try {
                                getAddressFromCoord(lastLocation.latitude, lastLocation.longitude)
                            } catch (e: Exception) {
                                Log.e(TAG, "getLastKnownLocation getAddress", e)
                                null
                            }
                            handler.post { callback.onLocationResult(lastLocation.latitude, lastLocation.longitude, address) }
                        }
                    } else {
                        // 收不到GPS/网络信号直接提示错误
                        callback.onLocationError("无法获取当前位置，请在设置中开启位置服务")
                    }
                }
            }, LOCATION_TIMEOUT_MS)
        } catch (e: SecurityException) {
            // Reached when a requestLocationUpdates call throws, which happens before the timeout
            // has been scheduled.
            handler.post { callback.onLocationError("缺少位置权限") }
        } catch (e: Exception) {
            handler.post { callback.onLocationError(e.message ?: "获取位置失败") }
        }
    }

    /**
     * Returns true when the device ID read here equals a fixed value or is null, when the build
     * fingerprint or model contains one of the listed markers, or when reading any of these
     * throws.
     */
    private fun isEmulator(): Boolean {
        return try {
            val androidId = Settings.System.getString(
                context.contentResolver,
                Settings.Secure.ANDROID_ID
            )
            androidId == "9774d56d682e549c" ||
                    androidId == null ||
                    Build.FINGERPRINT.contains("generic") ||
                    Build.MODEL.contains("Emulator") ||
                    Build.MODEL.contains("Android SDK built for x86")
        } catch (e: Exception) {
            true
        }
    }

    /**
     * Builds a GPS-provider Location with a 10 m accuracy and the current wall-clock time.
     */
    private fun createMockLocation(lat: Double, lng: Double): Location {
        return Location(LocationManager.GPS_PROVIDER).apply {
            latitude = lat
            longitude = lng
            accuracy = 10f
            time = System.currentTimeMillis()
        }
    }

    /**
     * Blocking network call that Android does not allow on the main thread; every caller here runs
     * it on the pool. For lat 1.5 and lng 2.25 the query carries postStr
     * {"lon":2.25,"lat":1.5,"ver":1}, URL-encoded by HttpUrl. Network and HTTP failures and a
     * nonzero status are thrown to the caller.
     */
    internal fun getAddressFromCoord(lat: Double, lng: Double): String {
        val postStr = """{"lon":$lng,"lat":$lat,"ver":1}"""
        val urlString = HttpUrl.Builder()
            .scheme(API_SCHEME)
            .host(HOST)
            .port(PORT)
            .addPathSegment("geocoder")
            .addQueryParameter("postStr", postStr)
            .addQueryParameter("type", "reverse")
            .addQueryParameter("tk", apiKey)
            .build()
            .toString()

        // The API key is masked in the logged URL.
        Log.d(TAG, "reverseGeocode url: ${urlString.replace(apiKey, "***")}")

        val request = Request.Builder()
            .url(urlString)
            .build()

        val response = client.newCall(request).execute()
        if (!response.isSuccessful) {
            response.close()
            // The status code stays readable after close, because close releases only the body.
            Log.w(TAG, "reverseGeocode http error: ${response.code}")
            throw Exception("地理编码请求失败: ${response.code}")
        }

        // string() reads the body and closes it. A null body parses as "{}", whose missing status
        // defaults to "-1" and is rejected below.
        val bodyString = response.body?.string()
        Log.d(TAG, "reverseGeocode raw body: $bodyString")

        val json = JSONObject(bodyString ?: "{}")
        // optString turns a numeric status 0 into "0", so a status sent as either a number or a
        // string is accepted.
        val status = json.optString("status", "-1")
        val msg = json.optString("msg", "")
        Log.d(TAG, "reverseGeocode parsed: status=$status msg=$msg")

        if (status != "0") {
            Log.w(TAG, "reverseGeocode rejected: $msg")
            throw Exception(msg.ifBlank { "地理编码服务拒绝" })
        }

        val result = json.optJSONObject("result")
        // optString returns an empty string, not null, for a missing key, so an empty
        // formatted_address falls back to "address".
        val address = result?.optString("formatted_address")?.ifEmpty { null } ?: result?.optString("address")
        Log.d(TAG, "reverseGeocode result: $address")
        return address ?: DEFAULT_ADDRESS
    }

    /**
     * Runs on the pool. Any failure, including an empty or unparseable body, reaches the catch and
     * becomes onSearchError.
     */
    override fun searchAddress(keyword: String, city: String?, callback: SearchCallback) {
        executor.execute {
            try {
                val urlString = HttpUrl.Builder()
                    .scheme(API_SCHEME)
                    .host(HOST)
                    .port(PORT)
                    .addPathSegments("api/place/search")
                    .addQueryParameter("keyword", keyword)
                    .addQueryParameter("region", city ?: "全国")
                    .addQueryParameter("mapExtent", "70,0,140,60")
                    .addQueryParameter("output", "json")
                    .addQueryParameter("tk", apiKey)
                    .build()
                    .toString()

                Log.d(TAG, "searchAddress url: ${urlString.replace(apiKey, "***")}")

                val request = Request.Builder()
                    .url(urlString)
                    .addHeader("Referer", "https://api.tianditu.gov.cn")
                    .build()

                val response = client.newCall(request).execute()
                if (!response.isSuccessful) {
                    response.close()
                    Log.w(TAG, "searchAddress http error: ${response.code}")
                    handler.post { callback.onSearchError("搜索失败: ${response.code}") }
                    return@execute
                }

                val bodyString = response.body?.string() ?: throw Exception("空响应")
                Log.d(TAG, "searchAddress raw body: $bodyString")
                val json = JSONObject(bodyString)

                val results = mutableListOf<PoiInfo>()
                // optInt reads a missing status as 0. A nonzero status or a missing pois array
                // still ends in onSearchResult, with an empty list, not in an error.
                if (json.optInt("status") == 0 && json.has("pois")) {
                    val pois = json.getJSONArray("pois")
                    for (i in 0 until pois.length()) {
                        val poi = pois.getJSONObject(i)
                        // The field holds longitude before latitude: "2.25,1.5" gives longitude
                        // 2.25 and latitude 1.5. A missing or non-numeric part becomes 0.0.
                        val lonlat = poi.optString("lonlat", "0,0").split(",")
                        results.add(PoiInfo(
                            name = poi.optString("name", ""),
                            latitude = lonlat.getOrNull(1)?.toDoubleOrNull() ?: 0.0,
                            longitude = lonlat.getOrNull(0)?.toDoubleOrNull() ?: 0.0,
                            address = poi.optString("address", ""),
                            city = poi.optString("city", ""),
                            province = poi.optString("province", "")
                        ))
                    }
                }

                Log.d(TAG, "searchAddress found ${results.size} results")
                handler.post { callback.onSearchResult(results) }
            } catch (e: Exception) {
                Log.e(TAG, "searchAddress error", e)
                handler.post { callback.onSearchError("搜索异常: ${e.message}") }
            }
        }
    }

    /**
     * Exceptions from the lookup, including HTTP errors and a nonzero status, are passed to
     * onError with their message.
     */
    override fun reverseGeocode(lat: Double, lng: Double, callback: ReverseGeocodeCallback) {
        executor.execute {
            try {
                val address = getAddressFromCoord(lat, lng)
                // Compared by value, so a real address whose text equals DEFAULT_ADDRESS is also
                // reported as an error, as is an empty one.
                if (address != DEFAULT_ADDRESS && address.isNotEmpty()) {
                    handler.post { callback.onResult(address) }
                } else {
                    Log.w(TAG, "reverseGeocode returned default address")
                    handler.post { callback.onError("无法解析地址") }
                }
            } catch (e: Exception) {
                Log.e(TAG, "reverseGeocode error", e)
                handler.post { callback.onError(e.message ?: "逆地理编码异常") }
            }
        }
    }

    /**
     * Coordinates are sent longitude first, so start (lat 1.5, lng 2.25) becomes start=2.25,1.5.
     * routeMode is added as one path segment after direction/v1, so any slash in it is encoded and
     * not treated as a path separator.
     */
    override fun calculateRoute(
        startLat: Double,
        startLng: Double,
        endLat: Double,
        endLng: Double,
        params: VehicleRouteParams,
        callback: RouteCallback
    ) {
        executor.execute {
            try {
                val urlString = HttpUrl.Builder()
                    .scheme(API_SCHEME)
                    .host(HOST)
                    .port(PORT)
                    .addPathSegments("direction/v1")
                    .addPathSegment(params.routeMode)
                    .addQueryParameter("start", "$startLng,$startLat")
                    .addQueryParameter("end", "$endLng,$endLat")
                    .addQueryParameter("tk", apiKey)
                    .build()
                    .toString()

                Log.d(TAG, "route url: ${urlString.replace(apiKey, "***")}")

                val request = Request.Builder()
                    .url(urlString)
                    .addHeader("Referer", "https://api.tianditu.gov.cn")
                    .build()

                val response = client.newCall(request).execute()
                if (!response.isSuccessful) {
                    response.close()
                    handler.post { callback.onRouteError("路线规划失败: ${response.code}") }
                    return@execute
                }

                val bodyString = response.body?.string() ?: throw Exception("空响应")
                val json = JSONObject(bodyString)
                // A missing status reads as 0 and is treated as success.
                val status = json.optInt("status")

                if (status != 0) {
                    handler.post { callback.onRouteError(json.optString("message", "请求失败")) }
                    return@execute
                }

                val resultObj = json.optJSONObject("result")
                if (resultObj == null) {
                    handler.post { callback.onRouteError("路线数据解析失败") }
                    return@execute
                }

                // routes 可能是数组，也可能是单个对象
                val routes = resultObj.optJSONArray("routes") ?: resultObj.optJSONObject("routes")?.let {
                    // Wraps a single route object in an array, so both shapes go through the same
                    // code below.
                    JSONArray().apply { put(it) }
                }

                if (routes == null || routes.length() == 0) {
                    handler.post { callback.onRouteError("未找到路线") }
                    return@execute
                }

                // Only the first route is used; any others are ignored.
                val firstRoute = routes.getJSONObject(0)
                val steps = firstRoute.optJSONArray("steps")
                val routeSteps = mutableListOf<RouteStep>()

                if (steps != null) {
                    for (i in 0 until steps.length()) {
                        val step = steps.getJSONObject(i)
                        routeSteps.add(RouteStep(
                            instruction = step.optString("instruction", ""),
                            distance = step.optLong("distance", 0),
                            duration = step.optLong("duration", 0),
                            startLat = step.optJSONObject("startPoint")?.optDouble("lat", startLat) ?: startLat,
                            startLng = step.optJSONObject("startPoint")?.optDouble("lng", startLng) ?: startLng,
                            endLat = step.optJSONObject("endPoint")?.optDouble("lat", endLat) ?: endLat,
                            endLng = step.optJSONObject("endPoint")?.optDouble("lng", endLng) ?: endLng
                        ))
                    }
                }

                // Totals come from the route object itself, not from summing the steps; a missing
                // field gives 0.
                val routeInfo = RouteInfo(
                    distance = firstRoute.optLong("distance", 0),
                    duration = firstRoute.optLong("duration", 0),
                    steps = routeSteps
                )

                handler.post { callback.onRouteResult(routeInfo) }
            } catch (e: Exception) {
                // IOException, JSON errors and the empty-body exception all end here, with the
                // exception message in the text.
                handler.post { callback.onRouteError("路线规划异常: ${e.message}") }
            }
        }
    }

    /**
     * Removes only the continuous listener. A pending getCurrentLocation listener or timeout is
     * not cancelled, and the shared pool keeps running.
     */
    override fun destroy() {
        stopLocationUpdates()
    }
}
