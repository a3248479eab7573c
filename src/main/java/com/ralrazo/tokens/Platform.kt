package com.ralrazo.tokens

/** The store platform a receipt came from. */
enum class Platform(
    /** The wire name for this platform. */
    val id: String,
) {
    /**
     * The id, not the constant name, is the wire name.
     */
    Apple("apple"),
    Google("google"),
    Grant("grant"),
}
