/*
 * Plugs into Jetty as its logger and forwards everything to commons-logging. register installs a
 * root bridge named "org.eclipse.jetty", and newLogger gives each named child its own commons Log
 * of the same name. Debug output needs two things: the static switch shared by all instances,
 * which is off until enableDebug or setDebugEnabled turns it on, and debug enabled on the commons
 * Log itself. Messages with arguments have their "{}" placeholders filled by impl_format.
 */
package com.calralia.office.calcengine.worker;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.eclipse.jetty.util.log.AbstractLogger;
import org.eclipse.jetty.util.log.Logger;

/**
 * Sends what Jetty logs to commons-logging, so that it reaches the worker's own log.
 */
public class JettyToApacheLoggingBridge extends AbstractLogger {

    private JettyToApacheLoggingBridge(final String sName) {
        m_sName = sName;
        m_aLog = LogFactory.getLog(sName);
    }

    /**
     * Installs the bridge as Jetty's logger.
     */
    public static void register() {
        // Replaces Jetty's root logger with a bridge named "org.eclipse.jetty".
        org.eclipse.jetty.util.log.Log.setLog(new JettyToApacheLoggingBridge("org.eclipse.jetty"));
    }

    public static void enableDebug(final boolean bEnable) {
        // The flag is static, so this switches debug for every bridge instance at once.
        m_bDebug = bEnable;
    }

    @Override
    protected Logger newLogger(final String sName) {
        // Each child wraps a commons Log of its own name but shares the static debug switch.
        return new JettyToApacheLoggingBridge(sName);
    }

    @Override
    public String getName() {
        return m_sName;
    }

    @Override
    public void warn(final String sMessage, final Object... lArgs) {
        m_aLog.warn(impl_format(sMessage, lArgs));
    }

    @Override
    public void warn(final Throwable aError) {
        // The throwable's message becomes the text, and the throwable itself is passed along for
        // its stack trace.
        m_aLog.warn(aError.getMessage(), aError);
    }

    @Override
    public void warn(final String sMessage, final Throwable aError) {
        m_aLog.warn(sMessage, aError);
    }

    @Override
    public void info(final String sMessage, final Object... lArgs) {
        m_aLog.info(impl_format(sMessage, lArgs));
    }

    @Override
    public void info(final Throwable aError) {
        m_aLog.info(aError.getMessage(), aError);
    }

    @Override
    public void info(final String sMessage, final Throwable aError) {
        m_aLog.info(sMessage, aError);
    }

    @Override
    public boolean isDebugEnabled() {
        // True only when the static switch is on and the commons Log is at debug level.
        return m_bDebug && m_aLog.isDebugEnabled();
    }

    @Override
    public void setDebugEnabled(final boolean bEnabled) {
        // Called on any instance, this flips the shared flag for all of them.
        enableDebug(bEnabled);
    }

    @Override
    public void debug(final String sMessage, final Object... lArgs) {
        if (isDebugEnabled())
            m_aLog.debug(impl_format(sMessage, lArgs));
    }

    @Override
    public void debug(final Throwable aError) {
        if (isDebugEnabled())
            m_aLog.debug(aError.getMessage(), aError);
    }

    @Override
    public void debug(final String sMessage, final Throwable aError) {
        if (isDebugEnabled())
            m_aLog.debug(sMessage, aError);
    }

    @Override
    public void ignore(final Throwable aError) {
        // Ignored exceptions appear only as debug output, and only while debug is enabled.
        debug(aError);
    }

    /**
     * Jetty's messages hold "{}" for each argument.
     */
    private static String impl_format(final String sMessage, final Object... lArgs) {
        // String.valueOf turns a null message into "null" rather than failing.
        final StringBuilder sText = new StringBuilder(String.valueOf(sMessage));
        int nStart = 0;
        // Example: "Started {} on {}" with ("server", 8080) gives "Started server on 8080". An
        // argument left without a placeholder is appended after a space, so "done" with x gives
        // "done x".
        for (final Object aArg : lArgs) {
            final int nPos = sText.indexOf("{}", nStart);
            if (nPos < 0) {
                sText.append(' ').append(aArg);
                continue;
            }
            final String sArg = String.valueOf(aArg);
            sText.replace(nPos, nPos + 2, sArg);
            // The search resumes after the inserted text, so a "{}" inside an argument is not
            // replaced again: "a {} b {}" with ("{}", "z") gives "a {} b z".
            nStart = nPos + sArg.length();
        }
        return sText.toString();
    }

    /**
     * volatile makes a change made on one thread visible to loggers used on other threads.
     */
    private static volatile boolean m_bDebug = false;

    private final String m_sName;
    private final Log m_aLog;
}
