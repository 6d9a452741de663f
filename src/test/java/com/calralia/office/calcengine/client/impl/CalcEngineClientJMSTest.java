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
import com.openxchange.office_communication.jms.core.plain.JMSRuntimeStats;
import com.openxchange.office_communication.office.jms.server.CalcEngineJMSServerStandIn;

import ch.qos.logback.classic.Level;
import ch.qos.logback.classic.Logger;
import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.core.read.ListAppender;

import java.util.Properties;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.slf4j.LoggerFactory;

/**
 * Runs CalcEngineClientJMS against the calc engine server stand-in over the embedded broker.
 */
public class CalcEngineClientJMSTest {

    private static final Properties m_lProps = new Properties();

    private CalcEngineJMSServerStandIn m_aServer = null;

    private CalcEngineClientJMS m_aClient = null;

    @BeforeClass
    public static void setUpClass() throws Exception {
        CalcEngineContext.get().setServiceLookup(new SimpleServiceLookup()
            .add(ConfigurationService.class, new PropertiesConfigurationService(m_lProps)));
    }

    @Before
    public void setUp() {
        m_lProps.clear();
    }

    @After
    public void tearDown() throws Exception {
        // JMSRuntimeStats is set through static calls, so it is switched off here to keep one
        // test's setting from reaching the next.
        JMSRuntimeStats.setEnabled(false);
        // A test that disposes its client sets the field to null, so the client is not stopped
        // again here.
        if (m_aClient != null)
            m_aClient.stop();
        if (m_aServer != null)
            m_aServer.stop();
    }

    @Test
    public void testDocumentLifeCycle() throws Exception {
        impl_startServer();
        impl_startClient();

        m_aClient.createDocument("doc-1");

        // The buffer's prior text is kept and the answer is appended after it, as the check for
        // 'before:{' shows.
        final StringBuffer sResult = new StringBuffer("before:");
        assertEquals(ECalcEngineError.E_NONE, m_aClient.executeOperation("doc-1", "{\"name\":\"insertText\"}", sResult));
        assertTrue(sResult.toString(), sResult.toString().startsWith("before:{"));
        assertTrue(sResult.toString(), sResult.toString().contains("\"operationCount\":1"));

        final CalcEngineClipBoardEvent aEvent = new CalcEngineClipBoardEvent();
        aEvent.sClipboardHandle = "clip-1";
        aEvent.sSourceSelectionJSON = "{\"start\":[0,0]}";
        assertEquals(ECalcEngineError.E_NONE, m_aClient.copy("doc-1", aEvent));
        assertTrue(aEvent.sCopyOperationsJSON, aEvent.sCopyOperationsJSON.contains("\"name\":\"copy\""));

        aEvent.sTargetSelectionJSON = "{\"start\":[1,1]}";
        assertEquals(ECalcEngineError.E_NONE, m_aClient.paste("doc-1", aEvent));
        assertTrue(aEvent.sPasteOperationsJSON, aEvent.sPasteOperationsJSON.contains("\"name\":\"paste\""));
        assertTrue(aEvent.sPasteOperationsJSON, aEvent.sPasteOperationsJSON.contains("\"operationCount\":3"));

        m_aClient.destroyDocument("doc-1");
        assertEquals(ECalcEngineError.E_DOCUMENT_LOST, m_aClient.executeOperation("doc-1", "{\"name\":\"x\"}", new StringBuffer()));
        // After destroy, execute and copy report E_DOCUMENT_LOST as return values rather than
        // throwing.
        assertEquals(ECalcEngineError.E_DOCUMENT_LOST, m_aClient.copy("doc-1", aEvent));

        m_aClient.dispose();
        m_aClient = null;
    }

