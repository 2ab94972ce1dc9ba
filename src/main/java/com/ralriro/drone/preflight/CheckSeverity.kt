package com.ralriro.drone.preflight

/** Pass/warn/fail severity of a check, or pending while undecided. */
enum class CheckSeverity { PASS, WARN, FAIL, PENDING }
