/*
 * Checks how CalcEngineConfig turns the host's configuration properties into typed settings. One
 * static Properties object is registered as the ConfigurationService behind CalcEngineContext and
 * cleared before each test. Each test then sets properties and queries the same CalcEngineConfig
 * instance again, so its asserts rely on the config reading the properties at each call. The cases
 * cover defaults, valid and invalid values, and failures signalled by IllegalArgumentException.
 */
package com.calralia.office.calcengine.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.calralia.config.ConfigurationService;
import com.calralia.config.PropertiesConfigurationService;
import com.calralia.server.SimpleServiceLookup;
import com.openxchange.office_communication.configuration.configitems.ELoadBalancerMode;
import com.openxchange.office_communication.configuration.configitems.ELoadBalancerType;

import java.io.File;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Properties;
import java.util.concurrent.Callable;

import org.apache.commons.io.FileUtils;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Tests CalcEngineConfig reading the host's ConfigurationService through CalcEngineContext.
 */
public class CalcEngineConfigTest {

    /**
     * Shared by every test through the service lookup; setUp clears it so no property leaks from
     * one test into the next.
     */
    private static final Properties m_lProps = new Properties();
    /**
     * Chosen as a host that is not this machine, so a server entry with it does not make this
     * machine a server.
     */
    private static final String OTHER_HOST = "192.0.2.1"; // TEST-NET: resolved only, never contacted

    @BeforeClass
    public static void setUpClass() throws Exception {
        CalcEngineContext.get().setServiceLookup(new SimpleServiceLookup()
            .add(ConfigurationService.class, new PropertiesConfigurationService(m_lProps)));
    }

    @Before
    public void setUp() {
        m_lProps.clear();
    }

    @Test
    public void testModeAndDetailMode() throws Exception {
        final CalcEngineConfig aCfg = CalcEngineConfig.get();
        assertEquals(ECalcEngineMode.E_INLINE, aCfg.getDetailMode());
        for (final String sMode : new String[] { "inline", "local", "simulator" }) {
            m_lProps.setProperty("calcengine.mode", sMode);
            // Each of these three mode names gives the same value ECalcEngineMode.fromString
            // returns for it.
            assertEquals(ECalcEngineMode.fromString(sMode, null), aCfg.getDetailMode());
        }
        // A mode name outside the accepted ones yields inline, as an unset mode does.
        m_lProps.setProperty("calcengine.mode", "native");
        assertEquals(ECalcEngineMode.E_INLINE, aCfg.getDetailMode());

        // With only a non-local server configured, http and jms resolve to their client variants:
        // getMode reports plain http while getDetailMode adds the client role.
        m_lProps.setProperty("calcengine.server.1.host", OTHER_HOST);
        m_lProps.setProperty("calcengine.mode", "http");
        assertEquals(ECalcEngineMode.E_HTTP, aCfg.getMode());
        assertEquals(ECalcEngineMode.E_HTTP_CLIENT, aCfg.getDetailMode());
        m_lProps.setProperty("calcengine.mode", "jms");
        assertEquals(ECalcEngineMode.E_JMS_CLIENT, aCfg.getDetailMode());
        // No configured server host is local, so no server number matches this machine.
        assertEquals(CalcEngineConfig.INVALID_SERVER_NUMBER, aCfg.getServerNumberForTHISHost());

        // Adding server 2 as localhost makes this machine that server: the jms detail mode turns
        // to server and the matching number is 2, although server 1 still exists.
        m_lProps.setProperty("calcengine.server.2.host", "localhost");
        assertEquals(ECalcEngineMode.E_JMS_SERVER, aCfg.getDetailMode());
        assertEquals(2, aCfg.getServerNumberForTHISHost());
        m_lProps.setProperty("calcengine.mode", "http");
        assertEquals(ECalcEngineMode.E_HTTP_SERVER, aCfg.getDetailMode());
    }

