package com.ralrazo.tokens

/** Where the app pools its signed tokens. */
interface TokenWallet {

    /** The tokens pooled now. */
    suspend fun tokens(): List<SignedToken>

    /** Pool [tokens] beside those already held. */
    suspend fun add(tokens: List<SignedToken>)

    /** Drop each token whose key id is not in [liveKeyIds]. */
    suspend fun discardExpired(liveKeyIds: Set<String>)
}
