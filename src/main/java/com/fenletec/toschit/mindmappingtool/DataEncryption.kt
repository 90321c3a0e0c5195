/*
 * Manages AES ciphers for shared maps and an RSA key pair for the signed-in user, keeping key
 * material both in per-user SharedPreferences and as Drive appDataFolder file names, with each
 * Drive file id indexed under /Users/<uid>/encryptionKeyIds in Firebase. Loading checks
 * preferences first, then follows the Firebase id to the Drive file, and creates and uploads a
 * fresh key when neither exists. Results go into top-level mutable state that the extension
 * helpers and the cipher getters read. initGDriveAPI must set driveService before any Drive call,
 * and mAuth!!.uid must be non-null because every preference file name and database path uses it.
 */
package com.fenletec.toschit.mindmappingtool

import android.app.Activity
import android.content.Context
import android.util.Base64
import android.widget.Toast
import com.google.android.gms.auth.api.signin.GoogleSignInAccount
import com.google.api.client.extensions.android.http.AndroidHttp
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential
import com.google.api.client.json.gson.GsonFactory
import com.google.api.services.drive.Drive
import com.google.api.services.drive.model.File
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.database.ValueEventListener
import java.security.KeyFactory
import java.security.KeyPairGenerator
import java.security.PrivateKey
import java.security.PublicKey
import java.security.spec.PKCS8EncodedKeySpec
import java.security.spec.X509EncodedKeySpec
import java.util.Collections
import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.SecretKeySpec

/**
 * AES/CBC encrypt cipher for the map whose access id is in currentAccessIDForCipher; replaced
 * together with cipherD, the key and the IV.
 */
private var cipherE: Cipher? = null

private var cipherD: Cipher? = null

/**
 * Encrypts with the user's own public key; set only by initCipherOwnRSA.
 */
var cipherE_own_RSA : Cipher? = null

// awaited by LoginHandler's waiting loops on another thread
@Volatile
var cipherD_own_RSA : Cipher? = null

/**
 * Access id the current AES ciphers were built for; loadAESKeyAndInit and initCiphersSynced skip
 * rebuilding when it matches.
 */
private var currentAccessIDForCipher : String? = null

var currentTeamMapKey : SecretKey? = null

var currentTeamMapIv : ByteArray? = null

/**
 * Stays null until initGDriveAPI's worker thread assigns it, so Drive calls made earlier fail with
 * a null assertion.
 */
var driveService : Drive? = null

/**
 * Count of loadAESKeyAndInit calls still running: raised on entry and lowered exactly once on
 * every exit path.
 */
var initProcess = 0

/**
 * Builds the AES encrypt/decrypt pair for accessID and hands it to doAfter. mapType 0 reads the
 * private-map-backup preference file, while 10 and 11 may reuse the cached ciphers. Otherwise the
 * key comes from preferences, or from Drive through the Firebase id. When no key is found, mapType
 * 10 shows a toast and stops, and any other type generates and uploads a new key. doAfter runs on
 * the UI thread except on the cached path, which calls it directly.
 */
