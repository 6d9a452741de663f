/*
 * Reads calc engine settings from a ConfigurationService on each call and turns them into typed
 * values, with a default or a validation check per key. The single instance, obtained through
 * get(), looks the service up once via CalcEngineContext and keeps it, but no setting value is
 * cached. Numbered server keys are built by putting 1, 2, ... into a key template, and the server
 * count and this host's server number come from probing those keys. getDetailMode uses that number
 * to split the JMS and HTTP modes into server and client roles, and the worker binary path falls
 * back to a guess from a fixed install path or a properties file in the temp directory.
 */
package com.calralia.office.calcengine.client;

import com.calralia.config.ConfigurationService;
import com.calralia.office.tools.IPUtils;
import com.calralia.server.ServiceLookup;
import com.openxchange.office_communication.configuration.configitems.ELoadBalancerMode;
import com.openxchange.office_communication.configuration.configitems.ELoadBalancerType;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.Properties;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.Validate;

public class CalcEngineConfig
{
    //-------------------------------------------------------------------------
    public static final String              PROP_PREFIX                                       = "calcengine";
    /**
     * Marker inside the numbered server key templates; getServerCount, getServerHost and
     * getServerPort replace it with the decimal server number, so PROP_SERVER_X_HOST for server 2
     * becomes calcengine.server.2.host.
     */
    public static final String              PROP_PLACEHOLDER                                  = "%%s%%";

    /**
     * Servers are numbered from 1, so 0 can mean that this host matches no configured server.
     */
    public static final int                 INVALID_SERVER_NUMBER                             = 0;
    /**
     * Returned by getWorkerRestartTriggerMaxDocCount when its key is missing or not an integer.
     */
    public static final int                 INVALID_RESTARTTRIGGER_MAXDOC                     = -1;

    /**
     * Upper bound for probing numbered server keys, so getServerCount never reports more than 25.
     */
    public static final int                 MAX_SERVER_COUNT                                  = 25;

    /**
     * Megabytes; used by getWorkerMaxMemInKB when its key is missing or not a number, giving 2048
     * MB, i.e. 2097152 KB.
     */
    public static final long                DEFAULT_MAX_MEM_MB                                = 2*1024;
    /**
     * Kept as strings because they are passed as the default to getProperty and parsed afterwards.
     */
    public static final String              DEFAULT_REQUEST_TIMEOUT                           = "55000";
    public static final String              DEFAULT_WORKER_INIT_TIMEOUT                       = "20000";
    public static final ECalcEngineMode     DEFAULT_MODE                                      = ECalcEngineMode.E_INLINE;

    public static final String              PROP_MODE                                         = PROP_PREFIX + ".mode";
    public static final String              PROP_SIMULATOR                                    = PROP_PREFIX + ".simulator";
    public static final String              PROP_RECORDING_PATH                               = PROP_PREFIX + ".recording-path";
    public static final String              PROP_PERFORMANCE_TESTS                            = PROP_PREFIX + ".performance-tests";
    public static final String              PROP_PERFORMANCE_TESTS_JMS_STATISTICS             = PROP_PERFORMANCE_TESTS + ".jms-statistics";

    public static final String              PROP_REQUEST_TIMEOUT                              = PROP_PREFIX + ".request.timeout";
    public static final String              PROP_RESTORE_PATH                                 = PROP_PREFIX + ".restore-documents.path";
    public static final String              PROP_LOADBALANCER_MODE                            = PROP_PREFIX + ".load-balancer.mode";
    public static final String              PROP_LOADBALANCER_TYPE                            = PROP_PREFIX + ".load-balancer.type";
    public static final String              PROP_QUEUE_IN                                     = PROP_PREFIX + ".queue.in" ;

