package com.ralrazo.tokens

/** Where the current entitlements come from. */
interface EntitlementSource {

    /**
     * The user's current store entitlement, or `null` when there is none.
     */
    suspend fun current(): StoreEntitlement?

    /** Called when those entitlements were refused. Default is to ignore. */
    suspend fun refused() {}
}
