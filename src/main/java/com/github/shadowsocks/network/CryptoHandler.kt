/*
 * Decrypts AES-GCM payloads whose key, IV and tag travel in the same string as the ciphertext.
 * getDecrypt splits the string, Base64-decodes the tag and ciphertext, and appends the tag,
 * because the GCM cipher expects it after the ciphertext. decrypt then checks the tag against
 * fixed additional data and returns UTF-8 text. getInstance lazily creates one shared handler.
 */
package com.github.shadowsocks.network

import android.util.Base64
import java.nio.charset.StandardCharsets
import javax.crypto.Cipher
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec

class CryptoHandler {

    companion object {
        private var instance: CryptoHandler? = null
        private val mKey: String = ""
        fun getInstance(): CryptoHandler? {
            if (instance == null) {
                instance = CryptoHandler()
            }
            return instance
        }
    }

     fun getDecrypt(text:String):String{
        // Layout: 16-char key, 16-char IV, 24-char Base64 tag, then the Base64 ciphertext
        val utf8Str = String(text.toByteArray(StandardCharsets.UTF_16), StandardCharsets.UTF_16)
        // Input shorter than 56 characters throws StringIndexOutOfBoundsException here or below;
        // 16 ASCII characters give a 16-byte AES-128 key.
        val aesKey = utf8Str.substring(0, 16)
        val aesIV = utf8Str.substring(16, 32)
        // A 16-byte tag takes 24 Base64 characters, matching the 128-bit tag length set in
        // decrypt.
        val aesTag = utf8Str.substring(32, 56)
        val str = utf8Str.substring(56)

        val secretKeySpec = SecretKeySpec(aesKey.toByteArray(), "AES")
        val iv = aesIV.toByteArray()
        val decodedData = Base64.decode(str, Base64.DEFAULT)
        val decodedTag = Base64.decode(aesTag, Base64.DEFAULT)

        // Ciphertext first, then tag, as GCM decryption in the JCE requires.
        return decrypt(decodedData + decodedTag, secretKeySpec, iv)

    }


    fun decrypt(encrypted: ByteArray, key: SecretKey, iv: ByteArray): String {
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        // Create SecretKeySpec
        val keySpec = SecretKeySpec(key.encoded, "AES")
        // Create GCMParameterSpec
        val gcmSpec = GCMParameterSpec(128, iv)
        // Initialize Cipher for DECRYPT_MODE
        cipher.init(Cipher.DECRYPT_MODE, keySpec, gcmSpec)
        // Decrypt the encrypted data
        cipher.updateAAD("nvn".toByteArray())
        // Additional data must be added before doFinal and must match what was used when
        // encrypting; any mismatch in key, IV, data or tag throws AEADBadTagException, and no
        // plaintext is returned.
        val decrypted = cipher.doFinal(encrypted)
        return String(decrypted, StandardCharsets.UTF_8)
    }

}
