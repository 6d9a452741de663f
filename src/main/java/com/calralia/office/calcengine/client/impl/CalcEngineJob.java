/*
 * Runs a calc engine worker as a separate local process and forwards job operations to it over
 * HTTP on localhost. activateImpl reads the job environment, stops any worker still answering on
 * the configured port, starts the new process, waits until its output shows a startup marker and
 * then opens the document client. executeImpl picks a private helper by operation name; each
 * helper copies job arguments into one client call and stores the error state and other outputs in
 * the job results. Two clients talk to the same port: m_iAPI carries document operations, while
 * m_aInternalAPI handles liveness, shutdown, kill and log level. validateImpl and deactivateImpl
 * use the internal client to check the worker and to stop it.
 */
package com.calralia.office.calcengine.client.impl;

import com.calralia.office.calcengine.client.CalcEngineClientFactory;
import com.calralia.office.calcengine.client.CalcEngineClipBoardEvent;
import com.calralia.office.calcengine.client.CalcEngineConfig;
import com.calralia.office.calcengine.client.CalcEngineDescriptor;
import com.calralia.office.calcengine.client.ECalcEngineError;
import com.calralia.office.calcengine.client.ECalcEngineMode;
import com.calralia.office.calcengine.client.ICalcEngineClient;
import com.calralia.office.tools.jobpool.JobArguments;
import com.calralia.office.tools.jobpool.JobBase;
import com.calralia.office.tools.jobpool.JobEnvironment;
import com.calralia.office.tools.jobpool.JobResults;
import com.calralia.office.tools.logging.ContextAwareLogHelp;
import com.calralia.office.tools.logging.ELogLevel;
import com.calralia.office.tools.logging.LogFactory;
import com.openxchange.office_communication.tools.exec.Executable;
import com.openxchange.office_communication.tools.exec.SimpleExecutableWatcher;
import com.sun.jersey.api.client.ClientHandlerException;

import java.io.File;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang.ObjectUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.Validate;
import org.apache.commons.logging.Log;

/**
 * One instance owns at most one worker process at a time, held in m_aProcess, from activateImpl
 * until deactivateImpl.
 */
public class CalcEngineJob extends JobBase
{
    static final private Log LOG = LogFactory.getJclLog(CalcEngineJob.class);

    /**
     * Public and mutable, but set once by the static block below when the class loads; when true,
     * activateImpl adds "-s" to the worker command line.
     */
    static public boolean SIMULATION_MODE = false;
    /**
     * The sources are checked in order: configuration first, then the system property, then the
     * environment variable. A later source is read only while the flag is still false, so any
     * source that says true wins. If any step throws, the flag falls back to false.
     */
    static
    {
        try
        {
            if (SIMULATION_MODE == false)
            {
                CalcEngineConfig aCfg = CalcEngineConfig.get();
                SIMULATION_MODE = aCfg.isSimulatorOn();
            }
            if (SIMULATION_MODE == false)
            {
                String sSimulatorMode = System.getProperty(CalcEngineConfig.PROP_SIMULATOR);
                // The environment variable is read only when the system property is null or empty,
                // so a set property always takes precedence.
                if (StringUtils.isEmpty(sSimulatorMode))
                    sSimulatorMode = System.getenv(CalcEngineConfig.PROP_SIMULATOR);
                if (!StringUtils.isEmpty(sSimulatorMode))
                    SIMULATION_MODE = Boolean.parseBoolean(sSimulatorMode);
            }
        }
        catch (Throwable ex)
        {
            // ignore here ...
            SIMULATION_MODE = false;
        }
    }

    //---------------------------------------------------------------------------------------------
    //  list of accepted environment variables and arguments
    //---------------------------------------------------------------------------------------------

    /** mandatory */
    public static final String ENV_WORKERBIN = "env.worker-bin"; // string

    /** mandatory */
    public static final String ENV_PORT = "env.port"; // int

