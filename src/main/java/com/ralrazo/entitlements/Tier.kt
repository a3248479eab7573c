package com.ralrazo.entitlements

/** A paid tier that an entitlement grants. */
enum class Tier(
    /** The wire name for this tier. */
    val id: String,
) {
    Plus("plus"),
    Pro("pro"),
    ;

    companion object {
        /** The tier with the wire name [id], or `null` when there is none. */
        fun fromId(id: String): Tier? = entries.firstOrNull { it.id == id }
    }
}
