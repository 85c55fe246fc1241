/*
 * Fixes two byte sizes: one AES block (16) and one SHA-256 digest (32).
 */
package com.lornera.android.secure;

public interface CryptoConstants {
  public static final int AES128_BLOCK_SIZE = 16;
  public static final int CRYPTO_HASH_SIZE_SHA256 = 32;
}
