// Stand-in for the AMap and Tianditu REST services that map.AMapAdapter and map.TiandituAdapter call.
package com.selderix.stubs

import com.selderix.passenger.map.CoordinateConverter
import java.net.InetAddress
import kotlin.math.asin
import kotlin.math.cos
import kotlin.math.pow
import kotlin.math.sin
import kotlin.math.sqrt
import okhttp3.HttpUrl
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.json.JSONArray
import org.json.JSONObject

/**
 * PUBLIC API (fixed):
 *   val maps = MapStandIn().start()   // MockWebServer on 127.0.0.1; sets System properties
 *                                     // passenger.amap_base_url = http://127.0.0.1:P/v3,
 *                                     // passenger.tianditu_scheme = http, passenger.tianditu_host =
 *                                     // 127.0.0.1, passenger.tianditu_port = P
 *   MapStandIn.KEY                    // the one key both services accept; any other is refused
 *   maps.close()
 * Places: a small table of named places in Xi'an with WGS-84 coordinates (e.g. 钟楼, 大雁塔, 西安北站,
 * 咸阳机场, 小寨); MapStandIn.PLACES exposes them as (name, lat, lng).
 *
 * AMap (/v3/geocode/regeo, /v3/place/text, /v3/direction/driving|bicycling) takes and answers GCJ-02
 * "lng,lat"; Tianditu (/geocoder, /api/place/search, /direction/v1/{mode}) WGS-84, as the real
 * services do. Search: substring of name or address. Reverse geocode: the nearest place. Route:
 * straight-line distance times a road factor, at a speed by mode, in two steps.
 */
class MapStandIn : java.io.Closeable {
    data class Place(val name: String, val lat: Double, val lng: Double, val district: String, val address: String) {
        val formattedAddress get() = "陕西省西安市$district$name"
    }

    private val server = MockWebServer()

