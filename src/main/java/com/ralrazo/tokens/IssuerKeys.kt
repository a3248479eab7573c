package com.ralrazo.tokens

import com.ralrazo.entitlements.Tier
import kotlin.io.encoding.Base64
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json

/**
 * Reads the published issuer-key set; [forTier] then selects the single key for a tier and month.
 */
object IssuerKeys {

    /** Parse a published key set into usable keys. Malformed entries are skipped. */
    fun parse(body: String): List<IssuerKey> {
        // An undecodable body yields no keys instead of throwing, the same result as an empty set.
        val published = runCatching { json.decodeFromString(KeyList.serializer(), body).keys }
            .getOrDefault(emptyList())
        return published.mapNotNull { it.toKey() }
    }

    /** The key for [tier] valid in [month], or null if the set does not publish one. */
    fun List<IssuerKey>.forTier(tier: Tier, month: String): IssuerKey? =
        firstOrNull { it.tier == tier && it.month == month }

    /**
     * Extra fields in the published set are ignored instead of rejecting it.
     */
    private val json = Json { ignoreUnknownKeys = true }

    @Serializable
    private data class KeyList(val keys: List<Published> = emptyList())

    @Serializable
    private data class Published(val id: String, val tier: String, val month: String, val publicKey: String)

    private fun Published.toKey(): IssuerKey? {
        /**
         * Entries naming a tier Tier.fromId does not know are dropped.
         */
        val tier = Tier.fromId(tier) ?: return null
        /**
         * Bad Base64 or DER drops only this entry; the rest still load.
         */
        return runCatching {
            val (modulus, exponent) = Der.readRsaPublicKey(Base64.decode(publicKey))
            IssuerKey(id, tier, month, IssuerPublicKey(id, os2ip(modulus), os2ip(exponent)))
        }.getOrNull()
    }
}
