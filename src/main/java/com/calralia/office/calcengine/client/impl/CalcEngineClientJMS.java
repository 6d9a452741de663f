/*
 * Sends spreadsheet calculation-engine requests over JMS and turns the engine's replies into
 * return codes, filled-in results or exceptions. Instances come only from the static create
 * factory, which sets the request timeout, message TTL and request queue on the new client before
 * returning it. Each document call builds a CalcEngineMessageBean, sends it with the inherited
 * requestSynchronous, turns a TimeoutException into E_TIMEOUT, logs the outcome through a fresh
 * LogContext, and then throws, returns a status or hands back the reply body. createDocument and
 * destroyDocument throw on any non-OK result, while executeOperation, copy and paste return lost
 * documents and timeouts as ECalcEngineError values.
 */
package com.calralia.office.calcengine.client.impl;

import com.calralia.office.calcengine.client.CalcEngineClipBoardEvent;
import com.calralia.office.calcengine.client.CalcEngineConfig;
import com.calralia.office.calcengine.client.ECalcEngineError;
import com.calralia.office.calcengine.client.ICalcEngineClient;
import com.openxchange.office_communication.jms.core.plain.EErrorCode;
import com.openxchange.office_communication.jms.core.plain.JMSClientBase;
import com.openxchange.office_communication.jms.core.plain.JMSRuntimeStats;
import com.openxchange.office_communication.office.jms.messages.CalcEngineMessageBean;
import com.openxchange.office_communication.office.jms.messages.ECalcEngineMethod;
import com.openxchange.office_communication.office.jms.messages.ECalcEngineResult;
import com.openxchange.office_communication.tools.logging.ELogLevel;
import com.openxchange.office_communication.tools.logging.v2.LogContext;
import com.openxchange.office_communication.tools.logging.v2.LogVars;
import com.openxchange.office_communication.tools.logging.v2.Logger;
import com.openxchange.office_communication.tools.logging.v2.Slf4JLogger;

import java.util.Map;
import java.util.concurrent.TimeoutException;

import org.apache.commons.lang.ObjectUtils;
import org.apache.commons.lang.StringUtils;

/**
 * Request/response handling comes from JMSClientBase; this class adds the calc-engine message
 * format, the error mapping and the logging around each call.
 */
public class CalcEngineClientJMS extends JMSClientBase implements ICalcEngineClient {

    /**
     * Shared by all instances; impl_newLogContext tags each entry with the instance identity so
     * that entries from different clients can be told apart.
     */
    private static final Logger LOG = Slf4JLogger.create(CalcEngineClientJMS.class);

    //=========================================================================
    private CalcEngineClientJMS() throws Exception {
    }

    //=========================================================================
    public static synchronized CalcEngineClientJMS create(String sOutQueue) throws Exception {

        // Written straight to stderr on every create call, outside the logger and its levels.
        System.err.println("#### DBG : new instance : CalcEngineClientJMS");

        CalcEngineConfig aConfig = CalcEngineConfig.get();

        // The configured request timeout is handed to the base client unchanged through
        // setRequestTimeout.
        long nTimeout = aConfig.getRequestTimeout();

        CalcEngineClientJMS aInst = new CalcEngineClientJMS();

        // 1000 * 60 * 10 = 600000 ms, which is ten minutes; the int product fits easily and is
        // widened to long.
        long nTTL = 1000 * 60 * 10; // 10min
        aInst.setRequestTimeout(nTimeout);
        aInst.setTTL(nTTL);
        // The caller's queue name is passed on unchanged as the fully qualified request queue.
        aInst.setFullQualifiedRequestQueue(sOutQueue);

        // These are static calls on JMSRuntimeStats, so the setting is not tied to this instance
        // and is applied again on each create while the flag is on.
        if (aConfig.isJmsStatisticsEnabled()) {
            System.err.println("#### DBG : enable JMSRuntimeStats ...");
            JMSRuntimeStats.setEnabled(true);
            // 10000 ms gives a statistics dump interval of ten seconds.
            JMSRuntimeStats.setAutoDumpIntervalInMS(10000);
        }

        return aInst;
    }

