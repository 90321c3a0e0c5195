/*
 * Pairs a public key held as a String with its private key.
 */
package com.fenletec.toschit.mindmappingtool

import java.security.PrivateKey

data class RSAPair(val publicKey: String, val privateKey: PrivateKey)
