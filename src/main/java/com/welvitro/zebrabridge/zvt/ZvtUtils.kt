/*
 * Stateless byte helpers. They give a frame's total length from its length byte, render byte
 * ranges as hex or text, pack decimal strings into BCD, and read length prefixes from byte low
 * nibbles.
 */
package com.welvitro.zebrabridge.zvt

object ZvtUtils {

    fun getLength(data: ByteArray): Int {
        if (data.size < 3) return 0

        // Byte 2 holds the payload length, and 0xFF means the real length follows in bytes 3 and
        // 4, low byte first. Example: 05 gives 5 + 3 = 8 total bytes, and FF 10 01 gives 0x10 +
        // 0x01 * 256 = 272, plus 5 = 277.
        val lenIndicator = data[2].toInt() and 0xFF

        return if (lenIndicator == 0xFF) {
            val len = (data[3].toInt() and 0xFF) + (data[4].toInt() and 0xFF) * 256
            len + 5
        } else {
            lenIndicator + 3
        }
    }

    fun byteArrayToHex(
        array: ByteArray,
        offset: Int,
        length: Int,
        separatorChar: String = ""
    ): String {
        val sb = StringBuilder()
        // The end is clamped to the array size, so an over-long length just stops early. The
        // separator goes only between bytes: 0A FF with " " gives "0A FF".
        val end = minOf(offset + length, array.size)

        for (i in offset until end) {
            if (i > offset) sb.append(separatorChar)
            sb.append(String.format("%02X", array[i].toInt() and 0xFF))
        }

        return sb.toString()
    }

    fun byteArrayToHex(array: ByteArray, separatorChar: String = ""): String =
        byteArrayToHex(array, 0, array.size, separatorChar)

    fun byteArrayToString(array: ByteArray, offset: Int, length: Int): String {
        val sb = StringBuilder()
        val end = minOf(offset + length, array.size)

        for (i in offset until end) {
            var value = array[i].toInt() and 0xFF
            // Zero bytes are skipped rather than ending the string. The fixed set below is
            // remapped before each byte becomes a char of the same code.
            if (value == 0) continue

            value = when (value) {
                0x81 -> 0xFC
                0x84 -> 0xE4
                0x8E -> 0xC4
                0x94 -> 0xF6
                0xE1 -> 0xDF
                0x99 -> 0xD6
                0x9A -> 0xDC
                else -> value
            }

            sb.append(value.toChar())
        }

        return sb.toString()
    }

    /** Packs the last 12 characters of the zero-padded amount into 6 BCD bytes. */
    fun amountToBCD(amount: String): ByteArray {
        val result = ByteArray(6)

        // Example: "1234" becomes "000000001234" and packs to 00 00 00 00 12 34. Longer input
        // keeps only its last 12 digits.
        val digits = "000000000000$amount".takeLast(12)

        var j = 0
        var i = 0

        while (i < digits.length) {
            result[j] = ((digits[i].code - 0x30) * 16 + (digits[i + 1].code - 0x30)).toByte()
            i += 2
            j++
        }

        return result
    }

    fun receiptNoToBCD(number: String): ByteArray {
        val result = ByteArray(2)

        // Non-digits are stripped first, so "R-57" becomes "0057" and packs to 00 57.
        val digits = "0000${number.replace("\\D".toRegex(), "")}".takeLast(4)

        var j = 0
        var i = 0

        while (i < digits.length) {
            result[j] = ((digits[i].code - 0x30) * 16 + (digits[i + 1].code - 0x30)).toByte()
            i += 2
            j++
        }

        return result
    }

    /**
     * Only the low nibbles count, so bytes F1 F2 F3 give 123.
     */
    fun getLLLVar(l1: Byte, l2: Byte, l3: Byte): Int =
        (l1.toInt() and 0x0F) * 100 +
            (l2.toInt() and 0x0F) * 10 +
            (l3.toInt() and 0x0F)

    fun getLLVar(l1: Byte, l2: Byte): Int =
        (l1.toInt() and 0x0F) * 10 +
            (l2.toInt() and 0x0F)
}