fun loadAESKeyAndInit(activity: Activity, accessID: String, mapType: Int, doAfter: (cipherE: Cipher, cipherD: Cipher) -> Unit) {
    initProcess++
    // team map ciphers for this accessID are already initialized
    if (mapType in 10..11 && currentAccessIDForCipher == accessID) {
        initProcess--
        doAfter(cipherE!!, cipherD!!)
        return
    }
    // Collected locally and copied into the shared fields together on the UI thread, so readers
    // never see a key paired with another map's IV.
    var returnCipherD: Cipher? = null
    var returnCipherE: Cipher? = null
    var returnCurrentTeamMapKey: SecretKey? = null
    var returnCurrentTeamMapIv: ByteArray? = null
    var hasKey = true

    // Turns a Base64 key string into ciphers; a blank string means no stored key, so a new 256-bit
    // AES key is generated here and saved afterwards.
    fun doFinal(key: String) {
        if (key.isBlank()) {
            hasKey = false
            if(mapType == 10) {
                Toast.makeText(activity.applicationContext, "No access to the encryption key. Please try again a moment later", Toast.LENGTH_LONG).show()
                initProcess--
                return
            }
            val kg = KeyGenerator.getInstance("AES")
            kg.init(256)
            returnCurrentTeamMapKey = kg.generateKey()
        } else
            returnCurrentTeamMapKey = SecretKeySpec(
                Base64.decode(key, Base64.NO_WRAP),
                "AES"
            )
        returnCipherE =
            Cipher.getInstance("AES/CBC/PKCS5Padding")
        // With no stored IV, initialising without one makes the provider pick a random IV, which
        // is read back and then used for the decrypt cipher and the upload.
        if (returnCurrentTeamMapIv == null) {
            returnCipherE!!.init(
                Cipher.ENCRYPT_MODE, returnCurrentTeamMapKey
            )
            returnCurrentTeamMapIv = returnCipherE!!.iv
        } else
            returnCipherE!!.init(
                Cipher.ENCRYPT_MODE, returnCurrentTeamMapKey, IvParameterSpec(
                    returnCurrentTeamMapIv
                )
            )

        returnCipherD =
            Cipher.getInstance("AES/CBC/PKCS5Padding")
        returnCipherD!!.init(
            Cipher.DECRYPT_MODE, returnCurrentTeamMapKey, IvParameterSpec(
                returnCurrentTeamMapIv
            )
        )
        // Only a newly generated key is uploaded; mapType == 0 selects the backup preference file
        // so the key lands where this function later reads it.
        if (!hasKey)
            saveKeyInGDrive(
                accessID,
                Base64.encodeToString(
                    returnCurrentTeamMapKey!!.encoded,
                    Base64.NO_WRAP
                ),
                Base64.encodeToString(returnCurrentTeamMapIv!!, Base64.NO_WRAP),
                activity,
                mapType == 0
            )
        activity.runOnUiThread {
            cipherE = returnCipherE
            cipherD = returnCipherD
            currentTeamMapIv = returnCurrentTeamMapIv
            currentTeamMapKey = returnCurrentTeamMapKey
            currentAccessIDForCipher = accessID
            doAfter(returnCipherE!!, returnCipherD!!)
            initProcess--
        }
    }

    // Preference entries are named "<accessID>_iv" and "<accessID>_Key", holding Base64 strings.
    val pref = activity.getSharedPreferences(when(mapType) {
        0 -> "PMB_" + mAuth!!.uid!! + "_PrivateMap" // private map backup
        else -> mAuth!!.uid!!
    }, Context.MODE_PRIVATE)
    // The IV is loaded even when the key is missing, so a Drive lookup that finds nothing still
    // reuses a stored IV for the new key.
    val iv = pref.getString("${accessID}_iv", "") ?: ""
    if(iv.isNotEmpty()) {
        returnCurrentTeamMapIv = Base64.decode(iv, Base64.NO_WRAP)
    }
    var key = pref.getString("${accessID}_Key", "") ?: ""
    if(key.isNotBlank()) {
        doFinal(key)
    }
    else {
        // The database record holds the Drive file id whose name carries the key and IV.
        FirebaseDatabase.getInstance().getReference("/Users/${mAuth!!.uid}/encryptionKeyIds/${accessID}")
            .addListenerForSingleValueEvent(object : ValueEventListener {
                override fun onCancelled(error: DatabaseError) {
                    error.toException().printStackTrace()
                    if(useAnalytics)
                        recordException(error.toException())

                    initProcess--
                }

                override fun onDataChange(snapshot: DataSnapshot) {
                    // Drive's execute() is a blocking network call, so it runs on a worker thread;
                    // doFinal is then posted back to the UI thread.
                    Thread {
                        if(snapshot.exists()) {
                            try {
                                val file = driveService!!.files().get(snapshot.value as String).execute()
                                // A file named "K I" yields key "K" and IV "I"; splitting at the
                                // first space works because NO_WRAP Base64 contains no spaces.
                                pref.edit()
                                    .putString("${accessID}_iv", file.name.substringAfter(" "))
                                    .putString("${accessID}_Key", file.name.substringBefore(" "))
                                    .apply()
                                returnCurrentTeamMapIv = Base64.decode(file.name.substringAfter(" "), Base64.NO_WRAP)
                                key = file.name.substringBefore(" ")
                            }
                            catch (e : Exception) {
                                recordException(e)
                                activity.runOnUiThread { initProcess-- }
                                return@Thread
                            }
                        }
                        // If the record is missing, key is still blank here, so doFinal takes the
                        // generate-or-toast branch.
                        activity.runOnUiThread {
                            doFinal(key)
                        }
                    }.start()
                }
            })
    }
}

