package com.velvovik.sdk.base

/**
 * A list of handlers kept as linked nodes; the newest is the root.
 */
class CASEvent<T> {
    /**
     * Volatile so readers see the latest root without taking the lock that clear holds.
     */
    @Volatile
    var root: Node<T>? = null
        private set

    @Synchronized
    fun clear() {
        root = null
    }

    class Node<T>(val value: T, val next: Node<T>?)
}
