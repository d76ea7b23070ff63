/*
 * A per-platform flag telling whether the code runs on Wasm.
 */
package de.welvoro.compose.tilemap

expect val isWasm: Boolean
