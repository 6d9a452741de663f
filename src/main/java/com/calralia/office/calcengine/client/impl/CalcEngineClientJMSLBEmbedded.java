/*
 * Sends spreadsheet document requests (create, destroy, execute operation, copy, paste) to a calc
 * engine over JMS, picking a request queue for each document handle through a dynamic router. Each
 * request method builds a CalcEngineMessageBean, asks impl_route for the queue, takes or starts a
 * JMSClientBase channel for that queue through impl_getJMSChannelForRoute, waits synchronously for
 * the reply, and turns its error code into a return value or an exception. Channels are cached per
 * instance in a map keyed by queue name, while the router is a single static object shared by all
 * instances. stop() and dispose() stop every cached channel and empty the map; start() does
 * nothing, because channels are created on first use.
 */
package com.calralia.office.calcengine.client.impl;

import com.calralia.office.calcengine.client.CalcEngineClipBoardEvent;
import com.calralia.office.calcengine.client.CalcEngineConfig;
import com.calralia.office.calcengine.client.ECalcEngineError;
import com.calralia.office.calcengine.client.ICalcEngineClient;
import com.openxchange.office_communication.jms.core.plain.EErrorCode;
import com.openxchange.office_communication.jms.core.plain.JMSClientBase;
import com.openxchange.office_communication.jms.core.plain.JMSRuntimeStats;
import com.openxchange.office_communication.office.jms.core.dynamicrouter.DynamicMessageRouterV3;
import com.openxchange.office_communication.office.jms.messages.CalcEngineMessageBean;
import com.openxchange.office_communication.office.jms.messages.ECalcEngineMethod;
import com.openxchange.office_communication.office.jms.messages.ECalcEngineResult;
import com.openxchange.office_communication.tools.logging.ELogLevel;
import com.openxchange.office_communication.tools.logging.v2.LogContext;
import com.openxchange.office_communication.tools.logging.v2.LogVars;
import com.openxchange.office_communication.tools.logging.v2.Logger;
import com.openxchange.office_communication.tools.logging.v2.Slf4JLogger;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeoutException;

import org.apache.commons.lang.ObjectUtils;
import org.apache.commons.lang.StringUtils;

/**
 * Instances come only from the static create() method, since the constructor is private. Every
 * public request method blocks the calling thread until the channel answers or times out.
 */
public class CalcEngineClientJMSLBEmbedded implements ICalcEngineClient
{
  // factory stuff
  // ============================================================================

  private CalcEngineClientJMSLBEmbedded() throws Exception
  {}

  // ----------------------------------------------------------------------------

  public static synchronized CalcEngineClientJMSLBEmbedded create() throws Exception
  {
    // Writes to standard error each time an instance is created, separately from the structured
    // logger.
    System.err.println("#### DBG : new instance : CalcEngineClientJMSLBEmbedded");

    CalcEngineClientJMSLBEmbedded aInst = new CalcEngineClientJMSLBEmbedded();

    // JMSRuntimeStats is switched on globally through static calls, so enabling it here affects
    // every channel in the process, not just this instance.
    CalcEngineConfig aCfg = CalcEngineConfig.get();
    if (aCfg.isJmsStatisticsEnabled())
    {
      System.err.println("#### DBG : enable JMSRuntimeStats ...");
      JMSRuntimeStats.setEnabled(true);
      // 10000 is passed as the auto-dump interval for the statistics.
      JMSRuntimeStats.setAutoDumpIntervalInMS(10000);
    }

    return aInst;
  }

  // ============================================================================

  public void start() throws Exception
  {
    // Only logs. The real work is deferred to impl_getJMSChannelForRoute, which starts a channel
    // the first time its route is requested.
    LogContext aLog = impl_newLogContext("start client");

    aLog.forLevel(ELogLevel.E_INFO)
        .withMessage("initiate start")
        .log();

    /* nothing to do here. JMS channels are created and started on first use per route ... */

    aLog.forLevel(ELogLevel.E_INFO)
        .withMessage("started")
        .log();
  }

