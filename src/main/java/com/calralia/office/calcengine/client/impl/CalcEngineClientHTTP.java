/*
 * Talks to a remote calc engine worker over HTTP through a Jersey client, mapping each
 * ICalcEngineClient call to a GET, DELETE or POST under /calcengine on the worker's base URL.
 * describeEnvironment must be called before any request, because both the logging context and the
 * base URL are read from the stored descriptor. The Jersey config, client, web resource and log
 * helper are each built on first use and cached for the life of the instance, so the first request
 * fixes the host, port and timeouts. A non-OK HTTP status raises an exception, while an engine
 * error carried inside an OK response is returned as an ECalcEngineError. isAlive, shutdown and
 * kill drive the worker through internal paths, and shutdown polls isAlive until the worker stops
 * answering.
 */
package com.calralia.office.calcengine.client.impl;

import com.calralia.office.calcengine.client.CalcEngineClipBoardEvent;
import com.calralia.office.calcengine.client.CalcEngineConfig;
import com.calralia.office.calcengine.client.CalcEngineDescriptor;
import com.calralia.office.calcengine.client.CalcEngineHandleGenerator;
import com.calralia.office.calcengine.client.CalcEngineHttpEntity;
import com.calralia.office.calcengine.client.CalcEngineHttpEntityReader;
import com.calralia.office.calcengine.client.CalcEngineHttpEntityWriter;
import com.calralia.office.calcengine.client.ECalcEngineError;
import com.calralia.office.calcengine.client.ICalcEngineClient;
import com.calralia.office.tools.logging.ContextAwareLogHelp;
import com.calralia.office.tools.logging.ELogLevel;
import com.calralia.office.tools.logging.LogFactory;
import com.sun.jersey.api.client.Client;
import com.sun.jersey.api.client.ClientHandlerException;
import com.sun.jersey.api.client.ClientResponse;
import com.sun.jersey.api.client.WebResource;
import com.sun.jersey.api.client.config.ClientConfig;
import com.sun.jersey.api.client.config.DefaultClientConfig;

import java.net.ConnectException;
import java.net.SocketTimeoutException;
import java.util.Map;
import java.util.Set;

import javax.ws.rs.core.UriBuilder;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.Validate;
import org.apache.commons.logging.Log;

public class CalcEngineClientHTTP implements ICalcEngineClient {

    private static final Log LOG = LogFactory.getJclLog(CalcEngineClientHTTP.class);

    private CalcEngineClientHTTP() throws Exception {
    }

    /**
     * Each call returns a new, unconfigured client. describeEnvironment has to follow before the
     * first request.
     */
    public synchronized static CalcEngineClientHTTP create() throws Exception {
        return new CalcEngineClientHTTP();
    }

    /**
     * Only the descriptor is stored here. If this is called after a request has already been sent,
     * the cached web resource and log helper keep the earlier host and port.
     */
    public void describeEnvironment(final CalcEngineDescriptor aDesc) throws Exception {
        // lazy; no operation at this point
        m_aDescriptor = aDesc;
    }

    @Override
    public void createDocument(final String sHandle) throws Exception {
        // EAGER OPERATION
        final ClientResponse aResponse = mem_Service().path("/calcengine").path(sHandle).get(
            ClientResponse.class);

        // Unlike the other document calls, createDocument does not validate the handle first, so
        // it goes into the request path exactly as passed.
        final boolean bOK = aResponse.getClientResponseStatus() == ClientResponse.Status.OK;
        if (!bOK)
            throw new Exception("Failed with status : " + aResponse.getStatus());
    }

    @Override
    public void destroyDocument(final String sHandle) throws Exception {
        // EAGER OPERATION
        Validate.isTrue(CalcEngineHandleGenerator.validateHandle(sHandle), "'" + sHandle + "' is an invalid handle.");

        final ClientResponse aResponse = mem_Service().path("/calcengine").path(sHandle).delete(
            ClientResponse.class);

        final boolean bOK = aResponse.getClientResponseStatus() == ClientResponse.Status.OK;
        if (!bOK)
            throw new Exception("Failed with status : " + aResponse.getStatus());
    }

