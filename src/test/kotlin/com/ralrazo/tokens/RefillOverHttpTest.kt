/*
 * Runs TokenRefill end to end over HTTP against an IssuerStub on a loopback port. refill builds a
 * new TokenRefill on each call, but it shares the wallet and the stub. Repeated calls in one test
 * therefore see earlier tokens and the stub's record of receipts it has already issued. stop
 * closes the client and the stub after each test.
 */
package com.ralrazo.tokens

import com.ralrazo.entitlements.Tier
import com.ralrazo.examples.MemoryWallet
import com.ralrazo.stubs.IssuerStub
import io.ktor.client.HttpClient
import io.ktor.client.engine.java.Java
import kotlinx.coroutines.runBlocking
import java.net.ServerSocket
import java.security.SecureRandom
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertIs
import kotlin.test.assertTrue

class RefillOverHttpTest {
    /**
     * This matches the stub's key month, so the lookup finds the plus-2026-12 key.
     */
    private val month = "2026-12"
    private val issuer = IssuerStub(month = month)
    private val http = HttpClient(Java)
    private val wallet = MemoryWallet()
    private val random = SecureRandom()
    /**
     * Counts each time a refill reports a refusal to the entitlement source.
     */
    private var refusals = 0

    @AfterTest
    fun stop() {
        http.close()
        issuer.stop()
    }

    /**
     * url defaults to the stub, and the unreachable-port test overrides it.
     */
    private fun refill(receipt: String, url: String = issuer.url) = runBlocking {
        val entitlement = object : EntitlementSource {
            override suspend fun current() = StoreEntitlement(Tier.Plus, Platform.Google, receipt)

            override suspend fun refused() {
                refusals++
            }
        }
        TokenRefill(entitlement, HttpIssuerClient(url, http), wallet) { size -> ByteArray(size).also(random::nextBytes) }
            .refillIfDue(month)
    }

    @Test
    fun `a paid receipt draws a month's batch once, and tokens that verify`() = runBlocking {
        issuer.paid("receipt-1", Tier.Plus)

        // A batch is ten tokens here, and the size check below confirms it.
        assertEquals(RefillOutcome.Refilled(10), refill("receipt-1"))
        val key = HttpIssuerClient(issuer.url, http).keys().single { it.tier == Tier.Plus }
        val tokens = wallet.tokens()
        assertEquals(10, tokens.size)
        // Verifying needs no randomness, so this generator throws if it is ever called.
        val signer = BlindSigner(key.publicKey) { error("verifying draws no randomness") }
        // Stub key ids are the tier id, a dash and the month, as IssuerStub builds them.
        assertTrue(tokens.all { it.keyId == "plus-$month" && it.tier == Tier.Plus && signer.verify(it.preparedMessage, it.signature) })

        // Tokens under the live key are still held, so no new batch is drawn.
        assertEquals(RefillOutcome.Stocked, refill("receipt-1"))
        // An empty live set discards every token. The next refill then asks the stub again and
        // meets its 429 for a receipt that was already issued.
        wallet.discardExpired(emptySet())
        assertEquals(RefillOutcome.AlreadyIssuedThisMonth, refill("receipt-1"))
    }

    @Test
    fun `an unpaid receipt is NotSubscribed and tells the entitlement source`() {
        assertEquals(RefillOutcome.NotSubscribed, refill("receipt-unpaid"))
        assertEquals(1, refusals)
    }

    @Test
    fun `a blinded message not smaller than the modulus is refused as Malformed`() = runBlocking {
        issuer.paid("receipt-1", Tier.Pro)
        val client = HttpIssuerClient(issuer.url, http)
        // 256 bytes of 0xFF make 2^2048−1, which is not smaller than any 2048-bit modulus. The
        // stub checks that the receipt is paid first, then answers 400 here.
        val refused = assertFailsWith<IssuerRefused> { client.sign(Platform.Apple, "receipt-1", listOf(ByteArray(256) { -1 })) }
        assertEquals(IssuerRefused.Reason.Malformed, refused.reason)
    }

    @Test
    fun `an issuer where nothing listens is Failed, not a throw`() {
        // Binding port 0 and closing the socket at once gives a port that nothing listens on, so
        // connecting to it is refused.
        val port = ServerSocket(0).use { it.localPort }
        // The connection error must come back as a Failed outcome, not escape as an exception.
        assertIs<RefillOutcome.Failed>(refill("receipt-1", "http://127.0.0.1:$port"))
    }
}
