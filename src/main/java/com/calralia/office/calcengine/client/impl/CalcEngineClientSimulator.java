package com.calralia.office.calcengine.client.impl;

import com.calralia.office.calcengine.client.CalcEngineClipBoardEvent;
import com.calralia.office.calcengine.client.ECalcEngineError;
import com.calralia.office.calcengine.client.ICalcEngineClient;
import com.calralia.office.tools.logging.ELogLevel;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang.Validate;
import org.json.JSONObject;

/**
 * Simulation mode of the worker: no C++ code is called, all operations are simulated. It counts
 * the operations each document it created got and answers with a result built from them.
 */
public class CalcEngineClientSimulator implements ICalcEngineClient {

    private CalcEngineClientSimulator() {
    }

    public static synchronized CalcEngineClientSimulator create() {
        return new CalcEngineClientSimulator();
    }

    @Override
    public synchronized void createDocument(final String sHandle) throws Exception {
        m_lDocuments.put(sHandle, 0);
    }

    @Override
    public synchronized void destroyDocument(final String sHandle) throws Exception {
        m_lDocuments.remove(sHandle);
    }

    @Override
    public synchronized ECalcEngineError executeOperation(final String sHandle, final String sOperationJSON,
        final StringBuffer sResultJSON) throws Exception {
        if (!m_lDocuments.containsKey(sHandle))
            return ECalcEngineError.E_DOCUMENT_LOST;
        final JSONObject aOperations = new JSONObject(sOperationJSON);
        final int nCount = m_lDocuments.get(sHandle) + 1;
        m_lDocuments.put(sHandle, nCount);

        final JSONObject aResult = new JSONObject();
        aResult.put("simulated", true);
        aResult.put("operationCount", nCount);
        aResult.put("operations", aOperations.opt("operations"));
        sResultJSON.setLength(0);
        sResultJSON.append(aResult.toString());
        return ECalcEngineError.E_NONE;
    }

    /**
     * Builds the document anew from its pages of operations.
     */
    @Override
    public synchronized ECalcEngineError restoreDocument(final String sHandle, final String... lPagedOperationJSONs) throws Exception {
        Validate.notNull(lPagedOperationJSONs, "Miss pages to restore.");
        createDocument(sHandle);
        final StringBuffer sIgnored = new StringBuffer();
        for (final String sPage : lPagedOperationJSONs)
            executeOperation(sHandle, sPage, sIgnored);
        return ECalcEngineError.E_NONE;
    }

    @Override
    public synchronized ECalcEngineError copy(final String sHandle, final CalcEngineClipBoardEvent aEvent) throws Exception {
        final StringBuffer sResult = new StringBuffer();
        final ECalcEngineError eError = executeOperation(sHandle, CalcEngineClipBoardEvent.toJSON4CopyEvent(aEvent), sResult);
        if (eError == ECalcEngineError.E_NONE)
            aEvent.sCopyOperationsJSON = sResult.toString();
        return eError;
    }

    @Override
    public synchronized ECalcEngineError paste(final String sHandle, final CalcEngineClipBoardEvent aEvent) throws Exception {
        final StringBuffer sResult = new StringBuffer();
        final ECalcEngineError eError = executeOperation(sHandle, CalcEngineClipBoardEvent.toJSON4PasteEvent(aEvent), sResult);
        if (eError == ECalcEngineError.E_NONE)
            aEvent.sPasteOperationsJSON = sResult.toString();
        return eError;
    }

    @Override
    public String getVersion() throws Exception {
        return "simulator";
    }

    @Override
    public void setLogLevel(final ELogLevel eLevel) throws Exception {
    }

    @Override
    public synchronized void dispose() throws Exception {
        m_lDocuments.clear();
    }

    private final Map<String, Integer> m_lDocuments = new HashMap<String, Integer>();
}
