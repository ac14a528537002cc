/*
 * Decodes ZVT payment-terminal response messages into a shared ZvtResult, or into display text for
 * the user. The bitmap parsers skip the two leading command bytes and a one- or three-byte length
 * field. They then walk the payload by bitmap identifier, copying fixed-width fields as hex or
 * text. A 06 byte starts a TLV container: getTLVContainerTagAndLength measures its header and
 * processTLVContainer flattens it into a list of leaf tags. Receipt text is added to result
 * strings by concatenation, so print messages fed into one ZvtResult build up in the order they
 * arrive. The parsing methods other than getTLVContainerTagAndLength catch and log their own
 * exceptions and keep whatever they had already written.
 */
package com.welvitro.zebrabridge.zvt

import android.util.Log

/**
 * Processes ZVT protocol responses.
 */
object ZvtResponseProcessor {

    /**
     * Log tag shared by every error logged in this object.
     */
    private const val TAG = "ZvtResponse"

    /**
     * Parses a TLV container and extracts all TLV data objects.
     */
    fun processTLVContainer(data: ByteArray, tlvTags: MutableList<TLVDataObject>) {
        // Walks consecutive TLV objects in data and appends each leaf to tlvTags in the order
        // found, recursing into constructed objects and into tag 06 so nesting is flattened.
        // Example: 06 05 07 03 41 42 43 reads tag 06 with length 5, recurses into 07 03 41 42 43,
        // and adds one object tagged 07 holding 41 42 43. A parse error is logged and ends the
        // walk, but objects already added stay in tlvTags.
        try {
            var pos = 0
            while (pos < data.size) {
                // Bit 0x20 of the first tag byte marks a constructed object; when it is clear the
                // value is treated as a leaf, apart from tag 06 below.
                val isPrimitiveTag = (data[pos].toInt() and 0x20) != 0x20
                // The header is read from a slice, so its returned pos is relative to the current
                // object; adding it moves pos onto the last length byte.
                val tlvTagInfo = getTLVContainerTagAndLength(data.copyOfRange(pos, data.size))
                pos += tlvTagInfo.pos
                // The value starts one byte after the last length byte. Its end is clamped to the
                // array, so a declared length that runs past the data yields a shorter value
                // rather than an exception.
                val value = data.copyOfRange(
                    pos + 1,
                    (pos + 1 + tlvTagInfo.dataLength).coerceAtMost(data.size)
                )
                // Tag 06 has bit 0x20 clear yet is always opened as a container.
                if (isPrimitiveTag && tlvTagInfo.tagNumber != "06") {
                    tlvTags.add(TLVDataObject(tlvTagInfo.tagNumber, value))
                } else {
                    processTLVContainer(value, tlvTags)
                }
                // Skips the value by its declared length, not the clamped one, so a truncated
                // value ends the loop.
                pos += 1 + tlvTagInfo.dataLength
            }
        } catch (e: Exception) {
            Log.e(TAG, "processTLVContainer error", e)
        }
    }

    /**
     * Extracts TLV tag information (tag number, data length, position).
     */
    fun getTLVContainerTagAndLength(data: ByteArray): TlvHeader {
        // Reads one TLV header at the start of data and returns the declared value length, the
        // index of the header's last byte and the tag as uppercase hex, so the value begins at pos
        // + 1. Example: 1F 07 01 01 gives tag 1F07, dataLength 1 and pos 2. There is no bounds
        // handling here, so a header that is cut short throws to the caller.
        var pos = 0
        var dataLength = 0
        var tagNumber: String

        // When the low five bits are all set, the tag string starts with 1F. Each following byte
        // is then appended while the byte just added has bit 0x80 set, leaving pos on the last tag
        // byte.
        if ((data[pos].toInt() and 0x1F) == 0x1F) {
            // Multi-byte tag
            tagNumber = "1F"
            do {
                tagNumber += String.format("%02X", data[++pos].toInt() and 0xFF)
            } while ((data[pos].toInt() and 0x80) == 0x80)
        } else {
            tagNumber = String.format("%02X", data[pos].toInt() and 0xFF)
        }
        // Steps from the last tag byte to the first length byte.
        pos++

        val lengthByte = data[pos].toInt() and 0xFF
        // A byte below 0x80 is the length itself. For long forms, bits 0x81 set mean the next byte
        // is the length, and bits 0x82 set mean the next two bytes form it big-endian, e.g. 82 01
        // 2C gives 300. In both long forms pos ends on the last length byte.
        when {
            (data[pos].toInt() and 0x80) == 0x80 -> {
                when {
                    (data[pos].toInt() and 0x81) == 0x81 -> {
                        dataLength = data[++pos].toInt() and 0xFF
                    }
                    (data[pos].toInt() and 0x82) == 0x82 -> {
                        dataLength = (data[pos + 1].toInt() and 0xFF) * 256 +
                                (data[pos + 2].toInt() and 0xFF)
                        pos += 2
                    }
                    else -> {
                        // Any other long-form byte is only logged; dataLength stays 0 and pos
                        // stays on the length byte.
                        Log.e(TAG, String.format("TLV invalid length byte: %02X", lengthByte))
                    }
                }
            }
            else -> {
                dataLength = lengthByte
            }
        }

        return TlvHeader(dataLength, pos, tagNumber)
    }

