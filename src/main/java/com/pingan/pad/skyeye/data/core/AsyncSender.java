package com.pingan.pad.skyeye.data.core;

/**
 * A receiver of the items that ComponentRegistry dispatches; T is the type of item it takes.
 * enqueue hands the item to handleEvent on the caller's thread unless a subclass queues it.
 */
abstract class AsyncSender<T> {

    public void enqueue(T item) {
        handleEvent(item);
    }

    public void handleEvent(T item) {
    }
}
