/*
 * Exercises the HTTP client end to end against a separate worker process on a free port, and tests
 * the clipboard wrapper around a native client. The class setup registers an empty property set as
 * configuration, so every setting read here is a default.
 */
package com.calralia.office.calcengine.client.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.calralia.config.ConfigurationService;
import com.calralia.config.PropertiesConfigurationService;
import com.calralia.office.calcengine.client.CalcEngineClipBoardEvent;
import com.calralia.office.calcengine.client.CalcEngineContext;
import com.calralia.office.calcengine.client.CalcEngineDescriptor;
import com.calralia.office.calcengine.client.ECalcEngineError;
import com.calralia.office.calcengine.client.ECalcEngineMode;
import com.calralia.office.calcengine.client.CalcEngineClientFactory;
import com.calralia.office.calcengine.client.ICalcEngineClient;
import com.calralia.office.calcengine.worker.TestWorkerProcess;
import com.calralia.office.tools.logging.ELogLevel;
import com.calralia.server.SimpleServiceLookup;

import java.util.Properties;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * CalcEngineClientHTTP against a running worker, and the clipboard wrapper around a client.
 */
public class CalcEngineClientHTTPTest {

    @BeforeClass
    public static void playHost() {
        CalcEngineContext.get().setServiceLookup(
            new SimpleServiceLookup().add(ConfigurationService.class, new PropertiesConfigurationService(new Properties())));
    }

    /**
     * Builds a descriptor for the simple HTTP client mode with an explicit host and port; the cast
     * relies on getDirect returning a CalcEngineClientHTTP for that mode.
     */
    static CalcEngineClientHTTP connect(final int nPort) throws Exception {
        final CalcEngineDescriptor aDesc = new CalcEngineDescriptor();
        aDesc.m_eMode = ECalcEngineMode.E_HTTP_CLIENT_SIMPLE;
        aDesc.m_sHost = "localhost";
        aDesc.m_nPort = nPort;
        return (CalcEngineClientHTTP) CalcEngineClientFactory.getDirect(aDesc);
    }

    @Test
    public void httpClientReachesEveryWorkerEndpoint() throws Exception {
        try (TestWorkerProcess aWorker = TestWorkerProcess.start(TestWorkerProcess.freePort())) {
            final CalcEngineClientHTTP aClient = connect(aWorker.m_nPort);
            assertEquals(CalcEngineClientHTTP.EAliveState.E_YES, aClient.isAlive());
            aClient.setLogLevel(ELogLevel.E_INFO);
            aClient.createDocument("doc1");
            // The buffer starts with other text, and the later check that it begins with '{' shows
            // this client replaces the content rather than appending to it.
            final StringBuffer sResult = new StringBuffer("old");
            assertEquals(ECalcEngineError.E_NONE, aClient.executeOperation("doc1", "{\"operations\":[{\"name\":\"a\"}]}", sResult));
            assertTrue(sResult.toString(), sResult.toString().startsWith("{") && sResult.toString().contains("\"operationCount\":1"));
            // An operation on a document that was never created reports E_DOCUMENT_LOST as a
            // return value, not as an exception.
            assertEquals(ECalcEngineError.E_DOCUMENT_LOST, aClient.executeOperation("doc2", "{}", sResult));

            final CalcEngineClipBoardEvent aEvent = new CalcEngineClipBoardEvent();
            aEvent.sClipboardHandle = "cb1";
            aEvent.sSourceSelectionJSON = "{\"start\":[2,3]}";
            assertEquals(ECalcEngineError.E_NONE, aClient.copy("doc1", aEvent));
            // Copy fills sCopyOperationsJSON from the source selection; paste then builds paste
            // operations that include the copied ones.
            assertTrue(aEvent.sCopyOperationsJSON.contains("[2,3]"));
            assertEquals(ECalcEngineError.E_NONE, aClient.paste("doc1", aEvent));
            assertTrue(aEvent.sPasteOperationsJSON.contains("copyOperations"));
            try {
                aClient.restoreDocument("doc1", "{}");
                fail("the native worker restores by itself only");
            } catch (Exception exExpected) {
                // restoreDocument, unlike the calls above, throws when the worker answers with an
                // error status, and the message carries that status.
                assertEquals("Failed with status : 500", exExpected.getMessage());
            }
            assertEquals("", aClient.getVersion());
            aClient.destroyDocument("doc1");
            assertEquals(ECalcEngineError.E_DOCUMENT_LOST, aClient.executeOperation("doc1", "{}", sResult));
            aClient.dispose();

            // shutdown asks the worker to stop and it exits with code 0; afterwards isAlive
            // reports E_NO instead of failing.
            assertTrue(aClient.shutdown());
            assertEquals(0, aWorker.waitForExit(10000));
            assertEquals(CalcEngineClientHTTP.EAliveState.E_NO, aClient.isAlive());
        }
        try (TestWorkerProcess aWorker = TestWorkerProcess.start(TestWorkerProcess.freePort())) {
            connect(aWorker.m_nPort).kill();
            // kill makes the worker exit with status 666; a process exit code keeps only its low 8
            // bits, so 666 & 0xFF = 154 is expected.
            assertEquals(666 & 0xFF, aWorker.waitForExit(5000));
        }
    }

    @Test
    public void clipBoardWrapperPastesWhatTheUserCopied() throws Exception {
        // The wrapper keeps copied events on a clipboard per user session, keyed by clipboard
        // handle, so a later paste into another document finds them.
        final ICalcEngineClient iClient = CalcEngineClientBound2ClipBoard.create(CalcEngineClientNative.create());
        iClient.createDocument("source");
        iClient.createDocument("target");

        final CalcEngineClipBoardEvent aCopy = new CalcEngineClipBoardEvent();
        aCopy.sUserSession = "user-1";
        aCopy.sClipboardHandle = "cb1";
        aCopy.sSourceSelectionJSON = "{\"start\":[4,5]}";
        assertEquals(ECalcEngineError.E_NONE, iClient.copy("source", aCopy));
        // The clipboard holds the very event object passed to copy, as the identity check shows.
        assertTrue(com.calralia.office.calcengine.client.CalcEngineClipBoard.forUser("user-1").getData("cb1") == aCopy);

        final CalcEngineClipBoardEvent aPaste = new CalcEngineClipBoardEvent();
        aPaste.sUserSession = "user-1";
        aPaste.sClipboardHandle = "cb1";
        aPaste.sTargetSelectionJSON = "{\"start\":[9,9]}";
        assertEquals(ECalcEngineError.E_NONE, iClient.paste("target", aPaste));
        // The paste result combines the source selection of the stored copy event with the paste's
        // own target selection.
        assertTrue(aPaste.sPasteOperationsJSON, aPaste.sPasteOperationsJSON.contains("[4,5]") && aPaste.sPasteOperationsJSON.contains("[9,9]"));
        assertEquals(null, aPaste.sCopyOperationsJSON);
        iClient.dispose();
    }
}