    /**
     * Processes completion response (06 0F) bitmaps.
     */
    fun processBitmapsCompletion060F(data: ByteArray, result: ZvtResult) {
        // Fills result.command, result.commandBitmaps and result.commandTlvTags from a completion
        // message. Each case leaves pos on the last byte of its field, and the shared pos++ at the
        // end moves to the next identifier. Example: 0C at index 3 copies indices 4 to 6 as hex,
        // pos becomes 6, then 7.
        try {
            // The first two bytes identify the message and are stored as four hex characters.
            result.command = ZvtUtils.byteArrayToHex(data, 0, 2)
            val len = ZvtUtils.getLength(data)
            // A zero from getLength ends parsing with only command set.
            if (len == 0) return
            // A length byte of FF means two further length bytes follow, so the payload starts at
            // index 5 instead of 3.
            var pos = if ((data[2].toInt() and 0xFF) == 0xFF) 5 else 3

            // Stops once pos reaches the value from getLength. A field that reads past the array
            // throws, is logged, and the bitmaps already stored are kept.
            while (pos < len) {
                when (data[pos].toInt() and 0xFF) {
                    0x0C -> {
                        result.commandBitmaps["0C"] =
                            ZvtUtils.byteArrayToHex(data, pos + 1, 3)
                        pos += 3
                    }
                    0x06 -> {
                        // The container is measured from its own position and its value alone is
                        // stored as hex. It is then passed whole, header included, to
                        // processTLVContainer, so the top-level 06 is opened and its leaves land
                        // in commandTlvTags.
                        val sub = getTLVContainerTagAndLength(
                            data.copyOfRange(pos, data.size)
                        )
                        result.commandBitmaps["06"] =
                            ZvtUtils.byteArrayToHex(data, pos + sub.pos + 1, sub.dataLength)
                        processTLVContainer(
                            data.copyOfRange(
                                pos,
                                pos + sub.dataLength + sub.pos + 1
                            ),
                            result.commandTlvTags
                        )
                        // Lands on the container's last byte. Example: 06 03 at index 3 has
                        // sub.pos 1 and dataLength 3, so pos becomes 7 and the loop step moves to
                        // 8.
                        pos += sub.dataLength + sub.pos
                    }
                    0x19 -> {
                        // Pre-increment moves pos onto the single value byte, so the loop step
                        // alone skips past it.
                        result.commandBitmaps["19"] =
                            ZvtUtils.byteArrayToHex(data, ++pos, 1)
                    }
                    0xAA -> {
                        result.commandBitmaps["AA"] =
                            ZvtUtils.byteArrayToHex(data, pos + 1, 3)
                        pos += 3
                    }
                    0x29 -> {
                        result.commandBitmaps["29"] =
                            ZvtUtils.byteArrayToHex(data, pos + 1, 4)
                        pos += 4
                    }
                    0x27 -> {
                        result.commandBitmaps["27"] =
                            ZvtUtils.byteArrayToHex(data, ++pos, 1)
                    }
                    0x49 -> {
                        result.commandBitmaps["49"] =
                            ZvtUtils.byteArrayToHex(data, pos + 1, 2)
                        pos += 2
                    }
                    else -> {
                        // Unrecognised bytes are collected one at a time, each preceded by a
                        // space, and parsing continues at the very next byte.
                        val prev = result.commandBitmaps["UnknownData"] ?: ""
                        result.commandBitmaps["UnknownData"] =
                            prev + " " + ZvtUtils.byteArrayToHex(data, pos, 1)
                    }
                }
                pos++
            }
        } catch (e: Exception) {
            Log.e(TAG, "processBitmapsCompletion060F error", e)
        }
    }

