// Stand-in for the DJI Mobile SDK v5 flight-controller status values (device status, health).
package dji.sdk.keyvalue.value.flightcontroller

/** [level]: 0 normal, 1 warning, 2 not ready to fly. */
data class DeviceStatusMsg(val description: String, val level: Int)

/** [level]: 0 notice, 1 caution, 2 warning, 3 serious. */
data class HealthInfo(val code: String, val title: String, val description: String, val level: Int)
