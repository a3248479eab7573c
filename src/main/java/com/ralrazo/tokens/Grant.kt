/*
 * Immutable value pairing an id and Tier with a seat count and validUntil string, compared field
 * by field.
 */
package com.ralrazo.tokens

import com.ralrazo.entitlements.Tier

data class Grant(
    val id: String,
    val tier: Tier,
    val seats: Int,
    val validUntil: String,
)