    /**
     * Processes abort response (06 1E) bitmaps.
     */
    fun processBitmapsAbort061E(data: ByteArray, result: ZvtResult) {
        // Parses an abort message into result.command, result.commandResultCode and any TLV
        // container. Among the bytes after the result code, only 06 is recognised.
        try {
            result.command = ZvtUtils.byteArrayToHex(data, 0, 2)
            val len = ZvtUtils.getLength(data)
            if (len == 0) return
            var pos = if ((data[2].toInt() and 0xFF) == 0xFF) 5 else 3
            // The byte right after the length field is read as the result code before the bitmap
            // loop, masked to 0..255. If that byte is absent, the read throws and is only logged.
            result.commandResultCode = data[pos].toInt() and 0xFF
            pos++

            while (pos < len) {
                when (data[pos].toInt() and 0xFF) {
                    0x06 -> {
                        val sub = getTLVContainerTagAndLength(
                            data.copyOfRange(pos, data.size)
                        )
                        result.commandBitmaps["06"] =
                            ZvtUtils.byteArrayToHex(data, pos + sub.pos + 1, sub.dataLength)
                        processTLVContainer(
                            data.copyOfRange(
                                pos,
                                pos + sub.dataLength + sub.pos + 1
                            ),
                            result.commandTlvTags
                        )
                        pos += sub.dataLength + sub.pos
                    }
                    else -> {
                        val prev = result.commandBitmaps["UnknownData"] ?: ""
                        result.commandBitmaps["UnknownData"] =
                            prev + " " + ZvtUtils.byteArrayToHex(data, pos, 1)
                    }
                }
                pos++
            }
        } catch (e: Exception) {
            Log.e(TAG, "processBitmapsAbort061E error", e)
        }
    }

