package com.ralrazo.tokens

import com.ionspin.kotlin.bignum.integer.BigInteger

/**
 * The client side of RFC 9474: `blind` turns a token into a `blinded message` the
 * issuer can sign without learning the token, and `finalize` turns the issuer's
 * (still blinded) signature into a signature you can verify.
 */
class BlindSigner(private val key: IssuerPublicKey, private val randomBytes: (Int) -> ByteArray) {

    /**
     * Prepend a fresh random randomizer to the token (RFC 9474, section 4.1).
     */
    fun prepare(token: ByteArray): ByteArray {
        return randomBytes(RANDOMIZER_BYTES) + token
    }

    /**
     * Produce the `blinded message` to send to the issuer, drawing a fresh
     * 48-byte salt and blinding factor.
     */
    fun blind(preparedMessage: ByteArray): Blinded {
        return blind(preparedMessage, randomBytes(Pss.SALT_BYTES), blindingFactor())
    }

    /**
     * Finish with the issuer's `blinded signature`: unblind it, then confirm it is
     * a signature over our message. The unblind alone cannot do that, since a
     * forged value would unblind into garbage and you would never know.
     */
    fun finalize(blinded: Blinded, blindSignature: ByteArray): ByteArray {
        // Checked first, so every signature this returns has exactly the modulus width.
        require(blindSignature.size == key.modulusBytes) { "blind signature is the wrong width" }
        // The issuer returns (m·r^e)^d = m^d·r mod n, so multiplying by r⁻¹ leaves m^d, the plain
        // signature.
        val signature = i2osp(
            (os2ip(blindSignature) * blinded.inverse).mod(key.n),
            key.modulusBytes,
        )
        require(verify(blinded.preparedMessage, signature)) { "the issuer returned a bad signature" }
        return signature
    }

    /**
     * RSASSA-PSS-VERIFY over the full prepared message.
     */
    fun verify(preparedMessage: ByteArray, signature: ByteArray): Boolean {
        if (signature.size != key.modulusBytes) return false
        val s = os2ip(signature)
        // A representative at or above n is out of range and cannot be a valid signature.
        if (s >= key.n) return false
        // The PSS encoding is one bit narrower than n: a 2048-bit modulus gives emBits 2047 and
        // (2047 + 7) / 8 = 256 bytes.
        val emBits = key.modulusBits - 1
        val em = i2osp(powMod(s, key.e, key.n), (emBits + 7) / 8)
        return Pss.verify(preparedMessage, em, emBits)
    }

    /** A blinded message, the unblinding factor, and the prepared message it binds. */
    class Blinded internal constructor(
        /** The message that was actually signed, needed to verify the signature. */
        val preparedMessage: ByteArray,
        /** Send this to the issuer. It hides the message from it. */
        val blindedMessage: ByteArray,
        internal val inverse: BigInteger,
    )

    // One step of RSABSSA-BLIND-SIGN, exposed without the randomness drawn.
    internal fun blind(preparedMessage: ByteArray, salt: ByteArray, blindingFactor: BigInteger): Blinded {
        val em = Pss.encode(preparedMessage, salt, key.modulusBits - 1)
        val m = os2ip(em)
        /**
         * A message that is not coprime with n would expose a factor of n, so it is refused.
         */
        require(m.gcd(key.n) == BigInteger.ONE) {
            "invalid input: message shares a factor with the modulus"
        }
        val inverse = blindingFactor.modInverse(key.n)
        val blinded = (m * powMod(blindingFactor, key.e, key.n)).mod(key.n)
        return Blinded(preparedMessage, i2osp(blinded, key.modulusBytes), inverse)
    }

    private fun blindingFactor(): BigInteger {
        repeat(MAX_BLINDING_ATTEMPTS) {
            val candidate = os2ip(randomBytes(key.modulusBytes))
            // The factor must lie in [1, n) and be coprime with n, or blind cannot invert it.
            if (candidate >= BigInteger.ONE && candidate < key.n && candidate.gcd(key.n) == BigInteger.ONE) {
                return candidate
            }
        }
        // Essentially impossible for a real key, so a broken RNG is the likely cause.
        error("no usable blinding factor in $MAX_BLINDING_ATTEMPTS attempts: check the random source")
    }

    companion object {
        const val RANDOMIZER_BYTES = 32
        private const val MAX_BLINDING_ATTEMPTS = 64
    }
}
