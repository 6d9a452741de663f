/*
 * Runs a calc engine round trip without a hosting server. main first puts a ServiceLookup with a
 * properties-backed ConfigurationService into CalcEngineContext, then picks one of two paths.
 * runJob starts a worker process through CalcEngineJob on a free port and creates and fills
 * "source" through job calls. It then reaches the same worker over HTTP through the clipboard
 * wrapper. runOverJMS does the same through a CalcEngineClientJMS answered by
 * CalcEngineJMSServerStandIn. Both paths call copyAndPaste while "source" still exists, destroy it
 * only afterwards, and stop their worker or endpoints in finally blocks.
 */
import com.calralia.config.ConfigurationService;
import com.calralia.config.PropertiesConfigurationService;
import com.calralia.office.calcengine.client.CalcEngineClientFactory;
import com.calralia.office.calcengine.client.CalcEngineConfig;
import com.calralia.office.calcengine.client.CalcEngineClipBoardEvent;
import com.calralia.office.calcengine.client.CalcEngineContext;
import com.calralia.office.calcengine.client.CalcEngineDescriptor;
import com.calralia.office.calcengine.client.ECalcEngineMode;
import com.calralia.office.calcengine.client.ICalcEngineClient;
import com.calralia.office.calcengine.client.impl.CalcEngineClientBound2ClipBoard;
import com.calralia.office.calcengine.client.impl.CalcEngineClientJMS;
import com.calralia.office.calcengine.client.impl.CalcEngineJob;
import com.calralia.office.tools.jobpool.JobArguments;
import com.calralia.office.tools.jobpool.JobEnvironment;
import com.calralia.office.tools.jobpool.JobResults;
import com.calralia.server.SimpleServiceLookup;
import com.openxchange.office_communication.office.jms.server.CalcEngineJMSServerStandIn;

import java.io.File;
import java.net.ServerSocket;
import java.util.Arrays;
import java.util.Properties;

/**
 * Plays the hosting server: hands the calc engine code a ServiceLookup with a configuration, runs
 * a CalcEngineJob on the built worker jar, and copies and pastes through the clipboard wrapper.
 * With "jms" the same runs through CalcEngineClientJMS and the JMS server stand-in.
 *
 * java -cp target/calcengine-worker.jar examples/CalcEngineExample.java [operations JSON] [jms]
 */
public class CalcEngineExample {

    /**
     * One setCellContents that writes "42" into cell [0,0] of sheet 0, which is the cell the copy
     * selection in copyAndPaste covers.
     */
    static final String DEFAULT_OPERATIONS = "{\"operations\":[{\"name\":\"setCellContents\",\"sheet\":0,\"start\":[0,0],\"contents\":[[\"42\"]]}]}";

    public static void main(String[] lArgs) throws Exception {
        // "jms" selects the JMS path wherever it stands among the arguments.
        final boolean bJMS = Arrays.asList(lArgs).contains("jms");
        // The first argument other than "jms" is the operations JSON and any further ones are
        // ignored; for example, the arguments ["jms"] fall back to DEFAULT_OPERATIONS, while
        // ["{...}", "jms"] use "{...}".
        final String sOperations = Arrays.stream(lArgs).filter(s -> !s.equals("jms")).findFirst().orElse(DEFAULT_OPERATIONS);

        final Properties lConfig = new Properties();
        lConfig.setProperty("calcengine.worker.init.timeout", "30000");
        // Set before either path runs, so code that looks up ConfigurationService through
        // CalcEngineContext finds this configuration.
        CalcEngineContext.get().setServiceLookup(
            new SimpleServiceLookup().add(ConfigurationService.class, new PropertiesConfigurationService(lConfig)));

        if (bJMS)
            runOverJMS(sOperations);
        else
            runJob(sOperations);
    }

