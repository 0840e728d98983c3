/*
 * Marker object that ProcessingHandler forwards to ComponentRegistry under code 106.
 */
package com.pingan.pad.skyeye.data.core;

public class EmptyMessage {
    public EmptyMessage() {}
}
