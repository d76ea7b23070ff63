/*
 * Reads and writes LonLat as a JSON array of two numbers in longitude, latitude order, not as an
 * object with named fields.
 */
package de.welvoro.compose.tilemap

import kotlinx.serialization.KSerializer
import kotlinx.serialization.Serializable
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder

/**
 * A point of ED-269 data, written there as the array [lon, lat].
 */
@Serializable(with = LonLatSerializer::class)
data class LonLat(val lon: Double, val lat: Double)

object LonLatSerializer : KSerializer<LonLat> {
    private val arraySerializer = ListSerializer(Double.serializer())
    /**
     * Taking the list's descriptor means formats see a plain list of doubles.
     */
    override val descriptor = arraySerializer.descriptor

    override fun serialize(encoder: Encoder, value: LonLat) =
        encoder.encodeSerializableValue(arraySerializer, listOf(value.lon, value.lat))

    override fun deserialize(decoder: Decoder): LonLat {
        // Destructuring uses only the first two numbers, so [11.0, 48.0, 500.0] decodes to lon
        // 11.0, lat 48.0; a list with fewer than two numbers throws.
        val (lon, lat) = decoder.decodeSerializableValue(arraySerializer)
        return LonLat(lon, lat)
    }
}