    @Test
    public void testServerFailuresThrow() throws Exception {
        impl_startServer();
        impl_startClient();
        m_aClient.createDocument("doc-2");

        try {
            // A second document under an existing handle is a server error, which the client turns
            // into an exception whose message names E_GENERAL_ERROR.
            m_aClient.createDocument("doc-2");
            fail("a second document under one handle was created");
        } catch (Exception ex) {
            assertTrue(ex.getMessage(), ex.getMessage().contains("E_GENERAL_ERROR"));
        }
        try {
            // Unlike a missing document, an operation the server fails on throws with
            // E_GENERAL_ERROR instead of returning an error code.
            m_aClient.executeOperation("doc-2", "no JSON", new StringBuffer());
            fail("a failed operation reported success");
        } catch (Exception ex) {
            assertTrue(ex.getMessage(), ex.getMessage().contains("E_GENERAL_ERROR"));
        }
    }

    @Test
    public void testTimeoutWithoutServer() throws Exception {
        // A short request timeout; with no server started, every request runs into it.
        m_lProps.setProperty(CalcEngineConfig.PROP_REQUEST_TIMEOUT, "300");
        impl_startClient();

        final long nStart = System.currentTimeMillis();
        assertEquals(ECalcEngineError.E_TIMEOUT, m_aClient.executeOperation("doc-3", "{\"name\":\"x\"}", new StringBuffer()));
        // The 10000 bound lies below the 55000 default request timeout, so passing shows the
        // configured value was applied.
        assertTrue("the configured timeout applies", System.currentTimeMillis() - nStart < 10000);
        try {
            // create, unlike executeOperation, throws on a timeout, with E_TIMEOUT in its message.
            m_aClient.createDocument("doc-3");
            fail("a create without answer did not throw");
        } catch (Exception ex) {
            assertTrue(ex.getMessage(), ex.getMessage().contains("E_TIMEOUT"));
        }
    }

    @Test
    public void testStatisticsLogRequestTimes() throws Exception {
        // Switches on JMS request statistics through the configuration before the client starts.
        m_lProps.setProperty(CalcEngineConfig.PROP_PERFORMANCE_TESTS_JMS_STATISTICS, "true");
        final Logger aLog = (Logger) LoggerFactory.getLogger(JMSRuntimeStats.class);
        final Level aOldLevel = aLog.getLevel();
        // A list appender on the statistics logger collects its messages; the finally block
        // restores the old level and removes the appender.
        final ListAppender<ILoggingEvent> aAppender = new ListAppender<ILoggingEvent>();
        aAppender.start();
        aLog.setLevel(Level.INFO);
        aLog.addAppender(aAppender);
        try {
            impl_startServer();
            impl_startClient();
            m_aClient.createDocument("doc-4");
            m_aClient.executeOperation("doc-4", "{\"name\":\"x\"}", new StringBuffer());

            // The dump interval is set after both requests, so the first dump already holds them;
            // the loop polls every 20 ms for up to 5 seconds.
            JMSRuntimeStats.setAutoDumpIntervalInMS(100);
            final long nEnd = System.currentTimeMillis() + 5000;
            while (aAppender.list.isEmpty() && System.currentTimeMillis() < nEnd)
                Thread.sleep(20);

            // count=2 stands for the two requests sent, the create and the executeOperation.
            assertEquals(1, aAppender.list.size());
            final String sDump = aAppender.list.get(0).getFormattedMessage();
            assertTrue(sDump, sDump.contains("count=2") && sDump.contains("average-ms=") && sDump.contains("max-ms="));
        } finally {
            aLog.detachAppender(aAppender);
            aLog.setLevel(aOldLevel);
        }
    }

    private void impl_startServer() throws Exception {
        m_aServer = new CalcEngineJMSServerStandIn();
        m_aServer.start();
    }

    private void impl_startClient() throws Exception {
        // Builds the client on the configured input queue, so any property for it must be set
        // before this call.
        m_aClient = CalcEngineClientJMS.create(CalcEngineConfig.get().getInQueue());
        m_aClient.start();
    }

}