    /**
     * A CalcEngineJob starts a worker on the built jar; the clipboard wrapper reaches it over HTTP.
     */
    static void runJob(String sOperations) throws Exception {
        final int nPort;
        // Port 0 lets the operating system pick a free port. The socket closes as the try block
        // ends, so the worker can bind that port itself.
        try (ServerSocket aSocket = new ServerSocket(0)) {
            nPort = aSocket.getLocalPort();
        }
        final JobEnvironment aEnv = new JobEnvironment();
        // The worker binary is the jar or directory that CalcEngineJob was loaded from, that is,
        // the built worker jar on the class path.
        aEnv.set(CalcEngineJob.ENV_WORKERBIN, new File(CalcEngineJob.class.getProtectionDomain().getCodeSource().getLocation().toURI()).getPath());
        aEnv.set(CalcEngineJob.ENV_PORT, nPort);

        final CalcEngineJob aJob = new CalcEngineJob();
        // The job is activated before any execute, and the finally block deactivates it even when
        // an operation throws, so the worker process does not outlive the example.
        aJob.activate(aEnv);
        try {
            // Passing a null key sets only the operation and the document handle.
            run(aJob, CalcEngineJob.OP_CREATE_DOCUMENT, "source", null, null);
            final JobResults lResults = run(aJob, CalcEngineJob.OP_EXECUTE_OPERATION, "source", CalcEngineJob.ARG_OPERATIONLIST, sOperations);
            System.out.println("execute : " + lResults.get(CalcEngineJob.RESULT_ERROR_STATE) + " " + lResults.get(CalcEngineJob.RESULT_4_EXECUTION));

            final CalcEngineDescriptor aDesc = new CalcEngineDescriptor();
            // The HTTP client is aimed at the same port the job's worker listens on, so the
            // clipboard calls reach the worker that holds "source".
            aDesc.m_eMode = ECalcEngineMode.E_HTTP_CLIENT_SIMPLE;
            aDesc.m_sHost = "localhost";
            aDesc.m_nPort = nPort;
            copyAndPaste(CalcEngineClientBound2ClipBoard.create(CalcEngineClientFactory.getDirect(aDesc)));
            // Destroyed only after copyAndPaste, because the copy reads from "source".
            run(aJob, CalcEngineJob.OP_DESTROY_DOCUMENT, "source", null, null);
        } finally {
            aJob.deactivate(aEnv);
        }
        System.out.println("done : worker on port " + nPort + " deactivated");
    }

    /**
     * The same operations through CalcEngineClientJMS, answered by the JMS server stand-in over the
     * embedded broker.
     */
    static void runOverJMS(String sOperations) throws Exception {
        final CalcEngineJMSServerStandIn aServer = new CalcEngineJMSServerStandIn();
        aServer.start();
        // Built on the in-queue that CalcEngineConfig names. The server is started before it so
        // that requests have a receiver.
        final CalcEngineClientJMS aClient = CalcEngineClientJMS.create(CalcEngineConfig.get().getInQueue());
        aClient.start();
        try {
            aClient.createDocument("source");
            // executeOperation fills this buffer with the result JSON, and the returned error code
            // is printed beside it.
            final StringBuffer sResult = new StringBuffer();
            System.out.println("execute : " + aClient.executeOperation("source", sOperations, sResult) + " " + sResult);
            copyAndPaste(CalcEngineClientBound2ClipBoard.create(aClient));
            aClient.destroyDocument("source");
        } finally {
            // The client stops before the server, the reverse of the start order.
            aClient.stop();
            aServer.stop();
        }
        System.out.println("done : JMS client and server stopped");
    }

    /**
     * Copies from "source" and pastes into a new document "target" through the clipboard wrapper.
     */
    static void copyAndPaste(ICalcEngineClient iClipBoard) throws Exception {
        iClipBoard.createDocument("target");

        // A copy event names the user session and the clipboard handle; the source selection spans
        // the single cell [0,0]. A successful copy fills sCopyOperationsJSON.
        final CalcEngineClipBoardEvent aCopy = new CalcEngineClipBoardEvent();
        aCopy.sUserSession = "example-user";
        aCopy.sClipboardHandle = "example-clipboard";
        aCopy.sSourceSelectionJSON = "{\"sheet\":0,\"start\":[0,0],\"end\":[0,0]}";
        System.out.println("copy : " + iClipBoard.copy("source", aCopy) + " " + aCopy.sCopyOperationsJSON);

        // The paste event repeats the session and handle of the copy but carries no copy
        // operations of its own.
        final CalcEngineClipBoardEvent aPaste = new CalcEngineClipBoardEvent();
        aPaste.sUserSession = "example-user";
        aPaste.sClipboardHandle = "example-clipboard";
        // Pastes into the single cell [5,5] of the new "target" document.
        aPaste.sTargetSelectionJSON = "{\"sheet\":0,\"start\":[5,5],\"end\":[5,5]}";
        System.out.println("paste : " + iClipBoard.paste("target", aPaste) + " " + aPaste.sPasteOperationsJSON);

        iClipBoard.destroyDocument("target");
    }

    /**
     * Sends one job request: the operation and the document handle always, plus one optional
     * key/value pair. Each call returns its own fresh JobResults, and null is passed as the first
     * argument of execute.
     */
    static JobResults run(CalcEngineJob aJob, String sOperation, String sHandle, String sKey, Object aValue) throws Exception {
        final JobArguments lArguments = new JobArguments();
        lArguments.set(CalcEngineJob.ARG_OPERATION, sOperation);
        lArguments.set(CalcEngineJob.ARG_DOCUMENT_HANDLE, sHandle);
        if (sKey != null)
            lArguments.set(sKey, aValue);
        final JobResults lResults = new JobResults();
        aJob.execute(null, lArguments, lResults);
        return lResults;
    }
}