  // ----------------------------------------------------------------------------

  public void stop() throws Exception
  {
    LogContext aLog = impl_newLogContext("stop client");

    aLog.forLevel(ELogLevel.E_INFO)
        .withMessage("initiate stop")
        .log();

    // stop all known JMS client channels 
    Collection<JMSClientBase> lChannels = mem_JMSChannel().values();
    // If any channel's stop() throws, the loop ends early and the map is not cleared, so the
    // remaining channels stay cached.
    for (JMSClientBase aChannel : lChannels)
      aChannel.stop();

    // Clearing the values() view of a HashMap removes every entry from the backing map. Later
    // requests therefore build and start fresh channels rather than reusing stopped ones.
    lChannels.clear();

    aLog.forLevel(ELogLevel.E_INFO)
        .withMessage("stopped")
        .log();
  }

  // ----------------------------------------------------------------------------

  @Override
  public void createDocument(final String sDocHandle) throws Exception
  {
    // The label for the log context comes from impl_newLogContext4Method, which throws for any
    // method it does not list.
    LogContext aLog = impl_newLogContext4Method(ECalcEngineMethod.E_CREATE_DOCUMENT);

    aLog.forLevel(ELogLevel.E_INFO)
        .withMessage("Start")
        .log();

    String         sRoute   = impl_route(sDocHandle);
    // Getting the channel may build and start a new JMS client if this route has none cached yet,
    // so a first request for a queue also pays for the channel start.
    JMSClientBase  aChannel = impl_getJMSChannelForRoute(sRoute);
    EErrorCode     eResult  = null;
    CalcEngineMessageBean aRequest = null;

    aRequest = new CalcEngineMessageBean();
    aRequest.setMethod(ECalcEngineMethod.E_CREATE_DOCUMENT);
    aRequest.setDocHandle(sDocHandle);

    aLog.forLevel(ELogLevel.E_INFO)
        .withMessage("start request")
        .withVars(new LogVars()
        {
          // defineVars fills the variable map only when the entry is written. It can capture
          // sDocHandle because the parameter is final.
          @Override
          public void defineVars(Map<String, Object> lVars) throws Exception
          {
            lVars.put("Doc-Handle", sDocHandle);
          }
        })
        .log();

    CalcEngineMessageBean aResponse = null;
    try
    {
      // A TimeoutException from the synchronous request is mapped to E_TIMEOUT below, and
      // aResponse then stays null. Any other exception from the channel propagates to the caller
      // unchanged.
      aResponse = aChannel.requestSynchronous(aRequest);
      eResult = aResponse.getErrorCode();
    }
    catch (TimeoutException exTimeout)
    {
      eResult = EErrorCode.E_TIMEOUT;
    }

    aLog.forLevel(ELogLevel.E_INFO)
        .withMessage("got response")
        .setVar("Doc-Handle" , sDocHandle)
        .setVar("Error-Code" , eResult   )
        .log();

    // Every code other than E_OK, timeout included, ends in an exception. The string returned by
    // log() becomes the exception message, so callers see the same text as the error log.
    if (eResult != EErrorCode.E_OK)
    {
      String sError = aLog.forLevel(ELogLevel.E_ERROR)
                          .withMessage("End")
                          .setVar("Error-Code" , eResult)
                          .log();
      throw new Exception(sError);
    }

    aLog.forLevel(ELogLevel.E_INFO)
        .withMessage("End")
        .log();
  }

  // ----------------------------------------------------------------------------

