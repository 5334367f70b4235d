/*
 * Immutable tile detail with value equality; city defaults to "Zypern" and event to null.
 */
package com.galtenex.app

data class TileDetail(
    val title: String,
    val summary: String,
    val type: String,
    val city: String = "Zypern",
    val event: CyprusEvent? = null
)
