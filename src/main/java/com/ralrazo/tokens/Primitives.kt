package com.ralrazo.tokens

import com.ionspin.kotlin.bignum.integer.BigInteger
import com.ionspin.kotlin.bignum.integer.Sign

/** OS2IP (RFC 8017 §4.2): the unsigned big-endian integer that [bytes] spell. */
internal fun os2ip(bytes: ByteArray): BigInteger = BigInteger.fromByteArray(bytes, Sign.POSITIVE)

/** I2OSP (RFC 8017 §4.1): [value] as exactly [length] big-endian bytes, left-padded with zeros. */
internal fun i2osp(value: BigInteger, length: Int): ByteArray {
    // Leading zero bytes are stripped so a sign byte does not count against length. For example, a
    // 255-byte value with length 256 gets one zero in front.
    val magnitude = value.toByteArray().dropWhile { it == 0.toByte() }.toByteArray()
    require(magnitude.size <= length) { "integer too large" }
    return ByteArray(length - magnitude.size) + magnitude
}

/** [base] to the power [exponent] modulo [modulus], by square-and-multiply. */
internal fun powMod(base: BigInteger, exponent: BigInteger, modulus: BigInteger): BigInteger {
    // One reduced by the modulus, so a modulus of one gives zero rather than one.
    var result = BigInteger.ONE.mod(modulus)
    var square = base.mod(modulus)
    // Bits go from low to high. A zero exponent runs no step and leaves one mod modulus.
    for (bit in 0 until significantBits(exponent)) {
        if (exponent.bitAt(bit.toLong())) result = (result * square).mod(modulus)
        square = (square * square).mod(modulus)
    }
    return result
}

/** The number of bits in [value], leading zeros left out. */
internal fun significantBits(value: BigInteger): Int = value.bitLength()
