// Stand-in for the DJI Mobile SDK v5 common value types.
package dji.sdk.keyvalue.value.common

data class LocationCoordinate2D(val latitude: Double, val longitude: Double)

class EmptyMsg

enum class ComponentIndexType { LEFT_OR_MAIN }
