/*
 * Encrypts strings into a prefixed Base64 payload and decrypts them back, using one AES/GCM key
 * kept in the Android keystore under a fixed alias. Both encrypt and decryptOrNull fetch that key
 * through getOrCreateSecretKey, which creates it on first use under a lock. The keystore is loaded
 * once, when the object is built. Empty strings pass through unchanged in both directions and
 * never reach the cipher.
 */
package com.dalnelin.android

import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import android.util.Base64
import java.nio.charset.StandardCharsets
import java.security.KeyStore
import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec

/**
 * At-rest encryption for sensitive preference values.
 *
 * Uses an AndroidKeyStore-held AES/GCM key. Encrypted values are stored as:
 *   "enc1:" + Base64(IV || ciphertext || tag)
 */
class SecureValueCipher {
    /**
     * The keystore must be loaded before it can be queried; the Android keystore takes no stream
     * or password, hence null.
     */
    private val keyStore: KeyStore = KeyStore.getInstance(AndroidKeyStore).apply {
        load(null)
    }
    private val lock = Any()

    fun encrypt(plainText: String): String {
        if (plainText.isEmpty()) {
            return plainText
        }

        val cipher = Cipher.getInstance(Transformation)
        // No IV is passed here, so the provider supplies a fresh random one, which is read back
        // from cipher.iv below.
        cipher.init(Cipher.ENCRYPT_MODE, getOrCreateSecretKey())

        val plainBytes = plainText.toByteArray(StandardCharsets.UTF_8)
        val cipherBytes = cipher.doFinal(plainBytes)
        // The payload is the IV followed by the ciphertext, with the GCM tag appended by doFinal;
        // a 12-byte IV, 5 text bytes and a 16-byte tag give 33 bytes.
        val payload = ByteArray(cipher.iv.size + cipherBytes.size)
        System.arraycopy(cipher.iv, 0, payload, 0, cipher.iv.size)
        System.arraycopy(cipherBytes, 0, payload, cipher.iv.size, cipherBytes.size)

        val encoded = Base64.encodeToString(payload, Base64.NO_WRAP)
        return "$VersionPrefix$encoded"
    }

    /**
     * Yields null when the value lacks the prefix, is too short, holds bad Base64 or fails the tag
     * check.
     */
    fun decryptOrNull(encryptedValue: String): String? {
        if (encryptedValue.isEmpty()) {
            return encryptedValue
        }
        if (!encryptedValue.startsWith(VersionPrefix)) {
            return null
        }

        return try {
            val payload = Base64.decode(
                encryptedValue.removePrefix(VersionPrefix),
                Base64.NO_WRAP
            )
            // A payload no longer than the IV holds no ciphertext; this return leaves the whole
            // function, not just the try expression.
            if (payload.size <= IvSizeBytes) {
                return null
            }

            val iv = payload.copyOfRange(0, IvSizeBytes)
            val cipherBytes = payload.copyOfRange(IvSizeBytes, payload.size)

            val cipher = Cipher.getInstance(Transformation)
            // The tag length must match the 128 bits used when encrypting, or doFinal fails
            // authentication and the catch returns null.
            val spec = GCMParameterSpec(TagSizeBits, iv)
            cipher.init(Cipher.DECRYPT_MODE, getOrCreateSecretKey(), spec)
            val plainBytes = cipher.doFinal(cipherBytes)
            String(plainBytes, StandardCharsets.UTF_8)
        } catch (_: Exception) {
            null
        }
    }

    /**
     * Holding the lock makes the lookup and the generation one step, so two first callers on this
     * instance cannot each generate a key.
     */
    private fun getOrCreateSecretKey(): SecretKey = synchronized(lock) {
        val existing = keyStore.getKey(KeyAlias, null) as? SecretKey
        if (existing != null) {
            return@synchronized existing
        }

        val keyGenerator = KeyGenerator.getInstance(
            KeyProperties.KEY_ALGORITHM_AES,
            AndroidKeyStore
        )

        val spec = KeyGenParameterSpec.Builder(
            KeyAlias,
            KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT
        )
            .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
            .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
            .setRandomizedEncryptionRequired(true)
            .build()

        keyGenerator.init(spec)
        // The generated key is stored in the keystore under KeyAlias and is also the value the
        // block returns.
        keyGenerator.generateKey()
    }

    private companion object {
        const val AndroidKeyStore = "AndroidKeyStore"
        const val KeyAlias = "dalnelin.serverpreferences.v2"
        const val Transformation = "AES/GCM/NoPadding"
        const val VersionPrefix = "enc1:"
        const val IvSizeBytes = 12
        const val TagSizeBits = 128
    }
}
