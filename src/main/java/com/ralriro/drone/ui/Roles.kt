package com.ralriro.drone.ui

import android.content.Context
import android.util.TypedValue
import androidx.annotation.AttrRes

/**
 * Resolve a colour-role theme attribute to the literal colour the active theme
 * assigns it.
 *
 * A role that the active theme does not set is an error; there is deliberately
 * no fallback colour here.
 */
fun Context.roleColor(@AttrRes role: Int): Int {
    val value = TypedValue()
    // With resolveRefs true, references are followed to the final value. An unset role throws
    // IllegalStateException naming the attribute.
    check(theme.resolveAttribute(role, value, true)) {
        "This theme does not set ${resources.getResourceEntryName(role)}"
    }
    // data is returned without checking the resolved value's type.
    return value.data
}
