// Stand-in for the hosting server's user session (not part of this project).
package com.calralia.session;

/**
 * A logged-in user's session; the stand-ins only use it as an identity.
 */
public interface Session {
}