/**
 * Synchronous variant that reads only the main per-user preference file; both entries must already
 * exist, or the null assertions throw.
 */
fun initCiphersSynced(context: Context, accessID: String) {
    if(currentAccessIDForCipher == accessID)
        return
    val pref = context.getSharedPreferences(mAuth!!.uid!!, Context.MODE_PRIVATE)
    currentTeamMapIv = Base64.decode(pref.getString("${accessID}_iv", null)!!, Base64.NO_WRAP)
    val key = pref.getString("${accessID}_Key", null)!!
    currentAccessIDForCipher = accessID
    currentTeamMapKey = SecretKeySpec(Base64.decode(key, Base64.NO_WRAP), "AES")
    cipherE =
        Cipher.getInstance("AES/CBC/PKCS5Padding")
    cipherE!!.init(Cipher.ENCRYPT_MODE, currentTeamMapKey, IvParameterSpec(currentTeamMapIv))

    cipherD =
        Cipher.getInstance("AES/CBC/PKCS5Padding")
    cipherD!!.init(Cipher.DECRYPT_MODE, currentTeamMapKey, IvParameterSpec(currentTeamMapIv))
}

/**
 * Clearing the access id makes the next load rebuild ciphers instead of returning the cached pair.
 */
fun destroyTeamMapKey() {
    currentAccessIDForCipher = null
    cipherD = null
    cipherE = null
    currentTeamMapKey = null
    currentTeamMapIv = null
}

/**
 * Restores the user's RSA pair: "own_Key" holds a PKCS#8 private key and "own_iv" holds an X.509
 * public key, both Base64 encoded.
 */
fun loadOwnKey(context: Activity) {
    val pref = context.getSharedPreferences(mAuth!!.uid!!, Context.MODE_PRIVATE)
    val key = pref.getString("own_Key", "") ?: ""
    val iv = pref.getString("own_iv", "") ?: ""
    if(key.isNotBlank() && iv.isNotBlank()) {
        try {
            val privateKEYGEN = KeyFactory.getInstance("RSA")
            val privKeySPEC = PKCS8EncodedKeySpec(
                Base64.decode(
                    key,
                    Base64.NO_WRAP
                )
            )
            val privateKEY = privateKEYGEN.generatePrivate(privKeySPEC)
            val publicKEYGEN = KeyFactory.getInstance("RSA")
            val pubKeySPEC = X509EncodedKeySpec(Base64.decode(iv, Base64.NO_WRAP))
            val publicKEY = publicKEYGEN.generatePublic(pubKeySPEC)

            initCipherOwnRSA(privateKEY, publicKEY)
        }
        catch (e : Exception) {
            if(useAnalytics)
                recordException(e)
            e.printStackTrace()
            // Corrupt entries are removed first, so the recursive call sees blank values and goes
            // to the Firebase and Drive path instead of looping.
            pref.edit().remove("own_Key").remove("own_iv").apply()
            loadOwnKey(context)
        }
    }
    else {
        FirebaseDatabase.getInstance().getReference("/Users/${mAuth!!.uid}/encryptionKeyIds/own")
            .addListenerForSingleValueEvent(object : ValueEventListener {
                override fun onCancelled(error: DatabaseError) {
                    error.toException().printStackTrace()
                    if(useAnalytics)
                        recordException(error.toException())
                }

                override fun onDataChange(snapshot: DataSnapshot) {
                    if(snapshot.exists()) {
                        Thread {
                            val file = try {
                                driveService!!.files().get(snapshot.value as String).execute()
                            } catch (e: Exception) {
                                recordException(e)
                                return@Thread
                            }
                            // commit() writes synchronously, which is acceptable on this worker
                            // thread, so the preferences hold the pair before the ciphers are
                            // built.
                            pref.edit()
                                .putString("own_iv", file.name.substringAfter(" "))
                                .putString("own_Key", file.name.substringBefore(" "))
                                .commit()

                            context.runOnUiThread {
                                val privateKEYGEN = KeyFactory.getInstance("RSA")
                                val privKeySPEC = PKCS8EncodedKeySpec(
                                    Base64.decode(
                                        file.name.substringBefore(" "),
                                        Base64.NO_WRAP
                                    )
                                )
                                val privateKEY = privateKEYGEN.generatePrivate(privKeySPEC)
                                val publicKEYGEN = KeyFactory.getInstance("RSA")
                                val pubKeySPEC =
                                    X509EncodedKeySpec(
                                        Base64.decode(
                                            file.name.substringAfter(" "),
                                            Base64.NO_WRAP
                                        )
                                    )
                                val publicKEY = publicKEYGEN.generatePublic(pubKeySPEC)

                                initCipherOwnRSA(privateKEY, publicKEY)
                            }
                        }.start()
                    }
                }
            })
    }
}