    @Override
    //=========================================================================
    public void start() throws Exception {

        // One context serves both entries, so the entries before and after super.start share the
        // same category, instance tag and message.
        LogContext aLog = impl_newLogContext("start client");
        aLog
            .forLevel(ELogLevel.E_INFO).withMessage("initiate start")
            .log();

        // An exception from super.start skips the "started" entry and reaches the caller.
        super.start();

        aLog
            .forLevel(ELogLevel.E_INFO).withMessage("started")
            .withVars(new LogVars() {

                @Override
                public void defineVars(Map<String, Object> lVars) throws Exception {
                    // The name comes from the base client's getResponseQueueName and is only
                    // logged after the base start has run.
                    lVars.put("response-queue", getResponseQueueName());
                }
            })
            .log();
    }

    @Override
    //=========================================================================
    public void stop() throws Exception {

        // The response queue name is logged here, before super.stop runs.
        LogContext aLog = impl_newLogContext("stop client");
        aLog
            .forLevel(ELogLevel.E_INFO).withMessage("initiate stop")
            .withVars(new LogVars() {

                @Override
                public void defineVars(Map<String, Object> lVars) throws Exception {
                    lVars.put("response-queue", getResponseQueueName());
                }
            })
            .log();

        super.stop();

        aLog
            .forLevel(ELogLevel.E_INFO).withMessage("stopped")
            .log();
    }

    @Override
    //=========================================================================
    public void createDocument(final String sDocHandle) throws Exception {

        // Throws UnsupportedOperationException for any method the mapping in
        // impl_newLogContext4Method does not know.
        LogContext aLog = impl_newLogContext4Method(ECalcEngineMethod.E_CREATE_DOCUMENT);
        aLog
            .forLevel(ELogLevel.E_INFO).withMessage("Start")
            .log();

        // create request
        CalcEngineMessageBean aRequest = new CalcEngineMessageBean();
        aRequest.setMethod(ECalcEngineMethod.E_CREATE_DOCUMENT);
        aRequest.setDocHandle(sDocHandle);

        aLog
            .forLevel(ELogLevel.E_INFO).withMessage("start request")
            .withVars(new LogVars() {

                @Override
                public void defineVars(Map<String, Object> lVars) throws Exception {
                    lVars.put("Doc-Handle", sDocHandle);
                }
            })
            .log();

        // synchronize with engine
        EErrorCode eResult = null;
        CalcEngineMessageBean aResponse = null;
        try {
            // Only a TimeoutException is turned into a result code; any other exception from the
            // request goes straight to the caller.
            aResponse = super.requestSynchronous(aRequest);
            eResult = aResponse.getErrorCode();
        } catch (TimeoutException exTimeout) {
            eResult = EErrorCode.E_TIMEOUT;
        }

        // Logged for every outcome, success included, before the result is checked.
        aLog
            .forLevel(ELogLevel.E_INFO).withMessage("got response")
            .setVar("Doc-Handle", sDocHandle)
            .setVar("Error-Code", eResult)
            .log();

        // analyze
        if (eResult != EErrorCode.E_OK) {
            // The string returned by log becomes the exception message, so the thrown error
            // carries the same text as the error entry.
            String sError = aLog
                .forLevel(ELogLevel.E_ERROR).withMessage("End")
                .log();
            // Any non-OK code throws here, a timeout included; this method has no status return.
            throw new Exception(sError);
        }

        aLog
            .forLevel(ELogLevel.E_INFO).withMessage("End")
            .log();
    }

