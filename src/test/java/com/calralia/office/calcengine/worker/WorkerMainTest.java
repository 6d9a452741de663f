/*
 * Starts the worker jar as a real process with different command-line options, then checks its
 * HTTP answers, printed output and exit codes. Each test builds its worker through
 * TestWorkerProcess and sends requests to /calcengine/<handle> or /calcengine/internal/... paths.
 * Each test relies on close to kill any worker still running. The tests cover the native worker's
 * endpoints, the simulator (-s), auto-restore from a cache folder (-arp), request logging (-d),
 * the exit codes for help, a taken port and a missing port, and the memory watch dog.
 */
package com.calralia.office.calcengine.worker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.openxchange.office_communication.tools.common.SerializationUtils;

import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;

import org.junit.Test;

/**
 * The worker program as README starts it: java -jar calcengine-worker.jar -p PORT ...
 */
public class WorkerMainTest {

    /**
     * Request body whose payload is itself a JSON string holding one setCellContents operation at
     * [0,0]; the inner quotes are escaped once for JSON and again for Java.
     */
    static final String OPS = "{\"payload\":\"{\\\"operations\\\":[{\\\"name\\\":\\\"setCellContents\\\",\\\"start\\\":[0,0]}]}\"}";

    @Test
    public void nativeWorkerServesEveryEndpoint() throws Exception {
        try (TestWorkerProcess aWorker = TestWorkerProcess.start(TestWorkerProcess.freePort())) {
            // GET on doc1 comes first; the executes on doc1 below succeed after it, while execute
            // on the never-requested handle "unknown" reports E_DOCUMENT_LOST.
            assertEquals("200 {\"error\":\"E_NONE\"}", aWorker.http("GET", "doc1", null));
            final String sResult = aWorker.http("POST", "doc1/execute", OPS);
            // The operation count sits inside a string payload, so its quotes come back escaped as
            // \".
            assertTrue(sResult, sResult.startsWith("200 ") && sResult.contains("E_NONE") && sResult.contains("operationCount\\\":1"));
            assertTrue(sResult, sResult.contains("setCellContents"));
            assertTrue(aWorker.http("POST", "unknown/execute", OPS).contains("E_DOCUMENT_LOST"));
            // %20 decodes to a blank handle. The worker answers it with 500, E_GENERAL_ERROR and
            // "invalid handle", not with E_DOCUMENT_LOST.
            final String sBlank = aWorker.http("POST", "%20/execute", OPS);
            assertTrue(sBlank, sBlank.startsWith("500 ") && sBlank.contains("E_GENERAL_ERROR") && sBlank.contains("invalid handle"));

            // Copy takes the source selection as a string inside clipboard-event and answers with
            // copy-operations that mention sourceSelection.
            final String sCopy = aWorker.http("POST", "doc1/copy",
                "{\"clipboard-event\":{\"clipboard-handle\":\"cb1\",\"source-selection\":\"{\\\"start\\\":[0,0]}\"}}");
            assertTrue(sCopy, sCopy.startsWith("200 ") && sCopy.contains("copy-operations") && sCopy.contains("sourceSelection"));
            // Paste takes copy-operations and echoes their content ("copied") in paste-operations.
            final String sPaste = aWorker.http("POST", "doc1/paste",
                "{\"clipboard-event\":{\"clipboard-handle\":\"cb1\",\"copy-operations\":\"{\\\"copied\\\":1}\"}}");
            assertTrue(sPaste, sPaste.startsWith("200 ") && sPaste.contains("paste-operations") && sPaste.contains("copied"));

            // The native worker refuses restore with 500; the simulator test below shows restore
            // succeeding.
            final String sRestore = aWorker.http("POST", "doc1/restore", OPS);
            assertTrue(sRestore, sRestore.startsWith("500 ") && sRestore.contains("Restore from outside not supported"));

            assertEquals("200 {\"error\":\"E_NONE\"}", aWorker.http("DELETE", "doc1", null));
            assertTrue(aWorker.http("POST", "doc1/execute", OPS).contains("E_DOCUMENT_LOST"));

            // Raising the level to E_DEBUG makes the next execute log its doc-handle, which
            // waitForOutput picks up. An unknown level such as LOUD gets 400.
            assertTrue(aWorker.http("POST", "internal/setloglevel", "{\"payload\":\"{\\\"log-level\\\":\\\"E_DEBUG\\\"}\"}").startsWith("200 "));
            aWorker.http("GET", "doc2", null);
            aWorker.http("POST", "doc2/execute", OPS);
            assertTrue(aWorker.waitForOutput("CalcEngineNativeWrapper - execute [doc-handle=doc2", 5000));
            assertTrue(aWorker.http("POST", "internal/setloglevel", "{\"payload\":\"{\\\"log-level\\\":\\\"LOUD\\\"}\"}").startsWith("400 "));

            // After shutdown the worker still answers isalive, but with 503, and then exits with
            // 0.
            assertTrue(aWorker.http("POST", "internal/isalive", null).startsWith("200 "));
            assertTrue(aWorker.http("POST", "internal/shutdown", null).startsWith("200 "));
            assertTrue(aWorker.http("POST", "internal/isalive", null).startsWith("503 "));
            assertEquals(0, aWorker.waitForExit(10000));
        }
    }

