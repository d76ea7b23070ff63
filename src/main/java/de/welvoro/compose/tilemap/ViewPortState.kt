/*
 * Holds a slippy map's view in Web Mercator units: the centre as 0..1 fractions, a fractional zoom
 * and a rotation, plus one TileState per provider. Tiles are fetched at the nearest whole level
 * and scaled through size. updateSize picks the tiles that cover the view and launches a download
 * for each new one. Zoom, rotate and movePx shift the centre so that the point under the pivot
 * stays put. Every change bumps invalidateCounter, the only snapshot state, and calculateOffset
 * and offsetOf give pixel offsets from the view centre before rotation.
 */
package de.welvoro.compose.tilemap

import androidx.compose.animation.core.animate
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.geometry.center
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntSize
import io.ktor.client.HttpClient
import io.ktor.client.engine.cio.CIO
import io.ktor.client.request.get
import io.ktor.client.statement.readRawBytes
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import org.jetbrains.compose.resources.decodeToImageBitmap
import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.cosh
import kotlin.math.floor
import kotlin.math.hypot
import kotlin.math.ln
import kotlin.math.pow
import kotlin.math.roundToInt
import kotlin.math.sin
import kotlin.math.tan

private const val MAX_ZOOM = 19f
private const val EARTH_CIRCUMFERENCE = 40_075_016.686

/**
 * The client is shared by every ViewPortState; with expectSuccess, non-2xx replies throw, so load
 * logs them the same way as network failures.
 */
private val client = HttpClient(CIO) { expectSuccess = true }

// Web Mercator, 0..1 eastwards from 180°W and southwards from the top.
private fun mercatorX(longitude: Double) = (longitude + 180) / 360
/**
 * Latitude 0 gives tan(π/4) = 1 and ln 1 = 0, so the result is 0.5, the middle of the map.
 */
private fun mercatorY(latitude: Double) = (1 - ln(tan(PI / 4 + latitude * PI / 360)) / PI) / 2

/**
 * The map's view: its centre, zoom and rotation, and the tiles that cover it.
 */
