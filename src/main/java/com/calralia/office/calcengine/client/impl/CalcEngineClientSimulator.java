/*
 * Stands in for the native engine inside an ICalcEngineClient. It keeps a map from document handle
 * to the number of requests that document has executed. executeOperation parses the request,
 * raises the count and answers with the request's "operations" array, a simulated flag and the new
 * count. Restore, copy and paste all run through executeOperation, so each of them needs an
 * existing document and adds to its count. The state-changing methods are synchronized on the
 * instance, and each create() gives a new instance with its own documents.
 */
package com.calralia.office.calcengine.client.impl;

import com.calralia.office.calcengine.client.CalcEngineClipBoardEvent;
import com.calralia.office.calcengine.client.ECalcEngineError;
import com.calralia.office.calcengine.client.ICalcEngineClient;
import com.calralia.office.tools.logging.ELogLevel;
import com.calralia.office.tools.logging.LogFactory;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.json.JSONObject;

/**
 * Simulation mode of the worker: no C++ code is called, all operations are simulated. It counts
 * the operations each document it created got and answers with a result built from them.
 */
public class CalcEngineClientSimulator implements ICalcEngineClient {

    private static final Log LOG = LogFactory.getJclLog(CalcEngineClientSimulator.class);

    private CalcEngineClientSimulator() {
    }

    /**
     * Every call returns a new, independent simulator. Documents created in one cannot be seen
     * from another.
     */
    public static synchronized CalcEngineClientSimulator create() {
        return new CalcEngineClientSimulator();
    }

    @Override
    public synchronized void createDocument(final String sHandle) throws Exception {
        // Creating a handle that already exists resets its count to 0.
        m_lDocuments.put(sHandle, 0);
    }

    @Override
    public synchronized void destroyDocument(final String sHandle) throws Exception {
        // Removing an unknown handle changes nothing.
        m_lDocuments.remove(sHandle);
    }

    @Override
    public synchronized ECalcEngineError executeOperation(final String sHandle, final String sOperationJSON,
        final StringBuffer sResultJSON) throws Exception {
        LOG.debug("execute [doc-handle=" + sHandle + ", request=" + sOperationJSON + "]");
        // An unknown handle returns E_DOCUMENT_LOST before any parsing, and the result buffer is
        // left untouched.
        if (!m_lDocuments.containsKey(sHandle))
            return ECalcEngineError.E_DOCUMENT_LOST;
        // Parsed before the count is raised, so request text that is not a JSON object throws and
        // the count stays as it was.
        final JSONObject aOperations = new JSONObject(sOperationJSON);
        // Example: after createDocument the count is 0, the first execute makes it 1 and the
        // second makes it 2.
        final int nCount = m_lDocuments.get(sHandle) + 1;
        m_lDocuments.put(sHandle, nCount);

        final JSONObject aResult = new JSONObject();
        aResult.put("simulated", true);
        aResult.put("operationCount", nCount);
        // opt gives null when the request has no "operations", and putting null drops the key, so
        // such a result has only the flag and the count.
        aResult.put("operations", aOperations.opt("operations"));
        // Cleared first, so the result replaces whatever the caller's buffer held.
        sResultJSON.setLength(0);
        sResultJSON.append(aResult.toString());
        return ECalcEngineError.E_NONE;
    }

    /**
     * Adds the pages of operations to the document; it is created first when its handle is unknown,
     * so a restore that comes one page per call keeps every page.
     */
    @Override
    public synchronized ECalcEngineError restoreDocument(final String sHandle, final String... lPagedOperationJSONs) throws Exception {
        if (!m_lDocuments.containsKey(sHandle))
            createDocument(sHandle);
        // Each page's result is thrown away. The method returns E_NONE unless a page throws.
        final StringBuffer sIgnored = new StringBuffer();
        // Each page counts as one request, so restoring three pages into an unknown handle leaves
        // its count at 3.
        for (final String sPage : lPagedOperationJSONs)
            executeOperation(sHandle, sPage, sIgnored);
        return ECalcEngineError.E_NONE;
    }

    @Override
    public synchronized ECalcEngineError copy(final String sHandle, final CalcEngineClipBoardEvent aEvent) throws Exception {
        final StringBuffer sResult = new StringBuffer();
        // The copy request is a single "copy" operation. The whole simulated answer becomes the
        // event's copy operations, but only on success; after E_DOCUMENT_LOST the event is
        // unchanged.
        final ECalcEngineError eError = executeOperation(sHandle, CalcEngineClipBoardEvent.toJSON4CopyEvent(aEvent), sResult);
        if (eError == ECalcEngineError.E_NONE)
            aEvent.sCopyOperationsJSON = sResult.toString();
        return eError;
    }

    @Override
    public synchronized ECalcEngineError paste(final String sHandle, final CalcEngineClipBoardEvent aEvent) throws Exception {
        final StringBuffer sResult = new StringBuffer();
        // The paste request carries the event's copy operations as parsed JSON, or JSON null when
        // none are set. On success the simulated answer becomes sPasteOperationsJSON.
        final ECalcEngineError eError = executeOperation(sHandle, CalcEngineClipBoardEvent.toJSON4PasteEvent(aEvent), sResult);
        if (eError == ECalcEngineError.E_NONE)
            aEvent.sPasteOperationsJSON = sResult.toString();
        return eError;
    }

    @Override
    public String getVersion() throws Exception {
        // A constant that needs no lock because it reads no state.
        return "simulator";
    }

    @Override
    public void setLogLevel(final ELogLevel eLevel) throws Exception {
        // Changes only the level of this class's logger.
        LogFactory.setLogLevel(CalcEngineClientSimulator.class, eLevel);
    }

    @Override
    public synchronized void dispose() throws Exception {
        // Drops every document, but the instance stays usable: a later createDocument works as
        // before.
        m_lDocuments.clear();
    }

    private final Map<String, Integer> m_lDocuments = new HashMap<String, Integer>();
}