    public static final String              PROP_WORKER_BIN                                   = PROP_PREFIX + ".worker.bin";
    public static final String              PROP_WORKER_PORT_RANGE_MIN                        = PROP_PREFIX + ".worker.port_range.min";
    public static final String              PROP_WORKER_PORT_RANGE_MAX                        = PROP_PREFIX + ".worker.port_range.max";
    public static final String              PROP_WORKER_MAXMEM                                = PROP_PREFIX + ".worker.memory.max-mb";
    public static final String              PROP_WORKER_INIT_TIMEOUT                          = PROP_PREFIX + ".worker.init.timeout";
    public static final String              PROP_WORKER_RESTART_RESERVE_COUNT                 = PROP_PREFIX + ".worker.restart.reserve-count";
    public static final String              PROP_WORKER_RESTART_TRIGGER_MAXDOC                = PROP_PREFIX + ".worker.restart.trigger.max-doc-count";

    public static final String              PROP_SERVER_X_HOST                                = PROP_PREFIX + ".server." + PROP_PLACEHOLDER + ".host";
    public static final String              PROP_SERVER_X_PORT                                = PROP_PREFIX + ".server." + PROP_PLACEHOLDER + ".port";

    //-------------------------------------------------------------------------
    private CalcEngineConfig()
        throws Exception
    {
    }

    //-------------------------------------------------------------------------
    public synchronized static CalcEngineConfig get()
        throws Exception
    {
        // The check and the creation run under the class lock taken by the synchronized modifier,
        // so concurrent first calls share one instance.
        if (m_gSingleton==null)
            m_gSingleton = new CalcEngineConfig();
        return m_gSingleton;
    }

    //-------------------------------------------------------------------------
    public ECalcEngineMode getMode()
        throws Exception
    {
        String sMode = mem_CfgSrv().getProperty(PROP_MODE);
        // DEFAULT_MODE is handed to fromString as the fallback for the raw configured string,
        // which may be absent.
        ECalcEngineMode eMode = ECalcEngineMode.fromString(sMode, DEFAULT_MODE);
        return eMode;
    }

    //-------------------------------------------------------------------------
    public ECalcEngineMode getDetailMode()
        throws Exception
    {
        // this method returns :
        // E_INLINE
        // E_LOCAL
        // E_SIMULATOR
        // E_JMS_SERVER
        // E_JMS_CLIENT
        // E_HTTP_SERVER
        // E_HTTP_CLIENT
        // It never returns E_AUTOMATIC !

        // Under the load balancer this node can be "client" or "server".
        // It's "server" if one of the configured server hosts resolves to an IP of this host.

        ECalcEngineMode eMode = getMode();
        // These three modes do not depend on the host's role, so they are returned before any
        // server lookup.
        if (
            (eMode==ECalcEngineMode.E_INLINE   ) ||
            (eMode==ECalcEngineMode.E_LOCAL    ) ||
            (eMode==ECalcEngineMode.E_SIMULATOR)
           )
        {
            return eMode;
        }

        // Computed once and shared by the four branches below; for example mode E_JMS on a host
        // matching calcengine.server.1.host yields E_JMS_SERVER, and on any other host
        // E_JMS_CLIENT.
        boolean bIsServer = isTHISHostServer();
        if (
            (eMode==ECalcEngineMode.E_HTTP) &&
                bIsServer
           )
        {
            return ECalcEngineMode.E_HTTP_SERVER;
        }
        else
        if (
            (eMode==ECalcEngineMode.E_HTTP) &&
               !bIsServer
           )
        {
            return ECalcEngineMode.E_HTTP_CLIENT;
        }
        else
        if (
            (eMode==ECalcEngineMode.E_JMS) &&
                bIsServer
           )
        {
            return ECalcEngineMode.E_JMS_SERVER;
        }
        else
        if (
            (eMode==ECalcEngineMode.E_JMS) &&
               !bIsServer
           )
        {
            return ECalcEngineMode.E_JMS_CLIENT;
        }

        // Reached for any mode other than the five checked above, such as E_AUTOMATIC, so the
        // result falls back to E_INLINE.
        return DEFAULT_MODE;
    }

