package com.ralriro.drone.firstrun

/**
 * The first-run steps, in the order the wizard walks them. The ordinal is the decision's
 * priority — [FirstRun.nextStep] returns the earliest outstanding one — so reordering this
 * reorders the user's journey and nothing else.
 *
 * Each step's [key] is its durable identity, written under [FirstRunStore]. It must never
 * change once shipped: a renamed key would make every user who had already dismissed that
 * step see it again.
 */
enum class FirstRunStep(
    val key: String,
) {
    /**
     * Keys must be distinct; two steps sharing one would be marked done together.
     */
    WELCOME("welcome"),
    LINK_PHONE("link_phone"),
    AUTO_START("auto_start"),
}
