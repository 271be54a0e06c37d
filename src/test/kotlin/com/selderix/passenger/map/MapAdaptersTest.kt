/*
 * Runs the AMap and Tianditu map adapters against the MapStandIn service started for each test,
 * covering search, reverse geocoding, routing, location and their error callbacks. Each adapter is
 * chosen the way the app chooses it, from MapConfig's stored preferences. Every call goes through
 * await, which hands the callback object a completion lambda and waits with waitUntil until a
 * value arrives. Error callbacks wrap their text in Failed, so one assertEquals can tell an error
 * apart from a result and compare its message. A last test checks CoordinateConverter's
 * WGS-84/GCJ-02 round trip.
 */
package com.selderix.passenger.map

import android.Manifest
import android.content.Context
import android.location.Location
import android.location.LocationManager
import com.selderix.passenger.waitUntil
import com.selderix.stubs.MapStandIn
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MapAdaptersTest {
    private val app = RuntimeEnvironment.getApplication()
    private val locationManager = app.getSystemService(Context.LOCATION_SERVICE) as LocationManager
    private val place = MapStandIn.PLACES.associateBy { it.name }
    private lateinit var maps: MapStandIn

    /**
     * Being a data class, Failed compares by its message, so an expected Failed("...") equals the
     * one an error callback produced.
     */
    private data class Failed(val error: String)

    @Before
    fun setUp() {
        maps = MapStandIn().start()
    }

    @After
    fun tearDown() {
        maps.close()
    }

    /** The adapter HomeFragment creates for this provider, with MapConfig's key. */
    private fun adapter(provider: String, key: String = MapStandIn.KEY): MapModule {
        // Both keys get the same value, so whichever provider MapConfig picks sees the key given
        // here. Any provider other than Tianditu falls through to AMapAdapter.
        app.getSharedPreferences("map_config", Context.MODE_PRIVATE).edit()
            .putString("provider", provider).putString("amap_key", key).putString("tianditu_key", key).commit()
        val config = MapConfig(app)
        return if (config.provider == MapConfig.PROVIDER_TIANDITU) TiandituAdapter(app, config.tiandituKey)
        else AMapAdapter(app, config.amapKey)
    }

    /**
     * The value stays null until a callback fires. Every callback passes a non-null list, string,
     * Triple or Failed, so once waitUntil returns, result!! holds the callback's value.
     */
    private fun await(start: ((Any) -> Unit) -> Unit): Any {
        var result: Any? = null
        start { result = it }
        waitUntil("the callback") { result != null }
        return result!!
    }

    private fun search(m: MapModule, keyword: String) = await { done ->
        m.searchAddress(keyword, "西安", object : MapModule.SearchCallback {
            override fun onSearchResult(results: List<PoiInfo>) = done(results)
            override fun onSearchError(error: String) = done(Failed(error))
        })
    }

    private fun reverse(m: MapModule, lat: Double, lng: Double) = await { done ->
        m.reverseGeocode(lat, lng, object : MapModule.ReverseGeocodeCallback {
            override fun onResult(address: String) = done(address)
            override fun onError(error: String) = done(Failed(error))
        })
    }

    private fun route(m: MapModule, from: String, to: String, mode: String) = await { done ->
        val a = place.getValue(from)
        val b = place.getValue(to)
        m.calculateRoute(a.lat, a.lng, b.lat, b.lng, VehicleRouteParams(mode, "经济型"), object : MapModule.RouteCallback {
            override fun onRouteResult(routeInfo: RouteInfo) = done(routeInfo)
            override fun onRouteError(error: String) = done(Failed(error))
        })
    }

    private fun locate(m: MapModule, fix: Location?) = await { done ->
        m.getCurrentLocation(object : MapModule.LocationCallback {
            override fun onLocationResult(lat: Double, lng: Double, address: String?) = done(Triple(lat, lng, address))
            override fun onLocationError(error: String) = done(Failed(error))
        })
        // The fix is simulated only after getCurrentLocation has registered its request, so the
        // adapter's pending request receives it. With a null fix nothing is simulated, and the
        // error callback must fire on its own.
        fix?.let { shadowOf(locationManager).simulateLocation(it) }
    }

    private fun metres(aLat: Double, aLng: Double, bLat: Double, bLng: Double) =
        FloatArray(1).also { Location.distanceBetween(aLat, aLng, bLat, bLng, it) }[0].toDouble()

    @Test
    fun eachProviderSearchesGeocodesRoutesAndLocates() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        val pagoda = place.getValue("大雁塔")
        val (bellLat, bellLng) = place.getValue("钟楼").let { it.lat to it.lng }
        // Straight-line distance from 钟楼 to 西安北站, the yardstick for the route assertions below.
        val straight = place.getValue("西安北站").let { metres(bellLat, bellLng, it.lat, it.lng) }
        for (provider in listOf(MapConfig.PROVIDER_AMAP, MapConfig.PROVIDER_TIANDITU)) {
            val m = adapter(provider)

            // Results come back in WGS-84 whichever datum the service speaks
            @Suppress("UNCHECKED_CAST")
            val found = search(m, "雁塔") as List<PoiInfo>
            assertEquals(provider, listOf("大雁塔"), found.map { it.name })
            // A tolerance of 1e-5 degrees is about 1.1 m of latitude, far smaller than a datum
            // shift of hundreds of metres. An adapter that skipped converting back to WGS-84 would
            // fail here.
            assertEquals(provider, pagoda.lat, found[0].latitude, 1e-5)
            assertEquals(provider, pagoda.lng, found[0].longitude, 1e-5)

            assertEquals(provider, "陕西省西安市雁塔区小寨", reverse(m, 34.2240, 108.9430))

            val drive = route(m, "钟楼", "西安北站", "driving") as RouteInfo
            val ride = route(m, "钟楼", "西安北站", "riding") as RouteInfo
            // The driving distance must be 1.3 times the straight line within 2%. For example, a
            // 10 000 m straight line expects 13 000 m ± 200 m.
            assertEquals(provider, straight * 1.3, drive.distance.toDouble(), straight * 0.02)
            // 30 km/h is 30 / 3.6 ≈ 8.33 m/s, so 13 000 m must take about 1560 s, within 2 s.
            assertEquals(provider, drive.distance / (30 / 3.6), drive.duration.toDouble(), 2.0)
            // Riding covers the same route at half the speed, so its duration is twice the driving
            // duration, within 2 s.
            assertEquals(provider, drive.duration * 2.0, ride.duration.toDouble(), 2.0)
            assertEquals(provider, listOf("从钟楼附近出发", "到达西安北站附近"), drive.steps.map { it.instruction })

            val fix = Location(LocationManager.GPS_PROVIDER).apply {
                // The fix lies 0.0005° of latitude, about 55 m, north of 钟楼. It must still resolve
                // to that address.
                latitude = bellLat + 0.0005; longitude = bellLng; accuracy = 5f; time = System.currentTimeMillis()
            }
            // The Triple's doubles are compared exactly, so the adapter must report the fix's own
            // coordinates unchanged.
            assertEquals(provider, Triple(fix.latitude, fix.longitude, "陕西省西安市碑林区钟楼"), locate(m, fix))
        }
    }

    @Test
    fun refusedKeyAndNoLocationProviderReachTheErrorCallbacks() {
        val amap = adapter(MapConfig.PROVIDER_AMAP, "wrong-key")
        // A refused key reaches onError and onRouteError with the service's own error text,
        // unchanged.
        assertEquals(Failed("INVALID_USER_KEY"), reverse(amap, 34.2240, 108.9430))
        assertEquals(Failed("INVALID_USER_KEY"), route(amap, "钟楼", "大雁塔", "driving"))
        val tianditu = adapter(MapConfig.PROVIDER_TIANDITU, "")
        assertEquals(Failed("非法Key"), reverse(tianditu, 34.2240, 108.9430))
        assertEquals(Failed("非法Key"), route(tianditu, "钟楼", "大雁塔", "driving"))

        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        // With permission granted but both GPS and network providers off, locate passes no fix.
        // The adapters must fail at once with the message asking to turn on location services.
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, false)
        shadowOf(locationManager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false)
        for (m in listOf(amap, tianditu)) {
            assertEquals(Failed("请在设置中开启位置服务"), locate(m, null))
        }
    }

    @Test
    fun coordinateConverterRoundTripsAndShiftsByHundredsOfMetresInXian() {
        val (lat, lng) = 34.26105 to 108.94260
        val (gLat, gLng) = CoordinateConverter.wgs84ToGcj02(lat, lng)
        val (bLat, bLng) = CoordinateConverter.gcj02ToWgs84(gLat, gLng)
        // A tolerance of 1e-6° is about 0.1 m, so converting to GCJ-02 and back must land almost
        // exactly on the start point.
        assertEquals(lat, bLat, 1e-6)
        assertEquals(lng, bLng, 1e-6)
        val shift = metres(lat, lng, gLat, gLng)
        // The GCJ-02 point must sit between 100 and 1000 m from the WGS-84 one at this Xi'an
        // location.
        assertTrue("shift $shift m", shift in 100.0..1000.0)
        // For this input the converter must return the coordinates exactly unchanged, unlike the
        // Xi'an point above.
        assertEquals(48.85 to 2.35, CoordinateConverter.wgs84ToGcj02(48.85, 2.35))
    }
}
