package com.fenletec.toschit.mindmappingtool.menu

import androidx.fragment.app.Fragment

/**
 * Keep the no-argument constructor, because Android recreates fragments through it after
 * configuration changes.
 */
class OnlineMenuFragment : Fragment() {
    // Bundles a user's id, name, mail, access level and public encryption key.
    private data class UserAddingData(val uid : String,
                                      val name : String,
                                      val mail : String,
                                      val accessLevel: Long,
                                      val publicEncryptionKey : String)
}
