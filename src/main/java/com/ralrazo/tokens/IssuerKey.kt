package com.ralrazo.tokens

import com.ralrazo.entitlements.Tier

/**
 * A published issuer key together with the tier and month it is valid for.
 */
data class IssuerKey(
    val id: String,
    val tier: Tier,
    val month: String,
    val publicKey: IssuerPublicKey,
)