  @Override
  public void destroyDocument(final String sDocHandle) throws Exception
  {
    // Follows the same request and response pattern as createDocument, differing only in the
    // method sent.
    LogContext aLog = impl_newLogContext4Method(ECalcEngineMethod.E_DESTROY_DOCUMENT);

    aLog.forLevel(ELogLevel.E_INFO)
        .withMessage("Start")
        .log();

    String         sRoute   = impl_route(sDocHandle);
    JMSClientBase  aChannel = impl_getJMSChannelForRoute(sRoute);
    EErrorCode     eResult  = null;
    CalcEngineMessageBean aRequest  = null;

    aRequest = new CalcEngineMessageBean();
    aRequest.setMethod(ECalcEngineMethod.E_DESTROY_DOCUMENT);
    aRequest.setDocHandle(sDocHandle);

    aLog.forLevel(ELogLevel.E_INFO)
        .withMessage("start request")
        .withVars(new LogVars()
        {
          @Override
          public void defineVars(Map<String, Object> lVars) throws Exception
          {
            lVars.put("Doc-Handle", sDocHandle);
          }
        })
        .log();

    CalcEngineMessageBean aResponse = null;
    try
    {
      aResponse = aChannel.requestSynchronous(aRequest);
      eResult = aResponse.getErrorCode();
    }
    catch (TimeoutException exTimeout)
    {
      eResult = EErrorCode.E_TIMEOUT;
    }

    aLog.forLevel(ELogLevel.E_INFO)
        .withMessage("got response")
        .setVar("Doc-Handle" , sDocHandle)
        .setVar("Error-Code" , eResult   )
        .log();

    // As in createDocument, a timeout or any non-OK code becomes a plain Exception rather than a
    // return value.
    if (eResult != EErrorCode.E_OK)
    {
      String sError = aLog.forLevel(ELogLevel.E_ERROR)
                          .withMessage("End")
                          .log();
      throw new Exception(sError);
    }

    aLog.forLevel(ELogLevel.E_INFO)
        .withMessage("End")
        .log();
  }

  // ----------------------------------------------------------------------------

  @Override
  public ECalcEngineError executeOperation(final String sDocHandle, final String sOperationJSON, StringBuffer sResultJSON) throws Exception
  {
    // Doc-Handle is set on the base context here, so it accompanies every entry this method logs.
    LogContext aLog = impl_newLogContext4Method(ECalcEngineMethod.E_EXECUTE_OPERATION)
                                          .setVar("Doc-Handle", sDocHandle);

    aLog.forLevel(ELogLevel.E_INFO)
        .withMessage("Start")
        .log();

    String         sRoute   = impl_route(sDocHandle);
    JMSClientBase  aChannel = impl_getJMSChannelForRoute(sRoute);
    EErrorCode     eResult  = null;
    CalcEngineMessageBean aRequest  = null;

    aRequest = new CalcEngineMessageBean();
    aRequest.setMethod(ECalcEngineMethod.E_EXECUTE_OPERATION);
    aRequest.setDocHandle(sDocHandle);
    // The operation JSON is passed as the body unchanged, and this client does not parse it.
    aRequest.setBody(sOperationJSON);

    aLog.forLevel(ELogLevel.E_INFO)
        .withMessage("start request")
        .forLevel(ELogLevel.E_TRACE)
        .setVar("Content", sOperationJSON)
        .log();

    CalcEngineMessageBean aResponse = null;
    try
    {
      aResponse = aChannel.requestSynchronous(aRequest);
      eResult = aResponse.getErrorCode();
    }
    catch (TimeoutException exTimeout)
    {
      eResult = EErrorCode.E_TIMEOUT;
    }

    aLog.forLevel(ELogLevel.E_INFO)
        .withMessage("got response")
        .setVar("Doc-Handle" , sDocHandle)
        .setVar("Error-Code" , eResult   )
        .log();

    // E_CUSTOM means the reply body carries an ECalcEngineResult with the details. Only
    // E_UNKNOWN_HANDLE is turned into a return value, E_DOCUMENT_LOST. Any other detail raises
    // UnsupportedOperationException.
    if (eResult == EErrorCode.E_CUSTOM)
    {
      // The cast throws ClassCastException if the body holds any other type. A null body gives a
      // null result, which then falls into the UnsupportedOperationException branch.
      ECalcEngineResult eDetailedResult = (ECalcEngineResult)aResponse.getBody();
      if (eDetailedResult == ECalcEngineResult.E_UNKNOWN_HANDLE)
      {
        aLog.forLevel(ELogLevel.E_WARNING)
            .withMessage("End")
            .setVar("Error-Code", ECalcEngineError.E_DOCUMENT_LOST)
            .log();

        return ECalcEngineError.E_DOCUMENT_LOST;
      }
      else
        throw new UnsupportedOperationException("No support for custom error '"+eDetailedResult+"'.");
    }
    else
    if (eResult == EErrorCode.E_TIMEOUT)
    {
      aLog.forLevel(ELogLevel.E_WARNING)
          .withMessage("End")  
          .setVar("Error-Code", ECalcEngineError.E_TIMEOUT)
          .log();

      return ECalcEngineError.E_TIMEOUT;
    }
    else
    if (eResult != EErrorCode.E_OK)
    {
      String sError = aLog.forLevel(ELogLevel.E_ERROR)
                          .withMessage("End")
                          .log();
      throw new Exception(sError);
    }

    // On E_OK the body is read as a String. StringUtils.isEmpty treats both null and "" as empty,
    // and either case throws.
    String sResult = (String)aResponse.getBody();
    if (StringUtils.isEmpty(sResult) )
    {
      String sError = aLog.forLevel(ELogLevel.E_ERROR)
                          .withMessage("no JSON result End")
                          .log();
      throw new Exception(sError);
    }

    aLog.forLevel(ELogLevel.E_INFO)
        .withMessage("End")
        .forLevel(ELogLevel.E_DEBUG)
        .setVar("Content", sResult)
        .log();

    // The result is appended to the caller's buffer, which is not cleared first. Any text already
    // in it stays in front of the result.
    sResultJSON.append(sResult);
    return ECalcEngineError.E_NONE;
  }