class ViewPortState(
    private val scope: CoroutineScope,
    initialZoom: Float,
    currentCenter: GeoPoint,
    private val tileSize: Int,
    vararg currentTileProviders: TileProvider,
) {
    /**
     * Zoom is held to 0..19 here and again in zoom() and smoothZoom.
     */
    var zoom = initialZoom.coerceIn(0f, MAX_ZOOM)
        private set
    var rotation = 0f
        private set
    var tileStateList = currentTileProviders.map { TileState(it) }
        private set
    /**
     * zoom, rotation and the centre are plain fields, so a reader only sees their changes through
     * the bump of this counter that goes with each of them.
     */
    var invalidateCounter by mutableIntStateOf(0)
        private set

    private var centerX = mercatorX(currentCenter.longitude)
    private var centerY = mercatorY(currentCenter.latitude)
    /**
     * The size stays Zero until updateSize runs, and the pivot maths uses its centre.
     */
    private var viewSize = Size.Zero
    /**
     * Holds the running smooth zoom so a new one can cancel it.
     */
    private var zoomJob: Job? = null

    // Tiles are fetched at the whole level nearest to zoom and drawn scaled to it.
    private val level get() = zoom.roundToInt()

    /**
     * The tile edge in pixels at the current zoom. With tileSize 256, zoom 3.4 gives level 3 and
     * 256·2^0.4 ≈ 338, while zoom 3.6 gives level 4 and 256·2^-0.4 ≈ 194, so the edge stays within
     * about 0.71 to 1.41 times tileSize.
     */
    val size: IntSize
        get() = (tileSize * 2f.pow(zoom - level)).roundToInt().let { IntSize(it, it) }

    /**
     * The width of the whole world in pixels: at zoom 3 with 256-pixel tiles, 256 × 8 = 2048.
     */
    private val worldPx get() = size.width.toDouble() * (1 shl level)

    /**
     * tileList only changes here, so after a move or zoom it stays as it was until this runs
     * again.
     */
    fun updateSize(size: Size) {
        viewSize = size
        // Every tile within half the view's diagonal, so a rotated view is covered too.
        val radius = hypot(size.width, size.height) / 2 / this.size.width
        val count = 1 shl level
        // With centre 0.5 and count 8, the range is floor(4 − 1.41) = 2 to floor(5.41) = 5,
        // clamped to 0..7, with no wrap across the antimeridian.
        fun range(center: Double) =
            floor(center * count - radius).toInt().coerceAtLeast(0)..floor(center * count + radius).toInt().coerceAtMost(count - 1)
        tileStateList.forEach { tileState ->
            tileState.tileList = range(centerY).flatMap { y ->
                range(centerX).map { x ->
                    val pos = TilePos(level, x, y)
                    // Each position is created and downloaded at most once per TileState, and
                    // tiles is never cleared, so a tile that fails stays imageless.
                    tileState.tiles.getOrPut(pos) { TileImage(pos, null).also { load(tileState.provider, it) } }
                }
            }
        }
    }

    /**
     * Runs in scope. A successful decode stores the image and bumps the counter so the view
     * redraws. A network, status or decode failure is only logged, and drawing then falls back to
     * an ancestor.
     */
    private fun load(provider: TileProvider, tile: TileImage) = scope.launch {
        try {
            tile.image = client.get(provider.url(tile.pos)).readRawBytes().decodeToImageBitmap()
            invalidateCounter++
        } catch (e: Exception) {
            log("Tile ${tile.pos} failed: $e")
        }
    }

    /**
     * Gives the tile's top-left corner relative to the view centre. At zoom 3 (size 256, worldPx
     * 2048) with centerX 0.5, tile x 4 gives 1024 − 1024 = 0. pos must be at the current level.
     */
    fun calculateOffset(pos: TilePos) = IntOffset(
        (pos.tileX * size.width - centerX * worldPx).roundToInt(),
        (pos.tileY * size.height - centerY * worldPx).roundToInt()
    )

    /**
     * Uses the same frame as calculateOffset, so marks line up with the tiles.
     */
    internal fun offsetOf(point: GeoPoint) = Offset(
        ((mercatorX(point.longitude) - centerX) * worldPx).toFloat(),
        ((mercatorY(point.latitude) - centerY) * worldPx).toFloat()
    )

    // cos(latitude) of the centre, written with the Mercator y.
    fun metersPerPixel() = EARTH_CIRCUMFERENCE / cosh(PI * (1 - 2 * centerY)) / worldPx

    /**
     * Keeps the map point under the pivot fixed. That point sits at centre + p/worldPx, so the
     * centre moves by p·(1/before − 1/after): from zoom 3 to 4 with p.x = 256, that is 256·(1/2048
     * − 1/4096) = 0.0625.
     */
    fun zoom(newZoom: Float, pivot: Offset) {
        val p = toMap(pivot - viewSize.center)
        val before = worldPx
        // zoom must be set before worldPx is read again in the next line.
        zoom = newZoom.coerceIn(0f, MAX_ZOOM)
        moveCenter(p.x * (1 / before - 1 / worldPx), p.y * (1 / before - 1 / worldPx))
    }

    /**
     * animate steps from the current zoom to the target, calling zoom with the same pivot on each
     * frame; it needs a frame clock in scope.
     */
    fun smoothZoom(target: Float, pivot: Offset) {
        zoomJob?.cancel()
        zoomJob = scope.launch { animate(zoom, target.coerceIn(0f, MAX_ZOOM)) { value, _ -> zoom(value, pivot) } }
    }

    /**
     * Dragging 30 px right at worldPx 2048 with no rotation lowers centerX by 30/2048, so the map
     * follows the pointer.
     */
    fun movePx(dx: Float, dy: Float) {
        val m = toMap(Offset(dx, dy))
        moveCenter(-m.x / worldPx, -m.y / worldPx)
    }

    /**
     * The pivot's offset in map axes changes with the angle, and moving the centre by that change
     * keeps the same map point under the pivot; rotation is not wrapped at 360.
     */
    fun rotate(degrees: Float, pivot: Offset) {
        val before = toMap(pivot - viewSize.center)
        rotation += degrees
        val after = toMap(pivot - viewSize.center)
        moveCenter((before.x - after.x) / worldPx, (before.y - after.y) / worldPx)
    }

    /**
     * An equal single provider keeps the cached tiles. Otherwise every provider is dropped for a
     * fresh, empty TileState whose tileList stays empty until updateSize runs.
     */
    fun updateTileProvider(provider: TileProvider) {
        if (tileStateList.singleOrNull()?.provider == provider) return
        tileStateList = listOf(TileState(provider))
        invalidateCounter++
    }

    /**
     * Every pan, zoom and rotation goes through here, and this is where they bump the counter.
     */
    private fun moveCenter(dx: Double, dy: Double) {
        centerX += dx
        centerY += dy
        invalidateCounter++
    }

    // An offset on screen in the map's axes; the map is drawn turned by -rotation.
    private fun toMap(o: Offset): Offset {
        // Turning by +90° maps (1, 0) to (0, 1).
        val rad = rotation * PI / 180
        return Offset((o.x * cos(rad) - o.y * sin(rad)).toFloat(), (o.x * sin(rad) + o.y * cos(rad)).toFloat())
    }
}
