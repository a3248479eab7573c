/*
 * Tests IssuerKeys.parse on JSON key lists built from the shared test key. It also checks that
 * forTier picks a key by both tier and month.
 */
package com.ralrazo.tokens

import com.ralrazo.entitlements.Tier
import com.ralrazo.tokens.IssuerKeys.forTier
import kotlin.io.encoding.Base64
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNull

class IssuerKeysTest {
    /**
     * These are the X.509 SubjectPublicKeyInfo DER bytes of the shared RSA key.
     */
    private val spki = jdkKeyPair.public.encoded

    /**
     * Builds one key-list entry with the key Base64-encoded, in the same shape that IssuerStub
     * publishes.
     */
    private fun entry(id: String, tier: String, month: String, publicKey: ByteArray = spki) =
        """{"id":"$id","tier":"$tier","month":"$month","publicKey":"${Base64.encode(publicKey)}"}"""

    @Test
    fun `a published key set reads into keys, and forTier picks by tier and month`() {
        val keys = IssuerKeys.parse(
            """{"keys":[${entry("plus-11", "plus", "2026-11")},${entry("plus-12", "plus", "2026-12")},${entry("pro-12", "pro", "2026-12")}]}""",
        )

        val key = keys.forTier(Tier.Plus, "2026-12")
        assertEquals("plus-12", key?.id)
        assertEquals(jdkPublicKey("plus-12"), key?.publicKey)
        assertEquals(2048, key?.publicKey?.modulusBits)
        // Pro has a key only for 2026-12, so asking for 2026-11 finds none.
        assertNull(keys.forTier(Tier.Pro, "2026-11"))
    }

    @Test
    fun `entries with an unknown tier or a broken key are skipped, and an unreadable body gives none`() {
        // The tier gold matches no Tier, and the key cut to 100 bytes cannot be read, so only the
        // pro entry should survive.
        val body = """{"keys":[${entry("gold", "gold", "2026-12")},${entry("cut", "plus", "2026-12", spki.copyOf(100))},${entry("pro", "pro", "2026-12")}]}"""

        assertEquals(listOf("pro"), IssuerKeys.parse(body).map { it.id })
        // Text that is not JSON gives an empty list instead of a throw.
        assertEquals(emptyList(), IssuerKeys.parse("not json"))
    }
}