    /**
     * Processes status info (04 0F) bitmaps.
     */
    fun processBitmaps040F(data: ByteArray, result: ZvtResult) {
        // Fills result.statusBitmaps and result.statusTlvTags from a status message, with the same
        // header layout as the completion parser. Cases advance either by changing pos directly or
        // by setting incrementPos. Both are applied before the shared pos++, so either way the
        // loop ends up on the field's last byte before stepping on.
        try {
            result.command = ZvtUtils.byteArrayToHex(data, 0, 2)
            val len = ZvtUtils.getLength(data)
            if (len == 0) return
            var pos = if ((data[2].toInt() and 0xFF) == 0xFF) 5 else 3

            while (pos < len) {
                // Reset for each bitmap so a length from one variable field never carries into the
                // next.
                var incrementPos = 0
                when (data[pos].toInt() and 0xFF) {
                    0x04 -> {
                        result.statusBitmaps["04"] =
                            ZvtUtils.byteArrayToHex(data, pos + 1, 6)
                        pos += 6
                    }
                    0x06 -> {
                        val sub = getTLVContainerTagAndLength(
                            data.copyOfRange(pos, data.size)
                        )
                        result.statusBitmaps["06"] =
                            ZvtUtils.byteArrayToHex(data, pos + sub.pos + 1, sub.dataLength)
                        processTLVContainer(
                            data.copyOfRange(
                                pos,
                                pos + sub.dataLength + sub.pos + 1
                            ),
                            result.statusTlvTags
                        )
                        incrementPos = sub.pos + sub.dataLength
                    }
                    0x0B -> {
                        result.statusBitmaps["0B"] =
                            ZvtUtils.byteArrayToHex(data, pos + 1, 3)
                        pos += 3
                    }
                    0x0C -> {
                        result.statusBitmaps["0C"] =
                            ZvtUtils.byteArrayToHex(data, pos + 1, 3)
                        pos += 3
                    }
                    0x0D -> {
                        result.statusBitmaps["0D"] =
                            ZvtUtils.byteArrayToHex(data, pos + 1, 2)
                        pos += 2
                    }
                    0x0E -> {
                        result.statusBitmaps["0E"] =
                            ZvtUtils.byteArrayToHex(data, pos + 1, 2)
                        pos += 2
                    }
                    0x17 -> {
                        result.statusBitmaps["17"] =
                            ZvtUtils.byteArrayToHex(data, pos + 1, 2)
                        pos += 2
                    }
                    0x19 -> {
                        result.statusBitmaps["19"] =
                            ZvtUtils.byteArrayToHex(data, ++pos, 1)
                    }
                    0x22 -> {
                        // Two length bytes follow 22, so the data starts at pos + 3 and
                        // incrementPos = length + 2 skips the length bytes plus the data.
                        val length = ZvtUtils.getLLVar(data[pos + 1], data[pos + 2])
                        // Keeps only the last four hex digits, left-padded with zeros. A one-byte
                        // value 05 becomes 0005, and a three-byte value AB CD EF becomes CDEF.
                        result.statusBitmaps["22"] =
                            ("0000" + ZvtUtils.byteArrayToHex(data, pos + 3, length)).takeLast(4)
                        incrementPos = length + 2
                    }
                    0x27 -> {
                        result.statusBitmaps["27"] =
                            ZvtUtils.byteArrayToHex(data, ++pos, 1)
                        // Besides its bitmap entry, the 27 byte also becomes commandResultCode, so
                        // a status message can set the result code too.
                        result.commandResultCode = data[pos].toInt() and 0xFF
                    }
                    0x29 -> {
                        result.statusBitmaps["29"] =
                            ZvtUtils.byteArrayToHex(data, pos + 1, 4)
                        pos += 4
                    }
                    0x2A -> {
                        // 2A and 3B are decoded as text through byteArrayToString rather than hex.
                        result.statusBitmaps["2A"] =
                            ZvtUtils.byteArrayToString(data, pos + 1, 15)
                        pos += 15
                    }
                    0x37 -> {
                        result.statusBitmaps["37"] =
                            ZvtUtils.byteArrayToHex(data, pos + 1, 3)
                        pos += 3
                    }
                    0x3B -> {
                        result.statusBitmaps["3B"] =
                            ZvtUtils.byteArrayToString(data, pos + 1, 8)
                        pos += 8
                    }
                    0x3C -> {
                        // Three length bytes follow 3C, so the text starts at pos + 4 and
                        // incrementPos is length + 3.
                        val length = ZvtUtils.getLLLVar(data[pos + 1], data[pos + 2], data[pos + 3])
                        result.statusBitmaps["3C"] =
                            ZvtUtils.byteArrayToString(data, pos + 4, length)
                        incrementPos = length + 3
                    }
                    0x49 -> {
                        result.statusBitmaps["49"] =
                            ZvtUtils.byteArrayToHex(data, pos + 1, 2)
                        pos += 2
                    }
                    0x4C -> {
                        // 4C uses two length bytes, while 60 and 9A use three; pos skips those
                        // length bytes plus the data.
                        val length = ZvtUtils.getLLVar(data[pos + 1], data[pos + 2])
                        result.statusBitmaps["4C"] =
                            ZvtUtils.byteArrayToHex(data, pos + 3, length)
                        pos += length + 2
                    }
                    0x60 -> {
                        val length = ZvtUtils.getLLLVar(data[pos + 1], data[pos + 2], data[pos + 3])
                        result.statusBitmaps["60"] =
                            ZvtUtils.byteArrayToHex(data, pos + 4, length)
                        pos += length + 3
                    }
                    0x87 -> {
                        result.statusBitmaps["87"] =
                            ZvtUtils.byteArrayToHex(data, pos + 1, 2)
                        pos += 2
                    }
                    0x88 -> {
                        result.statusBitmaps["88"] =
                            ZvtUtils.byteArrayToHex(data, pos + 1, 3)
                        pos += 3
                    }
                    0x8A -> {
                        result.statusBitmaps["8A"] =
                            ZvtUtils.byteArrayToHex(data, ++pos, 1)
                    }
                    0x8C -> {
                        result.statusBitmaps["8C"] =
                            ZvtUtils.byteArrayToHex(data, ++pos, 1)
                    }
                    0x8B -> {
                        val length = ZvtUtils.getLLVar(data[pos + 1], data[pos + 2])
                        result.statusBitmaps["8B"] =
                            ZvtUtils.byteArrayToString(data, pos + 3, length)
                        incrementPos = length + 2
                    }
                    0x9A -> {
                        val length = ZvtUtils.getLLLVar(data[pos + 1], data[pos + 2], data[pos + 3])
                        result.statusBitmaps["9A"] =
                            ZvtUtils.byteArrayToHex(data, pos + 4, length)
                        pos += length + 3
                    }
                    0xA0 -> {
                        result.statusBitmaps["A0"] =
                            ZvtUtils.byteArrayToHex(data, ++pos, 1)
                    }
                    0xBA -> {
                        result.statusBitmaps["BA"] =
                            ZvtUtils.byteArrayToHex(data, pos + 1, 5)
                        pos += 5
                    }
                    else -> {
                        // Unknown bytes here are recorded with a 0x prefix, unlike the space-only
                        // separator used by the command parsers.
                        val prev = result.statusBitmaps["UnknownData"] ?: ""
                        result.statusBitmaps["UnknownData"] =
                            prev + " 0x" + ZvtUtils.byteArrayToHex(data, pos, 1)
                    }
                }
                // Applies the variable-length or container skip before stepping to the next
                // identifier.
                pos += incrementPos
                pos++
            }
        } catch (e: Exception) {
            Log.e(TAG, "processBitmaps040F error", e)
        }
    }

