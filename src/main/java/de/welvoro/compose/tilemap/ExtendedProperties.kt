/*
 * Holds color and arc strings; a field missing from input takes its default.
 */
package de.welvoro.compose.tilemap

import kotlinx.serialization.Serializable

@Serializable
data class ExtendedProperties(
    val color: String = "",
    val arc: String = "",
)