    //-------------------------------------------------------------------------
    public boolean isSimulatorOn()
        throws Exception
    {
        // Any failure, including failure to obtain the configuration service, is swallowed and
        // reported as off.
        try
        {
            String sSimuMode = mem_CfgSrv().getProperty(PROP_SIMULATOR);
            // A missing key gives null, which Boolean.parseBoolean treats as false; only a
            // case-insensitive true enables the simulator.
            boolean bSimuMode = Boolean.parseBoolean(sSimuMode);
            return bSimuMode;
        }
        catch(Throwable ex)
        {}
        // TODO : log !
        return false;
    }
    
    //-------------------------------------------------------------------------
    public boolean isPerformanceMeasurementOn()
        throws Exception
    {
        // Same pattern as isSimulatorOn: a missing key, any value other than true, or a failing
        // lookup all mean off.
        try
        {
            String sMode = mem_CfgSrv().getProperty(PROP_PERFORMANCE_TESTS);
            boolean bMode = Boolean.parseBoolean(sMode);
            return bMode;
        }
        catch( Throwable ex )
        {}
        // TODO : loggen !
        return false;
    }
    
    //-------------------------------------------------------------------------
    public int getRequestTimeout()
        throws Exception
    {
        // The default applies only when the key is absent; a present non-numeric value makes
        // Integer.parseInt throw NumberFormatException instead of falling back.
        String sTimeout = mem_CfgSrv().getProperty(PROP_REQUEST_TIMEOUT, DEFAULT_REQUEST_TIMEOUT);
        int     nTimeout = Integer.parseInt(sTimeout);
        // Zero is accepted; a negative value makes Validate throw IllegalArgumentException with
        // the key in the message.
        Validate.isTrue (nTimeout>=0, "Invalid configuration value : " + PROP_REQUEST_TIMEOUT + " needs to >= 0.");
        return nTimeout;
    }

    //-------------------------------------------------------------------------
    public int getWorkerInitTimeout()
        throws Exception
    {
        // Same rules as getRequestTimeout, with its own key and the 20000 default.
        String sTimeout = mem_CfgSrv().getProperty(PROP_WORKER_INIT_TIMEOUT, DEFAULT_WORKER_INIT_TIMEOUT);
        int     nTimeout = Integer.parseInt(sTimeout);
        Validate.isTrue (nTimeout>=0, "Invalid configuration value : " + PROP_WORKER_INIT_TIMEOUT + " needs to >= 0.");
        return nTimeout;
    }

    //-------------------------------------------------------------------------
    public String getWorkerBin()
        throws Exception
    {
        String sJar = mem_CfgSrv().getProperty(PROP_WORKER_BIN);
        // An empty or missing key triggers the guess; the guess may return null, in which case
        // Validate.notEmpty below throws IllegalArgumentException.
        if (StringUtils.isEmpty(sJar))
            sJar = impl_guessWorkerJar();
        Validate.notEmpty(sJar, "Invalid configuration value : " + PROP_WORKER_BIN + " is missing or empty.");

        return sJar;
    }

    //-----------------------------------------
    public long getWorkerMaxMemInKB()
        throws Exception
    {
        String sMemInMB = mem_CfgSrv().getProperty(PROP_WORKER_MAXMEM);
        long  nMemInMB = 0;
        try
        {
            // A missing key passes null, which also raises NumberFormatException, so absent and
            // malformed values both fall back to 2048 MB.
            nMemInMB = Long.parseLong(sMemInMB);
        }
        catch(NumberFormatException ex)
        {
            // TODO : log
            nMemInMB = DEFAULT_MAX_MEM_MB;
        }
        // Converts to kilobytes, e.g. 4096 MB becomes 4194304 KB.
        long nMemInKB = nMemInMB*1024;
        return nMemInKB;
    }

