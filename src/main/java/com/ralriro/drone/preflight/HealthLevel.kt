package com.ralriro.drone.preflight

/** Severity of a single health warning. */
enum class HealthLevel { NOTICE, CAUTION, WARNING, SERIOUS }
