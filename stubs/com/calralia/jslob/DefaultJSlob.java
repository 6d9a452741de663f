// Stand-in for the hosting server's plain JSlob (not part of this project).
package com.calralia.jslob;

import org.json.JSONObject;

/**
 * A JSlob holding the given JSON tree.
 */
public class DefaultJSlob implements JSlob {

    public DefaultJSlob(final JSONObject aJsonObject) {
        m_aJsonObject = aJsonObject;
    }

    @Override
    public JSONObject getJsonObject() {
        return m_aJsonObject;
    }

    private final JSONObject m_aJsonObject;
}