    @Override
    public ECalcEngineError executeOperation(
        final String sHandle,
        final String sOperationJSON,
        final StringBuffer sResultJSON) throws Exception {
        // EAGER OPERATION
        Validate.isTrue(CalcEngineHandleGenerator.validateHandle(sHandle), "'" + sHandle + "' is an invalid handle.");

        // The operation JSON is wrapped in an OK entity. The entity writer registered in
        // mem_ClientConfig turns it into the request body.
        final CalcEngineHttpEntity aRequest = CalcEngineHttpEntity.OK(sOperationJSON);
        final ClientResponse aResponse = mem_Service().path("/calcengine").path(sHandle).path("execute").entity(
            aRequest,
            "application/json;charset=UTF-8").post(ClientResponse.class);

        final boolean bOK = aResponse.getClientResponseStatus() == ClientResponse.Status.OK;
        if (!bOK)
            throw new Exception("Failed with status : " + aResponse.getStatus());

        // The body is parsed by the registered entity reader. This happens only after the status
        // check, so it always runs on an OK response.
        final CalcEngineHttpEntity aEntity = aResponse.getEntity(CalcEngineHttpEntity.class);

        final ECalcEngineError eError = aEntity.getError();
        if (eError == ECalcEngineError.E_NONE) {

            final String sJSONResult = aEntity.getJSONPayload();

            // The caller's buffer is reset and refilled only on E_NONE. On an engine error it
            // keeps whatever it held before the call.
            sResultJSON.setLength(0);
            sResultJSON.append(sJSONResult);
        }

        return eError;
    }

    @Override
    public ECalcEngineError restoreDocument(final String sHandle, final String... lPagedOperationJSONs) throws Exception {
        // EAGER OPERATION
        Validate.isTrue(CalcEngineHandleGenerator.validateHandle(sHandle), "'" + sHandle + "' is an invalid handle.");

        // Pages are posted one request each, in array order, and the loop stops at the first page
        // whose response carries an engine error. Example: with three pages where page 2 fails,
        // pages 1 and 2 are sent and page 2's error is returned. An empty array sends nothing and
        // returns E_NONE.
        for (final String sOperationJSON : lPagedOperationJSONs) {
            final CalcEngineHttpEntity aRequest = CalcEngineHttpEntity.OK(sOperationJSON);
            final ClientResponse aResponse = mem_Service().path("/calcengine").path(sHandle).path("restore").entity(
                aRequest,
                "application/json;charset=UTF-8").post(ClientResponse.class);

            final boolean bOK = aResponse.getClientResponseStatus() == ClientResponse.Status.OK;
            if (!bOK)
                throw new Exception("Failed with status : " + aResponse.getStatus());
            final CalcEngineHttpEntity aEntity = aResponse.getEntity(CalcEngineHttpEntity.class);
            final ECalcEngineError eError = aEntity.getError();
            if (eError != ECalcEngineError.E_NONE)
                return eError;
        }

        return ECalcEngineError.E_NONE;
    }

    @Override
    public ECalcEngineError copy(final String sHandle, final CalcEngineClipBoardEvent aEvent) throws Exception {
        // EAGER OPERATION
        Validate.isTrue(CalcEngineHandleGenerator.validateHandle(sHandle), "'" + sHandle + "' is an invalid handle.");

        // The clipboard event travels inside the entity with no JSON payload alongside it.
        final CalcEngineHttpEntity aRequestEntity = CalcEngineHttpEntity.OK(null, aEvent);
        final ClientResponse aResponse = mem_Service().path("/calcengine").path(sHandle).path("copy").entity(
            aRequestEntity,
            "application/json;charset=UTF-8").post(ClientResponse.class);

        final boolean bOK = aResponse.getClientResponseStatus() == ClientResponse.Status.OK;
        if (!bOK)
            throw new Exception("Failed with status : " + aResponse.getStatus());

        final CalcEngineHttpEntity aResponseEntity = aResponse.getEntity(CalcEngineHttpEntity.class);
        final ECalcEngineError eError = aResponseEntity.getError();
        if (eError == ECalcEngineError.E_NONE) {
            final CalcEngineClipBoardEvent aResult = aResponseEntity.getClipboardEvent();
            // The server's event is merged into the caller's own object rather than returned. This
            // is what lets the clipboard wrapper cache the same object it passed in.
            aEvent.takeOver(aResult);
        }

        return eError;
    }

