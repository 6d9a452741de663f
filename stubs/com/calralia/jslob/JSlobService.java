// Stand-in for the hosting server's JSlob storage service (not part of this project).
package com.calralia.jslob;

import com.calralia.exception.OXException;
import com.calralia.session.Session;

/**
 * Reads and stores the JSlobs of the session's user.
 */
public interface JSlobService {

    public JSlob get(String sId, Session aSession) throws OXException;

    public void set(String sId, JSlob aJSlob, Session aSession) throws OXException;
}
