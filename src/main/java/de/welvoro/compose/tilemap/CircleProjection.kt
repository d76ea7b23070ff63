/*
 * Holds a circular horizontal projection, a center and radius, serialized as the
 * HorizontalProjection subtype named Circle.
 */
package de.welvoro.compose.tilemap

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName("Circle")
data class CircleProjection(
    override val type: String,
    @Serializable(with = LonLatSerializer::class)
    val center: LonLat,
    val radius: Double,
) : HorizontalProjection()