    @Override
    public ECalcEngineError paste(final String sHandle, final CalcEngineClipBoardEvent aEvent) throws Exception {
        // EAGER OPERATION
        Validate.isTrue(CalcEngineHandleGenerator.validateHandle(sHandle), "'" + sHandle + "' is an invalid handle.");

        final CalcEngineHttpEntity aRequestEntity = CalcEngineHttpEntity.OK(null, aEvent);
        final ClientResponse aResponse = mem_Service().path("/calcengine").path(sHandle).path("paste").entity(
            aRequestEntity,
            "application/json;charset=UTF-8").post(ClientResponse.class);

        final boolean bOK = aResponse.getClientResponseStatus() == ClientResponse.Status.OK;
        if (!bOK)
            throw new Exception("Failed with status : " + aResponse.getStatus());

        final CalcEngineHttpEntity aResponseEntity = aResponse.getEntity(CalcEngineHttpEntity.class);
        final ECalcEngineError eError = aResponseEntity.getError();
        if (eError == ECalcEngineError.E_NONE) {
            final CalcEngineClipBoardEvent aResult = aResponseEntity.getClipboardEvent();
            // As in copy, the worker's result is merged into the caller's event object.
            aEvent.takeOver(aResult);
        }

        return eError;
    }

    @Override
    public String getVersion() throws Exception {
        // No request is sent, so the remote version is never reported.
        return "";
    }

    @Override
    public void setLogLevel(final ELogLevel eLevel) throws Exception {

        // EAGER OPERATION
        final String sLevelJSON = ELogLevel.toJSON(eLevel);
        final CalcEngineHttpEntity aRequestEntity = CalcEngineHttpEntity.OK(sLevelJSON);
        // This path carries no document handle, and the level travels as the JSON payload.
        final ClientResponse aResponse = mem_Service().path("/calcengine").path("internal/setloglevel").entity(
            aRequestEntity,
            "application/json;charset=UTF-8").post(ClientResponse.class);

        final boolean bOK = aResponse.getClientResponseStatus() == ClientResponse.Status.OK;
        if (!bOK)
            throw new Exception("Failed with status : " + aResponse.getStatus());
    }

    @Override
    public void dispose() throws Exception {
    }

    // some extra helper -------------------------------------------------------

    public enum EAliveState {
        E_YES,
        E_NO,
        E_DONTKNOW
    }

    public EAliveState isAlive() throws Exception {

        final ContextAwareLogHelp aLog = mem_Log();
        try {
            LOG.info(aLog.forLevel(ELogLevel.E_INFO).toLog("check if worker is alive ..."));
            // Network failures surface as Jersey's ClientHandlerException, which the catch blocks
            // below sort by their cause.
            final ClientResponse aResponse = mem_Service().path("/calcengine").path("internal/isalive").post(ClientResponse.class);
            final boolean bOK = aResponse.getClientResponseStatus() == ClientResponse.Status.OK;
            // The status is read before closing. Closing is needed because the body is never
            // consumed.
            aResponse.close();
            if (bOK) {
                LOG.info(aLog.forLevel(ELogLevel.E_INFO).toLog("... yes : worker is alive"));
                return EAliveState.E_YES;
            }

            LOG.error(aLog.forLevel(ELogLevel.E_ERROR).toLog("... no : worker is not alive"));
            return EAliveState.E_NO;

        } catch(final ClientHandlerException exClient) {
            final Throwable exCause = exClient.getCause();
            // A refused connection means nothing is listening at the host and port, so it counts
            // as not alive without an error log. Any other cause, such as a read timeout, falls
            // through to E_DONTKNOW.
            if (exCause instanceof ConnectException)
                return EAliveState.E_NO;
            LOG.error(aLog.forLevel(ELogLevel.E_ERROR).toLog("Client handler exception on isAlive :"), exClient);
        } catch(final Throwable ex) {
            LOG.error(aLog.forLevel(ELogLevel.E_ERROR).toLog("General exception on isAlive :"), ex);
        }

        LOG.warn(aLog.forLevel(ELogLevel.E_WARNING).toLog("... ??? : dont know if worker is alive - got unknown exception"));
        return EAliveState.E_DONTKNOW; // we dont known for sure !!
    }