    /** optional */
    public static final String ENV_MAXMEM = "env.worker-maxmem"; // long

    /** optional - cache directory of the worker process */
    public static final String ENV_CACHE_PATH = "env.cache-path"; // string

    // ------------------------------------------------------------------------------------------------

    public static final String ARG_OPERATION        = "arg.operation"       ; // string

    // ------------------------------------------------------------------------------------------------

    public static final String ARG_DOCUMENT_HANDLE  = "arg.document.handle" ; // string

    //---------------------------------------------------------------------------------------------
    //  list of accepted operations
    //---------------------------------------------------------------------------------------------

    public static final String ARG_OPERATIONLIST          = "arg.operationlist"             ; // string[] (restoreDocument) or string (executeOperation)
    /**
     * The same clipboard event object is handed to copy or paste and then stored under
     * RESULT_CLIPBOARD_EVENT.
     */
    public static final String ARG_CLIPBOARD_EVENT        = "arg.clipboard.event"           ; // CalcEngineClipBoardEvent

    /**
     * executeImpl compares these names ignoring case, so "CREATEDOCUMENT" selects the same branch
     * as "createDocument".
     */
    public static final String OP_CREATE_DOCUMENT         = "createDocument"                ; // void      - createDocument(docHandle)
    public static final String OP_DESTROY_DOCUMENT        = "destroyDocument"               ; // void      - destroyDocument(docHandle)
    public static final String OP_RESTORE_DOCUMENT        = "restoreDocument"               ; // result:errorstate - restoreDocument(docHandle,operationslist)
    public static final String OP_EXECUTE_OPERATION       = "executeOperation"              ; // result:errorstate, result:str4exec - executeOperation(docHandle,operation)
    public static final String OP_COPY                    = "copy"                          ; // result:errorstate - copy(docHandle,cb-event)
    public static final String OP_PASTE                   = "paste"                         ; // result:errorstate - paste(docHandle,cb-event)
    public static final String OP_GET_VERSION             = "getVersion"                    ;

    // ------------------------------------------------------------------------------------------------

    public static final String RESULT_DOCUMENT_HANDLE     = "result.document.handle"        ; // string

    /**
     * Written by restore, executeOperation, copy and paste; create and destroy leave it unset.
     */
    public static final String RESULT_ERROR_STATE         = "result.error-state"            ; // ECalcEngineError

    /**
     * Holds whatever text the worker put into the result buffer for executeOperation, or an empty
     * string if it wrote nothing.
     */
    public static final String RESULT_4_EXECUTION         = "result.4.execution"            ; // string

    public static final String RESULT_CLIPBOARD_EVENT     = "result.clipboard.event"        ; // CalcEngineClipBoardEvent

    //---------------------------------------------------------------------------------------------

    /** constructor CalcEngineJob
     *
     * @throws Exception
     */
    public CalcEngineJob()
        throws Exception
    {
    }

