package com.ralriro.drone.mission

/** A point on the ground, in degrees. */
data class GeoPoint(val lat: Double, val lon: Double)
