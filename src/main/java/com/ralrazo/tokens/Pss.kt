package com.ralrazo.tokens

import org.kotlincrypto.hash.sha2.SHA384

/**
 * The RSA-PSS encoding step (RFC 8017 §9.1) with SHA-384, used as the padding for token signatures.
 *
 * The salt is SHA-384's own size (48 bytes).
 */
internal object Pss {
    /** SHA-384's output size. */
    const val HASH_BYTES = 48

    /** The salt length, equal to the hash size. */
    const val SALT_BYTES = 48

    /** SHA-384 of [data]. */
    fun hash(data: ByteArray): ByteArray = SHA384().digest(data)

    /**
     * MGF1 with the scheme's hash, producing [maskLength] bytes from [seed].
     *
     * The counter is four big-endian bytes (RFC 8017 §B.2.1).
     */
    fun mgf1(
        seed: ByteArray,
        maskLength: Int,
    ): ByteArray {
        val mask = ByteArray(maskLength)
        var written = 0
        var counter = 0
        while (written < maskLength) {
            // The counter starts at 0. A 207-byte mask takes five 48-byte blocks, and only 15
            // bytes of the last are used.
            val block = hash(seed + counterBytes(counter))
            val take = minOf(block.size, maskLength - written)
            block.copyInto(mask, destinationOffset = written, endIndex = take)
            written += take
            counter++
        }
        return mask
    }

    /**
     * Encode [message] with [salt] into an encoded message of [encodedBits] bits.
     *
     * Hashes the message, then runs the PSS steps of RFC 8017 §9.1: the salted hash, a masked data block, and a
     * trailing `0xbc`.
     */
    fun encode(
        message: ByteArray,
        salt: ByteArray,
        encodedBits: Int,
    ): ByteArray {
        // Rounds bits up to bytes: encodedBits 2047 gives emLen 256 and one unused leading bit.
        val emLen = (encodedBits + 7) / 8
        // With the 48-byte salt this needs emLen of at least 98 bytes.
        require(emLen >= HASH_BYTES + salt.size + 2) { "encoding error: modulus too small" }
        // M' = 0x00*8 || mHash || salt, hashed to H.
        val h = hash(ByteArray(8) + hash(message) + salt)
        // DB = PS || 0x01 || salt, masked by MGF1(H).
        val db = ByteArray(emLen - HASH_BYTES - 1)
        // Everything before the 0x01 stays zero and forms the padding string.
        db[db.size - salt.size - 1] = 0x01
        salt.copyInto(db, destinationOffset = db.size - salt.size)
        val maskedDb = db xorWith mgf1(h, db.size)
        // Clear the unused high bits, then seal: maskedDB || H || 0xbc.
        clearLeadingBits(maskedDb, 8 * emLen - encodedBits)
        return maskedDb + h + byteArrayOf(0xBC.toByte())
    }

    /**
     * Whether [encoded] is a valid PSS encoding of [message] in [encodedBits] bits.
     *
     * [message] is hashed inside this step.
     */
    fun verify(
        message: ByteArray,
        encoded: ByteArray,
        encodedBits: Int,
    ): Boolean {
        val emLen = (encodedBits + 7) / 8
        if (encoded.size != emLen) return false
        // Checked first so that separator below can never be negative.
        if (emLen < HASH_BYTES + SALT_BYTES + 2) return false
        // The trailing 0xbc seals the encoding.
        if (encoded.last() != 0xBC.toByte()) return false
        val maskedDb = encoded.copyOfRange(0, emLen - HASH_BYTES - 1)
        val h = encoded.copyOfRange(emLen - HASH_BYTES - 1, emLen - 1)
        // The high bits beyond the modulus range must be clear.
        val unusedBits = 8 * emLen - encodedBits
        // The unused bits are checked in the masked form, before XOR can change them.
        if (leadingBits(maskedDb, unusedBits) != 0) return false
        val db = maskedDb xorWith mgf1(h, maskedDb.size)
        // The mask may set the unused bits, so they are cleared again before DB is inspected.
        clearLeadingBits(db, unusedBits)
        // DB must be zeros, then a 0x01, then the salt as the final bytes.
        val separator = db.size - SALT_BYTES - 1
        if ((0 until separator).any { db[it] != 0.toByte() }) return false
        if (db[separator] != 0x01.toByte()) return false
        val salt = db.copyOfRange(db.size - SALT_BYTES, db.size)
        val expectedH = hash(ByteArray(8) + hash(message) + salt)
        return h.contentEquals(expectedH)
    }

    /** The four big-endian bytes of [counter]. */
    private fun counterBytes(counter: Int): ByteArray =
        byteArrayOf(
            (counter ushr 24).toByte(),
            (counter ushr 16).toByte(),
            (counter ushr 8).toByte(),
            counter.toByte(),
        )

    /** Byte-wise XOR of two buffers. */
    private infix fun ByteArray.xorWith(other: ByteArray): ByteArray = ByteArray(size) { (this[it].toInt() xor other[it].toInt()).toByte() }

    /** Clear the top [count] bits of the first byte, which sit beyond the modulus range. */
    private fun clearLeadingBits(
        bytes: ByteArray,
        count: Int,
    ) {
        if (count == 0) return
        // Keeps the low 8 - count bits: count 1 gives mask 0x7F.
        bytes[0] = (bytes[0].toInt() and (0xFF ushr count)).toByte()
    }

    /** The top [count] bits of the first byte, which must be zero for a valid signature. */
    private fun leadingBits(
        bytes: ByteArray,
        count: Int,
    ): Int = if (count == 0) 0 else (bytes[0].toInt() and 0xFF) ushr (8 - count)
}