    @Test
    public void testServers() throws Exception {
        final CalcEngineConfig aCfg = CalcEngineConfig.get();
        assertEquals(0, aCfg.getServerCount());
        m_lProps.setProperty("calcengine.server.1.host", "h1");
        m_lProps.setProperty("calcengine.server.1.port", "8080");
        m_lProps.setProperty("calcengine.server.2.host", "h2");
        // Server 3 is missing, so the count stops at 2 and server 4 is not counted: numbering is
        // read contiguously from 1.
        m_lProps.setProperty("calcengine.server.4.host", "h4");
        assertEquals(2, aCfg.getServerCount());
        assertEquals("h2", aCfg.getServerHost(2));
        assertEquals(8080, aCfg.getServerPort(1));
        // Server 2 has a host but no port, and server 3 does not exist; both lookups throw
        // IllegalArgumentException instead of returning a default.
        impl_assertIllegal(() -> aCfg.getServerPort(2));
        impl_assertIllegal(() -> aCfg.getServerHost(3));
    }

    @Test
    public void testWorkerBin() throws Exception {
        final CalcEngineConfig aCfg = CalcEngineConfig.get();
        m_lProps.setProperty("calcengine.worker.bin", "/some/worker");
        assertEquals("/some/worker", aCfg.getWorkerBin());
        // The explicit property wins; once it is cleared, the config falls back to a properties
        // file in the temp directory.
        m_lProps.clear();

        final File aEnv = new File(System.getProperty("java.io.tmpdir"), "com_calralia_office_calcengine_worker.properties");
        // Any existing file at that path is saved here and written back in the finally block, so
        // the test leaves a real worker setup as it found it.
        final String sSaved = aEnv.isFile() ? FileUtils.readFileToString(aEnv, StandardCharsets.ISO_8859_1) : null;
        final File aJar = File.createTempFile("h1worker", ".jar");
        try {
            final Properties lEnv = new Properties();
            lEnv.setProperty("worker.jar", aJar.getPath());
            try (OutputStream aOut = FileUtils.openOutputStream(aEnv)) {
                lEnv.store(aOut, null);
            }
            assertEquals(aJar.getAbsolutePath(), aCfg.getWorkerBin());

            aEnv.delete();
            // With neither the property nor the file present there is no worker bin, and the call
            // throws.
            impl_assertIllegal(() -> aCfg.getWorkerBin());
        } finally {
            aJar.delete();
            aEnv.delete();
            if (sSaved != null)
                FileUtils.writeStringToFile(aEnv, sSaved, StandardCharsets.ISO_8859_1);
        }
    }

    @Test
    public void testWorkerLimits() throws Exception {
        final CalcEngineConfig aCfg = CalcEngineConfig.get();
        // Defaults with nothing set: 55000 and 20000 for the two timeouts, 2048 MB given in KB, no
        // reserve workers and -1 for the document-count restart trigger.
        assertEquals(55000, aCfg.getRequestTimeout());
        assertEquals(20000, aCfg.getWorkerInitTimeout());
        assertEquals(2048 * 1024, aCfg.getWorkerMaxMemInKB());
        assertEquals(0, aCfg.getWorkerRestartReserveCount());
        assertEquals(-1, aCfg.getWorkerRestartTriggerMaxDocCount());

        m_lProps.setProperty("calcengine.request.timeout", "100");
        m_lProps.setProperty("calcengine.worker.init.timeout", "200");
        m_lProps.setProperty("calcengine.worker.memory.max-mb", "512");
        m_lProps.setProperty("calcengine.worker.restart.reserve-count", "3");
        m_lProps.setProperty("calcengine.worker.restart.trigger.max-doc-count", "50");
        m_lProps.setProperty("calcengine.worker.port_range.min", "4000");
        m_lProps.setProperty("calcengine.worker.port_range.max", "4100");
        assertEquals(100, aCfg.getRequestTimeout());
        assertEquals(200, aCfg.getWorkerInitTimeout());
        // The memory setting is read in MB and returned in KB: 512 becomes 512 * 1024 = 524288.
        assertEquals(512 * 1024, aCfg.getWorkerMaxMemInKB());
        assertEquals(3, aCfg.getWorkerRestartReserveCount());
        assertEquals(50, aCfg.getWorkerRestartTriggerMaxDocCount());
        assertEquals(4000, aCfg.getWorkerPortRangeMin());
        assertEquals(4100, aCfg.getWorkerPortRangeMax());

        m_lProps.setProperty("calcengine.worker.memory.max-mb", "lots");
        // A non-numeric memory value falls back to the 2048 MB default instead of throwing.
        assertEquals(2048 * 1024, aCfg.getWorkerMaxMemInKB());
        m_lProps.setProperty("calcengine.request.timeout", "-1");
        m_lProps.setProperty("calcengine.worker.init.timeout", "-1");
        // Negative timeouts, unlike a bad memory value, are rejected with
        // IllegalArgumentException.
        impl_assertIllegal(() -> aCfg.getRequestTimeout());
        impl_assertIllegal(() -> aCfg.getWorkerInitTimeout());
    }

