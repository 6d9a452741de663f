/*
 * Exposes one calc-engine client through JSON REST routes. Routes keyed by a document handle
 * create, destroy, execute on, restore, copy from and paste into a document; internal routes set
 * the log level, report liveness and stop the process. Each route gets the client from mem_Impl,
 * which builds it on first use from MODE, WORKER_ID and the auto-restore path. Engine error codes
 * return HTTP 200 with an error entity, while thrown exceptions become HTTP 500. A shutdown flag,
 * guarded by the instance lock, makes isAlive answer 503 once shutdown has begun.
 */
package com.calralia.office.calcengine.servlets;

import com.calralia.office.calcengine.client.CalcEngineClientFactory;
import com.calralia.office.calcengine.client.CalcEngineClipBoardEvent;
import com.calralia.office.calcengine.client.CalcEngineDescriptor;
import com.calralia.office.calcengine.client.CalcEngineHttpEntity;
import com.calralia.office.calcengine.client.ECalcEngineError;
import com.calralia.office.calcengine.client.ECalcEngineMode;
import com.calralia.office.calcengine.client.ICalcEngineClient;
import com.calralia.office.calcengine.client.impl.CalcEngineClientNative;
import com.calralia.office.tools.logging.ContextAwareLogHelp;
import com.calralia.office.tools.logging.ELogLevel;
import com.calralia.office.tools.logging.LogFactory;

import javax.servlet.ServletContext;
import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.Response;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.logging.Log;

@Path("/")
@Consumes("application/json;charset=UTF-8")
@Produces("application/json;charset=UTF-8")
public class CalcEngineServlet
{
    // ================================================================================================================

    private static final Log LOG = LogFactory.getJclLog(CalcEngineServlet.class);

    // ================================================================================================================

    public final static ECalcEngineMode DEFAULT_MODE    = ECalcEngineMode.E_NATIVE;

    // ================================================================================================================

    public  static ECalcEngineMode MODE = DEFAULT_MODE;
    /**
     * Read only when mem_Impl first builds the client; a null or empty id skips both the worker id
     * and the auto-restore setup.
     */
    public static String WORKER_ID = null;

    // ================================================================================================================

    public CalcEngineServlet() {
    }

    // ================================================================================================================

    @GET
    @Path("{handle}")
    public Response createDocument(@PathParam("handle") String sHandle)
            throws Exception
    {
        // Catching Throwable here means any failure, including errors from the client, returns a
        // 500 with an error entity instead of propagating.
        try{
		    ContextAwareLogHelp aLog = mem_Log();
	        LOG.info(aLog.enterContext("doc-handle", sHandle).forLevel(ELogLevel.E_INFO).toLog("create document"));
		    ICalcEngineClient iImpl = mem_Impl();
            // This client call reports failure only by throwing, so reaching the next line always
            // yields an OK entity with no payload.
            iImpl.createDocument(sHandle);
            CalcEngineHttpEntity aResponse = CalcEngineHttpEntity.OK(null, null);
		    return Response.ok(aResponse).build();
		} catch ( Throwable ex ){
	        return impl_logAndCreateErrorFromException(ex);
        }
     }

     // ================================================================================================================

     @DELETE
     @Path("{handle}")
     public Response destroyDocument(@PathParam("handle") String sHandle )
             throws Exception
     {
	     try{
	         ContextAwareLogHelp aLog = mem_Log();
	         LOG.info(aLog.enterContext("doc-handle", sHandle).forLevel(ELogLevel.E_INFO).toLog("destroy document"));
	         ICalcEngineClient iImpl = mem_Impl(); 
			 // Like createDocument, success is signalled only by the absence of an exception.
			 iImpl.destroyDocument(sHandle);
             CalcEngineHttpEntity aResponse = CalcEngineHttpEntity.OK(null, null);
	         return Response.ok(aResponse).build();
	     } catch ( Throwable ex ){
	         return impl_logAndCreateErrorFromException(ex);
	     }
     }

