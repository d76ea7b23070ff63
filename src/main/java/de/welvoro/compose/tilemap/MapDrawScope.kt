/*
 * Gives map drawing code a DrawScope that can also place geo points in pixels.
 */
package de.welvoro.compose.tilemap

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.drawscope.DrawScope

/**
 * A DrawScope in the map's rotated coordinates, centred on the map centre.
 */
interface MapDrawScope : DrawScope {
    fun GeoPoint.toOffset(): Offset
}

/**
 * Every DrawScope member is delegated to the wrapped scope; toOffset asks the state each time, so
 * points use its current centre and zoom.
 */
class MapDrawScopeImpl(drawScope: DrawScope, private val state: ViewPortState) : MapDrawScope, DrawScope by drawScope {
    override fun GeoPoint.toOffset(): Offset = state.offsetOf(this)
}
