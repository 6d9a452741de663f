// Stand-in for the office_communication library's logger interface (written from its callers here).
package com.openxchange.office_communication.tools.logging.v2;

/**
 * Starts a new LogContext for the given categories.
 */
public interface Logger {

    public LogContext inCategory(String... lCategories);
}
