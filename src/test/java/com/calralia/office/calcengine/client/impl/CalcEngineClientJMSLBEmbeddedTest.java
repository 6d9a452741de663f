package com.calralia.office.calcengine.client.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.calralia.config.ConfigurationService;
import com.calralia.config.PropertiesConfigurationService;
import com.calralia.office.calcengine.client.CalcEngineClipBoardEvent;
import com.calralia.office.calcengine.client.CalcEngineConfig;
import com.calralia.office.calcengine.client.CalcEngineContext;
import com.calralia.office.calcengine.client.ECalcEngineError;
import com.calralia.server.SimpleServiceLookup;
import com.openxchange.office_communication.jms.core.plain.JMSClientBase;
import com.openxchange.office_communication.office.jms.server.CalcEngineJMSServerStandIn;

import java.net.ServerSocket;
import java.util.Properties;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Runs CalcEngineClientJMSLBEmbedded, routed per document, against the calc engine server
 * stand-in over the embedded broker.
 */
public class CalcEngineClientJMSLBEmbeddedTest {

    private static final Properties m_lProps = new Properties();

    /**
     * Stays null in tests that start no server; tearDown stops it only when set.
     */
    private CalcEngineJMSServerStandIn m_aServer = null;

    private CalcEngineClientJMSLBEmbedded m_aClient = null;

    @BeforeClass
    public static void setUpClass() throws Exception {
        CalcEngineContext.get().setServiceLookup(new SimpleServiceLookup()
            .add(ConfigurationService.class, new PropertiesConfigurationService(m_lProps)));
    }

    @Before
    public void setUp() throws Exception {
        m_lProps.clear();
        // Must come after the clear, which would otherwise remove it; each test runs on this
        // queue.
        m_lProps.setProperty(CalcEngineConfig.PROP_QUEUE_IN, "calcengine_lb_test");
        m_aClient = CalcEngineClientJMSLBEmbedded.create();
        m_aClient.start();
    }

    @After
    public void tearDown() throws Exception {
        // Removes a broker URL override a test may have set, so later clients reach the embedded
        // broker again.
        System.clearProperty(JMSClientBase.PROP_BROKER_URL);
        m_aClient.stop();
        if (m_aServer != null)
            m_aServer.stop();
    }

    @Test
    public void testDocumentLifeCycleRouted() throws Exception {
        impl_startServer();
        m_aClient.createDocument("doc-1");

        final StringBuffer sResult = new StringBuffer();
        assertEquals(ECalcEngineError.E_NONE, m_aClient.executeOperation("doc-1", "{\"name\":\"insertText\"}", sResult));
        assertTrue(sResult.toString(), sResult.toString().contains("\"operationCount\":1"));

        final CalcEngineClipBoardEvent aEvent = new CalcEngineClipBoardEvent();
        aEvent.sClipboardHandle = "clip-1";
        aEvent.sSourceSelectionJSON = "{\"start\":[0,0]}";
        aEvent.sTargetSelectionJSON = "{\"start\":[1,1]}";
        assertEquals(ECalcEngineError.E_NONE, m_aClient.copy("doc-1", aEvent));
        assertTrue(aEvent.sCopyOperationsJSON, aEvent.sCopyOperationsJSON.contains("\"name\":\"copy\""));
        assertEquals(ECalcEngineError.E_NONE, m_aClient.paste("doc-1", aEvent));
        assertTrue(aEvent.sPasteOperationsJSON, aEvent.sPasteOperationsJSON.contains("\"operationCount\":3"));

        m_aClient.destroyDocument("doc-1");
        // After destroy, both execute and paste report E_DOCUMENT_LOST as return values.
        assertEquals(ECalcEngineError.E_DOCUMENT_LOST, m_aClient.executeOperation("doc-1", "{\"name\":\"x\"}", new StringBuffer()));
        assertEquals(ECalcEngineError.E_DOCUMENT_LOST, m_aClient.paste("doc-1", aEvent));
    }

    @Test
    public void testStopForgetsChannels() throws Exception {
        // a channel whose start failed is not kept: once the broker is back, the route works
        try (ServerSocket aSocket = new ServerSocket(0)) {
            System.setProperty(JMSClientBase.PROP_BROKER_URL, "tcp://localhost:" + aSocket.getLocalPort());
        }
        try {
            // The first create on this route cannot start its channel and throws.
            m_aClient.createDocument("doc-2");
            fail("the broker was unreachable");
        } catch (Exception exExpected) {
        }
        System.clearProperty(JMSClientBase.PROP_BROKER_URL);

        impl_startServer();
        // Clearing the override before this create lets the new channel reach the embedded broker.
        m_aClient.createDocument("doc-2");
        m_aClient.stop();

        // the stopped channel is gone: the next call opens a fresh one on the same route
        final StringBuffer sResult = new StringBuffer();
        // The document created before stop is still known to the server, so the operation succeeds
        // through the new channel.
        assertEquals(ECalcEngineError.E_NONE, m_aClient.executeOperation("doc-2", "{\"name\":\"x\"}", sResult));
        assertTrue(sResult.toString(), sResult.toString().contains("\"operationCount\":1"));
    }

    @Test
    public void testTimeoutWithoutServer() throws Exception {
        m_lProps.setProperty(CalcEngineConfig.PROP_REQUEST_TIMEOUT, "300");
        // No server listens on the queue, so the request waits out the configured timeout of 300
        // and returns E_TIMEOUT instead of throwing.
        assertEquals(ECalcEngineError.E_TIMEOUT, m_aClient.executeOperation("doc-3", "{\"name\":\"x\"}", new StringBuffer()));
    }

    /**
     * Keeps the started server in the field so tearDown can stop it.
     */
    private void impl_startServer() throws Exception {
        m_aServer = new CalcEngineJMSServerStandIn();
        m_aServer.start();
    }

}
