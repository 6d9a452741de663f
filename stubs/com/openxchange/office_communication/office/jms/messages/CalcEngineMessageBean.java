// Stand-in for the office_communication library's calc engine JMS message (written from its
// callers here).
package com.openxchange.office_communication.office.jms.messages;

import com.openxchange.office_communication.jms.core.plain.EErrorCode;

import java.io.Serializable;

/**
 * One calc engine request or response: the method, the document handle, a body (operation JSON,
 * result JSON or a detailed result) and, in a response, the error code.
 */
public class CalcEngineMessageBean implements Serializable {

    private static final long serialVersionUID = 1L;

    public void setMethod(final ECalcEngineMethod eMethod) {
        m_eMethod = eMethod;
    }

    public ECalcEngineMethod getMethod() {
        return m_eMethod;
    }

    public void setDocHandle(final String sDocHandle) {
        m_sDocHandle = sDocHandle;
    }

    public String getDocHandle() {
        return m_sDocHandle;
    }

    public void setBody(final Serializable aBody) {
        m_aBody = aBody;
    }

    public Serializable getBody() {
        return m_aBody;
    }

    public void setErrorCode(final EErrorCode eErrorCode) {
        m_eErrorCode = eErrorCode;
    }

    public EErrorCode getErrorCode() {
        return m_eErrorCode;
    }

    private ECalcEngineMethod m_eMethod = null;

    private String m_sDocHandle = null;

    private Serializable m_aBody = null;

    private EErrorCode m_eErrorCode = null;
}
