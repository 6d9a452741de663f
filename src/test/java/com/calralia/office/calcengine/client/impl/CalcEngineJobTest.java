/*
 * Drives a CalcEngineJob the way a job pool would. activate starts a worker process from the jar
 * on a free port, validate checks it, each execute call runs one operation on the handle "doc1",
 * and deactivate stops the worker. A static Properties object backs the ConfigurationService set
 * into CalcEngineContext once, before any test; it turns on the simulator and sets a worker start
 * timeout. The first test walks create, execute, restore, copy, paste and destroy. The second
 * gives activate a worker that never reports its start and a port that drops every connection on
 * shutdown, and still expects no child process to remain.
 */
package com.calralia.office.calcengine.client.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.calralia.config.ConfigurationService;
import com.calralia.config.PropertiesConfigurationService;
import com.calralia.office.calcengine.client.CalcEngineClipBoardEvent;
import com.calralia.office.calcengine.client.CalcEngineContext;
import com.calralia.office.calcengine.client.ECalcEngineError;
import com.calralia.office.calcengine.worker.TestWorkerProcess;
import com.calralia.office.tools.jobpool.JobArguments;
import com.calralia.office.tools.jobpool.JobEnvironment;
import com.calralia.office.tools.jobpool.JobResults;
import com.calralia.server.SimpleServiceLookup;
import com.sun.jersey.api.client.ClientHandlerException;

import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.Properties;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * CalcEngineJob driven as a job pool drives it, on the built worker jar.
 */
public class CalcEngineJobTest {

    /**
     * Shared by both tests through the ConfigurationService installed below, so a value one test
     * changes stays changed for the next unless it is put back; that is why the second test resets
     * the timeout in its finally block.
     */
    static final Properties CONFIG = new Properties();

    @BeforeClass
    public static void playHost() {
        CONFIG.setProperty("calcengine.simulator", "true");
        // Start timeout the job reads during activate; the second test shows it bounds how long
        // activate waits before giving up with "Worker not started in time.".
        CONFIG.setProperty("calcengine.worker.init.timeout", "30000");
        CalcEngineContext.get().setServiceLookup(
            new SimpleServiceLookup().add(ConfigurationService.class, new PropertiesConfigurationService(CONFIG)));
    }

    /**
     * Wraps one job call: every call names an operation and the fixed handle "doc1", and adds one
     * extra argument only when sKey is not null. It passes the job a null first argument and
     * returns the JobResults the job filled in. Job errors show up either in RESULT_ERROR_STATE or
     * as thrown exceptions, and the tests check both.
     */
    static JobResults execute(final CalcEngineJob aJob, final String sOperation, final String sKey, final Object aValue) throws Exception {
        final JobArguments lArguments = new JobArguments();
        lArguments.set(CalcEngineJob.ARG_OPERATION, sOperation);
        lArguments.set(CalcEngineJob.ARG_DOCUMENT_HANDLE, "doc1");
        if (sKey != null)
            lArguments.set(sKey, aValue);
        final JobResults lResults = new JobResults();
        aJob.execute(null, lArguments, lResults);
        return lResults;
    }