    //-------------------------------------------------------------------------------------------------
    protected void activateImpl (JobEnvironment aEnv)
        throws Exception
    {
        final ContextAwareLogHelp aLog = mem_Log();
        LOG.info (aLog.forLevel(ELogLevel.E_INFO).toLog("activate ..."));

        // Defaults mark a missing entry: a null binary, port 0 and max memory 0 mean "not given".
        String  sWorkerBin   = aEnv.get(ENV_WORKERBIN, null);
        Integer nPort        = aEnv.get(ENV_PORT, 0);
        Long    nMaxMemKB    = aEnv.get(ENV_MAXMEM , 0L);
        String  sCachePath   = aEnv.get(ENV_CACHE_PATH, null);

        // Both checks throw IllegalArgumentException before any process is touched, so a bad
        // environment starts nothing.
        Validate.notEmpty(sWorkerBin, "Miss environment var 'env.worker-bin'.");
        Validate.isTrue(nPort > 0   , "Miss environment var 'env.port'.");

        // Every later log line from this job carries the worker port as context.
        aLog.enterContext("worker-port", Integer.toString(nPort));

        // The internal client must exist before the next call, which uses it to look for a worker
        // left on this port.
        impl_initInternalAPI(nPort);
        // Any older worker still listening on the port is stopped first, so the new process can
        // take that port.
        impl_shutdownMightRunningWorker();

        LOG.info (aLog.forLevel(ELogLevel.E_INFO).toLog("worker executable:'"+sWorkerBin+"'"));

        final Executable aExe = new Executable();

        final File aWorkerBin  = new File(sWorkerBin);
        // A bare file name has no parent, so the process then keeps the current working directory.
        final File aWorkerHome = aWorkerBin.getParentFile();
        if (aWorkerHome != null && aWorkerHome.isDirectory())
            aExe.setWorkingPath(aWorkerHome.getAbsolutePath());
        // Worker stdout is logged at info level and stderr at error level.
        aExe.setForward4StdOut (CalcEngineWorkerLogSink.create(ELogLevel.E_INFO));
        aExe.setForward4StdErr (CalcEngineWorkerLogSink.create(ELogLevel.E_ERROR));

        // A jar path is launched through java, e.g. "/opt/w/worker.jar" with port 4711 gives "java
        // -jar /opt/w/worker.jar -p 4711 -i localhost"; any other path is run directly.
        if (StringUtils.endsWithIgnoreCase(sWorkerBin, ".jar"))
        {
            aExe.setExecutable("java");
            aExe.addArgument("-jar");
            aExe.addArgument(sWorkerBin);
        }
        else
            aExe.setExecutable(sWorkerBin);

        aExe.addArgument("-p");
        aExe.addArgument(Integer.toString(nPort));

        aExe.addArgument("-i");
        aExe.addArgument("localhost");

        // The cache directory is passed only when non-empty.
        if (!StringUtils.isEmpty(sCachePath))
        {
            aExe.addArgument("-arp");
            aExe.addArgument(sCachePath);
        }

        // The memory limit is passed through unchanged in KB; zero or negative values add no
        // argument.
        if (nMaxMemKB > 0)
        {
            aExe.addArgument("-m");
            aExe.addArgument(Long.toString(nMaxMemKB));
        }

        if (SIMULATION_MODE)
        {
            LOG.warn (aLog.forLevel(ELogLevel.E_WARNING).toLog("SIMULATION MODE ON - PLEASE CHECK IF THIS WAS EXPECTED."));
            aExe.addArgument("-s");
        }

        // Stored before the start and the bootstrap wait, so deactivateImpl can still kill the
        // process if the wait below times out.
        m_aProcess = aExe;

        // the worker counts as started as soon as its output shows either the open port
        // or the successful startup message
        final String sWatchPoint4PortOpenA = "SelectChannelConnector@localhost:"+nPort;
        final String sWatchPoint4PortOpenB = "worker started successfully ...";
        // A count of one means the first output line that matches either marker releases the wait.
        final CountDownLatch aWatchPointSync = new CountDownLatch(1);
        aExe.registerWatcher(SimpleExecutableWatcher.create(aWatchPointSync, sWatchPoint4PortOpenA, sWatchPoint4PortOpenB));

        LOG.info (aLog.forLevel(ELogLevel.E_INFO).toLog("start worker ..."));
        // This latch is handed to runAsync; nothing else in this class reads it.
        m_aProcessSync = new CountDownLatch(1);
        m_aProcess.runAsync(m_aProcessSync);

        LOG.info (aLog.forLevel(ELogLevel.E_INFO).toLog("... wait for worker bootstrap"));
        // The timeout is in milliseconds; if neither marker shows up in time, activation fails
        // with an exception while the process stays referenced in m_aProcess.
        final int  nTimeout = CalcEngineConfig.get().getWorkerInitTimeout();
        final boolean bStarted = aWatchPointSync.await(nTimeout, TimeUnit.MILLISECONDS);
        if (!bStarted)
            throw new Exception("Worker not started in time.");
        LOG.info (aLog.forLevel(ELogLevel.E_INFO).toLog("... worker started"));

        LOG.info (aLog.forLevel(ELogLevel.E_INFO).toLog("connect to worker ..."));
        // The document client uses the simple HTTP mode against the same host and port that the
        // worker was told to use.
        final CalcEngineDescriptor aDesc = new CalcEngineDescriptor();
        aDesc.m_eMode = ECalcEngineMode.E_HTTP_CLIENT_SIMPLE;
        aDesc.m_sHost = "localhost";
        aDesc.m_nPort = nPort;
        final ICalcEngineClient iAPI = CalcEngineClientFactory.getDirect(aDesc);
        m_iAPI = iAPI;
        LOG.info (aLog.forLevel(ELogLevel.E_INFO).toLog("... worker connection established"));

        // The worker gets the most verbose level enabled on this class's logger; if even error
        // logging is off, its level is left unchanged.
        if (LOG.isDebugEnabled())
            impl_setLogLevel(ELogLevel.E_DEBUG);
        else if (LOG.isInfoEnabled())
            impl_setLogLevel(ELogLevel.E_INFO);
        else if (LOG.isWarnEnabled())
            impl_setLogLevel(ELogLevel.E_WARNING);
        else if (LOG.isErrorEnabled())
            impl_setLogLevel(ELogLevel.E_ERROR);
    }