	// ================================================================================================================

    @POST
    @Path("{handle}/execute")
    public Response executeOperation(@PathParam("handle") String sHandle, CalcEngineHttpEntity aEntity)
            throws Exception
    {
        try{
            ContextAwareLogHelp aLog = mem_Log();
            LOG.info(aLog.enterContext("doc-handle", sHandle).forLevel(ELogLevel.E_INFO).toLog("execute operation"));
            ICalcEngineClient iImpl = mem_Impl();  
	        // The payload JSON is passed to the engine unchanged.
	        String sOpJSON = aEntity.getJSONPayload();
            StringBuffer sResult = new StringBuffer(256);
            // The client writes its result into sResult and reports status through the returned
            // code; sResult is read only when the code is E_NONE.
            ECalcEngineError eError = iImpl.executeOperation(sHandle, sOpJSON, sResult);
            CalcEngineHttpEntity aResponse = null;
            if( eError == ECalcEngineError.E_NONE ){
                String sOpResult = sResult.toString();
                aResponse = CalcEngineHttpEntity.OK(sOpResult, null);
            }
            else
		        aResponse = CalcEngineHttpEntity.ERROR(eError);
            // Engine errors still get HTTP 200 with the error in the entity; only thrown
            // exceptions lead to a 500.
            return Response.ok(aResponse).build();
        } catch ( Throwable ex ){
            return impl_logAndCreateErrorFromException(ex);
        }
    }

    // ================================================================================================================

    @POST
    @Path("{handle}/restore")
    public Response restoreDocument(@PathParam("handle") String sHandle, CalcEngineHttpEntity aEntity)
            throws Exception
    {
        try{
	        ContextAwareLogHelp aLog = mem_Log();
	        LOG.info(aLog.enterContext("doc-handle", sHandle).forLevel(ELogLevel.E_INFO).toLog("restore document"));
	        ICalcEngineClient iImpl = mem_Impl();  
			String sOpJSON = aEntity.getJSONPayload();
			// Same status handling as executeOperation, but the OK entity carries no result.
			ECalcEngineError eError = iImpl.restoreDocument(sHandle, sOpJSON);
			CalcEngineHttpEntity aResponse = null;
			if( eError == ECalcEngineError.E_NONE )
				aResponse = CalcEngineHttpEntity.OK(null, null);
			else
				aResponse = CalcEngineHttpEntity.ERROR(eError);
			return Response.ok(aResponse).build();
		} catch ( Throwable ex ){
			return impl_logAndCreateErrorFromException(ex);
		}
    }

    // ================================================================================================================

    @POST
    @Path("{handle}/copy")
    public Response copy(@PathParam("handle") String sHandle, CalcEngineHttpEntity aEntity)
            throws Exception
    {
		try{
	        ContextAwareLogHelp aLog = mem_Log();
	        LOG.info(aLog.enterContext("doc-handle", sHandle).forLevel(ELogLevel.E_INFO).toLog("copy"));
	        ICalcEngineClient iImpl = mem_Impl(); 
	        CalcEngineClipBoardEvent aEvent = aEntity.getClipboardEvent();
	        // On success the same event object that was handed to the client is returned as the
	        // entity's second part.
	        ECalcEngineError eError = iImpl.copy(sHandle, aEvent);
	        CalcEngineHttpEntity aResponse = null;
	        if( eError == ECalcEngineError.E_NONE )
		        aResponse = CalcEngineHttpEntity.OK(null, aEvent);
			else
		        aResponse = CalcEngineHttpEntity.ERROR(eError);
	        return Response.ok(aResponse).build();
		} catch ( Throwable ex ){
	        return impl_logAndCreateErrorFromException(ex);
		}
    }

	// ================================================================================================================

