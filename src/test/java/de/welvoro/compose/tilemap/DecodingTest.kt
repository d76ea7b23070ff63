/*
 * Checks the serialization models against hand-written JSON. The first test covers UAS zone data
 * with circle and polygon projections, the array form of coordinates and the default for missing
 * extendedProperties. The second covers a required elevation and an optional point altitude.
 */
package de.welvoro.compose.tilemap

import kotlinx.serialization.SerializationException
import kotlinx.serialization.json.Json
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows

class DecodingTest {
    @Test
    fun `UAS zone data decodes circle and polygon zones, extendedProperties defaulting`() {
        // ignoreUnknownKeys lets keys such as restriction and upperLimit, which UASZone and
        // AirspaceVolume don't declare, pass without error.
        val data = Json { ignoreUnknownKeys = true }.decodeFromString<UASZoneData>(
            """{"title": "Zones", "description": "Test", "features": [
                {"name": "Airport", "restriction": "REQ_AUTHORISATION", "extendedProperties": {"color": "#ff0000"},
                 "geometry": [{"upperLimit": 120, "horizontalProjection": {"type": "Circle", "center": [11.5, 48.1], "radius": 500.0}}]},
                {"name": "Park", "geometry": [{"horizontalProjection":
                 {"type": "Polygon", "coordinates": [[[11.0, 48.0], [11.1, 48.0], [11.0, 48.1], [11.0, 48.0]]]}}]}
            ]}"""
        )
        // Destructuring needs at least two features, in document order.
        val (airport, park) = data.features
        // The array [11.5, 48.1] is read as lon 11.5, lat 48.1.
        assertEquals(CircleProjection("Circle", LonLat(11.5, 48.1), 500.0), airport.geometry.single().horizontalProjection)
        assertEquals(ExtendedProperties(color = "#ff0000"), airport.extendedProperties)
        // If the polygon is decoded as another projection type, this cast throws and the test
        // fails.
        val polygon = park.geometry.single().horizontalProjection as PolygonProjection
        assertEquals(listOf(LonLat(11.0, 48.0), LonLat(11.1, 48.0)), polygon.coordinates.single().take(2))
        // With no extendedProperties key, the zone gets the default ExtendedProperties().
        assertEquals(ExtendedProperties(), park.extendedProperties)
    }

    @Test
    fun `elevation is required and a point's altitude optional`() {
        // The plain Json instance is used here, without ignoreUnknownKeys.
        assertThrows<SerializationException> { Json.decodeFromString<ElevationResult>("""{"other": 1}""") }
        assertEquals(listOf(512.5), Json.decodeFromString<ElevationResult>("""{"elevation": [512.5]}""").elevation)
        // With altitude left out, the third GeoPoint value is null.
        assertEquals(GeoPoint(48.0, 11.0, null), Json.decodeFromString<GeoPoint>("""{"latitude": 48.0, "longitude": 11.0}"""))
    }
}
