/*
 * Desktop's value of the platform flag: this target is never Wasm.
 */
package de.welvoro.compose.tilemap

actual val isWasm: Boolean = false
