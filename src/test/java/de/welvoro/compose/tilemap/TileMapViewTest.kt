/*
 * Renders TileMapView without a window in a 512×512 ImageComposeScene, against a local stub tile
 * server, and checks pixels. It covers tiles and the scale bar, the ancestor fill for failed
 * tiles, switching to a dark provider, marks under rotation, zoom and rotate around a pivot,
 * dragging, wheel zoom and the preview image. The default scene sets state at zoom 3 over Munich
 * with 256-pixel tiles and draws a red dot for each entry in marks. Tiles arrive in the
 * background, so checks that need them poll with awaitPixels.
 */
package de.welvoro.compose.tilemap

import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.ImageComposeScene
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.PixelMap
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.graphics.toComposeImageBitmap
import androidx.compose.ui.graphics.toPixelMap
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.platform.LocalInspectionMode
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.toOffset
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.fail
import stubs.startTileServer
import java.net.URI
import javax.imageio.ImageIO
import kotlin.math.PI
import kotlin.math.atan
import kotlin.math.sinh

class TileMapViewTest {
    /**
     * Port 0 lets the system pick a free port, which is then read back from server.address.
     */
    private val server = startTileServer(0)
    private val provider = TileProvider("http://localhost:${server.address.port}/{z}/{x}/{y}.png")
    private val munich = GeoPoint(48.0, 11.0)
    /**
     * The centre of the 512×512 scene, which is where the map centre is drawn.
     */
    private val centre = Offset(256f, 256f)
    /**
     * Set when the default content composes, so tests use it only after building the scene.
     */
    private lateinit var state: ViewPortState
    /**
     * A plain list rather than state: a new value shows at the next redraw, which tests trigger
     * with a state change such as rotate.
     */
    private var marks = listOf<GeoPoint>()

    @AfterEach
    fun stopServer() = server.stop(0)

    private fun scene(content: @Composable () -> Unit = {
        state = rememberViewPortState(3f, munich, 256, provider)
        TileMapView(state, Modifier.fillMaxSize().tileMapPointerInput(state)) {
            marks.forEach { drawCircle(Color.Red, 3f, it.toOffset()) }
        }
    }) = ImageComposeScene(512, 512, Density(1f), content = content)

    private fun ImageComposeScene.pixels() = render().toComposeImageBitmap().toPixelMap()

    // Tiles arrive in the background, so this renders until check passes.
    private fun ImageComposeScene.awaitPixels(check: (PixelMap) -> Boolean): PixelMap {
        // Tries up to 100 times, 50 ms apart, for about 5 s in all.
        repeat(100) { pixels().let { if (check(it)) return it }; Thread.sleep(50) }
        fail("never drawn")
    }

    private fun PixelMap.at(p: Offset) = this[p.x.toInt(), p.y.toInt()]

    private fun PixelMap.isDark(x: Int, y: Int) = this[x, y].let { it.red + it.green + it.blue < 0.6f }

    // The centre of the red marks drawn through onDraw.
    private fun PixelMap.redDot(): Offset {
        // Red pixels are taken at their centres, x + 0.5 and y + 0.5.
        val red = (0 until width).flatMap { x -> (0 until height).map { y -> Offset(x + 0.5f, y + 0.5f) } }
            .filter { at(it).let { c -> c.red > 0.8f && c.green < 0.3f && c.blue < 0.3f } }
        // reduce throws when no pixel is red, which fails the test.
        return red.reduce(Offset::plus) / red.size.toFloat()
    }

    private fun assertNear(expected: Offset, actual: Offset) =
        assertTrue((expected - actual).getDistance() < 1.5f, "expected $expected, was $actual")

    @Test
    fun `draws the provider's tiles and the scale bar, and fills a tile that fails from its ancestor`() {
        val scene = scene()
        scene.pixels()
        // A top-left corner within −255..0 on both axes means the tile spans the view centre.
        val tile = state.tileStateList.single().tileList.map { it.pos }.first { pos ->
            val o = state.calculateOffset(pos)
            o.x in -255..0 && o.y in -255..0
        }
        val middle = centre + state.calculateOffset(tile).toOffset() + Offset(128f, 128f)
        // Reads the same tile straight from the server to learn the colour at its middle.
        val served = ImageIO.read(URI(provider.url(tile)).toURL()).getRGB(128, 128)
        // The bar runs at y = 512 - 16 - 8 from x = 16, its black label above it.
        val pixels = scene.awaitPixels { p -> p.at(middle).toArgb() == served && (16..200).any { x -> (455..482).any { p.isDark(x, it) } } }
        assertTrue(pixels.isDark(20, 488))

        // With the server stopped, the level-4 tiles can't load, so the pixel keeps the served
        // colour only if the level-3 tile is drawn scaled in its place; zooming about middle keeps
        // that pixel on the middle of the same tile.
        server.stop(0)
        state.zoom(4f, middle)
        assertEquals(served, scene.pixels().at(middle).toArgb())
    }

