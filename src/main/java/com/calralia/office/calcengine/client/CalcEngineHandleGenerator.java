/*
 * Checks document handles: a handle is valid only when it is not null, empty or whitespace alone,
 * as StringUtils.isBlank decides.
 */
package com.calralia.office.calcengine.client;

import org.apache.commons.lang3.StringUtils;

public class CalcEngineHandleGenerator {

    private CalcEngineHandleGenerator() {
    }

    public static boolean validateHandle(final String sHandle) {
        return !StringUtils.isBlank(sHandle);
    }
}