    /**
     * shutdown on this remote worker. this operation blocks until the worker
     * is no longer alive or about one second has passed.
     */
    public boolean shutdown() throws Exception {

        final ContextAwareLogHelp aLog = mem_Log();
        try {
            LOG.info(aLog.forLevel(ELogLevel.E_INFO).toLog("trigger shutdown on worker ..."));
            final ClientResponse aResponse = mem_Service().path("/calcengine").path("internal/shutdown").post(ClientResponse.class);

            // The status is taken before the response is closed. After that only the saved value
            // is used.
            final ClientResponse.Status aState = aResponse.getClientResponseStatus();
            aResponse.close();
            final boolean bOK = aState == ClientResponse.Status.OK;
            if (!bOK) {
                LOG.error(aLog.forLevel(ELogLevel.E_ERROR).toLog("... shutdown of worker failed. response was [" + aState + "]"));
                return false;
            }
        } catch(final ClientHandlerException ex) {
            final Throwable exCause = ex.getCause();
            // A timeout counts as failure. A refused connection counts as success because no
            // worker is running, and any other client error is rethrown to the caller.
            if (exCause instanceof SocketTimeoutException){
                LOG.error(aLog.forLevel(ELogLevel.E_ERROR).toLog("... shutdown of worker timed out"));
                return false;
            }
            if (exCause instanceof ConnectException) {
                LOG.warn(aLog.forLevel(ELogLevel.E_WARNING).toLog("... shutdown of worker .. didnt found any worker (will be ignored silently)"));
                return true;
            }
            throw ex;
        }

        LOG.info(aLog.forLevel(ELogLevel.E_INFO).toLog("... check if shutdown was successfully"));
        final long nStart    = System.currentTimeMillis();
        // The deadline is one second after the shutdown response arrives. Only E_NO ends the loop
        // early, so E_DONTKNOW is treated like E_YES and polling goes on. Each isAlive can itself
        // block up to the request timeout, so the total wait can exceed one second.
        final long nTimeOver = nStart+1000;
        while(true) {

            final EAliveState eState = isAlive();
            if (eState == EAliveState.E_NO) {
                LOG.info(aLog.forLevel(ELogLevel.E_INFO).toLog("... shutdown was successfully"));
                return true;
            }

            final long nNow = System.currentTimeMillis();
            if (nNow > nTimeOver) {
                LOG.error(aLog.forLevel(ELogLevel.E_ERROR).toLog("... shutdown needs to long ?!"));
                return false;
            }

            synchronized (this) {
                // wait must hold this object's monitor. Here it serves as a pause of about 100 ms
                // between polls.
                wait(100);
            }
        }
    }

    /**
     * kill on this remote worker. After sending the request this waits 500ms.
     */
    public void kill() throws Exception {

        final ContextAwareLogHelp aLog = mem_Log();
        try {
            LOG.info(aLog.forLevel(ELogLevel.E_INFO).toLog("trigger kill on worker ..."));
            // The response status is not examined, so any answer from the worker counts the same.
            mem_Service().path("/calcengine").path("internal/kill").post(ClientResponse.class);
            synchronized(this) {
                // After sending, this pauses for 500 ms. A ClientHandlerException thrown while
                // sending skips the pause.
                wait(500);
            }
        } catch(final ClientHandlerException exIgnore) {
            // ignored: the worker may go down before it answers
        }
    }

