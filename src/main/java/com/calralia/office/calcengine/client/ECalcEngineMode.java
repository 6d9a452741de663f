/*
 * Names the ways a calc engine can be reached, and fromString maps configuration text onto them.
 */
package com.calralia.office.calcengine.client;

import org.apache.commons.lang3.StringUtils;

public enum ECalcEngineMode {
    E_AUTOMATIC,
    E_INLINE,
    E_LOCAL,
    E_NATIVE,
    E_SIMULATOR,
    E_HTTP,
    E_HTTP_SERVER,
    E_HTTP_CLIENT,
    E_HTTP_CLIENT_SIMPLE,
    E_JMS,
    E_JMS_SERVER,
    E_JMS_CLIENT;

    /**
     * Maps e.g. "http", "HTTP-client" or "jms_server" to its mode. Empty or unknown text gives
     * eDefault.
     */
    public static ECalcEngineMode fromString(final String sMode, final ECalcEngineMode eDefault) {
        // Null, empty or whitespace-only text gives eDefault.
        if (StringUtils.isBlank(sMode))
            return eDefault;
        // Example: " HTTP-client " is trimmed to "HTTP-client", its dashes become "HTTP_client",
        // upper-casing gives "HTTP_CLIENT", and the prefix makes "E_HTTP_CLIENT". Text that
        // already starts with "E_", such as "E_JMS", becomes "E_E_JMS" and gives eDefault.
        final String sName = "E_" + StringUtils.replace(sMode.trim(), "-", "_").toUpperCase();
        for (final ECalcEngineMode eMode : values()) {
            if (eMode.name().equals(sName))
                return eMode;
        }
        return eDefault;
    }
}
