/*
 * Writes a log message to standard output; load uses it for failed tiles.
 */
package de.welvoro.compose.tilemap

fun log(message: String) = println(message)