  // ----------------------------------------------------------------------------

  @Override
  public ECalcEngineError restoreDocument(final String sDocHandle, final String... lPagedOperationJSONs) throws Exception
  {
    throw new UnsupportedOperationException("not implemented yet");
  }

  // ----------------------------------------------------------------------------

  @Override
  public ECalcEngineError copy(final String sDocHandle, final CalcEngineClipBoardEvent aEvent) throws Exception
  {
    // The log context is labelled with E_COPY, but the request sent below uses
    // E_EXECUTE_OPERATION. The copy request is therefore told apart only by the JSON body built
    // from the event.
    LogContext aLog = impl_newLogContext4Method(ECalcEngineMethod.E_COPY)
                                          .setVar("Doc-Handle", sDocHandle);

    aLog.forLevel(ELogLevel.E_INFO)
        .withMessage("Start")
        .log();

    String         sRoute   = impl_route(sDocHandle);
    JMSClientBase  aChannel = impl_getJMSChannelForRoute(sRoute);
    EErrorCode     eResult  = null;
    CalcEngineMessageBean aRequest  = null;

    // The clipboard event is turned into an operation JSON string before a request is sent, so the
    // JSON content depends entirely on CalcEngineClipBoardEvent.
    String sCopyJSON = CalcEngineClipBoardEvent.toJSON4CopyEvent(aEvent);

    aRequest = new CalcEngineMessageBean();
    aRequest.setMethod(ECalcEngineMethod.E_EXECUTE_OPERATION);
    aRequest.setDocHandle(sDocHandle);
    aRequest.setBody(sCopyJSON);

    aLog.forLevel(ELogLevel.E_INFO)
        .withMessage("start request")
        .forLevel(ELogLevel.E_TRACE)
        .setVar("Content", sCopyJSON)
        .log();

    CalcEngineMessageBean aResponse = null;
    try
    {
      aResponse = aChannel.requestSynchronous(aRequest);
      eResult = aResponse.getErrorCode();
    }
    catch (TimeoutException exTimeout)
    {
      eResult = EErrorCode.E_TIMEOUT;
    }

    aLog.forLevel(ELogLevel.E_INFO)
        .withMessage("got response")
        .setVar("Doc-Handle" , sDocHandle)
        .setVar("Error-Code" , eResult   )
        .log();

    // Maps errors exactly as executeOperation does: an unknown handle gives E_DOCUMENT_LOST, a
    // timeout gives E_TIMEOUT, other custom codes raise UnsupportedOperationException, and any
    // other non-OK code raises Exception.
    if (eResult == EErrorCode.E_CUSTOM)
    {
      ECalcEngineResult eDetailedResult = (ECalcEngineResult)aResponse.getBody();
      if (eDetailedResult == ECalcEngineResult.E_UNKNOWN_HANDLE)
      {
        aLog.forLevel(ELogLevel.E_WARNING)
            .withMessage("End")
            .setVar("Error-Code", ECalcEngineError.E_DOCUMENT_LOST)
            .log();

        return ECalcEngineError.E_DOCUMENT_LOST;
      }
      else
        throw new UnsupportedOperationException("No support for custom error '"+eDetailedResult+"'.");
    }
    else
    if (eResult == EErrorCode.E_TIMEOUT)
    {
      aLog.forLevel(ELogLevel.E_WARNING)
          .withMessage("End")  
          .setVar("Error-Code", ECalcEngineError.E_TIMEOUT)
          .log();

      return ECalcEngineError.E_TIMEOUT;
    }
    else
    if (eResult != EErrorCode.E_OK)
    {
      String sError = aLog.forLevel(ELogLevel.E_ERROR)
                          .withMessage("End")
                          .log();
      throw new Exception(sError);
    }

    String sResult = (String)aResponse.getBody();
    if (StringUtils.isEmpty(sResult) )
    {
      String sError = aLog.forLevel(ELogLevel.E_ERROR)
                          .withMessage("no JSON result End")
                          .log();
      throw new Exception(sError);
    }

    aLog.forLevel(ELogLevel.E_INFO)
        .withMessage("End")
        .forLevel(ELogLevel.E_DEBUG)
        .setVar("Content", sResult)
        .log();

    // The result is returned through the event object. The field is set only on success, so on any
    // error the caller still sees its earlier value.
    aEvent.sCopyOperationsJSON = sResult;
    return ECalcEngineError.E_NONE;
  }

