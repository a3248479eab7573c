package com.ralrazo.tokens

import java.util.concurrent.CancellationException

/**
 * Draws a calendar month's worth of tokens and stores them in [wallet], using [BlindSigner] for
 * the blinding and unblinding.
 *
 * One call is one attempt. [randomBytes] supplies the random bytes for both the token messages
 * and the signer.
 */
class TokenRefill(
    private val entitlement: EntitlementSource,
    private val issuer: IssuerClient,
    private val wallet: TokenWallet,
    private val randomBytes: (Int) -> ByteArray,
) {
    /**
     * Runs one refill attempt.
     *
     * Typed issuer refusals map to their own [RefillOutcome]; any other failure is folded into
     * [RefillOutcome.Failed].
     */
    suspend fun refillIfDue(month: String): RefillOutcome =
        try {
            refill(month)
        } catch (failure: CancellationException) {
            // Cancellation is rethrown, never turned into an outcome.
            throw failure
        } catch (refused: IssuerRefused) {
            when (refused.reason) {
                IssuerRefused.Reason.NotSubscribed -> {
                    // Tell the entitlement source the issuer refused the subscription.
                    entitlement.refused()
                    RefillOutcome.NotSubscribed
                }

                IssuerRefused.Reason.AlreadyIssuedThisMonth -> RefillOutcome.AlreadyIssuedThisMonth

                else -> RefillOutcome.Failed(refused.message ?: refused.reason.name)
            }
        } catch (failure: Throwable) {
            // simpleName is null for anonymous classes, hence the final fallback.
            RefillOutcome.Failed(failure.message ?: failure::class.simpleName ?: "unknown")
        }

    private suspend fun refill(month: String): RefillOutcome {
        // (1) A device with no active paid tier gets nothing further.
        val paid = entitlement.current() ?: return RefillOutcome.NotEntitled

        // (2) Drop local tokens whose key is no longer published.
        val keys = issuer.keys()
        // Returning here keeps an empty key list out of discardExpired, where every stored token
        // would count as unpublished.
        if (keys.isEmpty()) return RefillOutcome.Failed("the issuer published no keys")
        // Expired tokens are dropped before the stock count, so they never count toward MIN_STOCK.
        wallet.discardExpired(liveKeyIds = keys.map { key -> key.id }.toSet())

        // (3) Enough tokens left: nothing to do.
        if (wallet.tokens().size >= MIN_STOCK) return RefillOutcome.Stocked

        // (4) This month's key for the paid tier.
        val key =
            keys.firstOrNull { published -> published.tier == paid.tier && published.month == month }
                ?: return RefillOutcome.Failed("no ${paid.tier.id} key for $month")

        // (5) A batch of tokens under one key, prepared and blinded locally.
        val signer = BlindSigner(key.publicKey, randomBytes)
        // Each blinded entry carries its prepared message, and the same signer later finalizes it.
        // For example, 10 tokens use 10 separate 32-byte messages.
        val blinded =
            List(BATCH) { signer.prepare(randomBytes(TOKEN_BYTES)).let { prepared -> signer.blind(prepared) } }

        // (6) Send only the blinded messages to the issuer.
        val signed =
            issuer.sign(
                platform = paid.platform,
                receipt = paid.receipt,
                blinded = blinded.map { blind -> blind.blindedMessage },
            )

        // (7) The response must use the requested key and cover the whole batch.
        if (signed.keyId != key.id) {
            // The signer was built from this key's public key, so signatures under any other key
            // are rejected.
            return RefillOutcome.Failed("issuer signed with ${signed.keyId}, expected ${key.id}")
        }
        // zip stops at the shorter list, so without this check a short response would quietly mint
        // fewer tokens than were requested.
        if (signed.signatures.size != blinded.size) {
            return RefillOutcome.Failed("issuer returned ${signed.signatures.size} of ${blinded.size} signatures")
        }

        // (8) Unblind each signature against its prepared message and store the batch.
        val minted =
            blinded.zip(signed.signatures) { blindedToken, blindSignature ->
                SignedToken(
                    keyId = key.id,
                    tier = key.tier,
                    preparedMessage = blindedToken.preparedMessage,
                    signature = signer.finalize(blindedToken, blindSignature),
                )
            }
        // Nothing is stored until every signature has been finalized. If finalize throws, the
        // outer catch returns Failed and the wallet keeps only what it held before.
        wallet.add(minted)
        return RefillOutcome.Refilled(minted.size)
    }

    private companion object {
        /** Tokens requested per refill. */
        const val BATCH = 10

        /** Below this many tokens the wallet is refilled. */
        const val MIN_STOCK = 3

        /** Length of each token's random message. */
        const val TOKEN_BYTES = 32
    }
}
