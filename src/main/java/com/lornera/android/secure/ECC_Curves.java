/*
 * Lists the supported curves; getName gives the standard curve name that ECC looks up for
 * generation and decoding.
 */
package com.lornera.android.secure;

public enum ECC_Curves {
  ECC_SECP256R1("secp256r1");

  private final String _name;

  private ECC_Curves(String name) {
    this._name = name;
  }

  public String getName() {
    return _name;
  }
}
