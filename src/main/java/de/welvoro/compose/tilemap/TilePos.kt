package de.welvoro.compose.tilemap

/**
 * An XYZ tile: at zoom z there are 2^z by 2^z tiles, x growing east from 180°W and y south from the top.
 */
data class TilePos(val zoom: Int, val tileX: Int, val tileY: Int)