    @Test
    public void jobStartsDrivesAndStopsItsWorker() throws Exception {
        final JobEnvironment aEnv = new JobEnvironment();
        aEnv.set(CalcEngineJob.ENV_WORKERBIN, TestWorkerProcess.JAR);
        aEnv.set(CalcEngineJob.ENV_PORT, TestWorkerProcess.freePort());
        final CalcEngineJob aJob = new CalcEngineJob();
        // An older worker is already listening on the port, and activate has to shut it down
        // before starting its own. The assertion expects that old process to exit with 0 within
        // 10000 ms. Leaving the try block forcibly destroys it if it is still there.
        try (TestWorkerProcess aOld = TestWorkerProcess.start(aEnv.get(CalcEngineJob.ENV_PORT, 0))) {
            aJob.activate(aEnv);
            assertEquals("an old worker on the port is shut down first", 0, aOld.waitForExit(10000));
        }
        try {
            aJob.validate(aEnv);
            // SIMULATION_MODE must be true once the job is activated with calcengine.simulator set
            // in CONFIG.
            assertTrue(CalcEngineJob.SIMULATION_MODE);
            execute(aJob, CalcEngineJob.OP_CREATE_DOCUMENT, null, null);
            // A list of one operation must come back with "operationCount":1 in the execution
            // result string.
            JobResults lResults = execute(aJob, CalcEngineJob.OP_EXECUTE_OPERATION, CalcEngineJob.ARG_OPERATIONLIST, "{\"operations\":[{\"name\":\"a\"}]}");
            assertEquals(ECalcEngineError.E_NONE, lResults.get(CalcEngineJob.RESULT_ERROR_STATE));
            assertTrue(((String) lResults.get(CalcEngineJob.RESULT_4_EXECUTION)).contains("\"operationCount\":1"));

            // Restore takes its operation lists as a String array rather than one string. The
            // simulating worker accepts it, while WorkerMainTest shows a native worker refusing
            // restore.
            lResults = execute(aJob, CalcEngineJob.OP_RESTORE_DOCUMENT, CalcEngineJob.ARG_OPERATIONLIST, new String[] { "{\"operations\":[]}", "{\"operations\":[]}" });
            assertEquals("restored by the simulating worker (-s)", ECalcEngineError.E_NONE, lResults.get(CalcEngineJob.RESULT_ERROR_STATE));

            final CalcEngineClipBoardEvent aEvent = new CalcEngineClipBoardEvent();
            aEvent.sClipboardHandle = "cb1";
            aEvent.sSourceSelectionJSON = "{\"start\":[1,1]}";
            // Copy and paste reuse one event object. Copy fills sCopyOperationsJSON from the
            // source selection [1,1], and paste, given that filled event back, returns operations
            // that still carry [1,1].
            lResults = execute(aJob, CalcEngineJob.OP_COPY, CalcEngineJob.ARG_CLIPBOARD_EVENT, aEvent);
            assertTrue(((CalcEngineClipBoardEvent) lResults.get(CalcEngineJob.RESULT_CLIPBOARD_EVENT)).sCopyOperationsJSON.contains("[1,1]"));
            lResults = execute(aJob, CalcEngineJob.OP_PASTE, CalcEngineJob.ARG_CLIPBOARD_EVENT, aEvent);
            assertTrue(((CalcEngineClipBoardEvent) lResults.get(CalcEngineJob.RESULT_CLIPBOARD_EVENT)).sPasteOperationsJSON.contains("[1,1]"));

            // After destroy the handle is unknown, so a later execute reports E_DOCUMENT_LOST in
            // the results instead of throwing.
            execute(aJob, CalcEngineJob.OP_DESTROY_DOCUMENT, null, null);
            lResults = execute(aJob, CalcEngineJob.OP_EXECUTE_OPERATION, CalcEngineJob.ARG_OPERATIONLIST, "{}");
            assertEquals(ECalcEngineError.E_DOCUMENT_LOST, lResults.get(CalcEngineJob.RESULT_ERROR_STATE));
            try {
                // getVersion is not run through execute and throws UnsupportedOperationException;
                // the fail line is reached only if nothing is thrown.
                execute(aJob, CalcEngineJob.OP_GET_VERSION, null, null);
                fail("getVersion is no job operation");
            } catch (UnsupportedOperationException exExpected) {
            }
        } finally {
            // In finally so the worker is stopped even when an assertion above fails.
            aJob.deactivate(aEnv);
        }
        // Counts the live child processes of the test JVM; zero means both the job's worker and
        // the old one are gone.
        assertEquals(0, ProcessHandle.current().children().filter(ProcessHandle::isAlive).count());
        try {
            // With the worker gone, validate must throw with a message containing "not alive".
            aJob.validate(aEnv);
            fail("the worker is gone");
        } catch (Exception exExpected) {
            assertTrue(exExpected.getMessage().contains("not alive"));
        }
    }

    @Test
    public void workerThatNeverStartsFailsActivateInTime() throws Exception {
        // A shell script that only sleeps 60 seconds never prints the start line the job waits
        // for.
        final File aBin = Files.createTempFile("silent-worker", ".sh").toFile();
        Files.write(aBin.toPath(), "#!/bin/sh\nexec sleep 60\n".getBytes());
        assertTrue(aBin.setExecutable(true));
        // Lowered to 1500 so activate gives up quickly; the finally block puts back 30000 for the
        // other test.
        CONFIG.setProperty("calcengine.worker.init.timeout", "1500");
        final JobEnvironment aEnv = new JobEnvironment();
        aEnv.set(CalcEngineJob.ENV_WORKERBIN, aBin.getPath());
        aEnv.set(CalcEngineJob.ENV_PORT, TestWorkerProcess.freePort());
        final CalcEngineJob aJob = new CalcEngineJob();
        try {
            aJob.activate(aEnv);
            fail("nothing printed the start line");
        } catch (Exception exExpected) {
            assertEquals("Worker not started in time.", exExpected.getMessage());
        } finally {
            CONFIG.setProperty("calcengine.worker.init.timeout", "30000");
            aBin.delete();
        }
        // the port drops every connection, so the shutdown fails: the worker is killed all the same
        try (ServerSocket aDropping = new ServerSocket(aEnv.get(CalcEngineJob.ENV_PORT, 0))) {
            // Accepts every connection and closes it at once, so the shutdown request gets no
            // answer. Closing the ServerSocket at the end of the try makes accept throw
            // IOException, which ends the thread.
            new Thread(() -> {
                try {
                    while (true)
                        aDropping.accept().close();
                } catch (IOException exClosed) {
                }
            }).start();
            // Must throw ClientHandlerException from the dropped connection; the test passes only
            // through that catch.
            aJob.deactivate(aEnv);
            fail("the failed shutdown was not reported");
        } catch (ClientHandlerException exExpected) {
        }
        // The sleeping script's process must be gone even though the shutdown request failed.
        assertEquals(0, ProcessHandle.current().children().filter(ProcessHandle::isAlive).count());
    }
}
