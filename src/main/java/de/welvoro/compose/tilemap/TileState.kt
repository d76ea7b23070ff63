/*
 * Caches one provider's tiles by position so that drawing can fall back to a coarser loaded tile
 * while one is missing.
 */
package de.welvoro.compose.tilemap

import androidx.compose.ui.graphics.ImageBitmap

/**
 * The tiles of one provider: those in view, and every tile asked for so far, loaded or not.
 */
class TileState(val provider: TileProvider) {
    var tileList: List<TileImage> = emptyList()
        internal set
    internal val tiles = HashMap<TilePos, TileImage>()

    /**
     * The nearest loaded ancestor of pos, with its zoom level.
     */
    fun findParentTile(pos: TilePos): Pair<ImageBitmap, Int>? {
        // Goes up one level at a time, so pos (5, 17, 10) tries (4, 8, 5), then (3, 4, 2), and so
        // on down to zoom 0; tiles that have no image yet are skipped.
        for (zoom in pos.zoom - 1 downTo 0) {
            val diff = pos.zoom - zoom
            tiles[TilePos(zoom, pos.tileX shr diff, pos.tileY shr diff)]?.image?.let { return it to zoom }
        }
        return null
    }
}
