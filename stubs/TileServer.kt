// Stand-in for the OpenStreetMap tile server, which can't be reached here. It renders the PNG for
// each /{z}/{x}/{y}.png from z, x and y alone: a solid colour that differs between neighbouring
// tiles, with a darker edge. Nothing is stored.
package stubs

import com.sun.net.httpserver.HttpServer
import java.awt.Color
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.net.InetSocketAddress
import javax.imageio.ImageIO

private val tilePath = Regex(""".*/(\d+)/(\d+)/(\d+)\.png""")

fun startTileServer(port: Int): HttpServer = HttpServer.create(InetSocketAddress("localhost", port), 0).apply {
    createContext("/") { exchange ->
        val match = tilePath.matchEntire(exchange.requestURI.path)
        if (match == null) {
            exchange.sendResponseHeaders(404, -1)
        } else {
            val (z, x, y) = match.destructured.toList().map { it.toInt() }
            val image = BufferedImage(256, 256, BufferedImage.TYPE_INT_RGB)
            image.createGraphics().apply {
                color = Color.getHSBColor((x * 7 + y * 13 + z * 5) % 16 / 16f, 0.4f, 0.9f)
                fillRect(0, 0, 256, 256)
                color = color.darker()
                drawRect(0, 0, 255, 255)
            }
            val png = ByteArrayOutputStream().also { ImageIO.write(image, "png", it) }.toByteArray()
            exchange.responseHeaders.add("Content-Type", "image/png")
            exchange.sendResponseHeaders(200, png.size.toLong())
            exchange.responseBody.write(png)
        }
        exchange.close()
    }
    start()
}

fun main(args: Array<String>) {
    val server = startTileServer(args.firstOrNull()?.toInt() ?: 8090)
    println("Tile server on http://localhost:${server.address.port}/{z}/{x}/{y}.png")
}
