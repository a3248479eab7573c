package com.ralrazo.tokens

/** The result of one refill attempt. */
sealed interface RefillOutcome {
    /** This install is not entitled to tokens, so nothing was minted. */
    data object NotEntitled : RefillOutcome

    /** Enough tokens are already pooled, so there was nothing to do. */
    data object Stocked : RefillOutcome

    /** Minted this many tokens and pooled them. */
    data class Refilled(val minted: Int) : RefillOutcome

    /** The refill failed, with a description of why. */
    data class Failed(val reason: String) : RefillOutcome

    /** This install has no active subscription, so nothing was minted. */
    data object NotSubscribed : RefillOutcome

    /** Tokens were already issued this month. */
    data object AlreadyIssuedThisMonth : RefillOutcome
}