    /**
     * Processes print line intermediate status (06 D1).
     */
    fun processPrintLine06D1(data: ByteArray, result: ZvtResult) {
        // Appends one printed line to result.merchantReceipt, always ending it with a newline;
        // result.command is not set here. The first payload byte is skipped, and the bytes from
        // there up to index len are decoded as text.
        try {
            val len = ZvtUtils.getLength(data)
            if (len == 0) return
            var pos = if ((data[2].toInt() and 0xFF) == 0xFF) 5 else 3
            // With no payload byte, an empty line is added.
            if (pos >= len) {
                result.merchantReceipt += "\n"
                return
            }
            // Skips the first payload byte. With exactly one payload byte the text is empty and
            // only a newline is appended.
            pos++
            val text = if (pos < len) {
                ZvtUtils.byteArrayToString(data, pos, len - pos)
            } else ""
            result.merchantReceipt += text + "\n"
        } catch (e: Exception) {
            Log.e(TAG, "processPrintLine06D1 error", e)
        }
    }

    /**
     * Processes PT message (04 FF) - returns a status message to show to user.
     */
    fun process04FF(data: ByteArray): String {
        // Returns the text to show for an intermediate status message. When a TLV container is
        // found, its 07 texts joined by newlines are returned, even if there are none and the
        // result is empty. Otherwise the message number is looked up, e.g. 9 gives the text for 9.
        // Any exception yields an empty string.
        try {
            val len = ZvtUtils.getLength(data)
            if (len == 0) return ""
            val pos = if ((data[2].toInt() and 0xFF) == 0xFF) 5 else 3
            // The message number is the first payload byte, 0..255 after masking.
            val msgNumber = data[pos].toInt() and 0xFF

            // A TLV container may follow the message number directly or after one more byte
            var tlvPos = pos + 1
            if (tlvPos < len && (data[tlvPos].toInt() and 0xFF) != 0x06) {
                tlvPos = pos + 2
            }
            if (tlvPos < len && (data[tlvPos].toInt() and 0xFF) == 0x06) {
                val tlvTags = mutableListOf<TLVDataObject>()
                // The slice runs to the end of data, so any bytes after the container are also
                // walked as further TLV objects.
                processTLVContainer(data.copyOfRange(tlvPos, data.size), tlvTags)
                val sb = StringBuilder()
                var first = true
                // Only 07 tags are shown, with a newline between texts but none after the last.
                for (tag in tlvTags) {
                    if (tag.tag == "07") {
                        if (!first) sb.append('\n')
                        sb.append(
                            ZvtUtils.byteArrayToString(tag.data, 0, tag.data.size)
                        )
                        first = false
                    }
                }
                return sb.toString()
            }
            return getMessageFromNumber(msgNumber)
        } catch (e: Exception) {
            Log.e(TAG, "process04FF error", e)
        }
        return ""
    }