/**
 * Blank input and strings listed in MainActivity.encryptionErrorList come back unchanged, so a
 * value that once failed decryptedBy is not encrypted a second time. Cipher errors are rethrown to
 * the caller.
 */
fun String.encryptedBy(cipher: Cipher) =
    if (isNotBlank() && !MainActivity.encryptionErrorList.contains(this))
        try {
            Base64.encodeToString(cipher.doFinal(toByteArray(Charsets.UTF_8)), Base64.NO_WRAP)
        } catch (e: Exception) {
            e.printStackTrace()
            throw e
        }
    else
        this

/**
 * On failure it records the input in MainActivity.encryptionErrorList and returns the input, so
 * callers always get a string back.
 */
fun String.decryptedBy(cipher: Cipher) =
    if (isNotBlank())
        try {
            String(cipher.doFinal(Base64.decode(this, Base64.NO_WRAP)), Charsets.UTF_8)
        } catch (e: Exception) {
            e.printStackTrace()
            if(useAnalytics)
                recordException(e)
            MainActivity.encryptionErrorList.add(this)
            this
        }
    else
        this

/**
 * Byte variants return the input unchanged on failure instead of throwing.
 */
fun ByteArray.encryptedBy(cipher: Cipher) =
    try {
        cipher.doFinal(this)
    } catch (e: Exception) {
        e.printStackTrace()
        if(useAnalytics)
            recordException(e)
        this
    }

fun ByteArray.decryptedBy(cipher: Cipher) =
    try {
        cipher.doFinal(this)
    } catch (e: Exception) {
        e.printStackTrace()
        if(useAnalytics)
            recordException(e)
        this
    }

/**
 * Builds the Drive client on a worker thread with only the drive.appdata scope, so it can reach
 * nothing but the app's hidden folder. doAfter runs on the UI thread only after driveService is
 * set; an exception is rethrown on the worker thread and doAfter is skipped.
 */
fun initGDriveAPI(activity: Activity, account: GoogleSignInAccount, doAfter: () -> Unit) {
    Thread {
        try {

            val credential =
                GoogleAccountCredential.usingOAuth2(
                    activity.applicationContext,
                    Collections.singleton("https://www.googleapis.com/auth/drive.appdata")
                )
            credential.selectedAccount = account.account

            driveService = Drive.Builder(
                AndroidHttp.newCompatibleTransport(),
                GsonFactory(),
                credential
            )
                .setApplicationName(activity.applicationContext.getString(R.string.app_name))
                .build()
            activity.runOnUiThread { doAfter() }
        } catch (e: Exception) {
            e.printStackTrace()
            throw e
        }
    }.start()
}