    @Override
    //=========================================================================
    public void destroyDocument(final String sDocHandle) throws Exception {

        // Uses the same context setup as createDocument, only with the destroy-document method.
        LogContext aLog = impl_newLogContext4Method(ECalcEngineMethod.E_DESTROY_DOCUMENT);
        aLog
            .forLevel(ELogLevel.E_INFO).withMessage("Start")
            .log();

        // create request
        CalcEngineMessageBean aRequest = new CalcEngineMessageBean();
        aRequest.setMethod(ECalcEngineMethod.E_DESTROY_DOCUMENT);
        aRequest.setDocHandle(sDocHandle);

        aLog
            .forLevel(ELogLevel.E_INFO).withMessage("start request")
            .withVars(new LogVars() {

                @Override
                public void defineVars(Map<String, Object> lVars) throws Exception {
                    lVars.put("Doc-Handle", sDocHandle);
                }
            })
            .log();

        // synchronize with engine
        EErrorCode eResult = null;
        CalcEngineMessageBean aResponse = null;
        try {
            // Same synchronous round trip as createDocument, with the same rule that only a
            // TimeoutException becomes a result code.
            aResponse = super.requestSynchronous(aRequest);
            eResult = aResponse.getErrorCode();
        } catch (TimeoutException exTimeout) {
            eResult = EErrorCode.E_TIMEOUT;
        }

        aLog
            .forLevel(ELogLevel.E_INFO).withMessage("got response")
            .setVar("Doc-Handle", sDocHandle)
            .setVar("Error-Code", eResult)
            .log();

        // analyze
        if (eResult != EErrorCode.E_OK) {
            String sError = aLog
                .forLevel(ELogLevel.E_ERROR).withMessage("End")
                .log();
            // A destroy that fails or times out reaches the caller as a plain Exception.
            throw new Exception(sError);
        }

        aLog
            .forLevel(ELogLevel.E_INFO).withMessage("End")
            .log();
    }

    @Override
    //=========================================================================
    public ECalcEngineError executeOperation(final String    sDocHandle        ,
                                             final String    sOperationJSON    ,
                                                   StringBuffer sResultJSON    ) throws Exception {

        // The doc handle is set on the context here, so every entry of this call carries it.
        LogContext aLog = impl_newLogContext4Method(ECalcEngineMethod.E_EXECUTE_OPERATION)
            .setVar("Doc-Handle", sDocHandle);
        aLog
            .forLevel(ELogLevel.E_INFO).withMessage("Start")
            .log();

        // create request
        CalcEngineMessageBean aRequest = new CalcEngineMessageBean();
        aRequest.setMethod(ECalcEngineMethod.E_EXECUTE_OPERATION);
        aRequest.setDocHandle(sDocHandle);
        // The operation JSON goes into the message body unchanged.
        aRequest.setBody(sOperationJSON);

        // The message is set at info level and the full operation JSON is attached as a var under
        // the trace level.
        aLog
            .forLevel(ELogLevel.E_INFO ).withMessage("start request")
            .forLevel(ELogLevel.E_TRACE).setVar("Content", sOperationJSON)
            .log();

        // synchronize with engine
        EErrorCode eResult = null;
        CalcEngineMessageBean aResponse = null;
        try {
            aResponse = super.requestSynchronous(aRequest);
            eResult = aResponse.getErrorCode();
        } catch (TimeoutException exTimeout) {
            eResult = EErrorCode.E_TIMEOUT;
        }

        aLog
            .forLevel(ELogLevel.E_INFO).withMessage("got response")
            .setVar("Doc-Handle", sDocHandle)
            .setVar("Error-Code", eResult)
            .log();

        // analyze
        if (eResult == EErrorCode.E_CUSTOM) {
            // On E_CUSTOM the body carries an ECalcEngineResult; Class.cast throws
            // ClassCastException if it holds any other type.
            ECalcEngineResult eDetailedResult = ECalcEngineResult.class.cast(aResponse.getBody());
            // An unknown handle is the only custom result mapped to a status: it becomes
            // E_DOCUMENT_LOST.
            if (eDetailedResult == ECalcEngineResult.E_UNKNOWN_HANDLE) {
                aLog
                    .forLevel(ELogLevel.E_WARNING).withMessage("End")
                    .setVar("Error-Code", ECalcEngineError.E_DOCUMENT_LOST)
                    .log();
                return ECalcEngineError.E_DOCUMENT_LOST;
            } else {
                // Any other custom result, null included, throws and names the value in the
                // message.
                throw new UnsupportedOperationException("No support for custom error '"+eDetailedResult+"'.");
            }
        } else if (eResult == EErrorCode.E_TIMEOUT) {
            // A timeout is logged as a warning and returned as E_TIMEOUT, not thrown.
            aLog
                .forLevel(ELogLevel.E_WARNING).withMessage("End")
                .setVar("Error-Code", ECalcEngineError.E_TIMEOUT)
                .log();
            return ECalcEngineError.E_TIMEOUT;
        } else if (eResult != EErrorCode.E_OK) {
            String sError = aLog
                .forLevel(ELogLevel.E_ERROR).withMessage("End")
                .log();
            throw new Exception(sError);
        }

        // On success the body must be a String; any other type makes Class.cast throw
        // ClassCastException.
        String sResult = String.class.cast(aResponse.getBody());
        // StringUtils.isEmpty is true for both null and "", so either one is treated as a missing
        // result.
        if (StringUtils.isEmpty(sResult)) {
            String sError = aLog
                .forLevel(ELogLevel.E_ERROR).withMessage("no JSON result End")
                .log();
            throw new Exception(sError);
        }

        // The reply JSON is attached as a Content var under the debug level.
        aLog
            .forLevel(ELogLevel.E_INFO )  .withMessage("End")
            .forLevel(ELogLevel.E_DEBUG)  .setVar("Content", sResult)
            .log();

        // The result is appended, so anything already in the caller's buffer stays in front of it.
        sResultJSON.append(sResult);

        // E_NONE is reached only after a non-empty result has been appended.
        return ECalcEngineError.E_NONE;
    }

