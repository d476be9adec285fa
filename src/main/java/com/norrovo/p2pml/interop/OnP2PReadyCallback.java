/*
 * Single-method callback with no parameters and no return value, invoked through onReady.
 */
package com.norrovo.p2pml.interop;

public interface OnP2PReadyCallback {
    void onReady();
}
