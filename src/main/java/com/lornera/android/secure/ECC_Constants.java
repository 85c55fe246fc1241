/*
 * Gives raw secp256r1 key sizes: a 64-byte X||Y public key and a 32-byte private scalar.
 */
package com.lornera.android.secure;

public interface ECC_Constants {
  public static final int SECP256R1_PUBLIC_KEY_SIZE = 64;
  public static final int SECP256R1_PRIVATE_KEY_SIZE = 32;
}
