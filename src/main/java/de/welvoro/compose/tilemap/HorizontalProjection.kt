package de.welvoro.compose.tilemap

import kotlinx.serialization.Serializable

/**
 * Base of the horizontal projections, either a circle or a polygon.
 */
@Serializable
sealed class HorizontalProjection {
    /**
     * Each concrete projection subclass must supply its own type string.
     */
    abstract val type: String
}
