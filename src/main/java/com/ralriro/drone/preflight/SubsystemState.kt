/*
 * Lists the five states that both Subsystem and PreflightSummary's health field use.
 */
package com.ralriro.drone.preflight

enum class SubsystemState { NORMAL, WARNING, ERROR, DISCONNECTED, UNKNOWN }