    /**
     * Processes PRINT_TEXT_BLOCK (06 D3).
     */
    fun processPrintTextBlock06D3(data: ByteArray, result: ZvtResult) {
        // Collects every leaf TLV from the 06 containers in a text block message, then routes each
        // 07 text to the merchant, customer or administration receipt. Bytes other than 06 are
        // skipped one at a time without being recorded.
        try {
            val len = ZvtUtils.getLength(data)
            if (len == 0) return
            val tlvTags = mutableListOf<TLVDataObject>()

            var pos = if ((data[2].toInt() and 0xFF) == 0xFF) 5 else 3
            while (pos < len) {
                when (data[pos].toInt() and 0xFF) {
                    0x06 -> {
                        val sub = getTLVContainerTagAndLength(
                            data.copyOfRange(pos, data.size)
                        )
                        processTLVContainer(
                            data.copyOfRange(
                                pos,
                                pos + sub.dataLength + sub.pos + 1
                            ),
                            tlvTags
                        )
                        // Uses the same end-of-container arithmetic as the bitmap parsers: pos
                        // lands on the container's last byte and the loop step passes it.
                        pos += sub.dataLength + sub.pos
                    }
                }
                pos++
            }

            // Nothing is printed when no container or no leaves were found.
            if (tlvTags.isEmpty()) return

            // Routing depends on order. A 1F07 selects the receipt for every 07 after it until the
            // next 1F07, and lines before any 1F07 go to the merchant receipt.
            var printTarget = "MERCHANT_RECEIPT"
            for (tag in tlvTags) {
                when (tag.tag) {
                    "1F07" -> {
                        // 1 selects merchant, 2 customer and 3 administration; an empty 1F07 or
                        // any other value falls back to merchant.
                        when (tag.data.firstOrNull()?.toInt()?.and(0xFF)) {
                            1 -> printTarget = "MERCHANT_RECEIPT"
                            2 -> printTarget = "CUSTOMER_RECEIPT"
                            3 -> printTarget = "ADMINISTRATION_RECEIPT"
                            else -> printTarget = "MERCHANT_RECEIPT"
                        }
                    }
                    "1F37", "09", "14" -> {
                        // ignored
                    }
                    "07" -> {
                        // Each 07 is added to the receipt chosen so far, and empty data is not
                        // decoded. Tags other than 1F07 and 07 have no effect.
                        val text = if (tag.data.isEmpty()) {
                            ""
                        } else {
                            ZvtUtils.byteArrayToString(tag.data, 0, tag.data.size)
                        } + '\n'
                        when (printTarget) {
                            "MERCHANT_RECEIPT" -> result.merchantReceipt += text
                            "CUSTOMER_RECEIPT" -> result.customerReceipt += text
                            "ADMINISTRATION_RECEIPT" -> result.administrationReceipt += text
                        }
                    }
                }
            }
        } catch (e: Exception) {
            Log.e(TAG, "processPrintTextBlock06D3 error", e)
        }
    }

