package com.calralia.office.calcengine.client;

public enum ECalcEngineError {
    E_NONE,
    E_DOCUMENT_LOST,
    E_TIMEOUT,
    /** any failure that has no own code; its text travels beside it */
    E_GENERAL_ERROR
}
