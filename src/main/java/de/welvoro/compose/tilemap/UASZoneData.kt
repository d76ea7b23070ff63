/*
 * Serializable container pairing a title and description with a list of UAS zones.
 */
package de.welvoro.compose.tilemap

import kotlinx.serialization.Serializable

@Serializable
data class UASZoneData(val title: String, val description: String, val features: List<UASZone>)
