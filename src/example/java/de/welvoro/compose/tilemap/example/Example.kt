/*
 * Opens a desktop window showing the tile map at zoom 9 over Berlin, with a red line and two red
 * dots joining Berlin and Potsdam drawn on top of the tiles. The drawing block gets its positions
 * from the view state, so the marks follow pans, zooms and rotations made through the pointer
 * input.
 */
package de.welvoro.compose.tilemap.example

import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.window.Window
import androidx.compose.ui.window.application
import de.welvoro.compose.tilemap.GeoPoint
import de.welvoro.compose.tilemap.TileMapView
import de.welvoro.compose.tilemap.TileProvider
import de.welvoro.compose.tilemap.rememberViewPortState
import de.welvoro.compose.tilemap.tileMapPointerInput
import de.welvoro.compose.tilemap.tileProviderOsm

/**
 * A window with the map and two places marked. The system property tilemap.url names the tile
 * server as an XYZ template; without it the tiles come from OpenStreetMap.
 */
fun main() = application {
    Window(onCloseRequest = ::exitApplication, title = "Tile map") {
        // A tilemap.url value, given for example with -Dtilemap.url=..., replaces the
        // OpenStreetMap template; without the property the shared OSM provider is used.
        val provider = System.getProperty("tilemap.url")?.let { TileProvider(it) } ?: tileProviderOsm
        val berlin = GeoPoint(52.52, 13.405)
        val potsdam = GeoPoint(52.39, 13.065)
        // Zoom 9 centred on Berlin, with 512-pixel tiles and a single provider.
        val state = rememberViewPortState(9f, berlin, 512, provider)
        TileMapView(state, Modifier.fillMaxSize().tileMapPointerInput(state)) {
            // toOffset gives pixel offsets from the map centre, so the line and the dots move with
            // the map rather than staying fixed on screen.
            drawLine(Color.Red, berlin.toOffset(), potsdam.toOffset(), 4f)
            listOf(berlin, potsdam).forEach { drawCircle(Color.Red, 8f, it.toOffset()) }
        }
    }
}
