package com.ralriro.drone.preflight

/** Live palette state. */
enum class PaletteState { WHITE_HOT, OTHER, UNKNOWN }
