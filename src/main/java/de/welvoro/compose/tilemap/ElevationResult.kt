/*
 * Carries a list of elevation values decoded from serialized data.
 */
package de.welvoro.compose.tilemap

import kotlinx.serialization.Serializable

@Serializable
data class ElevationResult(
    val elevation: List<Double>
)
