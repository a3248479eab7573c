/*
 * Tests TokenRefill's decision paths with in-memory fakes. The entitlement source returns the
 * mutable entitlement field. The issuer returns published and answers sign through the replaceable
 * reply lambda. blindSign signs with the shared JDK key. Each test changes these fields between
 * refill calls to walk through several cases in turn, while the same wallet persists across them.
 */
package com.ralrazo.tokens

import com.ralrazo.entitlements.Tier
import com.ralrazo.examples.MemoryWallet
import kotlinx.coroutines.runBlocking
import java.security.SecureRandom
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertIs

class TokenRefillTest {
    private val month = "2026-12"
    /**
     * The key id plus-12 is quoted in the mismatch messages below.
     */
    private val key = IssuerKey("plus-12", Tier.Plus, month, jdkPublicKey("plus-12"))
    private var entitlement: StoreEntitlement? = StoreEntitlement(Tier.Plus, Platform.Google, "receipt-1")
    private var refusals = 0
    private var published = listOf(key)
    /**
     * By default the issuer signs every blinded message, in order, under the expected key id.
     */
    private var reply: (List<ByteArray>) -> BlindSignatures = { blinded -> BlindSignatures(key.id, blinded.map(::blindSign)) }
    private val wallet = MemoryWallet()
    private val random = SecureRandom()

    private val entitlements = object : EntitlementSource {
        override suspend fun current() = entitlement

        override suspend fun refused() {
            refusals++
        }
    }
    private val issuer = object : IssuerClient {
        override suspend fun keys() = published

        override suspend fun sign(platform: Platform, receipt: String, blinded: List<ByteArray>) = reply(blinded)
    }

    private fun refill() = runBlocking {
        TokenRefill(entitlements, issuer, wallet) { size -> ByteArray(size).also(random::nextBytes) }.refillIfDue(month)
    }

    /**
     * Carries filler bytes, since the stocked-wallet test reads only keyId.
     */
    private fun token(keyId: String) = SignedToken(keyId, Tier.Plus, ByteArray(64), ByteArray(256))

    @Test
    fun `no entitlement is NotEntitled, and no published key is Failed`() {
        entitlement = null
        // A null entitlement must give NotEntitled.
        assertEquals(RefillOutcome.NotEntitled, refill())

        entitlement = StoreEntitlement(Tier.Plus, Platform.Apple, "receipt-1")
        // With no keys published at all, the expected outcome is Failed with this exact message.
        published = emptyList()
        assertEquals(RefillOutcome.Failed("the issuer published no keys"), refill())
    }

    @Test
    fun `tokens under a key no longer published are discarded, and a stocked wallet is left as it is`() = runBlocking {
        // Three tokens are under the published key and two are under plus-11, which is not
        // published.
        wallet.add(List(3) { token(key.id) } + List(2) { token("plus-11") })
        // Any sign call would throw, so getting Stocked also shows that no signing was asked for.
        reply = { error("a stocked wallet asks for nothing") }

        assertEquals(RefillOutcome.Stocked, refill())
        // Only the live key's id remains after the expired tokens are discarded.
        assertEquals(listOf(key.id), wallet.tokens().map { it.keyId }.distinct())
    }

    @Test
    fun `no key for the tier and month, or a reply that does not match the batch, is Failed`() {
        // Only a plus key is published, so a Pro entitlement finds no key for the month.
        entitlement = StoreEntitlement(Tier.Pro, Platform.Google, "receipt-1")
        assertEquals(RefillOutcome.Failed("no pro key for 2026-12"), refill())

        entitlement = StoreEntitlement(Tier.Plus, Platform.Google, "receipt-1")
        // The reply names a key other than the one the batch was blinded for.
        reply = { blinded -> BlindSignatures("plus-11", blinded.map(::blindSign)) }
        assertEquals(RefillOutcome.Failed("issuer signed with plus-11, expected plus-12"), refill())
        // One signature is dropped, so a batch of 10 comes back with 9.
        reply = { blinded -> BlindSignatures(key.id, blinded.drop(1).map(::blindSign)) }
        assertEquals(RefillOutcome.Failed("issuer returned 9 of 10 signatures"), refill())
        // Reversing the order pairs each signature with another token's blinding, so the unblinded
        // result does not verify.
        reply = { blinded -> BlindSignatures(key.id, blinded.reversed().map(::blindSign)) }
        assertEquals(RefillOutcome.Failed("the issuer returned a bad signature"), refill())
        // None of the failed replies may add tokens to the wallet.
        assertEquals(0, runBlocking { wallet.tokens().size })
    }

    @Test
    fun `issuer refusals map to their outcomes, and only NotSubscribed tells the entitlement source`() {
        // A 402-style refusal must give NotSubscribed and call refused once.
        reply = { throw IssuerRefused(IssuerRefused.Reason.NotSubscribed, "no subscription (402)") }
        assertEquals(RefillOutcome.NotSubscribed, refill())
        assertEquals(1, refusals)

        reply = { throw IssuerRefused(IssuerRefused.Reason.AlreadyIssuedThisMonth, "already issued (429)") }
        assertEquals(RefillOutcome.AlreadyIssuedThisMonth, refill())
        // Unavailable must map to Failed, and its message is not pinned. refusals stays at 1, so
        // only NotSubscribed told the entitlement source.
        reply = { throw IssuerRefused(IssuerRefused.Reason.Unavailable, "the issuer would not sign (503)") }
        assertIs<RefillOutcome.Failed>(refill())
        assertEquals(1, refusals)
    }
}
