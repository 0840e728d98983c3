/*
 * Mutable record container that ProcessingHandler forwards to ComponentRegistry under message code
 * 104.
 */
package com.pingan.pad.skyeye.data.core;

/**
 * Data placeholder class
 */
final class RecordData {
    String url = null;
    String address = null;
    String host = null;
    String action = null;
    String hostClientId = null;
    byte[] payload = null;
    Object extra = null;
    boolean encrypted = false;
    int retryCount = 0;
}