    @Override
    //=========================================================================
    public ECalcEngineError restoreDocument(String sDocHandle, String... lPagedOperationJSONs) throws Exception {
        throw new UnsupportedOperationException("not implemented yet");
    }

    @Override
    //=========================================================================
    public ECalcEngineError copy(String sDocHandle, CalcEngineClipBoardEvent aEvent) throws Exception {

        // The log context names E_COPY, while the request below is sent with E_EXECUTE_OPERATION.
        LogContext aLog = impl_newLogContext4Method(ECalcEngineMethod.E_COPY)
            .setVar("Doc-Handle", sDocHandle);
        aLog
            .forLevel(ELogLevel.E_INFO).withMessage("Start")
            .log();

        // The clipboard event is turned into JSON by CalcEngineClipBoardEvent and sent as the body
        // of an execute-operation request.
        String sCopyJSON = CalcEngineClipBoardEvent.toJSON4CopyEvent(aEvent);
        CalcEngineMessageBean aRequest = new CalcEngineMessageBean();
        aRequest.setMethod(ECalcEngineMethod.E_EXECUTE_OPERATION);
        aRequest.setDocHandle(sDocHandle);
        aRequest.setBody(sCopyJSON);

        aLog
            .forLevel  (ELogLevel.E_INFO ).withMessage("start request")
            .forLevel  (ELogLevel.E_TRACE).setVar("Content", sCopyJSON)
            .log();

        // synchronize with engine
        EErrorCode eResult = null;
        CalcEngineMessageBean aResponse = null;
        try {
            // From here on the flow matches executeOperation: the timeout mapping, the E_CUSTOM
            // handling and the check for an empty result.
            aResponse = super.requestSynchronous(aRequest);
            eResult = aResponse.getErrorCode();
        } catch (TimeoutException exTimeout) {
            eResult = EErrorCode.E_TIMEOUT;
        }

        aLog
            .forLevel(ELogLevel.E_INFO).withMessage("got response")
            .setVar("Doc-Handle", sDocHandle)
            .setVar("Error-Code", eResult)
            .log();

        // analyze
        if (eResult == EErrorCode.E_CUSTOM) {
            // As in executeOperation, Class.cast throws ClassCastException if the body is not an
            // ECalcEngineResult.
            ECalcEngineResult eDetailedResult = ECalcEngineResult.class.cast(aResponse.getBody());
            if (eDetailedResult == ECalcEngineResult.E_UNKNOWN_HANDLE) {
                aLog
                    .forLevel(ELogLevel.E_WARNING).withMessage("End")
                    .setVar("Error-Code", ECalcEngineError.E_DOCUMENT_LOST)
                    .log();
                // The event is left unchanged on this path and on the timeout path.
                return ECalcEngineError.E_DOCUMENT_LOST;
            } else {
                throw new UnsupportedOperationException("No support for custom error '"+eDetailedResult+"'.");
            }
        } else if (eResult == EErrorCode.E_TIMEOUT) {
            aLog
                .forLevel(ELogLevel.E_WARNING).withMessage("End")
                .setVar("Error-Code", ECalcEngineError.E_TIMEOUT)
                .log();
            return ECalcEngineError.E_TIMEOUT;
        } else if (eResult != EErrorCode.E_OK) {
            String sError = aLog
                .forLevel(ELogLevel.E_ERROR).withMessage("End")
                .log();
            throw new Exception(sError);
        }

        String sResult = String.class.cast(aResponse.getBody());
        if (StringUtils.isEmpty(sResult)) {
            String sError = aLog
                .forLevel(ELogLevel.E_ERROR).withMessage("no JSON result End")
                .log();
            throw new Exception(sError);
        }

        aLog
            .forLevel  (ELogLevel.E_INFO)  .withMessage("End")
            .forLevel  (ELogLevel.E_DEBUG) .setVar("Content", sResult)
            .log();

        // The reply is written into the caller's event object rather than being returned; it is
        // set only on success.
        aEvent.sCopyOperationsJSON = sResult;

        return ECalcEngineError.E_NONE;
    }

