// Stand-in: the smallest working JSlobService, in memory per session and id, for the tests that
// play the hosting server.
package com.calralia.jslob;

import com.calralia.session.Session;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * Keeps one JSON tree per session and id and hands out copies, so a caller's edits stay its own
 * until it stores them; an unknown id reads as an empty tree.
 */
public class SimpleJSlobService implements JSlobService {

    @Override
    public synchronized JSlob get(final String sId, final Session aSession) {
        final JSONObject aStored = mem_Slobs(aSession).get(sId);
        return new DefaultJSlob(aStored == null ? new JSONObject() : impl_copy(aStored));
    }

    @Override
    public synchronized void set(final String sId, final JSlob aJSlob, final Session aSession) {
        mem_Slobs(aSession).put(sId, impl_copy(aJSlob.getJsonObject()));
    }

    private Map<String, JSONObject> mem_Slobs(final Session aSession) {
        return m_lSlobs.computeIfAbsent(aSession, k -> new HashMap<String, JSONObject>());
    }

    private static JSONObject impl_copy(final JSONObject aObject) {
        // deep copy that keeps the value types (a JSON text round trip would turn 1.5 into BigDecimal)
        return new JSONObject(aObject.toMap());
    }

    private final Map<Session, Map<String, JSONObject>> m_lSlobs = new HashMap<Session, Map<String, JSONObject>>();
}
