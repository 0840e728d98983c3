/*
 * Linked list whose offer first drops the oldest element with poll once size has reached
 * capacity, then appends the new one.
 */
package com.pingan.pad.skyeye.data.core;

import java.util.LinkedList;

/**
 * 有效容量的队列，超出容量时先删除最旧的元素
 */
public class BoundedLinkedList<E> extends LinkedList<E> {
    //有效的容量
    private int capacity;

    public BoundedLinkedList(int capacity) {
        this.capacity = capacity;
    }

    @Override
    public boolean offer(E e) {
        if (size() >= capacity) {
            poll();
        }
        return super.offer(e);
    }
}
