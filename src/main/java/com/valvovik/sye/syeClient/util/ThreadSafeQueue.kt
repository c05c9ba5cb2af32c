/*
 * FIFO queue over a LinkedList; every method locks this instance, and peek and dequeue return null
 * when empty.
 */
package com.valvovik.sye.syeClient.util

import java.util.LinkedList

internal class ThreadSafeQueue<T> {

    private var queue = LinkedList<T>()

    @Synchronized
    fun enqueue(o: T) {
        queue.offer(o)
    }

    @Synchronized
    fun setQueue(list: LinkedList<T>) {
        // Swaps in the caller's list itself; later operations act on that list.
        queue = list
    }

    @Synchronized
    fun isEmpty() = queue.isEmpty()

    @Synchronized
    fun peek(): T? = queue.peekFirst()

    @Synchronized
    fun dequeue(): T? = queue.poll()

    @Synchronized
    fun clear() = queue.clear()

}
