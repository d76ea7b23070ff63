/*
 * Serializable polygon variant of HorizontalProjection, written under the "Polygon" name, holding
 * lists of LonLat points.
 */
package de.welvoro.compose.tilemap

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@SerialName("Polygon")
@Serializable
data class PolygonProjection(
    override val type: String,
    val coordinates: List<List<LonLat>>
): HorizontalProjection()
