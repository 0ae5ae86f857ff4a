/*
 * Supplies trace ids as random version 4 UUID strings.
 */
package com.hikvision.notify.util;

import java.util.UUID;

public class TraceIdUtils {

    public static String getTraceId() {
        return UUID.randomUUID().toString();
    }
}
