/*
 * Draws a raster tile map with Compose: a ViewPortState holds the viewport and tiles, and
 * TileMapView paints them onto a canvas with a metric scale bar in the lower left corner. Both
 * rememberViewPortState overloads build the state once per coroutine scope and keep it across
 * recompositions; the second one switches the tile provider whenever the dark mode flag changes.
 * On each draw pass the view passes the canvas size to the state, rotates the canvas and moves its
 * origin to the center, then paints each tile, runs the caller's onDraw and draws the scale bar
 * without rotation. Inspection previews show a fixed image instead.
 */
package de.welvoro.compose.tilemap

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.Image
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shadow
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.rotate
import androidx.compose.ui.graphics.drawscope.translate
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalInspectionMode
import androidx.compose.ui.text.TextMeasurer
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.drawText
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.sp
import composemultiplatformtilemap.tile_map.generated.resources.Res
import composemultiplatformtilemap.tile_map.generated.resources.preview_map
import org.jetbrains.compose.resources.painterResource

/**
 * Scale bar lengths in meters, in ascending order, which drawScaleBar relies on because it takes
 * the last entry that still fits.
 */
private val scaleSteps = listOf(
    1, 2, 5, 10, 20, 50, 100, 200, 500, 1000, 2000, 5000, 10000, 20000, 50000, 100000, 200000, 500000, 1000000, 2000000
)

@Composable
public fun rememberViewPortState(
    initialZoom: Float = 10f,
    initPos: GeoPoint = GeoPoint(0.0, 0.0),
    tileSize: Int = 256 * 2,
    vararg tileProvider: TileProvider = arrayOf(tileProviderOsm)
): ViewPortState {
    val scope = rememberCoroutineScope()
    // The only key is scope, so new values for zoom, position, tile size or providers passed in
    // later compositions do not reach the state.
    return remember(scope) {
        ViewPortState(
            scope = scope,
            initialZoom = initialZoom,
            currentCenter = initPos,
            tileSize = tileSize,
            currentTileProviders = *tileProvider
        )
    }
}

@Composable
public fun rememberViewPortState(
    isDarkMode: Boolean,
    lightTileProvider: TileProvider,
    initialZoom: Float = 10f,
    initPos: GeoPoint = GeoPoint(0.0, 0.0),
    tileSize: Int = 256 * 2,
    darkTileProvider: TileProvider = lightTileProvider
): ViewPortState {
    val currentTileProvider = if (isDarkMode) darkTileProvider else lightTileProvider
    val scope = rememberCoroutineScope()
    // As above, only the values of the first composition build the state; later provider changes
    // arrive through the effect below.
    val state = remember(scope) {
        ViewPortState(
            scope = scope,
            initialZoom = initialZoom,
            currentCenter = initPos,
            tileSize = tileSize,
            currentTileProviders = arrayOf(currentTileProvider)
        )
    }

    // The effect also runs on the first composition, so it first passes the provider the state was
    // just built with, then the new one after each flag change.
    LaunchedEffect(isDarkMode) {
        state.updateTileProvider(currentTileProvider)
    }
    return state
}

/**
 * Example: width 400 px and 3.0 m per pixel give a 200 px limit, 600 m, step 500, a bar about
 * 166.7 px wide and the label "500 m". Below 1 m in the limit it falls back to 1 m, even if that
 * bar is wider than half the canvas. Every step from 1000 up is a multiple of 1000, so the integer
 * km division is exact.
 */
