/*
 * Declares the worker's command-line options on top of CommandLineBase and exposes typed getters
 * over the parsed values. The constructor registers each option by short name, long name and help
 * text. After the inherited parse, verifyInt() rejects a port that is not positive. The getters
 * read values by short name, using hasOption for flags and getOptionValue for valued options.
 */
package com.calralia.office.calcengine.worker;

import com.openxchange.office_communication.tools.cmdline.CommandLineBase;

import org.apache.commons.lang.Validate;

public class WorkerCommandLine extends CommandLineBase {

    // - Static members --------------------------------------------------------

    public static final String OPT_SHORT_PORT = "p";
    public static final String OPT_LONG_PORT = "port";

    public static final String OPT_SHORT_INTERFACE = "i";
    public static final String OPT_LONG_INTERFACE = "interface";

    public static final String OPT_SHORT_SIMULATE = "s";
    public static final String OPT_LONG_SIMULATE = "simulate";

    public static final String OPT_SHORT_DEBUG = "d";
    public static final String OPT_LONG_DEBUG = "debug";

    public static final String OPT_SHORT_AUTORESTORE_PATH = "arp";
    public static final String OPT_LONG_AUTORESTORE_PATH = "auto-restore-path";

    public static final String OPT_SHORT_MEMORY = "m";
    public static final String OPT_LONG_MEMORY = "memory";

    // - Implementation --------------------------------------------------------

    public WorkerCommandLine() throws Exception {
        super("calc-engine-worker");

        // Port is the only option registered with both boolean arguments true; the other valued
        // options use true,false and the flag options false,false.
        addOption(OPT_SHORT_PORT,OPT_LONG_PORT,true,true,"port used for incoming connections.");
        addOption(OPT_SHORT_INTERFACE,OPT_LONG_INTERFACE,true,false,"network interface used for incoming connections." +
                                                                    "Default is 0.0.0.0 for local and remote connections.");
        addOption(OPT_SHORT_SIMULATE,OPT_LONG_SIMULATE,false,false,"enable special simulation mode." +
                                                                   "In those mode no C++ code is called!" +
                                                                   "All operation will be simulated." +
                                                                   "Not thought for real production mode.");
        addOption(OPT_SHORT_AUTORESTORE_PATH,OPT_LONG_AUTORESTORE_PATH,true,false,"define path where documents can be cached for." +
                "auto-restore mode.");
        addOption(OPT_SHORT_DEBUG,OPT_LONG_DEBUG,false,false,"enable special debug mode." +
                                                             "In those mode debug information will logged. E.g. Http request/response pairs will be " +
                                                             "printed out in it's details.");

        addOption(OPT_SHORT_MEMORY,OPT_LONG_MEMORY,true,false,"define memory for this process." +
                                                             "It's not supported within the JAR ...");
    }

    @Override
    protected void verifyInt() throws Exception {
        // Checks port > 0 after parsing; a missing or non-numeric port makes getPort() throw from
        // Integer.parseInt before the check, e.g. "abc" gives NumberFormatException, while "0" or
        // "-1" fail the Validate check with IllegalArgumentException.
        int nPort = getPort();
        Validate.isTrue(nPort>0,"Port has to be > 0.");
    }

    public int getPort() throws Exception {
        String sPort = getOptionValue(OPT_SHORT_PORT);
        // Parsed again on every call; nothing is cached.
        int nPort = Integer.parseInt(sPort);
        return nPort;
    }

    public String getInterface() throws Exception {
        // Not checked here; WorkerMain replaces an empty or null result with its
        // DEFAULT_INTERFACE.
        String sInterface = getOptionValue(OPT_SHORT_INTERFACE);
        return sInterface;
    }

    public boolean isSimulationOn() throws Exception {
        // True when -s/--simulate appears; the flag takes no value.
        boolean bIsSimulationOn = hasOption(OPT_SHORT_SIMULATE);
        return bIsSimulationOn;
    }

    public boolean isAutoRestoreOn() throws Exception {
        // Auto-restore counts as on whenever the path option is given, whatever its value.
        boolean bIsOn = hasOption(OPT_SHORT_AUTORESTORE_PATH);
        return bIsOn;
    }

    public String getAutoRestorePath() throws Exception {
        // Passed through unchecked; WorkerMain applies it only when it is non-empty.
        String sPath = getOptionValue(OPT_SHORT_AUTORESTORE_PATH);
        return sPath;
    }

    public boolean isDebugOn() throws Exception {
        boolean bIsDebugOn = hasOption(OPT_SHORT_DEBUG);
        return bIsDebugOn;
    }
}
