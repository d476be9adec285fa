/*
 * Keeps a list of listeners for each event key and calls them synchronously, in order of
 * registration, when that event is emitted. The map and lists are plain mutable collections with
 * no locking.
 */
package com.norrovo.p2pml.utils

import com.norrovo.p2pml.CoreEventMap
import com.norrovo.p2pml.interop.EventListener

class EventEmitter {
    private val listeners = mutableMapOf<CoreEventMap<*>, MutableList<EventListener<*>>>()

    fun <T> addEventListener(
        event: CoreEventMap<T>,
        listener: EventListener<T>,
    ) {
        // Duplicates are kept, so a listener added twice runs twice per emit.
        listeners.getOrPut(event) { mutableListOf() }.add(listener)
    }

    @Suppress("UNCHECKED_CAST")
    fun <T> emit(
        event: CoreEventMap<T>,
        data: T,
    ) {
        // The cast holds because addEventListener ties each listener's type to its event's type.
        listeners[event]?.forEach { (it as EventListener<T>).onEvent(data) }
    }

    fun <T> removeEventListener(
        event: CoreEventMap<T>,
        listener: EventListener<T>,
    ) {
        // An emptied list stays in the map, and hasListeners then returns false.
        listeners[event]?.remove(listener)
    }

    fun <T> hasListeners(event: CoreEventMap<T>): Boolean = listeners[event]?.isNotEmpty() == true

    fun removeAllListeners() {
        listeners.clear()
    }
}
