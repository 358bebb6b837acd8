// Stand-in for the cloud's picture storage: small PNGs generated on the fly (floor plans with their room
// outlines, mode icons, avatars, repair and project photos that were never uploaded). Not app code.
package cloud

import java.io.ByteArrayOutputStream
import java.nio.ByteBuffer
import java.util.zip.CRC32
import java.util.zip.DeflaterOutputStream

object Png {
    /** A w x h RGB picture in a colour derived from `seed`, with the outlines of `rects` (left, top, width, height). */
    fun make(w: Int, h: Int, seed: String, rects: List<IntArray> = emptyList()): ByteArray {
        val bg = 0xC0C0C0 or (seed.hashCode() and 0x3F3F3F)
        val line = 0x3A5BA0
        val raw = ByteArrayOutputStream(h * (w * 3 + 1))
        for (y in 0 until h) {
            raw.write(0)
            for (x in 0 until w) {
                val onEdge = rects.any { r ->
                    x >= r[0] && y >= r[1] && x < r[0] + r[2] && y < r[1] + r[3] &&
                        (x < r[0] + 4 || y < r[1] + 4 || x >= r[0] + r[2] - 4 || y >= r[1] + r[3] - 4)
                }
                val c = if (onEdge) line else bg
                raw.write(c shr 16 and 255); raw.write(c shr 8 and 255); raw.write(c and 255)
            }
        }
        val idat = ByteArrayOutputStream().also { DeflaterOutputStream(it).use { z -> z.write(raw.toByteArray()) } }.toByteArray()
        val out = ByteArrayOutputStream()
        out.write(byteArrayOf(-119, 80, 78, 71, 13, 10, 26, 10))
        chunk(out, "IHDR", ByteBuffer.allocate(13).putInt(w).putInt(h).put(8).put(2).put(0).put(0).put(0).array())
        chunk(out, "IDAT", idat)
        chunk(out, "IEND", ByteArray(0))
        return out.toByteArray()
    }

    private fun chunk(out: ByteArrayOutputStream, type: String, data: ByteArray) {
        val crc = CRC32().apply { update(type.toByteArray()); update(data) }
        out.write(ByteBuffer.allocate(4).putInt(data.size).array())
        out.write(type.toByteArray())
        out.write(data)
        out.write(ByteBuffer.allocate(4).putInt(crc.value.toInt()).array())
    }
}
