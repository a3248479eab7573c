package com.ralrazo.tokens

/**
 * The issuer refused to give out tokens.
 *
 * Carries a [reason] so callers can react without inspecting the message wording.
 */
class IssuerRefused(
    /** Why the issuer refused. */
    val reason: Reason,
    /** What actually went wrong, for the people reading the logs. */
    message: String,
) : Exception(message) {
    /** Why the issuer refused to issue. */
    enum class Reason {
        /** Our request was rejected as malformed. */
        Malformed,

        /** This install has no active subscription. */
        NotSubscribed,

        /** Tokens were already issued for the current month. */
        AlreadyIssuedThisMonth,

        /** The issuer is unreachable or erroring. */
        Unavailable,
    }
}
