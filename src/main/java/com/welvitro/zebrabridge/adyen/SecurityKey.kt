/*
 * Key identity, version and passphrase that NexoCrypto derives keys from.
 */
package com.welvitro.zebrabridge.adyen

data class SecurityKey(
    val keyIdentifier: String,
    val keyVersion: Int,
    val passphrase: String,
    val adyenCryptoVersion: Int = 1,
)
