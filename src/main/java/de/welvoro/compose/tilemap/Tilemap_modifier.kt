/*
 * Maps pointer input onto a ViewPortState: one handler turns mouse wheel scrolls into smooth zooms
 * at the cursor, and a second turns touch gestures into damped zoom, pan and rotation around the
 * gesture centroid.
 */
package de.welvoro.compose.tilemap

import androidx.compose.foundation.gestures.detectTransformGestures
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.input.pointer.pointerInput

@OptIn(ExperimentalComposeUiApi::class)
fun Modifier.tileMapPointerInput(state: ViewPortState) = this.pointerInput(Unit) {
    //scroll and mouse to zoom
    awaitPointerEventScope {
        do {
            val event = awaitPointerEvent()
            if (event.type == PointerEventType.Scroll) {
                val scroll = event.changes.first()
                // Clamping caps each wheel event at one zoom step, so a delta of 3 still lowers
                // zoom by only 1, and scrolling down zooms out.
                val scrollVal = scroll.scrollDelta.y.coerceIn(-1f, 1f)
                state.smoothZoom(state.zoom - scrollVal, scroll.position)
                log("Zoom: $scrollVal centroid: ${scroll.position}")
            }
        } while (true)
    }
}
// gestures to zoom and move
.pointerInput(Unit) {
    detectTransformGestures(panZoomLock = true) { centroid, pan, zoom, rotation ->
        log("zoom: $zoom pan: $pan rotation: $rotation centroid: $centroid")
        // apply some damping as zoom has big impact on ux
        val dampZoom = 1f + ((zoom - 1f) * 0.1f)
        state.zoom(state.zoom * dampZoom, centroid)
        state.movePx(pan.x, pan.y)
        state.rotate(-rotation, centroid)
    }
}
