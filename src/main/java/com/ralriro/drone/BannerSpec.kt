package com.ralriro.drone

/**
 * Resolved banner content and tint. The key identifies the banner for dismissal; accent and bg are
 * colour resources, not resolved colours.
 */
data class BannerSpec(
    val key: String,
    val accent: Int,
    val bg: Int,
    val icon: String,
    val text: String
)
