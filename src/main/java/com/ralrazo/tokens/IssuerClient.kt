package com.ralrazo.tokens

/** The token issuer: it publishes its keys and blind-signs a batch of tokens. */
interface IssuerClient {

    /** The issuer's published keys. */
    suspend fun keys(): List<IssuerKey>

    /**
     * Ask the issuer to sign the [blinded] messages, showing the store's [receipt] from [platform].
     *
     * @throws IssuerRefused when the issuer will not sign.
     */
    suspend fun sign(platform: Platform, receipt: String, blinded: List<ByteArray>): BlindSignatures
}
