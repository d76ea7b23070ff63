/*
 * Declares the single drawable resource preview_map as a lazily built DrawableResource with no
 * qualifiers that points at drawable/preview_map.png; the empty drawable object only serves as the
 * receiver for that extension property.
 */
@file:OptIn(InternalResourceApi::class)

package composemultiplatformtilemap.tile_map.generated.resources

import org.jetbrains.compose.resources.DrawableResource
import org.jetbrains.compose.resources.InternalResourceApi
import org.jetbrains.compose.resources.ResourceItem

/**
 * Written by hand in place of the accessors that the Compose Gradle plugin generates.
 */
object Res {
    object drawable
}

val Res.drawable.preview_map: DrawableResource by lazy {
    DrawableResource("drawable:preview_map", setOf(ResourceItem(emptySet(), "drawable/preview_map.png", -1, -1)))
}