    // wrapped jersey data ----------------------------------------------------

    private ContextAwareLogHelp mem_Log() throws Exception {
        if (m_aLog == null) {
            final ContextAwareLogHelp aLog = new ContextAwareLogHelp(LOG);

            // Reads the descriptor, so describeEnvironment must have run before this. Otherwise
            // the null m_aDescriptor throws a NullPointerException here.
            final String  sHost = m_aDescriptor.m_sHost;
            final int     nPort = m_aDescriptor.m_nPort;
            aLog.enterContext("worker-host", sHost);
            aLog.enterContext("worker-port", Integer.toString(nPort));

            m_aLog = aLog;
        }
        return m_aLog;
    }

    private ClientConfig mem_ClientConfig() throws Exception {
        if (m_aClientConfig == null) {
            // TODO    : More fine grained !
            //           Handled by connect/read timeout atm.
            final CalcEngineConfig     aCEConfig       = CalcEngineConfig.get();
            // One value serves as both the connect and the read timeout. Jersey reads both
            // properties in milliseconds.
            final int                          nRequestTimeout = aCEConfig.getRequestTimeout();

            final DefaultClientConfig aConfig = new DefaultClientConfig ();
            final Set<Class<?>>       lClasses = aConfig.getClasses();
            // Registering this writer and reader is what lets CalcEngineHttpEntity be sent as a
            // request body and read back with getEntity.
            lClasses.add(CalcEngineHttpEntityWriter.class);
            lClasses.add(CalcEngineHttpEntityReader.class);

            final Map<String, Object> lProps = aConfig.getProperties();
            lProps.put(ClientConfig.PROPERTY_CONNECT_TIMEOUT, nRequestTimeout);
            lProps.put(ClientConfig.PROPERTY_READ_TIMEOUT,    nRequestTimeout);

            m_aClientConfig = aConfig;
        }
        return m_aClientConfig;
    }

    private Client mem_Client() throws Exception {
        if (m_aClient == null) {
            final Client aClient = Client.create(mem_ClientConfig());
            m_aClient = aClient;
        }
        return m_aClient;
    }

    private WebResource mem_Service() throws Exception {
        if (m_aService == null) {

            final ContextAwareLogHelp aLog      = mem_Log();
            final CalcEngineConfig     aConfig   = CalcEngineConfig.get();
            final String              sHost     = m_aDescriptor.m_sHost;
            final int                 nPort     = m_aDescriptor.m_nPort;

            // use http based URL ...
            final String sBaseURI;
            {
                // An empty descriptor host or a port below 1 falls back to server entry 1 in
                // CalcEngineConfig. Example: host "" and port 0 take both values from the config,
                // while a set host with port 0 keeps the descriptor's host and uses the config
                // port. If either is still missing, Validate throws IllegalArgumentException.
                final String _sHost = (StringUtils.isEmpty(sHost)) ? aConfig.getServerHost(1) : sHost     ;
                final int    _nPort = (nPort < 1)                  ? aConfig.getServerPort(1) : nPort;
                Validate.notEmpty(_sHost, "No host configured.");
                Validate.isTrue  (_nPort > 0, "No port configured.");
                sBaseURI = "http://" + _sHost + ":" + _nPort;
            }
            LOG.info(aLog.forLevel(ELogLevel.E_INFO).toLog("use calc engine remote at '" + sBaseURI + "' ..."));

            // The web resource is built once and reused by every later request, together with the
            // client and config behind it.
            final WebResource aService = mem_Client().resource(UriBuilder.fromUri(sBaseURI).build());
            m_aService = aService;
        }
        return m_aService;
    }

    /**
     * Every field starts null and is set once: the descriptor by describeEnvironment, the rest on
     * first use. Nothing resets them, and dispose does nothing.
     */
    private ContextAwareLogHelp        m_aLog          = null;
    private CalcEngineDescriptor       m_aDescriptor   = null;
    private ClientConfig               m_aClientConfig = null;
    private Client                     m_aClient       = null;
    private WebResource                m_aService      = null;
}
