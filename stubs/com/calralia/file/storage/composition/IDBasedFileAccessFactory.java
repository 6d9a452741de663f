// Stand-in for the hosting server's file access factory (not part of this project).
package com.calralia.file.storage.composition;

import com.calralia.session.Session;

/**
 * Creates the file access of a session.
 */
public interface IDBasedFileAccessFactory {

    public IDBasedFileAccess createAccess(Session aSession);
}
