/*
 * Generic single-method callback that receives one event of type T per call.
 */
package com.norrovo.p2pml.interop;

public interface EventListener<T> {
    void onEvent(T event);
}