    //-----------------------------------------
    public int getWorkerRestartReserveCount()
        throws Exception
    {
        String sReserveCount = mem_CfgSrv().getProperty(PROP_WORKER_RESTART_RESERVE_COUNT);
        int nReserveCount = 0;
        try
        {
            // Missing or non-integer values yield 0 reserve workers.
            nReserveCount = Integer.parseInt(sReserveCount);
        }
        catch(NumberFormatException ex)
        {
            // TODO : log
            nReserveCount = 0;
        }
        return nReserveCount;
    }

    //-----------------------------------------
    public int getWorkerRestartTriggerMaxDocCount()
        throws Exception
    {
        String sMaxDocs = mem_CfgSrv().getProperty(PROP_WORKER_RESTART_TRIGGER_MAXDOC);
        int nMaxDocs = INVALID_RESTARTTRIGGER_MAXDOC;
        try
        {
            // Missing or non-integer values yield -1, the INVALID_RESTARTTRIGGER_MAXDOC marker
            // that callers can compare against.
            nMaxDocs = Integer.parseInt(sMaxDocs);
        }
        catch(NumberFormatException ex)
        {
            // TODO : log
            nMaxDocs = INVALID_RESTARTTRIGGER_MAXDOC;
        }
        return nMaxDocs;
    }

    //-----------------------------------------
    public int getServerCount()
        throws Exception
    {
        ConfigurationService aCfg = mem_CfgSrv();

        // Probing stops at the first number without a host, so numbering must be contiguous from
        // 1; with hosts 1, 2 and 4 set, key 3 is empty, the count is 2 and server 4 is never seen.
        int nNr=1;
        for(
            ;
            nNr<=MAX_SERVER_COUNT;
            )
        {
            String sKey  = StringUtils.replace(PROP_SERVER_X_HOST, PROP_PLACEHOLDER, Integer.toString(nNr));
            String sHost = aCfg.getProperty(sKey);
            if (StringUtils.isEmpty(sHost))
                break;
            ++nNr;
        }

        // nNr is one past the last host found, e.g. 3 after finding 1 and 2; if all 25 are set the
        // loop ends with nNr at 26 and the count is 25.
        int nCount = nNr-1;
        return nCount;
    }

    //-----------------------------------------
    public boolean isTHISHostServer()
        throws Exception
    {
        int nServerNr = getServerNumberForTHISHost();
        // True exactly when getServerNumberForTHISHost found a match.
        boolean bIsServer = (nServerNr!=INVALID_SERVER_NUMBER);
        return bIsServer;
    }

    //-----------------------------------------
    public int getServerNumberForTHISHost()
        throws Exception
    {
        int nServerCount = getServerCount();
        // No numbered hosts means this node cannot be a server.
        if (nServerCount<1)
            return INVALID_SERVER_NUMBER;

        // Checks servers in ascending order and returns the first whose address, as given by
        // IPUtils.detectIP, IPUtils.isMyIP accepts; each pass reads the configuration again
        // through getServerHost.
        for(  int nNr=1; nNr<=nServerCount; ++nNr)
        {
            String sHost = getServerHost(nNr);
            String sIP   = IPUtils.detectIP(sHost);

            if (IPUtils.isMyIP(sIP))
                return nNr;
        }

        return INVALID_SERVER_NUMBER;
    }

    //-----------------------------------------
    public String getServerHost(int nNr)
        throws Exception
    {
        String sKey  = StringUtils.replace(PROP_SERVER_X_HOST, PROP_PLACEHOLDER, Integer.toString(nNr));
        String sHost = mem_CfgSrv().getProperty(sKey);
        // An absent or empty host for the given number throws IllegalArgumentException rather than
        // returning null.
        Validate.notEmpty(sHost, "Invalid configuration value : " + sKey + " is missing or empty.");
        return sHost;
    }

