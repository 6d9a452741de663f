// Stand-in for the office_communication library's log variables callback (written from its callers
// here).
package com.openxchange.office_communication.tools.logging.v2;

import java.util.Map;

/**
 * Puts variables into a LogContext when it is handed to withVars().
 */
public interface LogVars {

    public void defineVars(Map<String, Object> lVars) throws Exception;
}
