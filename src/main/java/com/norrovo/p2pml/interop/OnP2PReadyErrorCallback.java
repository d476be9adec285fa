/*
 * Single-method callback whose onError receives only a String message and returns nothing.
 */
package com.norrovo.p2pml.interop;

public interface OnP2PReadyErrorCallback {
    void onError(String message);
}