/**
 * Creates a 2048-bit RSA pair, installs it as the own ciphers and uploads it under access id "own"
 * with the private key in the key slot. It returns the Base64 public key together with the
 * PrivateKey.
 */
fun generateRSAKey(context: Context) : RSAPair {
    deleteAllFiles()
    val keyPairGenerator = KeyPairGenerator.getInstance("RSA")
    keyPairGenerator.initialize(2048)
    val keys = keyPairGenerator.generateKeyPair()

    initCipherOwnRSA(keys.private, keys.public)

    saveKeyInGDrive("own", Base64.encodeToString(keys.private.encoded, Base64.NO_WRAP), Base64.encodeToString(keys.public.encoded, Base64.NO_WRAP), context, false)

    return RSAPair(Base64.encodeToString(keys.public.encoded, Base64.NO_WRAP) , keys.private)
}

/**
 * Deletion runs on its own thread, so generateRSAKey continues without waiting for it.
 */
fun deleteAllFiles() {
    Thread {
        for (file in driveService!!.files().list()
            .setSpaces("appDataFolder")
            .execute().files)
            driveService!!.files().delete(file.id).execute()
    }.start()
}

/**
 * Preference keys look like "<accessID>_Key"; substringBeforeLast("_") strips only the suffix, so
 * "a_b_Key" maps to "a_b". "own_" entries are always kept.
 */
fun deleteKeysOfMissingTeamMaps(existingMaps: List<String>, context: Context) {
    val pref = context.getSharedPreferences(mAuth!!.uid, Context.MODE_PRIVATE)
    val edit = pref.edit()
    for(k in pref.all.keys)
        if(!existingMaps.contains(k.substringBeforeLast("_")) && !k.startsWith("own_")) {
            edit.remove(k)
            Thread {
                FirebaseDatabase.getInstance().getReference("/Users/${mAuth!!.uid}/encryptionKeyIds/$k")
                    .addListenerForSingleValueEvent(object : ValueEventListener {
                        override fun onCancelled(error: DatabaseError) {}

                        override fun onDataChange(snapshot: DataSnapshot) {
                            if(snapshot.exists()) {
                                driveService?.files()?.delete(snapshot.value as String)
                                snapshot.ref.removeValue()
                            }
                        }
                    })
            }.start()
        }
    // Removals are queued on one editor and applied together after the loop.
    edit.apply()
}

/**
 * PKCS#1 v1.5 with ECB, which for RSA just means a single block per doFinal call.
 */
fun initCipherOwnRSA(privateKey : PrivateKey, publicKey : PublicKey) {
    cipherE_own_RSA = Cipher.getInstance("RSA/ECB/PKCS1Padding")
    cipherE_own_RSA!!.init(Cipher.ENCRYPT_MODE, publicKey)

    cipherD_own_RSA = Cipher.getInstance("RSA/ECB/PKCS1Padding")
    cipherD_own_RSA!!.init(Cipher.DECRYPT_MODE, privateKey)
}

/**
 * With a 2048-bit key the 256-byte ciphertext encodes to 344 Base64 characters ending in "=="
 * because 256 mod 3 is 1. Short strings are also attempted, and anything else is returned as is.
 */
fun decryptOwnRSA(dataString: String) =
    if (dataString.isNotBlank() && (dataString.length < 64 || dataString.endsWith("==")))
        String(cipherD_own_RSA!!.doFinal(Base64.decode(dataString, Base64.NO_WRAP)), Charsets.UTF_8)
    else
        dataString

/**
 * Ensures the ciphers match map.accessId before returning; map.accessId must be non-null.
 */
fun getCurrentCipherD(context: Context, map : MindMap) : Cipher {
    initCiphersSynced(context, map.accessId!!)
    return cipherD!!
}

fun getCurrentCipherE(context: Context, map : MindMap) : Cipher {
    initCiphersSynced(context, map.accessId!!)
    return cipherE!!
}

/**
 * The under-64-character limit keeps UTF-8 input at most 189 bytes (63 × 3), below the 245-byte
 * maximum of PKCS#1 padding with a 2048-bit key; longer strings are returned unencrypted.
 */
