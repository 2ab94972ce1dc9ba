package com.ralriro.drone.preflight

/** Health classification of a device status. */
enum class DeviceStatusClass { NORMAL, WARNING, BLOCKING, UNKNOWN }
