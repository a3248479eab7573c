package com.ralrazo.tokens

import com.ralrazo.entitlements.Tier

/** A token signed by the issuer, pooled on the device. */
class SignedToken(
    /** The id of the key that signed this token, used to find the right public key later. */
    val keyId: String,
    /** The tier this token grants. */
    val tier: Tier,
    /** The prepared message the server signed. */
    val preparedMessage: ByteArray,
    /** The signature over [preparedMessage]. */
    val signature: ByteArray,
) {
    /**
     * Arrays are compared by content here, since array equality is otherwise by reference.
     */
    override fun equals(other: Any?): Boolean =
        other is SignedToken &&
            keyId == other.keyId &&
            tier == other.tier &&
            preparedMessage.contentEquals(other.preparedMessage) &&
            signature.contentEquals(other.signature)

    /**
     * Uses content hashes so that hashCode agrees with equals.
     */
    override fun hashCode(): Int {
        var result = keyId.hashCode()
        result = 31 * result + tier.hashCode()
        result = 31 * result + preparedMessage.contentHashCode()
        result = 31 * result + signature.contentHashCode()
        return result
    }

    /**
     * Leaves out the message and signature bytes.
     */
    override fun toString(): String = "SignedToken(keyId=$keyId, tier=$tier)"
}