    //-----------------------------------------
    public int getServerPort(int nNr)
            throws Exception
    {
        String sKey  = StringUtils.replace(PROP_SERVER_X_PORT, PROP_PLACEHOLDER, Integer.toString(nNr));
        String sPort = mem_CfgSrv().getProperty(sKey);
        // The value must be present and a positive integer; a non-numeric value throws
        // NumberFormatException, and zero or a negative one throws IllegalArgumentException.
        Validate.notEmpty(sPort, "Invalid configuration value : " + sKey + " is missing or empty.");
        int nPort = Integer.parseInt(sPort);
        Validate.isTrue(
            nPort > 0,
            "Invalid configuration value : " + sKey + " needs to > 0.");
        return nPort;
    }

    //-----------------------------------------
    public int getWorkerPortRangeMin()
        throws Exception
    {
        String sPort = mem_CfgSrv().getProperty(PROP_WORKER_PORT_RANGE_MIN);
        // Same checks as getServerPort, applied to the fixed worker port range key;
        // getWorkerPortRangeMax below repeats them for the upper key.
        Validate.notEmpty(sPort, "Invalid configuration value : " + PROP_WORKER_PORT_RANGE_MIN + " is missing or empty.");
        int nPort = Integer.parseInt(sPort);
        Validate.isTrue(
                nPort > 0,
                "Invalid configuration value : " + PROP_WORKER_PORT_RANGE_MIN + " needs to > 0.");
        return nPort;
    }

    //-----------------------------------------
    public int getWorkerPortRangeMax()
            throws Exception
    {
        String sPort = mem_CfgSrv().getProperty(PROP_WORKER_PORT_RANGE_MAX);
        Validate.notEmpty(sPort, "Invalid configuration value : " + PROP_WORKER_PORT_RANGE_MAX + " is missing or empty.");
        int nPort = Integer.parseInt(sPort);
        Validate.isTrue(
                nPort > 0,
                "Invalid configuration value : " + PROP_WORKER_PORT_RANGE_MAX + " needs to > 0.");
        return nPort;
    }

    //-------------------------------------------------------------------------
    public boolean isRecordingOn()
        throws Exception
    {
        String sRecordingPath = getRecordingPath();
        // Recording is enabled only by a non-empty path; there is no separate on/off key.
        boolean bIsOn = !StringUtils.isEmpty(sRecordingPath);
        return bIsOn;
    }

    //-----------------------------------------
    public String getRecordingPath()
        throws Exception
    {
        String sPath = mem_CfgSrv().getProperty(PROP_RECORDING_PATH);
        return sPath;
    }
    //-------------------------------------------------------------------------
    public boolean isRestoreDocumentsEnabled()
            throws Exception
    {
        String sPath = getRestoreDocumentsPath();
        // As with recording, a non-empty path is the switch.
        boolean bIsEnabled = !StringUtils.isEmpty(sPath);
        return bIsEnabled;
    }

    //-----------------------------------------
    public String getRestoreDocumentsPath()
            throws Exception
    {
        // Literal placeholder that may appear in the configured path and is replaced with the JVM
        // temp directory.
        final String VAR_TEMP = "${sys:java.io.tmpdir}";

        String sPath = mem_CfgSrv().getProperty(PROP_RESTORE_PATH);
        // StringUtils.contains is false for a null path, so a missing key returns null unchanged;
        // otherwise every occurrence is replaced, e.g. ${sys:java.io.tmpdir}/restore with temp dir
        // /tmp becomes /tmp/restore.
        if (StringUtils.contains(sPath, VAR_TEMP)) {
            String sTemp = FileUtils.getTempDirectoryPath();
            sPath = StringUtils.replace(sPath, VAR_TEMP, sTemp);
        }
        return sPath;
    }

    public String getInQueue()
        throws Exception
    {
        // Falls back to the queue name calcengine_in when the key is absent.
        String sQueue = mem_CfgSrv().getProperty(PROP_QUEUE_IN, "calcengine_in");
        return sQueue;
    }

    //-------------------------------------------------------------------------
    public ELoadBalancerMode getLoadBalancerMode()
        throws Exception
    {
        // When the key is absent, the round-robin default string goes through the same fromString
        // parsing as a configured value.
        String sMode = mem_CfgSrv().getProperty(PROP_LOADBALANCER_MODE, "round-robin"); // TODO : remove magic
        ELoadBalancerMode eMode = ELoadBalancerMode.fromString(sMode);
        return eMode;
    }

