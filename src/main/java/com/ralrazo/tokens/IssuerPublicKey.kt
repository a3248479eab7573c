package com.ralrazo.tokens

import com.ionspin.kotlin.bignum.integer.BigInteger

/**
 * The issuer's RSA public key as a token verifier needs it: a modulus, a public exponent, and an id.
 */
data class IssuerPublicKey(
    /** The key's identifier. */
    val id: String,
    /** The modulus. */
    val n: BigInteger,
    /** The public exponent. */
    val e: BigInteger,
) {
    /** The modulus size in bits. */
    val modulusBits: Int = significantBits(n)

    /** The modulus size in bytes. */
    val modulusBytes: Int = (modulusBits + 7) / 8
}
