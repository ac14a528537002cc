/*
 * Seals and opens NEXO SaleToPOI messages with keys derived from a passphrase. encrypt turns clear
 * JSON into a request that holds a base64 ciphertext blob and a SecurityTrailer, and decrypt
 * reverses this from the inner object. Both paths go through crypt (AES-CBC) and hmac
 * (HMAC-SHA256), which share one lazily derived DerivedKey. The HMAC covers the clear bytes, so
 * decrypt has to decrypt before it can verify. selfTest checks the derivation, the HMAC and a
 * roundtrip against fixed vectors.
 */
package com.welvitro.zebrabridge.adyen

import android.util.Base64
import org.json.JSONObject
import java.security.MessageDigest
import java.security.SecureRandom
import javax.crypto.Cipher
import javax.crypto.Mac
import javax.crypto.SecretKeyFactory
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.PBEKeySpec
import javax.crypto.spec.SecretKeySpec

/**
 * Adyen NEXO JSON protocol crypto (SecurityTrailer) in pure Kotlin:
 *   key material = PBKDF2(HMAC-SHA1, passphrase, "AdyenNexoV1Salt",
 *               4000 it, (NEXO_HMAC_KEY_LENGTH + NEXO_CIPHER_KEY_LENGTH + 16) Bytes)
 *   hmacKey = [0,32), cipherKey = [32,64), iv = [64,80)
 * The CBC IV of each message is iv XOR nonce.
 */
class NexoCrypto(private val securityKey: SecurityKey) {

    /**
     * Holds the three slices of the PBKDF2 output: 32 HMAC key bytes, 32 AES-256 key bytes, and a
     * 16-byte IV base that crypt mixes with each nonce.
     */
    data class DerivedKey(val hmacKey: ByteArray, val cipherKey: ByteArray, val iv: ByteArray)

    init {
        /**
         * An empty passphrase or identifier fails here with IllegalArgumentException, at
         * construction rather than at first use.
         */
        require(securityKey.passphrase.isNotEmpty() && securityKey.keyIdentifier.isNotEmpty()) {
            "Invalid Security Key"
        }
    }

    /**
     * Derived on the first crypt or hmac call and then reused, because 4000 PBKDF2 iterations are
     * costly; the default lazy mode is synchronized, so threads share one derivation.
     */
    private val dk: DerivedKey by lazy {
        deriveKeyMaterial(securityKey.passphrase)
    }

    fun encrypt(saleToPoiJson: String, messageHeader: JSONObject): JSONObject {
        val clear = saleToPoiJson.toByteArray(Charsets.UTF_8)
        // Each message gets a fresh random 16-byte nonce, which gives it a distinct CBC IV; the
        // nonce travels in the trailer so the receiver can rebuild that IV.
        val nonce = ByteArray(NEXO_IV_LENGTH).also { RNG.nextBytes(it) }
        val blob = crypt(clear, nonce, Cipher.ENCRYPT_MODE)
        // The HMAC is taken over the clear bytes, not the ciphertext, and every binary field is
        // base64 without line breaks.
        val trailer = JSONObject()
            .put("KeyVersion", securityKey.keyVersion)
            .put("KeyIdentifier", securityKey.keyIdentifier)
            .put("Hmac", b64(hmac(clear)))
            .put("Nonce", b64(nonce))
            .put("AdyenCryptoVersion", securityKey.adyenCryptoVersion)
        return JSONObject().put(
            "SaleToPOIRequest", JSONObject()
                .put("MessageHeader", messageHeader)
                .put("NexoBlob", b64(blob))
                .put("SecurityTrailer", trailer)
        )
    }

    /**
     * Expects the object under SaleToPOIRequest, not the wrapper that encrypt returns; a missing
     * key makes the JSON getters throw JSONException.
     */
    fun decrypt(secured: JSONObject): String {
        val blob = Base64.decode(secured.getString("NexoBlob"), Base64.DEFAULT)
        val trailer = secured.getJSONObject("SecurityTrailer")
        val nonce = Base64.decode(trailer.getString("Nonce"), Base64.DEFAULT)
        val clear = crypt(blob, nonce, Cipher.DECRYPT_MODE)
        val expected = Base64.decode(trailer.getString("Hmac"), Base64.DEFAULT)
        // Uses a constant-time comparison; with a wrong key, doFinal may already fail with
        // BadPaddingException before this check.
        if (!MessageDigest.isEqual(hmac(clear), expected)) {
            throw SecurityException("HMAC validation failed")
        }
        return String(clear, Charsets.UTF_8)
    }

