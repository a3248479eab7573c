package com.ralrazo.tokens

/**
 * Just enough DER (X.690) to read an RSA public key out of a
 * `SubjectPublicKeyInfo`.
 */
internal class Der(private val bytes: ByteArray) {
    private var at = 0

    /** Read one element, checking its tag, and return what is inside. */
    fun read(expected: Int): ByteArray {
        val tag = byte()
        require(tag == expected) {
            "expected tag 0x${expected.toString(16)}, found 0x${tag.toString(16)}"
        }
        val length = length()
        // length() has already checked at + length against the end, so this range is in bounds.
        return bytes.copyOfRange(at, at + length).also { at += length }
    }

    /** Whether anything is left to read. */
    fun more(): Boolean = at < bytes.size

    /** Step over an element you have no use for. */
    fun skip() {
        byte()
        val length = length()
        at += length
    }

    private fun byte(): Int {
        require(at < bytes.size) { "truncated" }
        return bytes[at++].toInt() and 0xFF
    }

    private fun length(): Int {
        val first = byte()
        // In the short form, a single byte holds lengths from 0 to 127.
        if (first < 0x80) return first

        val octets = first and 0x7F
        // Zero octets is the indefinite form and is refused. Four octets can exceed Int, and the
        // check below catches that as a negative value.
        require(octets in 1..4) { "unsupported length of $octets bytes" }

        var length = 0
        repeat(octets) { length = (length shl 8) or byte() }

        // Reject a length that overflowed or points past the end of the input.
        require(length >= 0 && at + length <= bytes.size) { "length runs past the end" }
        return length
    }

    companion object {
        private const val SEQUENCE = 0x30
        private const val INTEGER = 0x02
        private const val BIT_STRING = 0x03

        /** Pull the modulus and exponent out of a DER `SubjectPublicKeyInfo`. */
        fun readRsaPublicKey(spki: ByteArray): Pair<ByteArray, ByteArray> {
            val top = Der(Der(spki).read(SEQUENCE))

            top.skip() // the AlgorithmIdentifier

            // `subjectPublicKey` is a BIT STRING, and its first byte counts the bits
            // left out of the last one. That must be 0 for a key.
            val key = top.read(BIT_STRING)
            require(key.isNotEmpty() && key[0].toInt() == 0) { "public key is not whole bytes" }

            // Drop the unused-bits byte. The rest is a SEQUENCE of the modulus and then the
            // exponent, returned as raw INTEGER bytes.
            val sequence = Der(Der(key.copyOfRange(1, key.size)).read(SEQUENCE))
            val n = sequence.read(INTEGER)
            val e = sequence.read(INTEGER)
            return n to e
        }
    }
}
