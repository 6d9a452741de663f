package com.calralia.office.tools.logging;

import org.json.JSONObject;

public enum ELogLevel {
    E_DEBUG,
    E_INFO,
    E_WARNING,
    E_ERROR;

    public static final String JSON_KEY_LEVEL = "log-level";

    /**
     * e.g. {"log-level":"E_INFO"}
     */
    public static String toJSON(final ELogLevel eLevel) {
        return new JSONObject().put(JSON_KEY_LEVEL, eLevel.name()).toString();
    }

    /**
     * Gives eDefault for text that is no such JSON object or names no level.
     */
    public static ELogLevel fromJSON(final String sJSON, final ELogLevel eDefault) {
        try {
            return new JSONObject(sJSON).getEnum(ELogLevel.class, JSON_KEY_LEVEL);
        } catch (Exception ex) {
            return eDefault;
        }
    }
}