private fun DrawScope.drawScaleBar(metersPerPixel: Double, canvasSize: Size, textMeasurer: TextMeasurer) {
    // Maximale Breite: 50% der Canvas-Breite
    val maxBarWidthPx = canvasSize.width / 2f

    // Welche Meter erreichen wir in dem Bereich
    val maxBarMeters = maxBarWidthPx * metersPerPixel

    // Wähle den nächsten "schönen" Meterwert, der in die Leiste passt
    val scaleMeters = scaleSteps.lastOrNull { it <= maxBarMeters } ?: scaleSteps.first()

    // Breite der Meter in Pixel
    val barWidthPx = (scaleMeters / metersPerPixel).toFloat()

    // Label-Text formatieren
    val label = if (scaleMeters >= 1000) {
        "${scaleMeters / 1000} km"
    } else {
        "$scaleMeters m"
    }

    // margin is the gap from the left and bottom edges; y is the horizontal bar line, with the end
    // ticks reaching height / 2 above and below it.
    val margin = 16f
    val height = 8f
    val y = canvasSize.height - margin - height
    val x1 = margin
    val x2 = x1 + barWidthPx

    // --- Zeichne die Skala ---
    val outlineColor = Color.White
    val barColor = Color.Black
    // The white lines use outlineStroke + barStroke = 6 px and are drawn before the 2 px black
    // ones, leaving a white rim of 2 px on each side.
    val outlineStroke = 4f
    val barStroke = 2f

    // Halo (weiße Outline)
    drawLine(outlineColor, Offset(x1, y), Offset(x2, y), outlineStroke + barStroke)
    drawLine(outlineColor, Offset(x1, y - height / 2), Offset(x1, y + height / 2), outlineStroke + barStroke)
    drawLine(outlineColor, Offset(x2, y - height / 2), Offset(x2, y + height / 2), outlineStroke + barStroke)

    // Schwarze Skala
    drawLine(barColor, Offset(x1, y), Offset(x2, y), barStroke)
    drawLine(barColor, Offset(x1, y - height / 2), Offset(x1, y + height / 2), barStroke)
    drawLine(barColor, Offset(x2, y - height / 2), Offset(x2, y + height / 2), barStroke)

    // --- Zeichne Text ---
    val measured = textMeasurer.measure(label, TextStyle(color = barColor, fontSize = 12.sp))

    // Centers the label over the bar, e.g. bar 166.7 px and text 40 px give textX = 16 + 63.3 =
    // 79.3; a label wider than the bar starts left of x1.
    val textX = x1 + (barWidthPx - measured.size.width) / 2
    val textY = y - height / 2 - measured.size.height - 2f  // Abstand über der Leiste

    val outlinedTextStyle = TextStyle(
        color = outlineColor,
        fontSize = 12.sp,
        shadow = Shadow(color = outlineColor, blurRadius = 4f)
    )
    // White text with a blurred white shadow goes first, and the black text measured above is
    // drawn on top at the same offset, giving a halo.
    drawText(textMeasurer, label, Offset(textX, textY), outlinedTextStyle)

    // Zeichne nun den eigentlichen Text in Schwarz
    drawText(measured, barColor, Offset(textX, textY))
}

@Composable
public fun TileMapView(
    state: ViewPortState,
    modifier: Modifier = Modifier,
    onDraw: MapDrawScope.() -> Unit = {}
) {
    // The preview image gets the caller's modifier without clipToBounds.
    if (LocalInspectionMode.current) {
        Image(
            painter = painterResource(Res.drawable.preview_map),
            contentDescription = "Map preview",
            modifier = modifier,
            contentScale = ContentScale.Crop
        )
    } else {
        val textMeasurer = rememberTextMeasurer()
        Canvas(modifier.clipToBounds()) {
            // The size is given to the state on every draw pass, before any tile offset or the
            // scale is computed.
            state.updateSize(size)
            val mapDrawScope = MapDrawScopeImpl(this, state)
            // Read so that the canvas is redrawn whenever the counter changes
            val invalidateCounter = state.invalidateCounter

            // The rotation is about the canvas center, and the translation then puts the origin at
            // the center, so tile offsets are taken relative to the map center.
            rotate(-state.rotation, pivot = center) {
                translate(size.width / 2, size.height / 2) {
                    state.tileStateList.forEach { tileState ->
                        tileState.tileList.forEach { tile ->
                            val img = tile.image
                            if (img != null) {
                                drawImage(
                                    image = img,
                                    dstOffset = state.calculateOffset(tile.pos),
                                    dstSize = state.size
                                )
                            } else {
                                // Without its own image, a tile draws the matching part of a
                                // parent tile's image, if findParentTile returns one as an image
                                // and zoom pair.
                                val parent = tileState.findParentTile(tile.pos)
                                if (parent != null) {
                                    val (parentImg, parentZoom) = parent
                                    val diff = tile.pos.zoom - parentZoom
                                    // Example: tile zoom 12, parent zoom 10, diff 2, splitCount 4;
                                    // tile (1234, 567) gives offsets (2, 3), and a 512 px parent
                                    // gives 128 px parts at source (256, 384).
                                    val splitCount = 1 shl diff // 2^diff
                                    val offsetX = tile.pos.tileX % splitCount
                                    val offsetY = tile.pos.tileY % splitCount
                                    val subTileWidth = parentImg.width / splitCount
                                    val subTileHeight = parentImg.height / splitCount
                                    val srcX = offsetX * subTileWidth
                                    val srcY = offsetY * subTileHeight

                                    drawImage(
                                        image = parentImg,
                                        srcOffset = IntOffset(srcX, srcY),
                                        srcSize = IntSize(subTileWidth, subTileHeight),
                                        dstOffset = state.calculateOffset(tile.pos),
                                        dstSize = state.size
                                    )
                                }
                            }
                        }
                    }
                    // The overlay is drawn after all tiles and inside the rotation and
                    // translation, so it lies above the tiles in the same centered, rotated
                    // coordinates.
                    onDraw.invoke(mapDrawScope)
                }
            }
            // The scale bar is drawn outside both blocks, so it stays upright at the bottom left
            // and above both the tiles and the overlay.
            drawScaleBar(state.metersPerPixel(), size, textMeasurer)
        }
    }
}
