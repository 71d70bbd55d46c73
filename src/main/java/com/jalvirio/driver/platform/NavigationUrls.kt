package com.jalvirio.driver.platform

import com.jalvirio.driver.data.Location
import com.jalvirio.driver.data.Point

/** Known city centres for map points, and the links that open a point in the navigation apps. */
object NavigationUrls {
    const val NESHAN_PACKAGE = "org.rajman.neshan.traffic.tehran"
    const val BALAD_PACKAGE = "ir.balad"
    const val GOOGLE_MAPS_PACKAGE = "com.google.android.apps.maps"

    /** Keyed "country:city" as the state builds it (country code as sent, city trimmed). */
    val knownCityCenters: Map<String, Point> = mapOf(
        "IR:تهران" to Point(35.6892, 51.3890),
        "IR:مشهد" to Point(36.2605, 59.6168),
        "IR:تبریز" to Point(38.0800, 46.2919),
        "IR:اصفهان" to Point(32.6546, 51.6680),
        "IR:شیراز" to Point(29.5918, 52.5837),
        "IR:بندرعباس" to Point(27.1832, 56.2666),
        "IR:همدان" to Point(34.7992, 48.5146),
        "IR:ارومیه" to Point(37.5527, 45.0761),
        "TR:استانبول" to Point(41.0082, 28.9784),
        "TR:آنکارا" to Point(39.9334, 32.8597),
        "TR:ازمیر" to Point(38.4237, 27.1428),
        "TR:وان" to Point(38.5012, 43.3730),
    )

    /** The location's own point, else a known centre of its city; null when neither is known. */
    fun resolvePoint(location: Location): Point? =
        location.point ?: knownCityCenters["${location.country}:${location.city.trim()}"]

    /** Neshan and Balad take the standard geo: link for a point. */
    fun geoUri(point: Point): String = "geo:${point.lat},${point.lng}?q=${point.lat},${point.lng}"

    /** Google Maps directions to the point, which also opens in a browser. */
    fun googleMapsDirections(point: Point): String =
        "https://www.google.com/maps/dir/?api=1&destination=${point.lat},${point.lng}&travelmode=driving"
}
