/*
 * Wraps another ICalcEngineClient so that copy and paste go through a per-user clipboard cache,
 * while every other call is passed straight to the wrapped client. copy asks the wrapped client
 * first and only on E_NONE stores the filled event under its clipboard handle, in the clipboard
 * that CalcEngineClipBoard.forUser returns for the event's user session. paste reads the cached
 * event back under the pasting event's handle and moves its operations JSON into the pasting event
 * before delegating, then clears that field again. Instances come only from create, since the
 * constructor is private and leaves the wrapped client unset.
 */
package com.calralia.office.calcengine.client.impl;

import com.calralia.office.calcengine.client.CalcEngineClipBoard;
import com.calralia.office.calcengine.client.CalcEngineClipBoardEvent;
import com.calralia.office.calcengine.client.ECalcEngineError;
import com.calralia.office.calcengine.client.ICalcEngineClient;
import com.calralia.office.tools.logging.ContextAwareLogHelp;
import com.calralia.office.tools.logging.ELogLevel;
import com.calralia.office.tools.logging.LogFactory;

import org.apache.commons.logging.Log;

public class CalcEngineClientBound2ClipBoard implements ICalcEngineClient {

    private static final Log LOG = LogFactory.getJclLog(CalcEngineClientBound2ClipBoard.class);

    /**
     * The wrapped client is stored as given with no null check, so a null argument only shows up
     * as a NullPointerException on the first delegated call.
     */
    public static synchronized CalcEngineClientBound2ClipBoard create(final ICalcEngineClient iWrapped) throws Exception {
        final CalcEngineClientBound2ClipBoard aInst = new CalcEngineClientBound2ClipBoard();
        aInst.m_iWrapped = iWrapped;
        return aInst;
    }

    @Override
    public void createDocument(final String sDocHandle) throws Exception {
        m_iWrapped.createDocument(sDocHandle);
    }

    @Override
    public void destroyDocument(final String sDocHandle) throws Exception {
        m_iWrapped.destroyDocument(sDocHandle);
    }

    @Override
    public ECalcEngineError executeOperation(
        final String sDocHandle,
        final String sOperationJSON,
        final StringBuffer sResultJSON) throws Exception {
        return m_iWrapped.executeOperation(sDocHandle, sOperationJSON, sResultJSON);
    }

    @Override
    public ECalcEngineError restoreDocument(final String sDocHandle, final String... lPagedOperationJSONs) throws Exception {
        return m_iWrapped.restoreDocument(sDocHandle, lPagedOperationJSONs);
    }

    @Override
    public ECalcEngineError copy(final String sSourceDocHandle, final CalcEngineClipBoardEvent aEvent) throws Exception {
        final ContextAwareLogHelp aLog = new ContextAwareLogHelp(LOG);
        aLog.enterContext("doc-handle", sSourceDocHandle);
        LOG.info(aLog.forLevel(ELogLevel.E_INFO).toLog("copy request"));
        LOG.debug(aLog.forLevel(ELogLevel.E_DEBUG).toLog("copy event data:'" + aEvent + "'"));

        // The wrapped client fills aEvent in place (the HTTP client does this through takeOver).
        // Caching happens only after success, so a failed copy never touches the user's clipboard.
        final ECalcEngineError eError = m_iWrapped.copy(sSourceDocHandle, aEvent);
        if (eError == ECalcEngineError.E_NONE) {

            LOG.info(aLog.enterContext("user-session", aEvent.sUserSession).forLevel(ELogLevel.E_INFO).toLog("access user clipboard"));
            final CalcEngineClipBoard aUserClipBoard = CalcEngineClipBoard.forUser(aEvent.sUserSession);

            LOG.debug(
                aLog.enterContext("clipboard-handle", aEvent.sClipboardHandle).forLevel(ELogLevel.E_DEBUG).toLog(
                    "cache data:'" + aEvent + "'"));
            // The event object itself is cached, keyed by its clipboard handle, so a later paste
            // from the same user session with the same handle finds exactly this data.
            aUserClipBoard.setData(aEvent.sClipboardHandle, aEvent);

        } else {
            LOG.error(aLog.forLevel(ELogLevel.E_ERROR).toLog("error:" + eError));
        }

        return eError;
    }

    @Override
    public ECalcEngineError paste(final String sTargetDocHandle, final CalcEngineClipBoardEvent aEvent) throws Exception {

        final ContextAwareLogHelp aLog = new ContextAwareLogHelp(LOG);
        aLog.enterContext("doc-handle", sTargetDocHandle);
        LOG.info(aLog.forLevel(ELogLevel.E_INFO).toLog("paste request"));
        LOG.debug(aLog.forLevel(ELogLevel.E_DEBUG).toLog("paste event data:'" + aEvent + "'"));

        LOG.info(
            aLog.enterContext("user-session", aEvent.sUserSession)
                .enterContext("clipboard-handle", aEvent.sClipboardHandle)
                .forLevel(ELogLevel.E_INFO)
                .toLog("access user clipboard"));
        final CalcEngineClipBoard aUserClipBoard = CalcEngineClipBoard.forUser(aEvent.sUserSession);

        // The lookup uses the pasting event's user session and clipboard handle, so copy and paste
        // must agree on both for the copied operations to be found.
        final CalcEngineClipBoardEvent aCachedCopyEvent = aUserClipBoard.getData(aEvent.sClipboardHandle);
        aEvent.sCopyOperationsJSON = aCachedCopyEvent.sCopyOperationsJSON;
        LOG.debug(aLog.forLevel(ELogLevel.E_DEBUG).toLog("got cached data:" + aEvent.sCopyOperationsJSON));

        final ECalcEngineError eError = m_iWrapped.paste(sTargetDocHandle, aEvent);
        if (eError != ECalcEngineError.E_NONE) {
            LOG.error(aLog.forLevel(ELogLevel.E_ERROR).toLog("error:" + eError));
        }

        // Clearing the field keeps the cached copy data out of the caller's event once paste
        // returns. If the wrapped paste throws, this line is not reached and the field stays set.
        aEvent.sCopyOperationsJSON = null;

        return eError;
    }

    @Override
    public String getVersion() throws Exception {
        return m_iWrapped.getVersion();
    }

    @Override
    public void setLogLevel(final ELogLevel eLevel) throws Exception {
        m_iWrapped.setLogLevel(eLevel);
    }

    @Override
    public void dispose() throws Exception {
        // The null check turns a repeated dispose into a no-op, and nulling the field means any
        // delegated call after disposal fails instead of reaching a disposed client.
        if (m_iWrapped != null)
            m_iWrapped.dispose();
        m_iWrapped = null;
    }

    // private ----------------------------------------------------------------

    private CalcEngineClientBound2ClipBoard() {
    }

    /**
     * Set only by create.
     */
    private ICalcEngineClient m_iWrapped = null;
}
