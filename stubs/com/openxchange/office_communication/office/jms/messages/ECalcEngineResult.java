// Stand-in for the office_communication library's detailed calc engine results (written from their
// callers here).
package com.openxchange.office_communication.office.jms.messages;

/**
 * The detailed result a response carries as body when its error code is E_CUSTOM.
 */
public enum ECalcEngineResult {
    E_UNKNOWN_HANDLE
}
