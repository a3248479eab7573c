package com.ralrazo.tokens

import com.ralrazo.entitlements.Tier

/**
 * The store entitlement presented when exchanging a token.
 *
 * [receipt] is opaque to the client: whatever the platform's store produced, passed through unread.
 */
data class StoreEntitlement(
    /** The tier this entitlement grants. */
    val tier: Tier,
    /** The store platform the receipt came from. */
    val platform: Platform,
    /** The store's own receipt, opaque to us. */
    val receipt: String,
)