  // ----------------------------------------------------------------------------

  @Override
  public ECalcEngineError paste(final String sDocHandle, final CalcEngineClipBoardEvent aEvent) throws Exception
  {
    LogContext aLog = impl_newLogContext4Method(ECalcEngineMethod.E_PASTE)
                                          .setVar("Doc-Handle", sDocHandle);

    aLog.forLevel(ELogLevel.E_INFO)
        .withMessage("Start")
        .log();

    String         sRoute   = impl_route(sDocHandle);
    JMSClientBase  aChannel = impl_getJMSChannelForRoute(sRoute);
    EErrorCode     eResult  = null;
    CalcEngineMessageBean aRequest  = null;

    // Same pattern as copy, with the event turned into paste JSON.
    String sPasteJSON = CalcEngineClipBoardEvent.toJSON4PasteEvent(aEvent);

    aRequest = new CalcEngineMessageBean();
    // Sent as an execute-operation request, like copy, so the engine sees the paste only through
    // the JSON body.
    aRequest.setMethod(ECalcEngineMethod.E_EXECUTE_OPERATION);
    aRequest.setDocHandle(sDocHandle);
    aRequest.setBody(sPasteJSON);

    aLog.forLevel(ELogLevel.E_INFO)
        .withMessage("start request")
        .forLevel(ELogLevel.E_TRACE)
        .setVar("Content", sPasteJSON)
        .log();

    CalcEngineMessageBean aResponse = null;
    try
    {
      aResponse = aChannel.requestSynchronous(aRequest);
      eResult = aResponse.getErrorCode();
    }
    catch (TimeoutException exTimeout)
    {
      eResult = EErrorCode.E_TIMEOUT;
    }

    aLog.forLevel(ELogLevel.E_INFO)
        .withMessage("got response")
        .setVar("Doc-Handle" , sDocHandle)
        .setVar("Error-Code" , eResult   )
        .log();

    if (eResult == EErrorCode.E_CUSTOM)
    {
      ECalcEngineResult eDetailedResult = (ECalcEngineResult)aResponse.getBody();
      if (eDetailedResult == ECalcEngineResult.E_UNKNOWN_HANDLE)
      {
        aLog.forLevel(ELogLevel.E_WARNING)
            .withMessage("End")
            .setVar("Error-Code", ECalcEngineError.E_DOCUMENT_LOST)
            .log();

        return ECalcEngineError.E_DOCUMENT_LOST;
      }
      else
        throw new UnsupportedOperationException("No support for custom error '"+eDetailedResult+"'.");
    }
    else
    if (eResult == EErrorCode.E_TIMEOUT)
    {
      aLog.forLevel(ELogLevel.E_WARNING)
          .withMessage("End")  
          .setVar("Error-Code", ECalcEngineError.E_TIMEOUT)
          .log();

      return ECalcEngineError.E_TIMEOUT;
    }
    else
    if (eResult != EErrorCode.E_OK)
    {
      String sError = aLog.forLevel(ELogLevel.E_ERROR)
                          .withMessage("End")
                          .log();
      throw new Exception(sError);
    }

    String sResult = (String)aResponse.getBody();
    if (StringUtils.isEmpty(sResult) )
    {
      String sError = aLog.forLevel(ELogLevel.E_ERROR)
                          .withMessage("no JSON result End")
                          .log();
      throw new Exception(sError);
    }

    aLog.forLevel(ELogLevel.E_INFO)
        .withMessage("End")
        .forLevel(ELogLevel.E_DEBUG)
        .setVar("Content", sResult)
        .log();

    // Written only on the success path, as in copy.
    aEvent.sPasteOperationsJSON = sResult;
    return ECalcEngineError.E_NONE;
  }

