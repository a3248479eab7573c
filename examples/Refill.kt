/*
 * Runs one monthly token refill from the command line against a live issuer, with the tokens held
 * in memory. main builds an entitlement source from the tier id, platform id and receipt
 * arguments, then hands it, an HTTP issuer client and a MemoryWallet to TokenRefill. It prints the
 * refill's outcome and then the wallet's token count.
 */
package com.ralrazo.examples

import com.ralrazo.entitlements.Tier
import com.ralrazo.tokens.EntitlementSource
import com.ralrazo.tokens.HttpIssuerClient
import com.ralrazo.tokens.Platform
import com.ralrazo.tokens.SignedToken
import com.ralrazo.tokens.StoreEntitlement
import com.ralrazo.tokens.TokenRefill
import com.ralrazo.tokens.TokenWallet
import io.ktor.client.HttpClient
import io.ktor.client.engine.java.Java
import kotlinx.coroutines.runBlocking
import java.security.SecureRandom
import java.time.YearMonth

/** A wallet that holds its tokens in memory, as an app's own storage would. */
class MemoryWallet : TokenWallet {
    private val held = mutableListOf<SignedToken>()

    /**
     * Returns a copy, so a later add or discardExpired does not change a list that was already
     * handed out.
     */
    override suspend fun tokens(): List<SignedToken> = held.toList()

    override suspend fun add(tokens: List<SignedToken>) {
        held += tokens
    }

    override suspend fun discardExpired(liveKeyIds: Set<String>) {
        // Keeps only tokens whose key id is listed, so an empty set empties the wallet.
        held.removeAll { it.keyId !in liveKeyIds }
    }
}

/** Refills a wallet once for this month. Arguments: issuer URL, tier id, platform id, receipt. */
fun main(args: Array<String>) = runBlocking {
    // Destructuring throws an index error when fewer than four arguments are given, and any extra
    // arguments are ignored.
    val (issuerUrl, tierId, platformId, receipt) = args
    // first throws NoSuchElementException when no Platform has this id.
    val platform = Platform.entries.first { it.id == platformId }
    val entitlement = object : EntitlementSource {
        // An unknown tier id gives null here, which the refill sees as no entitlement.
        override suspend fun current() = Tier.fromId(tierId)?.let { StoreEntitlement(it, platform, receipt) }

        override suspend fun refused() = println("the subscription was refused")
    }
    val wallet = MemoryWallet()
    val random = SecureRandom()
    HttpClient(Java).use { http ->
        val refill = TokenRefill(entitlement, HttpIssuerClient(issuerUrl, http), wallet) { size ->
            ByteArray(size).also(random::nextBytes)
        }
        // YearMonth.toString gives the yyyy-MM form, for example 2026-12, which is the month
        // string the issuer's keys carry.
        println(refill.refillIfDue(YearMonth.now().toString()))
    }
    // This runs after the HTTP client is closed, because the wallet lives in memory and needs no
    // network.
    println("the wallet holds ${wallet.tokens().size} tokens")
}
