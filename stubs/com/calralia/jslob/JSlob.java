// Stand-in for the hosting server's JSON blob of user settings (not part of this project).
package com.calralia.jslob;

import org.json.JSONObject;

/**
 * A JSON tree stored per user under an id.
 */
public interface JSlob {

    public JSONObject getJsonObject();
}
