package com.fenletec.toschit.mindmappingtool.menu

import javax.crypto.Cipher

/** Leerer Callback für die Cipher-Initialisierung. */
internal object FirstJoinCipherCallback : (Cipher, Cipher) -> Unit {
    /**
     * Both ciphers are ignored, so calling this has no effect.
     */
    override fun invoke(cipherE: Cipher, cipherD: Cipher) = Unit
}
