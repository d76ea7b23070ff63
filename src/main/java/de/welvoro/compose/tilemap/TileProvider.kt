/*
 * Turns XYZ tile positions into download URLs for one tile source; the shared OpenStreetMap
 * provider is the default.
 */
package de.welvoro.compose.tilemap

/**
 * A source of raster tiles; urlTemplate holds {z}, {x} and {y}.
 */
data class TileProvider(val urlTemplate: String) {
    /**
     * Each placeholder is replaced wherever it appears, so with the OSM template, TilePos(3, 4, 2)
     * gives .../3/4/2.png.
     */
    fun url(pos: TilePos): String = urlTemplate
        .replace("{z}", pos.zoom.toString())
        .replace("{x}", pos.tileX.toString())
        .replace("{y}", pos.tileY.toString())
}

val tileProviderOsm = TileProvider("https://tile.openstreetmap.org/{z}/{x}/{y}.png")
