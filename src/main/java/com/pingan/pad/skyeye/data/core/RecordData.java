package com.pingan.pad.skyeye.data.core;

/**
 * Data placeholder class
 */
final class RecordData {
    String name = null;
    String tag = null;
    String path = null;
    String key = null;
    String value = null;
    byte[] payload = null;
    Object extra = null;
    boolean encrypted = false;
    int retryCount = 0;
}