    //-------------------------------------------------------------------------
    public ELoadBalancerType getLoadBalancerType()
        throws Exception
    {
        // Same as the mode lookup: the server-dynamic-router default is parsed exactly like a
        // configured value.
        String sType = mem_CfgSrv().getProperty(PROP_LOADBALANCER_TYPE, "server-dynamic-router"); // TODO : remove magic
        ELoadBalancerType eType = ELoadBalancerType.fromString(sType);
        return eType;
    }

    //-------------------------------------------------------------------------
    public boolean isJmsStatisticsEnabled()
        throws Exception
    {
        // A missing key means disabled; only a case-insensitive true enables it.
        String sEnabled = mem_CfgSrv().getProperty(PROP_PERFORMANCE_TESTS_JMS_STATISTICS, "false"); // TODO : remove magic
        boolean bEnabled = Boolean.parseBoolean(sEnabled);

        return bEnabled;
    }
    
    //-------------------------------------------------------------------------
    private static String impl_guessWorkerJar()
        throws Exception
    {
        // Reused for both the fixed path check and the path read from the properties file.
        File aCheck = null;

        //IMPORTANT: First check for the default situation!
        //In such case all other files from any environment
        //must be ignored for any environment !
        aCheck = new File("/opt/open-xchange/sbin/calcengineworker");
        // A hit on the fixed path returns at once, so the temp-directory file is not read at all.
        if (aCheck.isFile())
            return aCheck.getAbsolutePath();

    //  try to detect an eclipse runtime environment ...
    //  otherwise return null.

    String sTempDir = System.getProperty("java.io.tmpdir");
    File  aTempDir = new File (sTempDir);
    // Properties file in the JVM temp directory whose worker.jar entry names the worker binary.
    File  aEclipseWorkerEnv = new File(aTempDir, "com_calralia_office_calcengine_worker.properties");

    // Without that file there is no guess and the caller's validation reports the missing value.
    // The temp directory is shared, so a file that another user owns is not trusted either.
    if (!aEclipseWorkerEnv.isFile() || !StringUtils.equals(Files.getOwner(aEclipseWorkerEnv.toPath()).getName(), System.getProperty("user.name")))
        return null;

    // Files.getOwner above and openInputStream here throw IOException, which propagates to
    // getWorkerBin instead of becoming null.
    InputStream aStream = FileUtils.openInputStream(aEclipseWorkerEnv);
    try
    {
        Properties aPropFile = new Properties();
        aPropFile.load(aStream);
        String sJar = aPropFile.getProperty("worker.jar");
        if (StringUtils.isEmpty(sJar))
            return null;

        // The named path must be an existing regular file, otherwise null is returned.
        aCheck = new File(sJar);
        if (!aCheck.isFile())
            return null;
        // "isFile()" does not normalize the return path value
        return aCheck.getAbsolutePath();
    }
    finally
    {
        // Closes the stream on every path out of the try, including the early null returns and
        // load failures.
        IOUtils.closeQuietly(aStream);
    }
    }

    //-------------------------------------------------------------------------
    private ConfigurationService mem_CfgSrv()
        throws Exception
    {
        // The service is fetched once through CalcEngineContext and kept for the lifetime of the
        // singleton, while the setting values themselves are read again on every getter call.
        if (m_aCfgSrv==null)
        {
            CalcEngineContext aCEContext = CalcEngineContext.get();
            ServiceLookup     aSmgr      = aCEContext.accessServiceLookup();
            m_aCfgSrv = aSmgr.getService(ConfigurationService.class);
        }
        return m_aCfgSrv;
    }

    //-------------------------------------------------------------------------
    private static CalcEngineConfig m_gSingleton = null;

    //-------------------------------------------------------------------------
    private ConfigurationService m_aCfgSrv = null;
}
