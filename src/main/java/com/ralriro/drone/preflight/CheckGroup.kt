package com.ralriro.drone.preflight

/** Group a pre-flight check belongs to. */
enum class CheckGroup { FLIGHT, DETECTION, ROUTE }