    //-------------------------------------------------------------------------------------------------
    protected void validateImpl (JobEnvironment aEnv)
        throws Exception
    {
        // The job counts as broken as soon as the worker does not report itself alive.
        final ContextAwareLogHelp aLog = mem_Log();
        LOG.debug(aLog.forLevel(ELogLevel.E_DEBUG).toLog("validate ..."));

        boolean bIsAlive = impl_isWorkerAlive();
        if (!bIsAlive)
            throw new Exception("Worker is not alive any longer ...");
    }

    //-------------------------------------------------------------------------------------------------
    protected void deactivateImpl (JobEnvironment aEnv)
        throws Exception
    {
        // this can happen in case init of that job failed!
        if (m_aProcess == null)
            return;

        // The context logger is created lazily here if this instance never logged before.
        final ContextAwareLogHelp aLog = mem_Log();
        LOG.info(aLog.forLevel(ELogLevel.E_INFO).toLog("deactivate worker ..."));
        // A graceful shutdown over HTTP comes first. The process kill below is only used if the
        // worker is still alive afterwards, or if the shutdown failed with an exception.
        try
        {
            // A shutdown that was only triggered can leave the process running, and the finally
            // block then kills it; the finally block also runs if this call throws.
            impl_shutdownMightRunningWorker();
            LOG.info(aLog.forLevel(ELogLevel.E_INFO).toLog("... OK"));
        }
        finally
        {
            final Executable aProcess = m_aProcess;
            // The field is cleared before the kill, so a second deactivation returns early at the
            // null check above.
            m_aProcess = null;
            if (aProcess.isAlive())
                aProcess.kill();
        }
    }

