package com.calralia.office.calcengine.client;

import com.calralia.office.tools.logging.ELogLevel;

/**
 * What every way of reaching a calc engine offers: native, simulator, HTTP, JMS and the wrappers
 * around them.
 */
public interface ICalcEngineClient {

    public void createDocument(String sHandle) throws Exception;

    public void destroyDocument(String sHandle) throws Exception;

    public ECalcEngineError executeOperation(String sHandle, String sOperationJSON, StringBuffer sResultJSON) throws Exception;

    public ECalcEngineError restoreDocument(String sHandle, String... lPagedOperationJSONs) throws Exception;

    public ECalcEngineError copy(String sHandle, CalcEngineClipBoardEvent aEvent) throws Exception;

    public ECalcEngineError paste(String sHandle, CalcEngineClipBoardEvent aEvent) throws Exception;

    public String getVersion() throws Exception;

    public void setLogLevel(ELogLevel eLevel) throws Exception;

    public void dispose() throws Exception;
}
