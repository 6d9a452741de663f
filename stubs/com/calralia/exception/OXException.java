// Stand-in for the hosting server's checked service exception (not part of this project).
package com.calralia.exception;

/**
 * Checked exception thrown by the hosting server's services.
 */
public class OXException extends Exception {

    private static final long serialVersionUID = 1L;
}
