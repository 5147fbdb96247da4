/*
 * Encodes UTF-8 text into a square grid of dark and light modules. encode picks the smallest
 * version whose data capacity fits the bit stream and packs mode, length, bytes and padding into
 * codewords. interleave splits those codewords into blocks and appends each block's Reed–Solomon
 * codewords. place draws the fixed patterns and the format and version information, then lays the
 * codewords out in zigzag order and applies mask 0. The private constructor means every instance
 * comes from encode.
 */
package com.lorroto.core.social

import kotlin.math.abs
import kotlin.math.max

/**
 * A QR code for a short text such as an invite link: byte mode, error correction level M,
 * versions 1–10, mask pattern 0. [get] takes the column first.
 */
class QrCode private constructor(val size: Int, private val dark: Array<BooleanArray>) {
    /**
     * dark is stored row by row, so the arguments are swapped to index it as dark[y][x].
     */
    operator fun get(x: Int, y: Int): Boolean = dark[y][x]

    companion object {
        /**
         * Both tables are indexed by version minus one and are read together by dataCodewords and
         * interleave, so both must keep ten entries in the same order.
         */
        private val EC_PER_BLOCK = intArrayOf(10, 16, 26, 18, 24, 16, 18, 22, 22, 26)
        private val BLOCKS = intArrayOf(1, 1, 1, 2, 2, 4, 4, 4, 5, 5)

        /** Throws IllegalArgumentException when [text] is too long for version 10. */
        fun encode(text: String): QrCode {
            val data = text.toByteArray(Charsets.UTF_8)
            // The stream needs 4 bits for the mode, 8 bits (16 at version 10) for the byte count
            // and 8 bits per byte. Version 1 has 16 data codewords, so it fits at most 14 bytes (4
            // + 8 + 112 = 124 ≤ 128 bits). Version 2 has 28, so it fits 26 bytes.
            val version = (1..10).firstOrNull { v -> 4 + (if (v < 10) 8 else 16) + data.size * 8 <= dataCodewords(v) * 8 }
                ?: throw IllegalArgumentException("Text too long for a QR code")
            val capacity = dataCodewords(version)
            // Mode, length, bytes, terminator, then the alternating pad bytes.
            val bits = ArrayList<Boolean>()
            // Appends the low count bits of value, most significant bit first.
            fun put(value: Int, count: Int) = (count - 1 downTo 0).forEach { bits += (value ushr it) and 1 == 1 }
            put(4, 4)
            put(data.size, if (version < 10) 8 else 16)
            data.forEach { put(it.toInt() and 0xFF, 8) }
            // The terminator is up to four zero bits, fewer when the stream already nearly fills
            // the capacity. The next line then pads with zeros to a whole byte.
            put(0, minOf(4, capacity * 8 - bits.size))
            put(0, (8 - bits.size % 8) % 8)
            // Whole bytes of the bit stream come first. Every codeword after them alternates 0xEC
            // and 0x11, starting with 0xEC right after the last data byte.
            val codewords = IntArray(capacity) { i ->
                if (i * 8 < bits.size) (0 until 8).fold(0) { acc, b -> (acc shl 1) or (if (bits[i * 8 + b]) 1 else 0) }
                else if ((i - bits.size / 8) % 2 == 0) 0xEC else 0x11
            }
            return place(version, interleave(version, codewords))
        }

        /**
         * Counts the modules left once the function patterns are removed. Version 1 gives (16 +
         * 128) × 1 + 64 = 208, which is 26 codewords. From version 2 the alignment modules are
         * subtracted (25 at version 2), and from version 7 another 36 for the two 18-bit version
         * blocks.
         */
        private fun rawModules(v: Int): Int {
            var result = (16 * v + 128) * v + 64
            if (v >= 2) {
                val align = v / 7 + 2
                result -= (25 * align - 10) * align - 55
                if (v >= 7) result -= 36
            }
            return result
        }

        /**
         * Data codewords are the raw count minus every block's EC codewords, for example 26 − 10 =
         * 16 at version 1.
         */
        private fun dataCodewords(v: Int) = rawModules(v) / 8 - EC_PER_BLOCK[v - 1] * BLOCKS[v - 1]

        /** Splits the data into blocks, adds each block's Reed–Solomon codewords and interleaves them. */
        private fun interleave(v: Int, data: IntArray): IntArray {
            val blocks = BLOCKS[v - 1]
            val ec = EC_PER_BLOCK[v - 1]
            val total = rawModules(v) / 8
            // When the total does not divide evenly, the first short blocks hold shortData bytes
            // and the rest hold one more. At version 8 there are 242 codewords in 4 blocks with 22
            // EC each, so two blocks take 38 data bytes and two take 39.
            val short = blocks - total % blocks
            val shortData = total / blocks - ec
            val divisor = divisor(ec)
            var at = 0
            val parts = (0 until blocks).map { i ->
                val part = data.copyOfRange(at, at + shortData + if (i < short) 0 else 1).also { at += it.size }
                part to remainder(part, divisor)
            }
            val out = ArrayList<Int>(total)
            // Takes byte i of every block in turn; the extra last index only picks up the one byte
            // that the longer blocks carry.
            for (i in 0..shortData) parts.forEach { (part, _) -> if (i < part.size) out += part[i] }
            for (i in 0 until ec) parts.forEach { (_, rs) -> out += rs[i] }
            return out.toIntArray()
        }

        /**
         * GF(256) product built from y's top bit down. Each step doubles z and reduces it by 0x11D
         * when bit 7 was set, then adds x if the current bit of y is set.
         */
        private fun multiply(x: Int, y: Int): Int {
            var z = 0
            for (i in 7 downTo 0) {
                z = (z shl 1) xor ((z ushr 7) * 0x11D)
                z = z xor (((y ushr i) and 1) * x)
            }
            return z
        }

        /**
         * Builds the generator polynomial of the given degree by multiplying in one factor per
         * round, with the roots 1, 2, 4, and so on. The leading coefficient of 1 is left out, so
         * the array holds the remaining coefficients, highest first.
         */
        private fun divisor(degree: Int): IntArray {
            val result = IntArray(degree).also { it[degree - 1] = 1 }
            var root = 1
            repeat(degree) {
                for (j in result.indices) {
                    result[j] = multiply(result[j], root)
                    if (j + 1 < result.size) result[j] = result[j] xor result[j + 1]
                }
                root = multiply(root, 2)
            }
            return result
        }

        /**
         * Divides by the generator using a shift register: each data byte XORed with the
         * register's head scales the divisor that is added into the shifted register. What remains
         * after the last byte is the block's EC codewords.
         */
        private fun remainder(data: IntArray, divisor: IntArray): IntArray {
            val result = IntArray(divisor.size)
            for (b in data) {
                val factor = b xor result[0]
                System.arraycopy(result, 1, result, 0, result.size - 1)
                result[result.size - 1] = 0
                for (i in result.indices) result[i] = result[i] xor multiply(divisor[i], factor)
            }
            return result
        }

        private fun place(v: Int, codewords: IntArray): QrCode {
            // Version 1 is 21 modules per side, and each further version adds 4.
            val size = v * 4 + 17
            val dark = Array(size) { BooleanArray(size) }
            val fixed = Array(size) { BooleanArray(size) }
            fun set(x: Int, y: Int, on: Boolean) { dark[y][x] = on; fixed[y][x] = true }

            // Timing patterns go first, so the finders and alignment patterns drawn after them
            // overwrite the crossings.
            for (i in 0 until size) { set(6, i, i % 2 == 0); set(i, 6, i % 2 == 0) }
            for ((cx, cy) in listOf(3 to 3, size - 4 to 3, 3 to size - 4)) {
                for (dy in -4..4) for (dx in -4..4) {
                    // The Chebyshev distance from the centre selects the ring. Rings 0, 1 and 3
                    // are dark, ring 2 is light, and ring 4 is the light separator, clipped at the
                    // grid's edges.
                    val d = max(abs(dx), abs(dy))
                    if (cx + dx in 0 until size && cy + dy in 0 until size) set(cx + dx, cy + dy, d != 2 && d != 4)
                }
            }
            val align = if (v == 1) emptyList() else {
                val count = v / 7 + 2
                // At version 7, count is 3 and step is 35 / 4 × 2 = 16, which gives alignment
                // centres at 6, 22 and 38.
                val step = (v * 4 + count * 2 + 1) / (count * 2 - 2) * 2
                listOf(6) + (count - 2 downTo 0).map { size - 7 - it * step }
            }
            for (i in align.indices) for (j in align.indices) {
                // The three corners with finder patterns get none.
                if ((i == 0 && j == 0) || (i == 0 && j == align.lastIndex) || (i == align.lastIndex && j == 0)) continue
                // Each alignment pattern is a dark centre and a dark outer ring around a light
                // ring.
                for (dy in -2..2) for (dx in -2..2) set(align[i] + dx, align[j] + dy, max(abs(dx), abs(dy)) != 1)
            }
            // Format information for level M (00) and mask 0: its BCH remainder is 0, so only the
            // format mask 0x5412 remains.
            val format = 0x5412
            fun bit(value: Int, i: Int) = (value ushr i) and 1 == 1
            for (i in 0..5) set(8, i, bit(format, i))
            set(8, 7, bit(format, 6)); set(8, 8, bit(format, 7)); set(7, 8, bit(format, 8))
            for (i in 9..14) set(14 - i, 8, bit(format, i))
            for (i in 0..7) set(size - 1 - i, 8, bit(format, i))
            for (i in 8..14) set(8, size - 15 + i, bit(format, i))
            set(8, size - 8, true)
            if (v >= 7) {
                var vr = v
                // Computes, one bit per round, the 12-bit remainder of the version shifted left 12
                // places, divided by 0x1F25. info then places the version above that remainder in
                // 18 bits.
                repeat(12) { vr = (vr shl 1) xor ((vr ushr 11) * 0x1F25) }
                val info = (v shl 12) or vr
                for (i in 0 until 18) {
                    set(size - 11 + i % 3, i / 3, bit(info, i))
                    set(i / 3, size - 11 + i % 3, bit(info, i))
                }
            }
            // Codewords in the zigzag order, two columns at a time from the right, then mask 0.
            var i = 0
            var right = size - 1
            while (right >= 1) {
                // Column 6 holds the vertical timing pattern, so the column pair that would
                // include it shifts left by one.
                if (right == 6) right = 5
                for (vert in 0 until size) for (j in 0..1) {
                    val x = right - j
                    // The rightmost pair is filled upward, and the direction then alternates with
                    // each pair.
                    val y = if ((right + 1) and 2 == 0) size - 1 - vert else vert
                    // Fixed modules are skipped, and modules left over after the last codeword bit
                    // stay light until masking.
                    if (!fixed[y][x] && i < codewords.size * 8) {
                        dark[y][x] = (codewords[i ushr 3] ushr (7 - (i and 7))) and 1 == 1
                        i++
                    }
                }
                right -= 2
            }
            // Mask 0 inverts every non-fixed module where x + y is even, including the left-over
            // modules.
            for (y in 0 until size) for (x in 0 until size) if (!fixed[y][x] && (x + y) % 2 == 0) dark[y][x] = !dark[y][x]
            return QrCode(size, dark)
        }
    }
}
