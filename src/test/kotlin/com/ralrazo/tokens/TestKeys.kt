package com.ralrazo.tokens

import java.math.BigInteger
import java.security.KeyPair
import java.security.KeyPairGenerator
import java.security.interfaces.RSAPrivateKey
import java.security.interfaces.RSAPublicKey

/** One RSA-2048 key from the JDK, shared by the tests. */
internal val jdkKeyPair: KeyPair = KeyPairGenerator.getInstance("RSA").apply { initialize(2048) }.generateKeyPair()

/** The public half of [jdkKeyPair] as the library holds it. */
internal fun jdkPublicKey(id: String): IssuerPublicKey {
    val public = jdkKeyPair.public as RSAPublicKey
    // JDK toByteArray is two's complement and may lead with a zero sign byte; os2ip reads it
    // unsigned, so the value is unchanged.
    return IssuerPublicKey(id, os2ip(public.modulus.toByteArray()), os2ip(public.publicExponent.toByteArray()))
}

/** The issuer's step of RFC 9474 under [jdkKeyPair]: s = m^d mod n, at the modulus width. */
internal fun blindSign(blindedMessage: ByteArray): ByteArray {
    val private = jdkKeyPair.private as RSAPrivateKey
    // Signum 1 reads the bytes as a positive number.
    val signature = BigInteger(1, blindedMessage).modPow(private.privateExponent, private.modulus)
    // The JDK bytes may be one longer or shorter than the width; i2osp strips and pads them to the
    // blinded width, 256 for this key.
    return i2osp(os2ip(signature.toByteArray()), blindedMessage.size)
}