    fun start(): MapStandIn {
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse {
                val url = request.requestUrl ?: return MockResponse().setResponseCode(400)
                val amap = url.encodedPath.startsWith("/v3/")
                return try {
                    if (amap) amap(url) else tianditu(url)
                } catch (e: Exception) {
                    // Missing or malformed parameters
                    if (amap) amapError("INVALID_PARAMS", "20000") else tiandituError("参数错误: ${e.message}")
                }
            }
        }
        server.start(InetAddress.getByName("127.0.0.1"), 0)
        System.setProperty("passenger.amap_base_url", "http://127.0.0.1:${server.port}/v3")
        System.setProperty("passenger.tianditu_scheme", "http")
        System.setProperty("passenger.tianditu_host", "127.0.0.1")
        System.setProperty("passenger.tianditu_port", server.port.toString())
        return this
    }

    override fun close() = server.shutdown()

    private fun amap(url: HttpUrl): MockResponse {
        // Only MapStandIn.KEY passes this check, so any other key gets INVALID_USER_KEY (10001),
        // whereas real AMap accepts any key registered to an account.
        if (url.queryParameter("key") != KEY) return amapError("INVALID_USER_KEY", "10001")
        val ok = JSONObject().put("status", "1").put("info", "OK").put("infocode", "10000")
        return when (val path = url.encodedPath.removePrefix("/v3")) {
            "/geocode/regeo" -> {
                val (lat, lng) = gcjParam(url, "location")
                // The regeocode object holds only formatted_address, built from whichever of the
                // seven PLACES is nearest, however far away it is, whereas real AMap also returns
                // addressComponent and describes the point itself.
                json(ok.put("regeocode", JSONObject().put("formatted_address", nearest(lat, lng).formattedAddress)))
            }
            "/place/text" -> {
                val pois = JSONArray()
                // Keywords match only as a substring of a PLACES name or address, and city, type
                // and paging parameters are ignored, unlike real AMap, which searches its full POI
                // database.
                search(url.queryParameter("keywords")!!).forEach {
                    val (gLat, gLng) = CoordinateConverter.wgs84ToGcj02(it.lat, it.lng)
                    pois.put(JSONObject().put("name", it.name).put("location", lngLat(gLng, gLat))
                        .put("address", it.address).put("cityname", "西安市").put("pname", "陕西省").put("adname", it.district))
                }
                json(ok.put("count", pois.length().toString()).put("pois", pois))
            }
            "/direction/driving", "/direction/bicycling" -> {
                val (aLat, aLng) = gcjParam(url, "origin")
                val (bLat, bLng) = gcjParam(url, "destination")
                // Route lengths are two straight lines through the midpoint times 1.3, at a fixed
                // 30 km/h or 15 km/h, whereas real AMap follows actual roads and traffic.
                val legs = legs(aLat, aLng, bLat, bLng, path.endsWith("bicycling"))
                val steps = JSONArray()
                legs.forEach {
                    // Steps carry no polyline and an empty road, although real AMap gives each
                    // driving step a polyline and a road name.
                    steps.put(JSONObject().put("instruction", it.instruction).put("road", "")
                        .put("distance", it.distance.toString()).put("duration", it.duration.toString()))
                }
                val p = JSONObject().put("distance", legs.sumOf { it.distance }.toString())
                    .put("duration", legs.sumOf { it.duration }.toString()).put("steps", steps)
                json(ok.put("route", JSONObject().put("origin", url.queryParameter("origin"))
                    .put("destination", url.queryParameter("destination")).put("paths", JSONArray().put(p))))
            }
            else -> MockResponse().setResponseCode(404)
        }
    }

    private fun tianditu(url: HttpUrl): MockResponse {
        // As with AMap above, only MapStandIn.KEY is accepted as tk here, whereas real Tianditu
        // accepts any registered key.
        if (url.queryParameter("tk") != KEY) return tiandituError("非法Key")
        val path = url.encodedPath
        return when {
            path == "/geocoder" && url.queryParameter("type") == "reverse" -> {
                val post = JSONObject(url.queryParameter("postStr")!!)
                val place = nearest(post.getDouble("lat"), post.getDouble("lon"))
                json(JSONObject().put("status", "0").put("msg", "ok").put("result", JSONObject()
                    .put("formatted_address", place.formattedAddress)
                    .put("location", JSONObject().put("lon", post.getDouble("lon")).put("lat", post.getDouble("lat")))))
            }
            path == "/api/place/search" -> {
                val pois = JSONArray()
                search(url.queryParameter("keyword")!!).forEach {
                    pois.put(JSONObject().put("name", it.name).put("lonlat", lngLat(it.lng, it.lat))
                        .put("address", it.address).put("city", "西安市").put("province", "陕西省").put("county", it.district))
                }
                json(JSONObject().put("status", 0).put("resultType", 1).put("count", pois.length()).put("pois", pois))
            }
            path == "/direction/v1/driving" || path == "/direction/v1/riding" -> {
                val (aLng, aLat) = url.queryParameter("start")!!.split(",").map { it.trim().toDouble() }
                val (bLng, bLat) = url.queryParameter("end")!!.split(",").map { it.trim().toDouble() }
                val legs = legs(aLat, aLng, bLat, bLng, path.endsWith("riding"))
                val steps = JSONArray()
                legs.forEach {
                    steps.put(JSONObject().put("instruction", it.instruction).put("distance", it.distance)
                        .put("duration", it.duration)
                        .put("startPoint", JSONObject().put("lat", it.fromLat).put("lng", it.fromLng))
                        .put("endPoint", JSONObject().put("lat", it.toLat).put("lng", it.toLng)))
                }
                val route = JSONObject().put("distance", legs.sumOf { it.distance })
                    .put("duration", legs.sumOf { it.duration }).put("steps", steps)
                json(JSONObject().put("status", 0).put("message", "ok").put("result", JSONObject().put("routes", JSONArray().put(route))))
            }
            else -> MockResponse().setResponseCode(404)
        }
    }

    private class Leg(val instruction: String, val distance: Long, val duration: Long,
                      val fromLat: Double, val fromLng: Double, val toLat: Double, val toLng: Double)

    /** Two legs via the midpoint; each leg's length is its straight line times ROAD_FACTOR. */
    private fun legs(aLat: Double, aLng: Double, bLat: Double, bLng: Double, cycling: Boolean): List<Leg> {
        val mLat = (aLat + bLat) / 2
        val mLng = (aLng + bLng) / 2
        val speed = if (cycling) CYCLING_SPEED else DRIVING_SPEED
        fun leg(text: String, fLat: Double, fLng: Double, tLat: Double, tLng: Double): Leg {
            val d = (metres(fLat, fLng, tLat, tLng) * ROAD_FACTOR).toLong()
            return Leg(text, d, (d / speed).toLong(), fLat, fLng, tLat, tLng)
        }
        return listOf(
            leg("从${nearest(aLat, aLng).name}附近出发", aLat, aLng, mLat, mLng),
            leg("到达${nearest(bLat, bLng).name}附近", mLat, mLng, bLat, bLng)
        )
    }

    private fun gcjParam(url: HttpUrl, name: String): Pair<Double, Double> {
        val (lng, lat) = url.queryParameter(name)!!.split(",").map { it.trim().toDouble() }
        return CoordinateConverter.gcj02ToWgs84(lat, lng)
    }

    private fun search(keyword: String) =
        PLACES.filter { keyword.isNotBlank() && (it.name.contains(keyword) || it.address.contains(keyword)) }

    private fun nearest(lat: Double, lng: Double) = PLACES.minByOrNull { metres(lat, lng, it.lat, it.lng) }!!

    private fun lngLat(lng: Double, lat: Double) = String.format(java.util.Locale.US, "%.6f,%.6f", lng, lat)

    private fun json(body: JSONObject) =
        MockResponse().setHeader("Content-Type", "application/json;charset=UTF-8").setBody(body.toString())

    private fun amapError(info: String, infocode: String) =
        json(JSONObject().put("status", "0").put("info", info).put("infocode", infocode))

    private fun tiandituError(msg: String) =
        json(JSONObject().put("status", "1").put("msg", msg).put("message", msg))

    companion object {
        const val KEY = "standin-map-key"
        private const val ROAD_FACTOR = 1.3
        private const val DRIVING_SPEED = 30 / 3.6  // m/s
        private const val CYCLING_SPEED = 15 / 3.6

        val PLACES = listOf(
            Place("钟楼", 34.26105, 108.94260, "碑林区", "东大街与西大街交汇处"),
            Place("鼓楼", 34.26235, 108.93915, "莲湖区", "北院门"),
            Place("西安站", 34.27895, 108.95765, "新城区", "环城北路东段"),
            Place("大雁塔", 34.21920, 108.96050, "雁塔区", "雁塔路南段"),
            Place("小寨", 34.22290, 108.94210, "雁塔区", "长安中路小寨十字"),
            Place("西安北站", 34.37570, 108.93865, "未央区", "元朔路"),
            Place("咸阳机场", 34.44180, 108.75430, "西咸新区", "西安咸阳国际机场")
        )

        /** Great-circle distance in metres. */
        private fun metres(aLat: Double, aLng: Double, bLat: Double, bLng: Double): Double {
            val r = Math.PI / 180
            val h = sin((bLat - aLat) * r / 2).pow(2) + cos(aLat * r) * cos(bLat * r) * sin((bLng - aLng) * r / 2).pow(2)
            return 2 * 6371000.0 * asin(sqrt(h))
        }
    }
}