    /**
     * Gets a message from a status message number.
     */
    fun getMessageFromNumber(msgNumber: Int): String {
        // Maps a terminal message number to German display text. Numbers 65 to 103 reuse the text
        // for the number minus 64 and add the remove-card prompt on a new line, so 73 gives the
        // text for 9 followed by that prompt. Numbers with no entry give Fehler followed by the
        // number, including those reached by that subtraction, such as 94 leading to 30. Recursion
        // is at most one level, since the subtraction yields only 1 to 39.
        return when (msgNumber) {
            in 65..103 -> getMessageFromNumber(msgNumber - 64) + "\nBitte Karte entnehmen!"
            0 -> "BZT wartet auf Betragbestätigung"
            1 -> "Bitte Anzeigen auf dem PIN-Pad beachten"
            2 -> "Bitte Anzeigen auf dem PIN-Pad beachten"
            3 -> "Vorgang nicht möglich"
            4 -> "BZT wartet auf Antwort vom FEP"
            5 -> "BZT sendet Autostorno"
            6 -> "BZT sendet Nachbuchungen"
            7 -> "Karte nicht zugelassen"
            8 -> "Karte unbekannt / undefiniert"
            9 -> "Karte verfallen"
            10 -> "Karte einstecken"
            11 -> "Bitte Karte entnehmen!"
            12 -> "Karte nicht lesbar"
            13 -> "Vorgang abgebrochen"
            14 -> "Vorgang wird bearbeitet bitte warten..."
            15 -> "BZT leitet einen automatischen Kassenabschluss ein"
            16 -> "Karte ungültig"
            17 -> "Guthabenanzeige"
            18 -> "Systemfehler"
            19 -> "Zahlung nicht möglich"
            20 -> "Guthaben nicht ausreichend"
            21 -> "Geheimzahl falsch"
            22 -> "Limit nicht ausreichend"
            23 -> "Bitte warten..."
            24 -> "Geheimzahl zu oft falsch"
            25 -> "Kartendaten falsch"
            26 -> "Servicemodus"
            27 -> "Autorisierung erfolgt. Bitte tanken"
            28 -> "Zahlung erfolgt. Bitte Ware entnehmen"
            29 -> "Autorisierung nicht möglich"
            38 -> "BZT wartet auf Eingabe der Mobilfunknummer"
            39 -> "BZT wartet auf Wiederholung der Mobilfunknummer"
            40 -> "Währungsauswahl, bitte warten..."
            41 -> "Sprachauswahl, bitte warten..."
            42 -> "Zum Laden Karte einstecken"
            43 -> "Offline-Notbetrieb, bitte warten"
            44 -> "Auswahl Debit/Kredit, bitte warten"
            104 -> "BZT hat Einstecken der Kundenkarte erkannt"
            105 -> "Bitte DCC auswählen"
            199 -> "BZT wartet auf Eingabe des Kilometerstands"
            200 -> "BZT wartet auf Kassierer"
            201 -> "BZT leitet eine automatische Diagnose ein"
            203 -> "Händlerjournal voll"
            204 -> "Lastschrift nicht möglich, PIN"
            210 -> "DFÜ-Verbindung wird hergestellt"
            211 -> "DFÜ-Verbindung besteht"
            224 -> "BZT wartet auf Anwendungsauswahl"
            225 -> "BZT wartet auf Sprachauswahl"
            241 -> "Offline"
            242 -> "Online"
            243 -> "Offline-Transaktion"
            else -> "Fehler $msgNumber"
        }
    }

    /**
     * Gets an error message from an error code.
     */
    fun getErrorMessageFromNumber(errorCode: Int): String {
        // Maps a result code to German error text, with several codes sharing one text. Any code
        // without an entry is shown as Systemfehler with two-digit uppercase hex, e.g. 100 gives
        // Systemfehler 0x64.
        return when (errorCode) {
            0 -> "Kein Fehler"
            2 -> "Zahlung nicht möglich"
            4 -> "Karte nicht zugelassen"
            5 -> "Karte nicht zugelassen"
            6 -> "Systemfehler"
            9 -> "Bitte warten"
            13 -> "Zahlung nicht möglich"
            14 -> "Karte ungültig"
            21 -> "Storno nicht möglich"
            30 -> "Formatfehler"
            31 -> "Kartenherausgeber unzulässig"
            33 -> "Karte verfallen"
            34 -> "Zahlung nicht erfolgt, Storno nicht möglich, Karte nicht akzeptiert"
            43 -> "Zahlung nicht möglich"
            50 -> "Autorisierung doppelt"
            51 -> "Zahlung nicht möglich"
            54 -> "Karte verfallen"
            55 -> "Geheimzahl falsch"
            56 -> "Karte ungültig"
            57 -> "Karte nicht zugelassen"
            58 -> "Transaktion nicht zugelassen"
            59 -> "Zahlung nicht erfolgt, Storno nicht möglich, Karte nicht akzeptiert"
            75 -> "Geheimzahl zu oft falsch"
            77 -> "Geheimzahl erforderlich"
            61, 62 -> "Karte nicht zugelassen"
            68 -> "Keine Antwort"
            108 -> "Abbruch gedrückt oder Timeout"
            else -> String.format("Systemfehler 0x%02X", errorCode)
        }
    }

    // Helper class for TLV header information
    data class TlvHeader(val dataLength: Int, val pos: Int, val tagNumber: String)
}
