/*
 * Checks BlindSigner's client side of blind RSA against the shared JDK key pair. The test runs
 * prepare, then blind, then the issuer-side blindSign, then finalize. The result must pass
 * BlindSigner's own verify and also the JDK's RSASSA-PSS verifier.
 */
package com.ralrazo.tokens

import java.security.SecureRandom
import java.security.Signature
import java.security.spec.MGF1ParameterSpec
import java.security.spec.PSSParameterSpec
import kotlin.test.Test
import kotlin.test.assertFailsWith
import kotlin.test.assertFalse
import kotlin.test.assertTrue

class BlindSignerTest {
    private val random = SecureRandom()
    private val signer = BlindSigner(jdkPublicKey("plus-2026-12")) { size -> ByteArray(size).also(random::nextBytes) }

    @Test
    fun `a blind signature unblinds into an RSASSA-PSS signature the JDK accepts`() {
        val prepared = signer.prepare("token".encodeToByteArray())
        val blinded = signer.blind(prepared)
        val signature = signer.finalize(blinded, blindSign(blinded.blindedMessage))

        assertTrue(signer.verify(prepared, signature))
        val jdk = Signature.getInstance("RSASSA-PSS").apply {
            // The JDK must accept the signature under SHA-384 with MGF1-SHA-384, a 48-byte salt
            // and trailer field 1, so finalize's output has to match these PSS parameters.
            setParameter(PSSParameterSpec("SHA-384", "MGF1", MGF1ParameterSpec.SHA384, 48, 1))
            initVerify(jdkKeyPair.public)
            update(prepared)
        }
        assertTrue(jdk.verify(signature))
        // Appending one zero byte changes the message, so verify must reject it.
        assertFalse(signer.verify(prepared + 0, signature))
    }

    @Test
    fun `finalize refuses a blind signature of the wrong width or one that does not unblind`() {
        val blinded = signer.blind(signer.prepare(ByteArray(32)))
        val other = signer.blind(signer.prepare(ByteArray(32)))

        // copyOf(255) cuts the 256-byte signature of a 2048-bit key by one byte, which makes the
        // width wrong.
        assertFailsWith<IllegalArgumentException> { signer.finalize(blinded, blindSign(blinded.blindedMessage).copyOf(255)) }
        // This signs a different blinding's message, which does not unblind under this blinding's
        // factor.
        assertFailsWith<IllegalArgumentException> { signer.finalize(blinded, blindSign(other.blindedMessage)) }
    }
}
