// Stand-in for the office_communication library's command line base (written from its callers
// here), on commons-cli.
package com.openxchange.office_communication.tools.cmdline;

import java.util.Arrays;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.DefaultParser;
import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.Option;
import org.apache.commons.cli.Options;

/**
 * Options of a program's command line. -h/--help is always there and skips every other check.
 */
public abstract class CommandLineBase {

    public static final String OPT_SHORT_HELP = "h";
    public static final String OPT_LONG_HELP = "help";

    protected CommandLineBase(final String sName) {
        m_sName = sName;
        m_lOptions.addOption(OPT_SHORT_HELP, OPT_LONG_HELP, false, "print this help.");
    }

    protected void addOption(final String sShort, final String sLong, final boolean bHasArg, final boolean bRequired,
        final String sDescription) {
        final Option aOption = new Option(sShort, sLong, bHasArg, sDescription);
        aOption.setRequired(bRequired);
        m_lOptions.addOption(aOption);
    }

    /**
     * Parses lArgs and verifies them, unless help is asked for.
     */
    public void parse(final String[] lArgs) throws Exception {
        m_bNeedsHelp = Arrays.asList(lArgs).contains("-" + OPT_SHORT_HELP) || Arrays.asList(lArgs).contains("--" + OPT_LONG_HELP);
        if (m_bNeedsHelp)
            return;
        m_aCommandLine = new DefaultParser().parse(m_lOptions, lArgs);
        verifyInt();
    }

    public boolean needsHelp() {
        return m_bNeedsHelp;
    }

    public void printHelp() {
        new HelpFormatter().printHelp(m_sName, m_lOptions, true);
    }

    public String getOptionValue(final String sShort) {
        return m_aCommandLine.getOptionValue(sShort);
    }

    public boolean hasOption(final String sShort) {
        return m_aCommandLine.hasOption(sShort);
    }

    protected abstract void verifyInt() throws Exception;

    private final String m_sName;
    private final Options m_lOptions = new Options();
    private CommandLine m_aCommandLine = null;
    private boolean m_bNeedsHelp = false;
}
