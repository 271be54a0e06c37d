/*
 * Wraps the AMap web service behind MapModule: device location through Android's LocationManager,
 * and reverse geocoding, POI search and route planning through HTTP calls to the AMap REST API.
 * Every network request runs on a two-thread pool shared by all instances, and every callback is
 * posted back to the main looper through one Handler. Coordinates come in and go out as WGS-84 and
 * are converted to or from GCJ-02 around each request. In getCurrentLocation, a live fix and a
 * 15-second timeout race through a shared flag, so only one of them reports.
 */
package com.selderix.passenger.map

import android.content.Context
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import java.net.URLEncoder
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONObject

/**
 * The context is used for the LocationManager and to read MapConfig, which supplies the optional
 * security jscode for each request.
 */
class AMapAdapter(
    private val context: Context,
    private val apiKey: String
) : MapModule {

    /**
     * One client per adapter instance, with 10-second connect and read timeouts; a stalled request
     * surfaces as an exception in the pool task.
     */
    private val client = OkHttpClient.Builder()
        .connectTimeout(10, TimeUnit.SECONDS)
        .readTimeout(10, TimeUnit.SECONDS)
        .build()

    companion object {
        // Lives in the companion, so all adapters share these two threads and at most two requests
        // run at once; others queue.
        private val executor: ExecutorService = Executors.newFixedThreadPool(2)
        // Stops the pool for every instance at once; the shown code never creates a new pool.
        fun shutdownExecutor() { executor.shutdown() }
        private const val LOCATION_TIMEOUT_MS = 15000L
        // A getter, so the system property is read again on each use; setting it redirects every
        // endpoint built in this class, and unset it falls back to the v3 REST base.
        private val SEARCH_BASE_URL: String get() = System.getProperty("passenger.amap_base_url", "https://restapi.amap.com/v3")
    }

    /**
     * Every result and error callback is posted through this handler, so callers always receive
     * them on the main thread.
     */
    private val handler = Handler(Looper.getMainLooper())

    override fun initialize() { }

    override fun setLocationEnabled(enabled: Boolean) { }

    @Suppress("MissingPermission")
    override fun getCurrentLocation(callback: MapModule.LocationCallback) {
        // The manager is fetched on each call; nothing about a request is kept in fields, so
        // concurrent calls each get their own listener, flag and timeout.
        val locationManager = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager

        // 检查 GPS 或 网络定位 是否可用
        val gpsEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)
        val networkEnabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)

        // With neither provider enabled, no listener or timeout is registered and only the error
        // is posted.
        if (!gpsEnabled && !networkEnabled) {
            handler.post { callback.onLocationError("请在设置中开启位置服务") }
            return
        }

        // These locals are captured by both the listener and the timeout runnable; listenerLock
        // guards locationReceived so the first of them to get the lock claims the request.
        var locationResult: Location? = null
        var locationReceived = false
        val listenerLock = Any()
        var currentListener: LocationListener? = null

        val listener = object : LocationListener {
            override fun onLocationChanged(location: Location) {
                // The first fix sets the flag, which later disarms the timeout.
                synchronized(listenerLock) {
                    if (!locationReceived) {
                        locationReceived = true
                        locationResult = location
                    }
                }
                synchronized(listenerLock) {
                    // One listener is registered on both providers, so a single removeUpdates
                    // stops GPS and network updates together; currentListener is set before
                    // registration, so it is non-null here.
                    currentListener?.let { locationManager.removeUpdates(it) }
                }
                // The address lookup is a network call, so it runs on the pool, not on the main
                // looper that delivers the fix.
                executor.execute {
                    val address = getAddressFromCoord(location.latitude, location.longitude)
                    handler.post { callback.onLocationResult(location.latitude, location.longitude, address) }
                }
            }

            @Deprecated("Deprecated in Java")
            override fun onStatusChanged(provider: String?, status: Int, extras: Bundle?) { }
            override fun onProviderEnabled(provider: String) { }
            override fun onProviderDisabled(provider: String) { }
        }
        // Assigned before requestLocationUpdates so the listener can unregister itself on its
        // first callback.
        currentListener = listener

        try {
            // 优先请求 GPS，同时请求网络定位作为备选
            if (gpsEnabled) {
                // A minimum time of 0 and a minimum distance of 0 ask for every update, delivered
                // on the main looper, the same thread as the timeout runnable.
                locationManager.requestLocationUpdates(
                    LocationManager.GPS_PROVIDER, 0L, 0f, listener, Looper.getMainLooper()
                )
            }
            if (networkEnabled) {
                locationManager.requestLocationUpdates(
                    LocationManager.NETWORK_PROVIDER, 0L, 0f, listener, Looper.getMainLooper()
                )
            }

            // 超时后取消监听，尝试获取最近一次定位
            handler.postDelayed({
                // GPS and network updates share this one listener, and the locationReceived flag
                // decides between a live fix and this timeout. Once a fix has set the flag, this
                // block does nothing. The runnable already runs on the main looper, so the error
                // is reported directly; the address lookup of a cached fix is a network call and
                // runs on the pool.
                synchronized(listenerLock) {
                    // Reached only when no live fix arrived within LOCATION_TIMEOUT_MS; setting
                    // the flag here keeps a fix that comes in later from being treated as the
                    // first.
                    if (!locationReceived) {
                        locationReceived = true
                        locationManager.removeUpdates(listener)
                        // Tries the cached GPS location first and falls back to the cached network
                        // location.
                        val lastLoc = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER)
                            ?: locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER)
                        if (lastLoc != null) {
                            executor.execute {
                                val address = getAddressFromCoord(lastLoc.latitude, lastLoc.longitude)
                                handler.post { callback.onLocationResult(lastLoc.latitude, lastLoc.longitude, address) }
                            }
                        } else {
                            callback.onLocationError("无法获取当前位置，请检查定位设置")
                        }
                    }
                }
            }, LOCATION_TIMEOUT_MS)
        } catch (e: SecurityException) {
            // requestLocationUpdates throws SecurityException when location permission is missing;
            // this catch comes before the general one so that case gets its own message.
            handler.post { callback.onLocationError("缺少位置权限") }
        } catch (e: Exception) {
            handler.post { callback.onLocationError(e.message ?: "获取位置失败") }
        }
    }

    /**
     * 使用高德逆地理编码（Regeocode）API 将经纬度转换为可读地址
     */
    private fun getAddressFromCoord(lat: Double, lng: Double): String? {
        // 高德 REST API GPS 坐标（WGS-84）转 GCJ-02
        val (gcjLat, gcjLng) = CoordinateConverter.wgs84ToGcj02(lat, lng)
        // 高德安全密钥 jscode，非空时附加到请求
        val jsCode = MapConfig(context).amapSecurityJsCode
        // Returns null instead of throwing on any failure: network error, non-2xx status, empty
        // body, bad JSON or status other than "1". The location parameter is longitude first, then
        // latitude, both in GCJ-02.
        return try {
            val baseUrl = "$SEARCH_BASE_URL/geocode/regeo?location=$gcjLng,$gcjLat&key=$apiKey"
            val urlBuilder = StringBuilder(baseUrl)
            // The jscode parameter is added only when MapConfig supplies a non-empty value.
            if (jsCode.isNotEmpty()) {
                urlBuilder.append("&jscode=$jsCode")
            }
            val request = Request.Builder().url(urlBuilder.toString()).build()
            val response = client.newCall(request).execute()
            // A failed response is closed explicitly; on success, reading the body with string()
            // consumes and closes it.
            if (response.isSuccessful) {
                val body = response.body?.string() ?: return null
                val json = JSONObject(body)
                // The API signals success with the string "1" in status; any other value yields
                // null.
                if (json.optString("status") == "1") {
                    json.optJSONObject("regeocode")?.optString("formatted_address")
                } else null
            } else { response.close(); null }
        } catch (_: Exception) { null }
    }

    /**
     * 使用高德 POI 搜索 API 进行地点搜索
     */
    override fun searchAddress(keyword: String, city: String?, callback: MapModule.SearchCallback) {
        // The URL is built inside the pool task, so even an encoding failure is reported through
        // onSearchError.
        executor.execute {
            try {
                // Keyword and city are URL-encoded, for example "coffee shop" becomes
                // "coffee+shop"; a null city omits the city parameter.
                val url = "$SEARCH_BASE_URL/place/text?keywords=${URLEncoder.encode(keyword, "UTF-8")}${city?.let { "&city=${URLEncoder.encode(it, "UTF-8")}" } ?: ""}&output=json&key=$apiKey"
                val request = Request.Builder().url(url).build()
                val response = client.newCall(request).execute()

                if (response.isSuccessful) {
                    val body = response.body?.string() ?: throw Exception("空响应")
                    val json = JSONObject(body)
                    val results = mutableListOf<PoiInfo>()
                    // A status other than "1" is not treated as an error: the callback still gets
                    // the list, which is empty.
                    if (json.optString("status") == "1") {
                        json.optJSONArray("pois")?.let { pois ->
                            for (i in 0 until pois.length()) {
                                val poi = pois.getJSONObject(i)
                                // location 格式为 "经度,纬度"
                                val locParts = poi.optString("location", "0,0").split(",")
                                val gcjLng = locParts.getOrNull(0)?.toDoubleOrNull() ?: 0.0
                                val gcjLat = locParts.getOrNull(1)?.toDoubleOrNull() ?: 0.0
                                val (wgsLat, wgsLng) = CoordinateConverter.gcj02ToWgs84(gcjLat, gcjLng)
                                results.add(PoiInfo(
                                    name = poi.optString("name", ""),
                                    latitude = wgsLat,
                                    longitude = wgsLng,
                                    address = poi.optString("address", ""),
                                    city = poi.optString("cityname", ""),
                                    district = poi.optString("pname", "")
                                ))
                            }
                        }
                    }
                    handler.post { callback.onSearchResult(results) }
                } else {
                    response.close()
                    handler.post { callback.onSearchError("搜索失败: ${response.code}") }
                }
            } catch (e: Exception) {
                handler.post { callback.onSearchError("搜索异常: ${e.message}") }
            }
        }
    }

    /**
     * 高德逆地理编码，返回格式化地址
     */
    override fun reverseGeocode(lat: Double, lng: Double, callback: MapModule.ReverseGeocodeCallback) {
        // 高德 REST API GPS 坐标（WGS-84）转 GCJ-02
        val (gcjLat, gcjLng) = CoordinateConverter.wgs84ToGcj02(lat, lng)
        // Conversion and URL building happen on the calling thread; only the request and parsing
        // run on the pool.
        val jsCode = MapConfig(context).amapSecurityJsCode
        val baseUrl = "$SEARCH_BASE_URL/geocode/regeo?key=$apiKey&location=$gcjLng,$gcjLat"
        val urlBuilder = StringBuilder(baseUrl)
        if (jsCode.isNotEmpty()) {
            urlBuilder.append("&jscode=$jsCode")
        }
        val url = urlBuilder.toString()
        executor.execute {
            try {
                val request = Request.Builder().url(url).build()
                val response = client.newCall(request).execute()
                if (response.isSuccessful) {
                    val body = response.body?.string() ?: throw Exception("空响应")
                    val json = JSONObject(body)
                    if (json.optString("status") == "1") {
                        val regeocode = json.optJSONObject("regeocode")
                        // A missing regeocode object or formatted_address becomes an empty string,
                        // which is reported as "未找到地址" rather than as a result.
                        val address = regeocode?.optString("formatted_address") ?: ""
                        handler.post { if (address.isNotEmpty()) callback.onResult(address) else callback.onError("未找到地址") }
                    } else {
                        // With a failing status, the API's info text is passed on as the error
                        // message.
                        handler.post { callback.onError(json.optString("info", "请求失败")) }
                    }
                } else {
                    response.close()
                    handler.post { callback.onError("请求失败: ${response.code}") }
                }
            } catch (e: Exception) {
                handler.post { callback.onError(e.message ?: "逆地理编码异常") }
            }
        }
    }

    override fun calculateRoute(
        startLat: Double, startLng: Double,
        endLat: Double, endLng: Double,
        params: VehicleRouteParams,
        callback: MapModule.RouteCallback
    ) {
        executor.execute {
            try {
                // Only a routeMode of exactly "riding" selects the bicycling endpoint; every other
                // value, including null-free unknown strings, uses driving.
                val baseUrl = if (params.routeMode == "riding")
                    "$SEARCH_BASE_URL/direction/bicycling"
                else
                    "$SEARCH_BASE_URL/direction/driving"

                // VehicleRouteParams -> AMap cartype mapping
                // Priority: ev/electric > plug/phev > default
                val vt = params.vehicleType
                // The contains checks are case-sensitive. "ev" gives 1; "phev" contains "ev" but
                // is excluded from the first branch and gives 2 unless it also contains
                // "electric"; "plug_in" gives 2; "gas" or "EV" gives 0.
                val amapCartype = when {
                    (vt.contains("ev") && !vt.contains("phev")) || vt.contains("electric") -> 1  // new energy
                    vt.contains("plug") || vt.contains("phev") -> 2  // hybrid
                    else -> 0  // default
                }

                // AMap routing: GPS (WGS-84) -> GCJ-02
                val (startGcjLat, startGcjLng) = CoordinateConverter.wgs84ToGcj02(startLat, startLng)
                val (endGcjLat, endGcjLng) = CoordinateConverter.wgs84ToGcj02(endLat, endLng)
                val jsCode = MapConfig(context).amapSecurityJsCode
                // Origin and destination are longitude-first GCJ-02 pairs; strategy is fixed at 2
                // whatever params hold, and the key is appended last.
                val urlBuilder = StringBuilder("$baseUrl?origin=$startGcjLng,$startGcjLat&destination=$endGcjLng,$endGcjLat&strategy=2&cartype=$amapCartype")
                if (jsCode.isNotEmpty()) {
                    urlBuilder.append("&jscode=$jsCode")
                }
                urlBuilder.append("&key=$apiKey")
                val url = urlBuilder.toString()
                val request = Request.Builder().url(url).build()
                val response = client.newCall(request).execute()
                if (response.isSuccessful) {
                    val body = response.body?.string() ?: throw Exception("空响应")
                    val json = JSONObject(body)
                    if (json.optString("status") == "1") {
                        val route = json.optJSONObject("route")
                        if (route != null) {
                            val paths = route.optJSONArray("paths")
                            if (paths != null && paths.length() > 0) {
                                // Only the first path the service returns is used; any
                                // alternatives are ignored.
                                val path = paths.getJSONObject(0)
                                val stepsJson = path.optJSONArray("steps")
                                val steps = mutableListOf<RouteStep>()
                                if (stepsJson != null) {
                                    for (i in 0 until stepsJson.length()) {
                                        val step = stepsJson.getJSONObject(i)
                                        // A step with a road name gets the synthesized instruction
                                        // "沿<road>直行"; otherwise the service's own instruction
                                        // text is used, or an empty string.
                                        val instruction = step.optString("road", "").let {
                                            if (it.isNotEmpty()) "沿${it}直行" else step.optString("instruction", "")
                                        }
                                        // Each step carries the trip's overall WGS-84 start and
                                        // end points, not that step's own coordinates; its
                                        // distance and duration default to 0 when absent.
                                        steps.add(RouteStep(
                                            instruction = instruction,
                                            distance = step.optLong("distance", 0),
                                            duration = step.optLong("duration", 0),
                                            startLat = startLat, startLng = startLng,
                                            endLat = endLat, endLng = endLng
                                        ))
                                    }
                                }
                                // Total distance and duration come from the chosen path, not from
                                // summing the steps.
                                val routeInfo = RouteInfo(
                                    distance = path.optLong("distance", 0),
                                    duration = path.optLong("duration", 0),
                                    steps = steps
                                )
                                handler.post { callback.onRouteResult(routeInfo) }
                            } else {
                                handler.post { callback.onRouteError("未找到路线") }
                            }
                        } else {
                            handler.post { callback.onRouteError("路线数据解析失败") }
                        }
                    } else {
                        // The error text is the API's info field, or "请求失败" when info is absent.
                        handler.post { callback.onRouteError(json.optString("info", "请求失败")) }
                    }
                } else {
                    response.close()
                    handler.post { callback.onRouteError("路线规划失败: ${response.code}") }
                }
            } catch (e: Exception) {
                // Any exception, including a missing body, malformed JSON or a timeout, ends here
                // with its message in the error text.
                handler.post { callback.onRouteError("路线规划异常: ${e.message}") }
            }
        }
    }

    /**
     * Nothing is released here; the shared pool is stopped only through shutdownExecutor.
     */
    override fun destroy() { }
}
