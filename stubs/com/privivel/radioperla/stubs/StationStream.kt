/*
 * Stand-in for the station's stream server, which can't be had here: an endless live audio
 * stream over HTTP on 127.0.0.1. Each request gets a WAV header (PCM 16-bit mono, 8 kHz) and then
 * generated sine samples, chunked, for as long as the client reads. A status other than 200
 * answers every request with that status and no audio.
 */
package com.privivel.radioperla.stubs

import com.sun.net.httpserver.HttpServer
import java.io.IOException
import java.net.InetAddress
import java.net.InetSocketAddress
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.Executors
import kotlin.math.PI
import kotlin.math.sin

class StationStream : AutoCloseable {
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)

    /** The HTTP status that each request gets; 200 streams audio. */
    @Volatile var status = 200

    /** The User-Agent header of each request, in order. */
    val userAgents: MutableList<String?> = CopyOnWriteArrayList()

    val url: String get() = "http://127.0.0.1:${server.address.port}/stream"

    init {
        server.createContext("/stream") { exchange ->
            userAgents += exchange.requestHeaders.getFirst("User-Agent")
            val answer = status
            if (answer != 200) {
                exchange.sendResponseHeaders(answer, -1)
                exchange.close()
                return@createContext
            }
            exchange.responseHeaders.add("Content-Type", "audio/wav")
            exchange.sendResponseHeaders(200, 0)
            try {
                exchange.responseBody.use { body ->
                    body.write(wavHeader())
                    val chunk = ByteBuffer.allocate(SAMPLE_RATE / 10 * 2).order(ByteOrder.LITTLE_ENDIAN)
                    var sample = 0L
                    while (true) {
                        chunk.clear()
                        while (chunk.hasRemaining()) {
                            chunk.putShort((sin(2 * PI * 440 * sample++ / SAMPLE_RATE) * 8_000).toInt().toShort())
                        }
                        body.write(chunk.array())
                    }
                }
            } catch (_: IOException) {
                // The player closed the connection.
            }
        }
        server.executor = Executors.newCachedThreadPool { Thread(it).apply { isDaemon = true } }
        server.start()
    }

    private fun wavHeader(): ByteArray = ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN).apply {
        put("RIFF".toByteArray()).putInt(-1).put("WAVE".toByteArray())
        put("fmt ".toByteArray()).putInt(16).putShort(1).putShort(1)
        putInt(SAMPLE_RATE).putInt(SAMPLE_RATE * 2).putShort(2).putShort(16)
        // A live stream has no end: the data size is left at its largest.
        put("data".toByteArray()).putInt(-1)
    }.array()

    override fun close() = server.stop(0)

    private companion object {
        const val SAMPLE_RATE = 8_000
    }
}