    //-------------------------------------------------------------------------------------------------
    protected void executeImpl (JobEnvironment aEnv       ,
                                JobArguments   lArguments ,
                                JobResults     lResults   )
        throws Exception
    {
        // m_iAPI is assigned only at the end of a successful activateImpl, so this fails for a job
        // that never activated.
        Validate.notNull(m_iAPI, "No API / no process ? Did you defined an environment for this job ?");

        // A non-String value under this key throws ClassCastException; a null or empty one fails
        // the check below.
        final String sOp = (String) lArguments.get(ARG_OPERATION);
        Validate.notEmpty(sOp, "Invalid argument 'arg.operation'.");

        // An unknown name, including OP_GET_VERSION, ends in UnsupportedOperationException below.
        if (StringUtils.equalsIgnoreCase(sOp, OP_CREATE_DOCUMENT))
        {
            impl_createDocument(lArguments, lResults);
        }
        else if (StringUtils.equalsIgnoreCase(sOp, OP_DESTROY_DOCUMENT))
        {
            impl_destroyDocument(lArguments, lResults);
        }
        else if (StringUtils.equalsIgnoreCase(sOp, OP_RESTORE_DOCUMENT))
        {
            impl_restoreDocument(lArguments, lResults);
        }
        else if (StringUtils.equalsIgnoreCase(sOp, OP_EXECUTE_OPERATION))
        {
            impl_executeOperation(lArguments, lResults);
        }
        else if (StringUtils.equalsIgnoreCase(sOp, OP_COPY))
        {
            impl_copy(lArguments, lResults);
        }
        else if (StringUtils.equalsIgnoreCase(sOp, OP_PASTE))
        {
            impl_paste(lArguments, lResults);
        }
        else
            throw new UnsupportedOperationException(
                "No support for operation '"+sOp+"' yet. Please implement.");
    }

    //-------------------------------------------------------------------------------------------------
    private void impl_createDocument(JobArguments lArguments,
                                     JobResults   lResults  )
        throws Exception
    {
        // The handle is passed to the client without any check.
        final String sDocHandle = (String) lArguments.get(ARG_DOCUMENT_HANDLE);

        LOG.info(mem_Log().forLevel(ELogLevel.E_INFO).toLog("execute : createDocument [doc-handle:"+sDocHandle+"] ...."));
        m_iAPI.createDocument(sDocHandle);
    }

    //-------------------------------------------------------------------------------------------------
    private void impl_destroyDocument(JobArguments lArguments,
                                      JobResults   lResults  )
        throws Exception
    {
        final String sDocHandle = (String) lArguments.get(ARG_DOCUMENT_HANDLE);

        LOG.trace(mem_Log().forLevel(ELogLevel.E_INFO).toLog("execute : destroyDocument [doc-handle:"+sDocHandle+"] ...."));
        m_iAPI.destroyDocument(sDocHandle);
    }

    //-------------------------------------------------------------------------------------------------
    private void impl_restoreDocument(JobArguments lArguments,
                                      JobResults   lResults  )
        throws Exception
    {
        final String   sDocHandle  = (String  ) lArguments.get(ARG_DOCUMENT_HANDLE);
        // This operation expects a String array under ARG_OPERATIONLIST while executeOperation
        // expects a single String under the same key; the wrong type throws ClassCastException.
        final String[] lOperations = (String[]) lArguments.get(ARG_OPERATIONLIST  );
        final ECalcEngineError eError;

        LOG.info(mem_Log().forLevel(ELogLevel.E_INFO).toLog("execute : restoreDocument [doc-handle:"+sDocHandle+"] ...."));
        eError = m_iAPI.restoreDocument(sDocHandle, lOperations);
        lResults.set(RESULT_ERROR_STATE, eError);
    }

    //-------------------------------------------------------------------------------------------------
    private void impl_executeOperation(JobArguments lArguments,
                                       JobResults   lResults  )
        throws Exception
    {
        final String                 sDocHandle = (String                 ) lArguments.get(ARG_DOCUMENT_HANDLE);
        final String                 sOperations = (String                ) lArguments.get(ARG_OPERATIONLIST  );
        // The client call fills this buffer; 256 is only the starting capacity and it grows as
        // needed.
        final StringBuffer           sResult    = new StringBuffer(256)       ;
        final ECalcEngineError       eError                                   ;

        LOG.info(mem_Log().forLevel(ELogLevel.E_INFO).toLog("execute : executeOperation [doc-handle:"+sDocHandle+"] ...."));
        eError = m_iAPI.executeOperation(sDocHandle, sOperations, sResult);
        lResults.set(RESULT_ERROR_STATE, eError);
        lResults.set(RESULT_4_EXECUTION, sResult.toString());
    }

