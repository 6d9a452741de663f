// Stand-in for the native C++ calc engine binding (an engine, not rebuilt here): documents live in
// memory, and each result is computed from the operations applied to the document.
package com.calralia.office.calcengine.client.impl;

import com.calralia.office.tools.logging.ELogLevel;
import com.calralia.office.tools.logging.LogFactory;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A request is a JSON object; its "operations" array, or else the object itself, is applied. The
 * result echoes the applied operations with the document's operation count.
 */
public class CalcEngineNativeWrapper {

    private static final Log LOG = LogFactory.getJclLog(CalcEngineNativeWrapper.class);

    public static final String VERSION = "calc-engine-stand-in 1.0";

    public synchronized boolean createDocument(final String sHandle) {
        if (m_lDocuments.containsKey(sHandle))
            return false;
        m_lDocuments.put(sHandle, new ArrayList<Object>());
        return true;
    }

    public synchronized boolean destroyDocument(final String sHandle) {
        return m_lDocuments.remove(sHandle) != null;
    }

    /**
     * "" for an unknown handle or a request that is no JSON object.
     */
    public synchronized String executeOperation(final String sHandle, final String sOperationJSON) {
        LOG.debug("execute [doc-handle=" + sHandle + ", request=" + sOperationJSON + "]");
        final List<Object> lDocument = m_lDocuments.get(sHandle);
        if (lDocument == null)
            return "";
        final JSONObject aRequest;
        try {
            aRequest = new JSONObject(sOperationJSON);
        } catch (Exception ex) {
            return "";
        }
        final JSONArray lApplied = aRequest.has("operations") ? aRequest.optJSONArray("operations") : new JSONArray().put(aRequest);
        if (lApplied == null)
            return "";
        lDocument.addAll(lApplied.toList());
        final JSONObject aResult = new JSONObject();
        aResult.put("operationCount", lDocument.size());
        aResult.put("operations", lApplied);
        return aResult.toString();
    }

    public synchronized List<String> getHandleList() {
        return new ArrayList<String>(m_lDocuments.keySet());
    }

    public String getVersion() {
        return VERSION;
    }

    public void setLogLevel(final ELogLevel eLevel) {
        LogFactory.setLogLevel(CalcEngineNativeWrapper.class, eLevel);
    }

    private final Map<String, List<Object>> m_lDocuments = new LinkedHashMap<String, List<Object>>();
}
