package com.ralrazo.tokens

import io.ktor.client.HttpClient
import io.ktor.client.request.get
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.statement.HttpResponse
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.HttpStatusCode
import io.ktor.http.contentType
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json
import kotlin.io.encoding.Base64

/**
 * The [IssuerClient] over HTTP.
 *
 * It sends the platform's receipt and the blinded tokens; the issuer's public keys are
 * fetched from `GET /v1/keys`.
 *
 * Status codes translate into refusals: 400 means the request was malformed, 402 that
 * there is no subscription, 429 that tokens were already issued this month; anything else
 * is issuance unavailable.
 */
class HttpIssuerClient(
    baseUrl: String,
    private val http: HttpClient,
    private val json: Json = Json { ignoreUnknownKeys = true },
) : IssuerClient {

    // Trimming makes a base ending in "/" produce "/v1/keys" instead of "//v1/keys".
    private val base: String = baseUrl.trimEnd('/')

    override suspend fun keys(): List<IssuerKey> {
        val response = http.get("$base/v1/keys")
        if (!response.status.isSuccess()) throw refusal(response, "could not fetch the issuer's keys")
        return IssuerKeys.parse(response.bodyAsText())
    }

    override suspend fun sign(platform: Platform, receipt: String, blinded: List<ByteArray>): BlindSignatures {
        val response = http.post("$base/v1/tokens") {
            contentType(ContentType.Application.Json)
            setBody(
                json.encodeToString(
                    TokenRequest.serializer(),
                    TokenRequest(
                        platform = platform.id,
                        receipt = receipt,
                        blinded = blinded.map { Base64.encode(it) },
                    ),
                ),
            )
        }
        if (!response.status.isSuccess()) throw refusal(response, "the issuer would not sign")
        // Any decoding failure is reported as Unavailable rather than escaping as a serialization
        // error.
        val body = try {
            json.decodeFromString(TokenResponse.serializer(), response.bodyAsText())
        } catch (e: Throwable) {
            throw IssuerRefused(IssuerRefused.Reason.Unavailable, "unreadable reply from the issuer")
        }
        // Signatures are decoded in the order the issuer listed them.
        return BlindSignatures(body.keyId, body.signatures.map { it.decode() })
    }

    private suspend fun refusal(response: HttpResponse, context: String): IssuerRefused {
        val reason = when (response.status) {
            HttpStatusCode.BadRequest -> IssuerRefused.Reason.Malformed
            HttpStatusCode.PaymentRequired -> IssuerRefused.Reason.NotSubscribed
            HttpStatusCode.TooManyRequests -> IssuerRefused.Reason.AlreadyIssuedThisMonth
            else -> IssuerRefused.Reason.Unavailable
        }
        // The status code is appended to the message, e.g. "the issuer would not sign (429)".
        return IssuerRefused(reason, "$context (${response.status.value})")
    }

    private fun String.decode(): ByteArray = try {
        Base64.decode(this)
    } catch (e: Throwable) {
        // A signature that will not decode is treated like any other unreadable reply.
        throw IssuerRefused(IssuerRefused.Reason.Unavailable, "the issuer returned a signature that is not base64")
    }

    // Only 2xx counts as success, so a 1xx or 3xx reply also becomes a refusal, which maps to
    // Unavailable.
    private fun HttpStatusCode.isSuccess() = value in 200..299

    // The wire shape of the token request and reply.
    @Serializable
    private data class TokenRequest(
        val platform: String,
        val receipt: String,
        val blinded: List<String>,
    )

    // A reply without signatures decodes to an empty list instead of failing, while a missing
    // keyId fails decoding and becomes Unavailable.
    @Serializable
    private data class TokenResponse(
        val keyId: String,
        val signatures: List<String> = emptyList(),
    )
}