    @POST
    @Path("{handle}/paste")
    public Response paste(@PathParam("handle") String sHandle, CalcEngineHttpEntity aEntity)
            throws Exception
    {
	    try{
	        ContextAwareLogHelp aLog = mem_Log();
	        LOG.info(aLog.enterContext("doc-handle", sHandle).forLevel(ELogLevel.E_INFO).toLog("paste"));
	        ICalcEngineClient iImpl = mem_Impl(); 
	        CalcEngineClipBoardEvent aEvent = aEntity.getClipboardEvent();
	        // Mirrors copy: the request's clipboard event goes to the client and is returned on
	        // success.
	        ECalcEngineError eError = iImpl.paste(sHandle, aEvent);
	        CalcEngineHttpEntity aResponse = null;
	        if( eError == ECalcEngineError.E_NONE )
		        aResponse = CalcEngineHttpEntity.OK(null, aEvent);
	        else
		        aResponse = CalcEngineHttpEntity.ERROR(eError);
	        return Response.ok(aResponse).build();
	    } catch ( Throwable ex ){
	        return impl_logAndCreateErrorFromException(ex);
	    }
    }

	// ================================================================================================================

	@POST
	@Path("internal/setloglevel")
	public Response setLogLevel(CalcEngineHttpEntity aEntity)
            throws Exception
    {
		try{
			// The client is fetched before the level is parsed, so even a rejected request can
			// trigger the client's first-time setup.
			ICalcEngineClient iImpl = mem_Impl(); 
		    String sLogLevel = aEntity.getJSONPayload();	    
		    // With a null default, unknown text yields null and gets a 400 with no body, and the
		    // client's level stays unchanged.
		    ELogLevel eLogLevel = ELogLevel.fromJSON(sLogLevel, null);
		    if( eLogLevel == null )
			    return Response.status(Response.Status.BAD_REQUEST).build();
		    iImpl.setLogLevel(eLogLevel);
		    return Response.ok().build();
		} catch ( Throwable ex ){
			return impl_logAndCreateErrorFromException(ex);
		}
	}

	// ================================================================================================================

	@POST
	@Path("internal/isalive")
	public Response isAlive()
            throws Exception
    {
        // mem_Log runs outside the try, so an exception from it propagates from the method rather
        // than becoming an error entity.
        ContextAwareLogHelp aLog = mem_Log();
		try{
			LOG.debug(aLog.forLevel(ELogLevel.E_DEBUG).toLog("got is-alive request ..."));
			// Reads the flag under the same instance lock that shutdown uses to set it.
			synchronized(this){
			    if( m_bInShutdown ){
				    LOG.debug(aLog.forLevel(ELogLevel.E_DEBUG).toLog("... is 'not alive' - is in shutdown mode already !"));
			        // 503 tells the caller this worker is already stopping.
			        return Response.status(Response.Status.SERVICE_UNAVAILABLE).build();
			    }
		    }
		    LOG.debug(aLog.forLevel(ELogLevel.E_DEBUG).toLog("... is alive"));
		    return Response.ok().build();
		} catch ( Throwable ex ){
	        return impl_logAndCreateErrorFromException(ex);
        }
	}

	// ================================================================================================================

	@POST
	@Path("internal/shutdown")
	public Response shutdown()
            throws Exception
    {
        ContextAwareLogHelp aLog = mem_Log();
		try{
			LOG.info(aLog.forLevel(ELogLevel.E_INFO).toLog("got shutdown request ..."));
			synchronized(this){
				// The check and the set happen under one lock, so only the first request starts
				// the exit thread; later ones get 200 and a warning.
				if( m_bInShutdown ){
					LOG.warn(aLog.forLevel(ELogLevel.E_WARNING).toLog("... already in shutdown. New shutdown request will be ignored silently."));
					return Response.ok().build();
				}
				m_bInShutdown = true;
			}
			LOG.info(aLog.forLevel(ELogLevel.E_INFO).toLog("... start shutdown asynchronous"));
			// The exit runs on its own thread, so this request returns its 200 without waiting for
			// the delay.
			new Thread () {
				@Override
				public void run ()
				{
					try{
                    	int TIME = 250;
						LOG.info(aLog.forLevel(ELogLevel.E_INFO).toLog("... shutdown in " + TIME + " ms"));
						// Here this is the anonymous Thread, not the servlet; wait needs that
						// monitor held, and nothing notifies it, so the call just waits 250 ms.
						synchronized(this){
							wait(TIME);
                        }
						LOG.info(aLog.forLevel(ELogLevel.E_INFO).toLog("... shutdown finished (exit now) !"));
                        // Ends the JVM with status 0; any Throwable in this thread is caught
                        // silently, so an interrupted wait skips the exit.
                        System.exit(0);
					} catch ( Throwable ex ){
                    }
				}
			}.start();
		    return Response.ok().build();
		} catch ( Throwable ex ){
	        return impl_logAndCreateErrorFromException(ex);
		}
    }
    