fun encryptOwnRSA(dataString: String) =
    if (dataString.isNotBlank() && dataString.length < 64)
        Base64.encodeToString(cipherE_own_RSA!!.doFinal(dataString.toByteArray(Charsets.UTF_8)), Base64.NO_WRAP)
    else
        dataString

/**
 * Encrypts for another party using their Base64 X.509 public key, with a fresh cipher each call.
 * Blank input or a blank key returns the data unchanged, as does data of 64 characters or more.
 */
fun encryptRSA(key : String, dataString: String) : String {
    if (dataString.isNotBlank() && key.isNotBlank()) {
        if (dataString.length < 64) {
            val kf = KeyFactory.getInstance("RSA")
            val keySpec =
                X509EncodedKeySpec(Base64.decode(key, Base64.NO_WRAP))
            val pubKey = kf.generatePublic(keySpec)
            val cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding")
            cipher.init(Cipher.ENCRYPT_MODE, pubKey)
            return Base64.encodeToString(
                cipher.doFinal(dataString.toByteArray(Charsets.UTF_8)),
                Base64.NO_WRAP
            )
        }
    }
    return dataString
}

/**
 * Preferences are written before the upload starts, so the key is usable locally even if Drive or
 * Firebase fails. doAfter runs only after the Drive id is stored in Firebase.
 */
fun saveKeyInGDrive(accessID: String, key: String, iv :String, context: Context, isPrivateMapBackup : Boolean = false, doAfter: () -> Unit = {}) {
    val pref = context.getSharedPreferences(when(isPrivateMapBackup) {
        true -> "PMB_" + mAuth!!.uid!! + "_PrivateMap" // private map backup
        else -> mAuth!!.uid!!
    }, Context.MODE_PRIVATE)
    pref.edit().apply {
        putString("${accessID}_iv", iv)
        putString("${accessID}_Key", key)
        apply()
    }

    val file = File()
    Thread {
        try {
            // The key and IV are joined by a space in the file name, the format loadAESKeyAndInit
            // and loadOwnKey split apart.
            file.name = "${key} ${iv}"
            file.mimeType = "text/plain"
            file.parents = Collections.singletonList("appDataFolder")
            val f = driveService!!.files().create(file).execute()

            FirebaseDatabase.getInstance()
                .getReference("/Users/${mAuth!!.uid}/encryptionKeyIds/$accessID")
                .setValue(f!!.id)
                .addOnFailureListener {
                    recordException(it)
                }
                .addOnSuccessListener {
                    doAfter()
                }
        } catch (e: Exception) {
            e.printStackTrace()
            recordException(e)
        }
    }.start()
}

/**
 * Removes the local entries at once, then deletes the Drive file and the Firebase record in the
 * background; the access id "aes" is left untouched.
 */
fun deleteKey(context: Context, isPrivateMapBackup: Boolean, accessID : String) {
    if(accessID == "aes")
        return
    val pref = context.getSharedPreferences(
        when (isPrivateMapBackup) {
            true -> "PMB_" + mAuth!!.uid!! + "_PrivateMap" // private map backup
            else -> mAuth!!.uid!!
        }, Context.MODE_PRIVATE)
    pref.edit().apply {
        remove("${accessID}_iv")
        remove("${accessID}_Key")
        apply()
    }

    Thread {
        FirebaseDatabase.getInstance().getReference("/Users/${mAuth!!.uid}/encryptionKeyIds/$accessID")
            .addListenerForSingleValueEvent(object : ValueEventListener {
                override fun onCancelled(error: DatabaseError) {
                }

                override fun onDataChange(snapshot: DataSnapshot) {
                    if (snapshot.exists()) {
                        // The Drive delete is a blocking call, so it gets its own thread; the
                        // Firebase record is removed regardless of whether it succeeds.
                        Thread {
                            try {
                                driveService?.files()?.delete(snapshot.value as String)?.execute()
                            } catch (e: Exception) {
                                recordException(e)
                            }
                        }.start()
                        snapshot.ref.removeValue()
                    }
                }
            })
    }.start()
}