    @Test
    public void simulatorRestoresFromPagesAndKillEndsAtOnce() throws Exception {
        // -s runs the simulator, which says so in its startup output.
        try (TestWorkerProcess aWorker = TestWorkerProcess.start(TestWorkerProcess.freePort(), "-s")) {
            assertTrue(aWorker.output().contains("simulation mode"));
            // Restore adds operations rather than replacing them: two restores of one operation
            // each, plus one execute, give operationCount 3.
            assertEquals("200 {\"error\":\"E_NONE\"}", aWorker.http("POST", "doc1/restore", OPS));
            assertEquals("200 {\"error\":\"E_NONE\"}", aWorker.http("POST", "doc1/restore", OPS));
            assertTrue(aWorker.http("POST", "doc1/execute", OPS).contains("operationCount\\\":3"));
            // Kill may drop the connection before answering, so an IOException is allowed.
            try {
                aWorker.http("POST", "internal/kill", null);
            } catch (java.io.IOException exGone) {
                // the worker may go before it answers
            }
            // A process exit code keeps only the low byte, so the expected 666 reads as 666 & 0xFF
            // = 666 - 2*256 = 154.
            assertEquals(666 & 0xFF, aWorker.waitForExit(5000));
        }
    }

    @Test
    public void autoRestoreReplaysCachedOperationsAfterRestart() throws Exception {
        // Cache folder handed to -arp; both workers below use it and the same port.
        final File aDir = Files.createTempDirectory("ce-arp").toFile();
        final int nPort = TestWorkerProcess.freePort();
        try (TestWorkerProcess aWorker = TestWorkerProcess.start(nPort, "-arp", aDir.getPath())) {
            aWorker.http("GET", "doc1", null);
            aWorker.http("POST", "doc1/execute", OPS);
            // A normal shutdown leaves doc1's cached operations on disk.
            aWorker.http("POST", "internal/shutdown", null);
            assertEquals(0, aWorker.waitForExit(10000));
        }
        // Each worker keeps its cache in a subfolder named after its port, e.g.
        // ce-worker-local-8080.
        final File aScope = new File(aDir, "ce-worker-local-" + nPort);
        try (TestWorkerProcess aWorker = TestWorkerProcess.start(nPort, "-arp", aDir.getPath())) {
            // No GET is sent. The restarted worker rebuilds doc1 from the cache with its one
            // operation, and this execute brings the count to 2.
            final String sResult = aWorker.http("POST", "doc1/execute", OPS);
            assertTrue(sResult, sResult.contains("E_NONE") && sResult.contains("operationCount\\\":2"));
            // One cache file for doc1, which DELETE removes.
            assertEquals(1, aScope.list().length);
            aWorker.http("DELETE", "doc1", null);
            assertEquals(0, aScope.list().length);

            // a cache that can't be read, or that holds an empty operation, leaves no half-built document
            Files.writeString(new File(aScope, "doc2.data").toPath(), "no cache");
            Files.writeString(new File(aScope, "doc3.data").toPath(), SerializationUtils.mapObject2String(new ArrayList<String>(Arrays.asList(""))));
            // Each handle is asked twice, and the second answer must still be E_DOCUMENT_LOST.
            for (final String sLost : new String[] { "doc2", "doc3", "doc2", "doc3" })
                assertEquals(sLost, "200 {\"error\":\"E_DOCUMENT_LOST\"}", aWorker.http("POST", sLost + "/execute", OPS));
        }
    }

    @Test
    public void debugModeLogsEachRequestAndResponse() throws Exception {
        // -d logs a request line and a response line for each call. The response line is awaited
        // first; once it appears, the request line is expected to be present too.
        try (TestWorkerProcess aWorker = TestWorkerProcess.start(TestWorkerProcess.freePort(), "-d")) {
            aWorker.http("GET", "doc1", null);
            assertTrue(aWorker.waitForOutput("response : GET /calcengine/doc1 -> 200", 5000));
            assertTrue(aWorker.output().contains("request : GET /calcengine/doc1"));
        }
    }

    @Test
    public void exitCodesTellHelpUsedPortAndMissingPort() throws Exception {
        // Built with the constructor, not start, because these workers never print the start line.
        // -h exits with 2 after printing usage that includes --auto-restore-path.
        try (TestWorkerProcess aHelp = new TestWorkerProcess(Collections.emptyList(), "-h")) {
            assertEquals(2, aHelp.waitForExit(20000));
            assertTrue(aHelp.output().contains("--auto-restore-path"));
        }
        // A port the test has already bound makes the worker exit with 3.
        try (ServerSocket aUsed = new ServerSocket(0);
             TestWorkerProcess aWorker = new TestWorkerProcess(Collections.emptyList(), "-p", Integer.toString(aUsed.getLocalPort()))) {
            assertEquals(3, aWorker.waitForExit(20000));
        }
        // -s without -p, so no port is given, exits with 1.
        try (TestWorkerProcess aWorker = new TestWorkerProcess(Collections.emptyList(), "-s")) {
            assertEquals(1, aWorker.waitForExit(20000));
        }
    }

    @Test
    public void memoryWatchDogEndsWorkerAboveItsLimit() throws Exception {
        // Without the memory property, the worker says its watch dog will not be started.
        try (TestWorkerProcess aFree = TestWorkerProcess.start(TestWorkerProcess.freePort())) {
            assertTrue(aFree.output().contains("Watch dog will not be started"));
        }
        final String sPort = Integer.toString(TestWorkerProcess.freePort());
        // A 1 MB limit set as a JVM property, which a running JVM surely exceeds. The watch dog
        // then ends the worker with 255 within one poll period plus 20000 ms.
        try (TestWorkerProcess aWorker = new TestWorkerProcess(Arrays.asList("-Dcalcengine.worker.memory.max-mb=1"), "-p", sPort)) {
            assertTrue(aWorker.waitForOutput("watch for mem limit '1' MB", 20000));
            assertEquals(255, aWorker.waitForExit(MemoryWatchDog.POLL_TIME_IN_MS + 20000));
            assertTrue(aWorker.output().contains("violates configured memory limit"));
            assertFalse(aWorker.m_aProcess.isAlive());
        }
    }
}
