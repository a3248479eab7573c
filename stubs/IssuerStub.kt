/*
 * A stand-in for the token issuer, a server that can't be had here. It publishes one
 * RSA-2048 key a tier for its month and blind-signs for real, but the stores' billing check
 * is not rebuilt: every receipt is unpaid unless a test's own call to [IssuerStub.paid] says
 * otherwise.
 */
package com.ralrazo.stubs

import com.ralrazo.entitlements.Tier
import com.ralrazo.tokens.Platform
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json
import java.math.BigInteger
import java.net.InetSocketAddress
import java.security.KeyPairGenerator
import java.security.interfaces.RSAPrivateKey
import java.time.YearMonth
import java.util.concurrent.ConcurrentHashMap
import kotlin.io.encoding.Base64

/** The token issuer's stand-in, listening on 127.0.0.1 at [port] (0 for any free one). */
class IssuerStub(port: Int = 0, month: String = YearMonth.now().toString()) {
    private val keys = Tier.entries.associateWith { tier ->
        "${tier.id}-$month" to KeyPairGenerator.getInstance("RSA").apply { initialize(2048) }.generateKeyPair()
    }
    private val paidReceipts = ConcurrentHashMap<String, Tier>()
    private val issuedReceipts = ConcurrentHashMap.newKeySet<String>()
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)

    /** Where the stand-in listens. */
    val url: String get() = "http://127.0.0.1:${server.address.port}"

    init {
        val published = KeyList(
            keys.map { (tier, key) -> Published(key.first, tier.id, month, Base64.encode(key.second.public.encoded)) },
        )
        server.createContext("/v1/keys") { it.reply(200, json.encodeToString(KeyList.serializer(), published)) }
        server.createContext("/v1/tokens") { exchange ->
            val (status, body) = tokens(exchange.requestBody.readBytes().decodeToString())
            exchange.reply(status, body)
        }
        server.start()
    }

    /** The stores' billing answer, set by a test alone: [receipt] pays for [tier]. */
    fun paid(receipt: String, tier: Tier) {
        paidReceipts[receipt] = tier
    }

    /** Stop listening. */
    fun stop() = server.stop(0)

    private fun tokens(body: String): Pair<Int, String> {
        val request = runCatching { json.decodeFromString(TokenRequest.serializer(), body) }.getOrNull()
            ?: return 400 to "unreadable request"
        if (Platform.entries.none { it.id == request.platform }) return 400 to "unknown platform"
        val blinded = runCatching { request.blinded.map { BigInteger(1, Base64.decode(it)) } }.getOrNull()
            ?: return 400 to "a blinded message is not base64"
        val tier = paidReceipts[request.receipt] ?: return 402 to "no subscription"
        val (keyId, keyPair) = keys.getValue(tier)
        val private = keyPair.private as RSAPrivateKey
        if (blinded.any { it >= private.modulus }) return 400 to "a blinded message is not smaller than the modulus"
        if (!issuedReceipts.add(request.receipt)) return 429 to "tokens already issued this month"
        val width = (private.modulus.bitLength() + 7) / 8
        val signatures = blinded.map { message ->
            val signature = message.modPow(private.privateExponent, private.modulus).toByteArray().takeLast(width)
            Base64.encode(ByteArray(width - signature.size) + signature)
        }
        return 200 to json.encodeToString(TokenReply.serializer(), TokenReply(keyId, signatures))
    }

    private fun HttpExchange.reply(status: Int, body: String) {
        val bytes = body.encodeToByteArray()
        responseHeaders.add("Content-Type", if (status == 200) "application/json" else "text/plain")
        sendResponseHeaders(status, bytes.size.toLong())
        responseBody.use { it.write(bytes) }
    }

    @Serializable
    private data class Published(val id: String, val tier: String, val month: String, val publicKey: String)

    @Serializable
    private data class KeyList(val keys: List<Published>)

    @Serializable
    private data class TokenRequest(val platform: String, val receipt: String, val blinded: List<String>)

    @Serializable
    private data class TokenReply(val keyId: String, val signatures: List<String>)

    private companion object {
        val json = Json { ignoreUnknownKeys = true }
    }
}

/** Starts the stand-in on the port given as the first argument and prints its URL. */
fun main(args: Array<String>) {
    println("issuer stand-in at ${IssuerStub(args.firstOrNull()?.toInt() ?: 0).url}")
}