    private fun crypt(bytes: ByteArray, nonce: ByteArray, mode: Int): ByteArray {
        val cipher = Cipher.getInstance("AES/CBC/PKCS5Padding")
        // XORs the IV base and the nonce byte by byte; a nonce shorter than 16 bytes throws
        // ArrayIndexOutOfBoundsException.
        val ivCbc = ByteArray(NEXO_IV_LENGTH) { (dk.iv[it].toInt() xor nonce[it].toInt()).toByte() }
        cipher.init(mode, SecretKeySpec(dk.cipherKey, "AES"), IvParameterSpec(ivCbc))
        return cipher.doFinal(bytes)
    }

    private fun hmac(bytes: ByteArray): ByteArray {
        val mac = Mac.getInstance("HmacSHA256")
        mac.init(SecretKeySpec(dk.hmacKey, "HmacSHA256"))
        return mac.doFinal(bytes)
    }

    companion object {
        const val NEXO_IV_LENGTH = 16
        const val NEXO_HMAC_KEY_LENGTH = 32
        const val NEXO_CIPHER_KEY_LENGTH = 32
        private val RNG = SecureRandom()

        private fun b64(b: ByteArray): String = Base64.encodeToString(b, Base64.NO_WRAP)

        fun deriveKeyMaterial(passphrase: String): DerivedKey {
            val salt = "AdyenNexoV1Salt".toByteArray(Charsets.UTF_8)
            val chars = passphrase.toCharArray()
            // Uses a fixed salt and iteration count, so the same passphrase always yields the same
            // 80 bytes on both ends.
            val bytes = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1")
                .generateSecret(
                    PBEKeySpec(
                        chars, salt, 4000,
                        // key length in bits
                        (NEXO_HMAC_KEY_LENGTH + NEXO_CIPHER_KEY_LENGTH + NEXO_IV_LENGTH) * 8
                    )
                )
                .encoded
            return DerivedKey(
                bytes.copyOfRange(0, NEXO_HMAC_KEY_LENGTH),
                bytes.copyOfRange(NEXO_HMAC_KEY_LENGTH, NEXO_HMAC_KEY_LENGTH + NEXO_CIPHER_KEY_LENGTH),
                bytes.copyOfRange(
                    NEXO_HMAC_KEY_LENGTH + NEXO_CIPHER_KEY_LENGTH,
                    NEXO_HMAC_KEY_LENGTH + NEXO_CIPHER_KEY_LENGTH + NEXO_IV_LENGTH
                )
            )
        }

        /** Selbsttest mit festen Testvektoren für KDF, HMAC und Roundtrip. */
        fun selfTest() {
            // Any change to the salt, the iteration count, the lengths or the slice order breaks
            // these checks with IllegalStateException.
            val dk = deriveKeyMaterial("p@ssw0rd123456")
            check(b64(dk.hmacKey) == "czS4JRtypOwbt3CmfCu7WGgaaCa1rBxfbkMSKneQboH=") { "NEXO KDF hmacKey" }
            check(b64(dk.cipherKey) == "zyyCJ2G59TBb9plwv6e2WaZyShGdsh+LDpSXefLqAiw=") { "NEXO KDF cipherKey" }
            check(b64(dk.iv) == "u5uoCS5gJ8c1OY3GWXfAUQ==") { "NEXO KDF iv" }
            val mac = Mac.getInstance("HmacSHA256")
            mac.init(SecretKeySpec(dk.hmacKey, "HmacSHA256"))
            val probe = mac.doFinal("{\"test\":\"adyen-nexo\"}".toByteArray(Charsets.UTF_8))
            check(b64(probe) == "dSCjO3H1zd7vE6Ho1ZaKwi2MyDWZsZvWoQ15c31BQMY=") { "NEXO HMAC" }
            // The roundtrip works because encrypt nests the blob and trailer under
            // SaleToPOIRequest, and decrypt takes that object directly.
            val roundtrip = NexoCrypto(SecurityKey("k", 1, "p@ssw0rd123456"))
            val sealed = roundtrip.encrypt("{\"hello\":\"welt\"}", JSONObject().put("x", 1))
            check(
                roundtrip.decrypt(sealed.getJSONObject("SaleToPOIRequest")) == "{\"hello\":\"welt\"}"
            ) { "NEXO roundtrip" }
        }
    }
}