  // ----------------------------------------------------------------------------

  @Override
  public String getVersion() throws Exception
  {
    // Returns a fixed string, without asking the engine or a channel.
    return "JMS Client 1.0.0";
  }

  // ---------------------------------------------------------------------------

  @Override
  public void setLogLevel(com.calralia.office.tools.logging.ELogLevel eLevel) throws Exception
  {
  }

  // ---------------------------------------------------------------------------

  @Override
  public void dispose() throws Exception
  {
    // Delegates to stop(), so every cached channel is stopped and the map emptied. Because
    // channels are built again on demand, a later request on this instance still works.
    stop();
  }

  // ============================================================================

  private LogContext impl_newLogContext(String sMessage) throws Exception
  {
    // Every context shares the category pair Spreadsheet/Client and carries the object's identity
    // string as This, so log lines from different client instances can be told apart.
    LogContext aLogContext = LOG.inCategory("Spreadsheet", "Client")
                                .setVar("This", ObjectUtils.identityToString(this));
    // A null or empty message leaves the context without one. impl_route relies on this when it
    // passes null.
    if ( ! StringUtils.isEmpty(sMessage))
      aLogContext.withMessage(sMessage);

    return aLogContext;
  }

  // ----------------------------------------------------------------------------

  private LogContext impl_newLogContext4Method(ECalcEngineMethod eMethod) throws Exception
  {
    String sMessage = null;

    // Only these five methods have labels. Any other ECalcEngineMethod throws before a request is
    // built, so supporting a new method needs a branch here as well.
    if (eMethod == ECalcEngineMethod.E_CREATE_DOCUMENT)
      sMessage = "create-document";
    else
    if (eMethod == ECalcEngineMethod.E_DESTROY_DOCUMENT)
      sMessage = "destroy-document";
    else
    if (eMethod == ECalcEngineMethod.E_EXECUTE_OPERATION)
      sMessage = "execute-operation";
    else
    if (eMethod == ECalcEngineMethod.E_COPY)
      sMessage = "copy";
    else
    if (eMethod == ECalcEngineMethod.E_PASTE)
      sMessage = "paste";
    else
      throw new UnsupportedOperationException("No support for '"+eMethod+"'.");

    // The Method variable keeps the enum value, while the message holds the readable label.
    LogContext aLogContext = impl_newLogContext(sMessage)
                                .setVar("Method", eMethod);

    return aLogContext;
  }

