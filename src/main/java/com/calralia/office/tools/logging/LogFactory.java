package com.calralia.office.tools.logging;

import ch.qos.logback.classic.Logger;
import ch.qos.logback.classic.LoggerContext;
import ch.qos.logback.classic.encoder.PatternLayoutEncoder;
import ch.qos.logback.core.ConsoleAppender;

import org.apache.commons.logging.Log;
import org.slf4j.LoggerFactory;

/**
 * Hands out commons-logging loggers (bridged to slf4j and logback) and sets up where they write.
 */
public class LogFactory {

    private LogFactory() {
    }

    public static Log getJclLog(final Class<?> aClass) {
        return org.apache.commons.logging.LogFactory.getLog(aClass);
    }

    /**
     * Sends everything that reaches the logback root logger to standard output, one line each.
     */
    public static synchronized void establishLogBackStdOutMode() {
        final LoggerContext aContext = (LoggerContext) LoggerFactory.getILoggerFactory();
        aContext.reset();

        final PatternLayoutEncoder aEncoder = new PatternLayoutEncoder();
        aEncoder.setContext(aContext);
        aEncoder.setPattern("%d{HH:mm:ss.SSS} %-5level %logger{36} - %msg%n");
        aEncoder.start();

        final ConsoleAppender<ch.qos.logback.classic.spi.ILoggingEvent> aAppender = new ConsoleAppender<>();
        aAppender.setContext(aContext);
        aAppender.setTarget("System.out");
        aAppender.setEncoder(aEncoder);
        aAppender.start();

        final Logger aRoot = aContext.getLogger(org.slf4j.Logger.ROOT_LOGGER_NAME);
        aRoot.setLevel(ch.qos.logback.classic.Level.INFO);
        aRoot.addAppender(aAppender);
    }

    /**
     * Sets the logback level of aClass's logger: E_DEBUG, E_INFO, E_WARNING and E_ERROR to DEBUG,
     * INFO, WARN and ERROR.
     */
    public static void setLogLevel(final Class<?> aClass, final ELogLevel eLevel) {
        final ch.qos.logback.classic.Level aLevel = switch (eLevel) {
            case E_DEBUG -> ch.qos.logback.classic.Level.DEBUG;
            case E_INFO -> ch.qos.logback.classic.Level.INFO;
            case E_WARNING -> ch.qos.logback.classic.Level.WARN;
            case E_ERROR -> ch.qos.logback.classic.Level.ERROR;
        };
        ((Logger) LoggerFactory.getLogger(aClass)).setLevel(aLevel);
    }

    /**
     * E_STD, commons-logging over slf4j and logback, is the one framework there is.
     */
    public static void setLogFramework(final ELogFramework eFramework) {
    }
}