    @Test
    public void testPathsQueueAndLoadBalancer() throws Exception {
        final CalcEngineConfig aCfg = CalcEngineConfig.get();
        assertFalse(aCfg.isRecordingOn());
        assertFalse(aCfg.isRestoreDocumentsEnabled());
        assertEquals("calcengine_in", aCfg.getInQueue());
        assertEquals(ELoadBalancerMode.E_ROUND_ROBIN, aCfg.getLoadBalancerMode());
        assertEquals(ELoadBalancerType.E_SERVER_DYNAMIC_ROUTER, aCfg.getLoadBalancerType());

        m_lProps.setProperty("calcengine.recording-path", "/rec");
        m_lProps.setProperty("calcengine.restore-documents.path", "${sys:java.io.tmpdir}/restore");
        m_lProps.setProperty("calcengine.queue.in", "q1");
        m_lProps.setProperty("calcengine.load-balancer.mode", "no-such-mode");
        m_lProps.setProperty("calcengine.load-balancer.type", "no-such-type");
        assertTrue(aCfg.isRecordingOn());
        assertEquals("/rec", aCfg.getRecordingPath());
        assertTrue(aCfg.isRestoreDocumentsEnabled());
        // The ${sys:java.io.tmpdir} placeholder in the restore path is replaced by that system
        // property's value.
        assertEquals(System.getProperty("java.io.tmpdir") + "/restore", aCfg.getRestoreDocumentsPath());
        assertEquals("q1", aCfg.getInQueue());
        // Unknown load balancer mode and type names give null, not the defaults asserted above.
        assertNull(aCfg.getLoadBalancerMode());
        assertNull(aCfg.getLoadBalancerType());
    }

    @Test
    public void testFlags() throws Exception {
        final CalcEngineConfig aCfg = CalcEngineConfig.get();
        assertFalse(aCfg.isSimulatorOn());
        assertFalse(aCfg.isPerformanceMeasurementOn());
        assertFalse(aCfg.isJmsStatisticsEnabled());
        // Boolean flags are read without regard to case: TRUE, true and True all switch them on.
        m_lProps.setProperty("calcengine.simulator", "TRUE");
        m_lProps.setProperty("calcengine.performance-tests", "true");
        m_lProps.setProperty("calcengine.performance-tests.jms-statistics", "True");
        assertTrue(aCfg.isSimulatorOn());
        assertTrue(aCfg.isPerformanceMeasurementOn());
        assertTrue(aCfg.isJmsStatisticsEnabled());
    }

    /**
     * Runs aCall and fails the test unless it throws IllegalArgumentException; any other exception
     * propagates and fails the test as well.
     */
    private static void impl_assertIllegal(final Callable<?> aCall) throws Exception {
        try {
            aCall.call();
            fail("IllegalArgumentException expected");
        } catch (final IllegalArgumentException ex) {
            // expected
        }
    }
}
