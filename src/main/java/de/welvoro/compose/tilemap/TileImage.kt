/*
 * Pairs a TilePos with a bitmap that is mutable and may be null.
 */
package de.welvoro.compose.tilemap

import androidx.compose.ui.graphics.ImageBitmap

data class TileImage(
    val pos: TilePos,
    var image: ImageBitmap?
)
