package com.ralrazo.tokens

/** The issuer's blind signatures, together with the id of the key that made them. */
data class BlindSignatures(
    val keyId: String,
    val signatures: List<ByteArray>,
)
