/*
 * Holder that ProcessingHandler hands to DataSubmitter.handleResponse under code 105.
 */
package com.pingan.pad.skyeye.data.core;

import android.os.Bundle;

/**
 * Message wrapper class
 */
final class MessageBundle {
    Bundle extras = new Bundle();
    Object body = null;
    int code = 0;
}
