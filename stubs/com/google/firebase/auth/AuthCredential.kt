// Stand-in for Firebase Authentication's AuthCredential: what a sign-in is made with.
package com.google.firebase.auth

/**
 * Unlike Firebase's AuthCredential, this has no getProvider or getSignInMethod.
 */
class AuthCredential internal constructor(internal val idToken: String?)