    @Override
    //=========================================================================
    public ECalcEngineError paste(String sDocHandle, CalcEngineClipBoardEvent aEvent) throws Exception {

        // The log context names E_PASTE, but the request sent is E_EXECUTE_OPERATION with the
        // paste JSON as its body.
        LogContext aLog = impl_newLogContext4Method(ECalcEngineMethod.E_PASTE)
            .setVar("Doc-Handle", sDocHandle);
        aLog
            .forLevel(ELogLevel.E_INFO).withMessage("Start")
            .log();

        // The event is turned into paste JSON by CalcEngineClipBoardEvent.toJSON4PasteEvent.
        String sPasteJSON = CalcEngineClipBoardEvent.toJSON4PasteEvent(aEvent);
        CalcEngineMessageBean aRequest = new CalcEngineMessageBean();
        aRequest.setMethod(ECalcEngineMethod.E_EXECUTE_OPERATION);
        aRequest.setDocHandle(sDocHandle);
        aRequest.setBody(sPasteJSON);

        aLog
            .forLevel(ELogLevel.E_INFO ).withMessage("start request")
            .forLevel(ELogLevel.E_TRACE).setVar("Content", sPasteJSON)
            .log();

        // synchronize with engine
        EErrorCode eResult = null;
        CalcEngineMessageBean aResponse = null;
        try {
            // On timeout aResponse stays null, but the E_TIMEOUT branch below returns before the
            // body is read.
            aResponse = super.requestSynchronous(aRequest);
            eResult = aResponse.getErrorCode();
        } catch (TimeoutException exTimeout) {
            eResult = EErrorCode.E_TIMEOUT;
        }

        aLog
            .forLevel(ELogLevel.E_INFO).withMessage("got response")
            .setVar("Doc-Handle", sDocHandle)
            .setVar("Error-Code", eResult)
            .log();

        // analyze
        if (eResult == EErrorCode.E_CUSTOM) {
            // As with copy, the cast throws ClassCastException if the body is not an
            // ECalcEngineResult.
            ECalcEngineResult eDetailedResult = ECalcEngineResult.class.cast(aResponse.getBody());
            if (eDetailedResult == ECalcEngineResult.E_UNKNOWN_HANDLE) {
                aLog
                    .forLevel(ELogLevel.E_WARNING).withMessage("End")
                    .setVar("Error-Code", ECalcEngineError.E_DOCUMENT_LOST)
                    .log();
                return ECalcEngineError.E_DOCUMENT_LOST;
            } else {
                // Any custom result other than an unknown handle throws and names the value.
                throw new UnsupportedOperationException("No support for custom error '"+eDetailedResult+"'.");
            }
        } else if (eResult == EErrorCode.E_TIMEOUT) {
            aLog
                .forLevel(ELogLevel.E_WARNING).withMessage("End")
                .setVar("Error-Code", ECalcEngineError.E_TIMEOUT)
                .log();
            return ECalcEngineError.E_TIMEOUT;
        } else if (eResult != EErrorCode.E_OK) {
            String sError = aLog
                .forLevel(ELogLevel.E_ERROR).withMessage("End")
                .log();
            throw new Exception(sError);
        }

        String sResult = String.class.cast(aResponse.getBody());
        if (StringUtils.isEmpty(sResult)) {
            String sError = aLog
                .forLevel(ELogLevel.E_ERROR).withMessage("no JSON result End")
                .log();
            throw new Exception(sError);
        }

        aLog
            .forLevel  (ELogLevel.E_INFO )  .withMessage("End")
            .forLevel  (ELogLevel.E_DEBUG)  .setVar("Content", sResult)
            .log();

        // The pasted operations come back through the event's sPasteOperationsJSON field, set only
        // when the result is non-empty.
        aEvent.sPasteOperationsJSON = sResult;

        return ECalcEngineError.E_NONE;
    }

