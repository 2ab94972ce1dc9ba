package com.ralriro.drone.firstrun

import com.ralriro.drone.firstrun.StartupApp.Choice

/** Everything the decision is allowed to look at. */
data class FirstRunFacts(
    val done: Set<FirstRunStep>,
    val autoStart: Choice,
)
