package com.ralriro.drone.mission

/** A saved plan: its mission config plus its computed stats. */
data class SavedPlan(
    val config: MissionConfig,
    val stats: PlanStats,
)