    @Override
    public String getVersion() throws Exception {
        // A fixed string; it is not taken from the engine or from the config.
        return "JMS Client 1.0.0";
    }

    @Override
    public void setLogLevel(com.calralia.office.tools.logging.ELogLevel eLevel) throws Exception {
    }

    @Override
    public void dispose() throws Exception {
        // Runs the same stop path, so dispose writes the same log entries as stop.
        stop();
    }

    //=========================================================================
    private LogContext impl_newLogContext(String sMessage) throws Exception {
        // Each call builds a new context from the shared logger; identityToString gives the class
        // name plus the hex identity hash, which tells instances apart even when equals or
        // toString are overridden.
        LogContext aLogContext = LOG
            .inCategory("Spreadsheet", "Client").setVar("This", ObjectUtils.identityToString(this));
        // A null or empty message leaves the context without a message.
        if (!StringUtils.isEmpty(sMessage)) {
            aLogContext.withMessage(sMessage);
        }
        return aLogContext;
    }

    /**
     * Callers use this to get a context named after the operation and tagged with the Method var.
     */
    private LogContext impl_newLogContext4Method(final ECalcEngineMethod eMethod) throws Exception {

        String sMessage = null;

        // Only the five methods below are known here; any other value, null included, throws
        // before a request is built, so a new calc-engine method used by this client needs its own
        // branch.
        if (eMethod == ECalcEngineMethod.E_CREATE_DOCUMENT) {
            sMessage = "create-document";
        } else if (eMethod == ECalcEngineMethod.E_DESTROY_DOCUMENT) {
            sMessage = "destroy-document";
        } else if (eMethod == ECalcEngineMethod.E_EXECUTE_OPERATION) {
            sMessage = "execute-operation";
        } else if (eMethod == ECalcEngineMethod.E_COPY) {
            sMessage = "copy";
        } else if (eMethod == ECalcEngineMethod.E_PASTE) {
            sMessage = "paste";
        } else {
            throw new UnsupportedOperationException("No support for '"+eMethod+"'.");
        }

        // The Method var records the method passed in, so copy and paste are logged under their
        // own names even though their requests are sent as execute-operation.
        LogContext aLogContext = impl_newLogContext(sMessage).setVar("Method", eMethod);
        return aLogContext;
    }
}
