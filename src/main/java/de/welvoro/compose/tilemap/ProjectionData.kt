/*
 * Groups a distance, the nearest GeoPoint on a line and an index.
 */
package de.welvoro.compose.tilemap

data class ProjectionData(
    val distanceFromLine: Double,
    val nearestPointOnLine: GeoPoint,
    val pointIndex: Int
)
