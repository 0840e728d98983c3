/*
 * Lets an object write itself into a MsgPackPacker.
 */
package com.pingan.pad.skyeye.data.core;

import java.io.IOException;

interface StreamWriter {
    void writeTo(MsgPackPacker packer) throws IOException;
}