    //=================================================================================================================
    
    @POST
    @Path("internal/kill")
    public void kill()
            throws Exception
    {
        // Ends the JVM at once with status 666: no shutdown flag, no delay, and no response, since
        // the process stops inside the call.
        System.exit(666);
    }
        
	// ================================================================================================================
	
	public synchronized void setServerPort(int nPort)
            throws Exception
    {
		// Takes effect only if set before mem_Log first creates the helper, because the port is
		// copied into its context once.
		m_nServerPort = nPort;
    }

    // ================================================================================================================

    public synchronized void setAutoRestorePath(String sPath)
            throws Exception
    {
        // Read only when mem_Impl builds the client, and applied only with a non-empty WORKER_ID
        // and a native client, so it must be set before the first request.
        m_sAutoRestorePath = sPath;
    }

    // ================================================================================================================
	
	private Response impl_logAndCreateErrorFromException(Throwable ex )
            throws Exception
    {
        // Logs the message together with the stack trace before the error entity is built.
        LOG.error(ex.getMessage(), ex);
		CalcEngineHttpEntity aError = CalcEngineHttpEntity.ERROR(ex);
		// The error entity is built from the Throwable itself and sent with status 500.
		return Response.serverError().entity(aError).build();
    }

    // ================================================================================================================

    private synchronized ICalcEngineClient mem_Impl()
            throws Exception
    {
        // The method is synchronized, so concurrent first requests build only one client for this
        // instance.
        if( m_iImpl == null){
            CalcEngineDescriptor aDesc = new CalcEngineDescriptor();
            aDesc.m_eMode = MODE;
            m_iImpl = CalcEngineClientFactory.getDirect(aDesc);
            
            // initialize the engine
            if( !StringUtils.isEmpty(WORKER_ID) && (m_iImpl instanceof CalcEngineClientNative))
            {
                // The instanceof check above guarantees this cast; only native clients get the
                // worker id and auto-restore.
                CalcEngineClientNative aImpl = (CalcEngineClientNative) m_iImpl;
                aImpl.setWorkerId(WORKER_ID);
                if( !StringUtils.isEmpty(m_sAutoRestorePath) )
                    aImpl.enableAutoRestore(m_sAutoRestorePath);
            }
        }
		return m_iImpl;
	}

	// ================================================================================================================

	private synchronized ContextAwareLogHelp mem_Log()
	    throws Exception
	{
		if(m_aLog == null){
			m_aLog = new ContextAwareLogHelp(LOG);
		    // The worker-port context is added once, when the helper shared by all calls on this
		    // instance is created.
		    m_aLog.enterContext("worker-port", Integer.toString(m_nServerPort));
        }
		return m_aLog;
	}

	// ================================================================================================================

    private ICalcEngineClient m_iImpl = null;

    @Context
    private ServletContext m_aContext = null;

    /**
     * Stays 0 unless setServerPort runs before the first log helper is created.
     */
    private int m_nServerPort = 0;

	/**
	 * Read and written only inside synchronized(this) blocks in isAlive and shutdown.
	 */
	private boolean m_bInShutdown = false;

	private ContextAwareLogHelp m_aLog = null;

    private String m_sAutoRestorePath = null;
}
