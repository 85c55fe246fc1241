/*
 * Holds a single javax.crypto.Mac through a plain getter and setter.
 */
package com.lornera.android.secure;

import javax.crypto.Mac;

public class HMAC_SHA256_CTX {

    private Mac _ctx;

    public Mac getCtx() {
        return _ctx;
    }

    public void setCtx(Mac _ctx) {
        this._ctx = _ctx;
    }
}
