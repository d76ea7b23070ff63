package de.welvoro.compose.tilemap

import kotlinx.serialization.Serializable

/**
 * One zone of ED-269 UAS zone data; extendedProperties may be left out.
 */
@Serializable
data class UASZone(
    val name: String,
    val geometry: List<AirspaceVolume>,
    val extendedProperties: ExtendedProperties = ExtendedProperties(),
)

/**
 * One volume of a zone's geometry.
 */
@Serializable
data class AirspaceVolume(val horizontalProjection: HorizontalProjection)
