// Stand-in for the office_communication library's calc engine JMS methods (written from their
// callers here).
package com.openxchange.office_communication.office.jms.messages;

/**
 * The calc engine calls a CalcEngineMessageBean can ask for.
 */
public enum ECalcEngineMethod {
    E_CREATE_DOCUMENT,
    E_DESTROY_DOCUMENT,
    E_EXECUTE_OPERATION,
    E_COPY,
    E_PASTE
}
