/*
 * Serializable coordinate pair of latitude and longitude, with an optional altitude that defaults
 * to null.
 */
package de.welvoro.compose.tilemap

import kotlinx.serialization.Serializable

@Serializable
data class GeoPoint(
    val latitude: Double,
    val longitude: Double,
    val alt: Double? = null,
)
