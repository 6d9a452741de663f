// Stand-in for the office_communication library's serialization helpers (written from their
// callers here).
package com.openxchange.office_communication.tools.common;

import java.io.Serializable;
import java.util.Base64;

/**
 * Maps an object to one line of text (Base64 of its Java serialization) and back.
 */
public class SerializationUtils {

    private SerializationUtils() {
    }

    public static String mapObject2String(final Serializable aObject) throws Exception {
        return Base64.getEncoder().encodeToString(org.apache.commons.lang3.SerializationUtils.serialize(aObject));
    }

    public static Object mapString2Object(final String sData) throws Exception {
        return org.apache.commons.lang3.SerializationUtils.deserialize(Base64.getDecoder().decode(sData));
    }
}
