/*
 * Immutable value sent as an HTTP body between client and worker, written by
 * CalcEngineHttpEntityWriter and read back by CalcEngineHttpEntityReader. The factories fix the
 * combinations. OK gives E_NONE with a payload and an optional clipboard event. ERROR with a code
 * carries nothing else. ERROR with a Throwable gives E_GENERAL_ERROR with the failure's text.
 */
package com.calralia.office.calcengine.client;

import org.apache.commons.lang3.exception.ExceptionUtils;

/**
 * What travels between a calc engine client and a worker over HTTP: an error code, a JSON payload,
 * a clipboard event and, for a failure, its text.
 */
public class CalcEngineHttpEntity {

    public CalcEngineHttpEntity(final ECalcEngineError eError, final String sJSONPayload,
        final CalcEngineClipBoardEvent aClipboardEvent, final String sErrorText) {
        m_eError = eError;
        m_sJSONPayload = sJSONPayload;
        m_aClipboardEvent = aClipboardEvent;
        m_sErrorText = sErrorText;
    }

    public static CalcEngineHttpEntity OK(final String sJSONPayload) {
        // Delegates with a null event, which the writer then leaves out of the body.
        return OK(sJSONPayload, null);
    }

    public static CalcEngineHttpEntity OK(final String sJSONPayload, final CalcEngineClipBoardEvent aEvent) {
        return new CalcEngineHttpEntity(ECalcEngineError.E_NONE, sJSONPayload, aEvent, null);
    }

    public static CalcEngineHttpEntity ERROR(final ECalcEngineError eError) {
        return new CalcEngineHttpEntity(eError, null, null, null);
    }

    public static CalcEngineHttpEntity ERROR(final Throwable aError) {
        // ExceptionUtils.getMessage gives the short class name and the message, e.g. an
        // IOException("disk full") becomes "IOException: disk full".
        return new CalcEngineHttpEntity(ECalcEngineError.E_GENERAL_ERROR, null, null, ExceptionUtils.getMessage(aError));
    }

    public ECalcEngineError getError() {
        return m_eError;
    }

    public String getJSONPayload() {
        return m_sJSONPayload;
    }

    public CalcEngineClipBoardEvent getClipboardEvent() {
        return m_aClipboardEvent;
    }

    public String getErrorText() {
        return m_sErrorText;
    }

    private final ECalcEngineError m_eError;
    private final String m_sJSONPayload;
    private final CalcEngineClipBoardEvent m_aClipboardEvent;
    private final String m_sErrorText;
}