  // ----------------------------------------------------------------------------

  private String impl_route(String sDocHandle) throws Exception
  {
    // The context has no message of its own. The trace line below supplies one that names the
    // chosen queue.
    LogContext aLog = impl_newLogContext(null);

    // The router is shared by all instances through mem_Router, so it is created at most once for
    // the class.
    DynamicMessageRouterV3 aRouter = mem_Router();
    String                 sQueue  = aRouter.route(sDocHandle);

    aLog.forLevel(ELogLevel.E_TRACE)
        .withMessage("route message to '"+sQueue+"' ...")
        .log();

    // The queue name returned here is used both as the key in the channel map and as the full
    // request queue of a new channel.
    return sQueue;
  }

  // ----------------------------------------------------------------------------

  private JMSClientBase impl_getJMSChannelForRoute(String sRoute) throws Exception
  {
    // Channels are cached per instance, so two client instances on the same route each create
    // their own channel.
    Map<String, JMSClientBase> lChannel = mem_JMSChannel();

    // A channel is built on the first request for a route that has no started channel. Later
    // requests reuse it until stop() empties the map.
    JMSClientBase aChannel = lChannel.get(sRoute);
    if (aChannel == null)
    {
      // The new channel takes its request timeout from the current CalcEngineConfig, so a config
      // change reaches only channels created after it.
      aChannel = new JMSClientBase();

      CalcEngineConfig aConfig = CalcEngineConfig.get();
      aChannel.setRequestTimeout(aConfig.getRequestTimeout());

      // 10*60*1000 evaluates to 600000, and every new channel gets this TTL.
      long nTTL = 10*60*1000;
      aChannel.setTTL(nTTL);
      aChannel.setFullQualifiedRequestQueue(sRoute);

      // The channel is stored only after start() succeeded. If start() throws, the next request
      // for this route builds a new channel.
      aChannel.start();
      lChannel.put(sRoute, aChannel);
    }

    return aChannel;
  }

  // ----------------------------------------------------------------------------

  private Map<String, JMSClientBase> mem_JMSChannel() throws Exception
  {
    // The map is created lazily on first access, so stop() on an instance that never sent a
    // request just stops nothing.
    if (m_lJMSChannel == null)
      m_lJMSChannel = new HashMap<String, JMSClientBase>();

    return m_lJMSChannel;
  }

  // ----------------------------------------------------------------------------

  private static synchronized DynamicMessageRouterV3 mem_Router() throws Exception
  {
    // The static method is synchronized, so concurrent first calls from different instances create
    // only one router. Every later call returns that same object.
    if (m_aRouter == null)
      m_aRouter = DynamicMessageRouterV3.create();
    return m_aRouter;
  }

  // ============================================================================

  private Map<String, JMSClientBase> m_lJMSChannel = null;

  /**
   * Static and shared by every instance, in contrast to the per-instance channel map. It is
   * created by mem_Router on first use.
   */
  private static DynamicMessageRouterV3 m_aRouter = null;

  // ============================================================================

  private static final Logger LOG = Slf4JLogger.create(CalcEngineClientJMSLBEmbedded.class);

}
