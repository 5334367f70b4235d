/*
 * Groups display text, type, city and gradient colors; usable only inside this module.
 */
package com.galtenex.app

import androidx.compose.ui.graphics.Color

internal data class DiscoverVisual(
    val title: String,
    val subtitle: String,
    val type: String,
    val city: String,
    val gradient: List<Color>
)