    @Test
    fun `dark mode shows the dark provider's tiles after the flag flips`() {
        // Another tile set: the stand-in's tiles with x and y swapped.
        val darkProvider = TileProvider(provider.urlTemplate.replace("{x}/{y}", "{y}/{x}"))
        var isDarkMode by mutableStateOf(false)
        // The state gets the flag, the light provider and the dark one.
        val scene = scene { TileMapView(rememberViewPortState(isDarkMode, provider, 3f, munich, 256, darkProvider), Modifier.fillMaxSize()) }
        // Full alpha at the centre means a tile has been drawn there.
        val light = scene.awaitPixels { it.at(centre).alpha == 1f }.at(centre)
        isDarkMode = true
        // Munich at zoom 3 lies in tile x 4, y 2. The stub colours that tile with index (28 + 26 +
        // 15) % 16 = 5, and the swapped one with (14 + 52 + 15) % 16 = 1, so the pixel must
        // change.
        scene.awaitPixels { it.at(centre).alpha == 1f && it.at(centre) != light }
    }

    @Test
    fun `onDraw marks geo points in the map's rotated, centred coordinates`() {
        marks = listOf(munich)
        val scene = scene()
        // The map centre is at Munich, so its dot lands at the scene centre.
        assertNear(centre, scene.pixels().redDot())

        // The top-left corner of tile (3, 5, 2), turned by -90°: (x, y) goes to (y, -x).
        marks = listOf(GeoPoint(atan(sinh(PI * (1 - 2 * 2 / 8.0))) * 180 / PI, 5 / 8.0 * 360 - 180))
        // Rotating about the centre leaves the map centre where it was, since the pivot offset is
        // zero.
        state.rotate(90f, centre)
        val corner = state.calculateOffset(TilePos(3, 5, 2))
        assertNear(centre + Offset(corner.y.toFloat(), -corner.x.toFloat()), scene.pixels().redDot())
    }

    @Test
    fun `zoom and rotate keep the point under the pivot, and movePx drags the map`() {
        // A point away from Munich, so that the pivot is off-centre.
        marks = listOf(GeoPoint(40.0, 25.0))
        val scene = scene()
        val pivot = scene.pixels().redDot()
        // Zoom moves to a fractional value, so the tiles are drawn scaled.
        state.zoom(4.5f, pivot)
        assertNear(pivot, scene.pixels().redDot())
        state.rotate(30f, pivot)
        assertNear(pivot, scene.pixels().redDot())
        state.movePx(30f, -20f)
        // movePx shifts the point by exactly the drag.
        assertNear(pivot + Offset(30f, -20f), scene.pixels().redDot())
    }

    @Test
    fun `the mouse wheel zooms in its direction`() {
        val scene = scene()
        scene.pixels()
        // A scroll with negative y at (100, 100) zooms in by one level, from 3 to 4.
        scene.sendPointerEvent(PointerEventType.Scroll, Offset(100f, 100f), scrollDelta = Offset(0f, -1f))
        (1..40L).forEach { scene.render(it * 50_000_000) }
        assertEquals(4f, state.zoom, 0.01f)
    }

    @Test
    fun `the preview shows the preview image`() {
        val scene = scene {
            CompositionLocalProvider(LocalInspectionMode provides true) {
                // In inspection mode, the preview image is drawn in place of tiles; the other
                // state arguments keep their defaults.
                TileMapView(rememberViewPortState(tileProvider = arrayOf(provider)), Modifier.fillMaxSize())
            }
        }
        // Compares the centre pixel with a colour of the preview image.
        scene.awaitPixels { it.at(centre) == Color(170, 211, 223) }
    }
}
