package com.pingan.pad.skyeye.data.core;

import java.util.HashMap;

/**
 * One upload request: where it goes and how its body is encoded.
 */
abstract class Packet {
    String host;
    String address;
    String url;
    int packetType;

    abstract byte[] encode(HashMap<String, Object> map);
}