    //-------------------------------------------------------------------------------------------------
    private void impl_copy(JobArguments lArguments,
                           JobResults   lResults  )
        throws Exception
    {
        final String                   sDocHandle = (String                   ) lArguments.get(ARG_DOCUMENT_HANDLE);
        final CalcEngineClipBoardEvent aEvent     = (CalcEngineClipBoardEvent ) lArguments.get(ARG_CLIPBOARD_EVENT);
        final ECalcEngineError         eError                                                                        ;

        LOG.info(mem_Log().forLevel(ELogLevel.E_INFO).toLog("execute : copy [doc-handle:"+sDocHandle+"] ...."));
        // The result holds the very object that was passed in, so any state the client call writes
        // into it reaches the caller.
        eError = m_iAPI.copy(sDocHandle, aEvent);
        lResults.set(RESULT_ERROR_STATE, eError);
        lResults.set(RESULT_CLIPBOARD_EVENT, aEvent);
    }

    //-------------------------------------------------------------------------------------------------
    private void impl_paste(JobArguments lArguments,
                            JobResults   lResults  )
        throws Exception
    {
        final String                   sDocHandle = (String                   ) lArguments.get(ARG_DOCUMENT_HANDLE);
        final CalcEngineClipBoardEvent aEvent     = (CalcEngineClipBoardEvent ) lArguments.get(ARG_CLIPBOARD_EVENT);
        final ECalcEngineError         eError                                                                        ;

        LOG.info(mem_Log().forLevel(ELogLevel.E_INFO).toLog("execute : paste [doc-handle:"+sDocHandle+"] ...."));
        // As with copy, the event passed in is returned as it is after the call.
        eError = m_iAPI.paste(sDocHandle, aEvent);
        lResults.set(RESULT_ERROR_STATE, eError);
        lResults.set(RESULT_CLIPBOARD_EVENT, aEvent);
    }

    //-------------------------------------------------------------------------------------------------
    private void impl_shutdownMightRunningWorker()
        throws Exception
    {
        // The flow stops at the first success: no worker means return, a triggered shutdown means
        // return, otherwise kill and check again. A failed kill is only logged, so the caller goes
        // on either way.
        final ContextAwareLogHelp aLog = mem_Log();

        try
        {
            LOG.info(aLog.forLevel(ELogLevel.E_INFO).toLog("check if worker is alive ..."));
            // might be there is still an old worker alive .-)
            if (m_aInternalAPI.isAlive() == CalcEngineClientHTTP.EAliveState.E_NO)
            {
                LOG.info(aLog.forLevel(ELogLevel.E_INFO).toLog("... no worker alive on that port"));
                return;
            }

            LOG.info(aLog.forLevel(ELogLevel.E_INFO).toLog("... found active worker - try to shutdown them"));
            // A true result means the shutdown request was accepted; this method does not wait for
            // the process to exit.
            boolean bDown = m_aInternalAPI.shutdown();
            if (bDown)
            {
                LOG.info(aLog.forLevel(ELogLevel.E_INFO).toLog("... shutdown was triggered successfully"));
                return;
            }

            LOG.warn(aLog.forLevel(ELogLevel.E_WARNING).toLog("... shutdown was not successfully- TRY KILL !"));
            m_aInternalAPI.kill();

            // Any state other than E_NO here, including an unclear answer, counts as a failed
            // kill.
            if (m_aInternalAPI.isAlive()== CalcEngineClientHTTP.EAliveState.E_NO)
            {
                LOG.info(aLog.forLevel(ELogLevel.E_INFO).toLog("... kill of worker was successfully"));
                return;
            }

            LOG.error(aLog.forLevel(ELogLevel.E_ERROR).toLog("... kill of worker failed"));
        }
        catch (ClientHandlerException exConnection)
        {
            // a refused connection means no worker is listening on that port
            final String sReason = exConnection.getMessage();
            // A refused connection means nothing listens on the port, which counts as success; any
            // other client error, or one with no message, is rethrown.
            if (!StringUtils.containsIgnoreCase(sReason, "connection refused"))
                throw exConnection;
        }
    }

