// Stand-in for the hosting server's logger factory (not part of this project).
package com.calralia.log;

import org.apache.commons.logging.LogFactory;

/**
 * Hands out commons-logging loggers (backed by slf4j here).
 */
public class Log {

    private Log() {
    }

    public static org.apache.commons.logging.Log loggerFor(final Class<?> aClass) {
        return LogFactory.getLog(aClass);
    }
}