    //-------------------------------------------------------------------------------------------------
    private boolean impl_isWorkerAlive()
            throws Exception
    {
        final ContextAwareLogHelp aLog = mem_Log();
        LOG.debug(aLog.forLevel(ELogLevel.E_DEBUG).toLog("check if worker is alive ..."));
        // Only E_YES counts as alive; E_NO and any other state make validation fail.
        final boolean bIsAlive = m_aInternalAPI.isAlive() == CalcEngineClientHTTP.EAliveState.E_YES;
        if (bIsAlive)
            LOG.debug(aLog.forLevel(ELogLevel.E_DEBUG).toLog("... YES"));
        else
            LOG.error(aLog.forLevel(ELogLevel.E_ERROR).toLog("... WORKER NO LONGER AVAILABLE."));
        return bIsAlive;
    }

    //-------------------------------------------------------------------------------------------------
    private void impl_setLogLevel (final ELogLevel eLevel)
        throws Exception
    {
        final ContextAwareLogHelp aLog = mem_Log();
        LOG.info(aLog.forLevel(ELogLevel.E_INFO).toLog("set log level of worker to : "+eLevel));
        // The level is sent through the internal client, not the document client.
        m_aInternalAPI.setLogLevel(eLevel);
    }

    //-------------------------------------------------------------------------------------------------
    private void impl_initInternalAPI (final int nPort)
        throws Exception
    {
        // The client is created once per job instance, so the port is fixed by the first call and
        // later calls keep it.
        if (m_aInternalAPI != null)
            return;

        final CalcEngineClientHTTP aInternalAPI = CalcEngineClientHTTP.create();
        final CalcEngineDescriptor aDesc        = new CalcEngineDescriptor();
        aDesc.m_sHost = "localhost";
        aDesc.m_nPort = nPort;
        aInternalAPI.describeEnvironment(aDesc);
        m_aInternalAPI = aInternalAPI;
    }

    //-------------------------------------------------------------------------------------------------
    private ContextAwareLogHelp mem_Log()
        throws Exception
    {
        // Built once and cached. The job id is the hex part of the identity string, e.g.
        // "CalcEngineJob@1b6d3586" yields "1b6d3586".
        if (m_aLog == null)
        {
            m_aLog = new ContextAwareLogHelp(LOG);

            // use the identity pointer of this instance as job id
            final String sIdentity = ObjectUtils.identityToString(this);
            final String sPointer  = StringUtils.substringAfterLast(sIdentity, "@");
            m_aLog.enterContext("job-id", sPointer);
        }
        return m_aLog;
    }

    //-------------------------------------------------------------------------------------------------
    //  member
    //-------------------------------------------------------------------------------------------------

    /** reference to the process object of the worker instance ... it will not be set inside the
     *  constructor - but inside activateImpl().
     */
    private Executable m_aProcess = null;

    /**
     * The latch passed to runAsync when the worker process starts.
     */
    private CountDownLatch m_aProcessSync = null;

    /**
     * Document client for create, destroy, restore, execute, copy and paste; set only after the
     * worker has started.
     */
    private ICalcEngineClient m_iAPI = null;

    /**
     * Control client for alive checks, shutdown, kill and log level; it stays set for the lifetime
     * of the instance.
     */
    private CalcEngineClientHTTP m_aInternalAPI = null;

    /**
     * Lazily built by mem_Log, with the job id and later the worker port as context.
     */
    private ContextAwareLogHelp m_aLog = null;
}
