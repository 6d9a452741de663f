/*
 * Wraps a native calc engine behind a synchronized client: documents are created, destroyed and
 * edited by passing JSON operations to one lazily built engine wrapper. Whether a handle exists is
 * decided by asking the engine for its current handle list. When auto restore is enabled, each
 * operation the engine accepts is also recorded in a disc-backed document cache. A handle the
 * engine no longer knows is then rebuilt by replaying those recorded operations before the new
 * operation runs. Copy and paste turn a clipboard event into an operation and reuse the same
 * execute path. Call enableAutoRestore and setWorkerId before the first cached operation, because
 * the cache reads both values only once, when it is built.
 */
package com.calralia.office.calcengine.client.impl;

import com.calralia.office.calcengine.client.CalcEngineClipBoardEvent;
import com.calralia.office.calcengine.client.CalcEngineHandleGenerator;
import com.calralia.office.calcengine.client.ECalcEngineError;
import com.calralia.office.calcengine.client.ICalcEngineClient;
import com.calralia.office.tools.logging.ContextAwareLogHelp;
import com.calralia.office.tools.logging.ELogLevel;
import com.calralia.office.tools.logging.LogFactory;
import com.openxchange.office_communication.office.jms.core.doc.DocumentCache;
import com.openxchange.office_communication.tools.persistence.ISimplePersistenceTransacted;
import com.openxchange.office_communication.tools.persistence.SimplePersistenceFactory;
import com.openxchange.office_communication.tools.persistence.impl.DiscPersistence;

import java.util.List;

import org.apache.commons.lang.Validate;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.logging.Log;

/**
 * Every public method is synchronized on the instance, so engine calls and cache updates from
 * different threads never interleave.
 */
public class CalcEngineClientNative implements ICalcEngineClient
{
    private static final Log LOG = LogFactory.getJclLog(CalcEngineClientNative.class);

    /**
     * Builds nothing itself; the engine, the cache and the log helper are all created on first
     * use.
     */
    private CalcEngineClientNative() throws Exception
    {
    }

    /**
     * Returns a fresh instance on every call, so two callers get separate engines and caches.
     */
    public static synchronized CalcEngineClientNative create() throws Exception
    {
        CalcEngineClientNative aClient = new CalcEngineClientNative();
        return aClient;
    }

    /**
     * A null or empty path turns auto restore off again, so a later call can disable caching. It
     * does not rebuild a cache that already exists with an older path.
     */
    public synchronized void enableAutoRestore(String sPath) throws Exception
    {
        m_sAutoRestorePath = sPath;

        m_bIsAutoRestoreEnabled = !StringUtils.isEmpty(m_sAutoRestorePath);
        if (m_bIsAutoRestoreEnabled)
            LOG.info("enable auto restore at '" + sPath + "' ...");
    }

    /**
     * Used as the persistence scope of the document cache, and only read when that cache is first
     * built.
     */
    public synchronized void setWorkerId(String sId) throws Exception
    {
        m_sWorkerId = sId;
    }

    @Override
    public synchronized void createDocument(String sHandle) throws Exception
    {
        // The engine reports failure as false, which becomes an exception here. A newly created
        // document has no cached operations.
        final CalcEngineNativeWrapper aEngine = mem_Engine();

        final boolean bOK = aEngine.createDocument(sHandle);
        if (!bOK)
            impl_logAndThrowError("Creating new calc engine document with handle '"+sHandle+"' failed.");
    }

    @Override
    public synchronized void destroyDocument(String sHandle) throws Exception
    {
        // An invalid handle fails here with an IllegalArgumentException before the engine is
        // touched.
        Validate.isTrue(CalcEngineHandleGenerator.validateHandle(sHandle), "'" + sHandle + "' is an invalid handle.");

        // An unknown handle is logged, and its cached operations, if any, are removed.
        if (!impl_isHandleKnown(sHandle))
        {
            LOG.warn(mem_Log().enterContext("doc-handle", sHandle).forLevel(ELogLevel.E_WARNING)
                .toLog("Handle is unknown."));
            impl_cleanCacheForDoc(sHandle);
            return;
        }

        final CalcEngineNativeWrapper aEngine = mem_Engine();

        final boolean bOK = aEngine.destroyDocument(sHandle);
        if (!bOK)
            impl_logAndThrowError("Destroy of calc engine document with handle '"+sHandle+"' failed.");

        // Reached only after a successful destroy; a failed destroy throws first and leaves the
        // cached operations in place.
        impl_cleanCacheForDoc(sHandle);
    }

    @Override
    public synchronized ECalcEngineError executeOperation(final String sHandle, final String sOperationJSON, final StringBuffer sResultJSON) throws Exception
    {
        Validate.isTrue(CalcEngineHandleGenerator.validateHandle(sHandle), "'" + sHandle + "' is an invalid handle.");

        // An unknown handle is rebuilt from the cache first. With auto restore off, the rebuild
        // fails at once and the caller gets E_DOCUMENT_LOST instead of an exception.
        if (!impl_isHandleKnown(sHandle))
        {
            final boolean bRestored = impl_restoreDocument(sHandle);
            if (!bRestored)
            {
                // no exception throwing ...
                // but we return an error code which should force the client to try restoring outside this library.
                LOG.error(mem_Log().enterContext("doc-handle", sHandle).forLevel(ELogLevel.E_ERROR)
                    .toLog("document lost"));
                return ECalcEngineError.E_DOCUMENT_LOST;
            }
        }

        final CalcEngineNativeWrapper aEngine = mem_Engine();

        final String sResult = aEngine.executeOperation(sHandle, sOperationJSON);
        // An empty result counts as failure and throws, so the operation is neither returned nor
        // cached.
        if (sResult.isEmpty())
            impl_logAndThrowError("Execute operation on calc engine document '"+sHandle+"' failed.");

        // Clears the caller's buffer first so its old content is replaced rather than extended.
        sResultJSON.setLength(0);
        sResultJSON.append(sResult);

        // Recording happens only after the engine accepted the operation, so a replay contains
        // only operations that once succeeded.
        impl_cacheDocument(sHandle, sOperationJSON);

        return ECalcEngineError.E_NONE;
    }

    @Override
    public synchronized ECalcEngineError restoreDocument(String sHandle, String... lPagedOperationJSONs) throws Exception
    {
        // Always throws; rebuilding happens inside executeOperation from the internal cache.
        throw new UnsupportedOperationException("Restore from outside not supported yet - we do it by ourself !");
    }

    @Override
    public synchronized ECalcEngineError copy(final String sDocHandle, final CalcEngineClipBoardEvent aEvent) throws Exception
    {
        Validate.isTrue(CalcEngineHandleGenerator.validateHandle(sDocHandle), "'" + sDocHandle + "' is an invalid handle.");

        // The copy request travels as an ordinary operation, so it is also cached and can trigger
        // a restore like any other.
        final String sOperationJSON = CalcEngineClipBoardEvent.toJSON4CopyEvent(aEvent);
        final StringBuffer sResultJSON = new StringBuffer(256);

        // Java monitors are reentrant, so calling the synchronized executeOperation while holding
        // the same lock does not block.
        final ECalcEngineError eError = this.executeOperation(sDocHandle, sOperationJSON, sResultJSON);
        // executeOperation throws on engine failure, so the only error code that reaches this
        // branch is E_DOCUMENT_LOST.
        if (eError != ECalcEngineError.E_NONE)
        {
            LOG.error(mem_Log().enterContext("doc-handle", sDocHandle).forLevel(ELogLevel.E_ERROR)
                .toLog("copy operation failed with error code : " + eError));
            return eError;
        }

        // Fill result data
        aEvent.sCopyOperationsJSON = sResultJSON.toString();

        // The engine's result was already stored in the event's sCopyOperationsJSON field, which
        // is how the caller receives it.
        return ECalcEngineError.E_NONE;
    }
    
    @Override
    public synchronized ECalcEngineError paste(final String sDocHandle, final CalcEngineClipBoardEvent aEvent) throws Exception
    {
        Validate.isTrue(CalcEngineHandleGenerator.validateHandle(sDocHandle), "'" + sDocHandle + "' is an invalid handle.");

        final String sOperationJSON = CalcEngineClipBoardEvent.toJSON4PasteEvent(aEvent);
        final StringBuffer sResultJSON = new StringBuffer(256);

        // Same path as copy, so a paste is also cached and replayed on restore.
        final ECalcEngineError eError = this.executeOperation(sDocHandle, sOperationJSON, sResultJSON);
        if (eError != ECalcEngineError.E_NONE)
        {
            LOG.error(mem_Log().enterContext("doc-handle", sDocHandle).forLevel(ELogLevel.E_ERROR)
                .toLog("paset operation failed with error code : " + eError));
            return eError;
        }

        // Fill result data
        aEvent.sPasteOperationsJSON = sResultJSON.toString();

        // The engine's result was already stored in the event's sPasteOperationsJSON field.
        return ECalcEngineError.E_NONE;
    }

    @Override
    public synchronized String getVersion() throws Exception
    {
        final CalcEngineNativeWrapper aEngine = mem_Engine();
        final String sVersion = aEngine.getVersion();

        return sVersion;
    }
    
    @Override
    public synchronized void setLogLevel(final ELogLevel eLevel) throws Exception
    {
        final CalcEngineNativeWrapper aEngine = mem_Engine();
        aEngine.setLogLevel(eLevel);
    }

    @Override
    public synchronized void dispose() throws Exception
    {
    }

    /**
     * Fetches the engine's complete handle list on every check and searches it linearly.
     */
    private boolean impl_isHandleKnown(String sHandle) throws Exception
    {
        final CalcEngineNativeWrapper aEngine = mem_Engine();

        final List<String> lHandles = aEngine.getHandleList();
        final boolean bIsKnown = lHandles.contains(sHandle);

        return bIsKnown;
    }

    private void impl_cacheDocument(String sHandle, String sOperations) throws Exception
    {
        // With auto restore off nothing is recorded, so a lost document cannot be replayed later.
        if (!m_bIsAutoRestoreEnabled)
        {
            LOG.debug("No document cache available. Caching document not possible.");
            return;
        }

        // Debug level logs the full operation text, while info level logs only the handle.
        if (LOG.isDebugEnabled())
            LOG.debug("cache operation " +
                      "[" + "Doc-Handle" + "=" + sHandle + ", " + "Operation" + "=" + sOperations + "] ...");
        else
            LOG.info("cache operation [" + "Doc-Handle" + "=" + sHandle + "] ...");

        mem_DocCache().cacheDocOperation(sHandle, sOperations);
    }

    /**
     * Returns false instead of throwing on every failure, including any Throwable, so
     * executeOperation can report E_DOCUMENT_LOST; a partially restored document is destroyed
     * again. An empty cache yields a new empty document and true.
     */
    private boolean impl_restoreDocument(String sHandle) throws Exception
    {
        try
        {
            if (!m_bIsAutoRestoreEnabled)
                return false;

            LOG.info("restore document [" + "Doc-Handle" + "=" + sHandle + "] ...");

            final CalcEngineNativeWrapper aImpl = mem_Engine();

            LOG.info("... create document new [" + "Doc-Handle" + "=" + sHandle + "]");
            // If creation fails there is nothing to destroy, so the method returns false straight
            // away.
            final boolean bNewDoc = aImpl.createDocument(sHandle);
            if (!bNewDoc)
            {
                LOG.error("Failed");
                return false;
            }

            LOG.info("... apply operations [" + "Doc-Handle" + "=" + sHandle + "]");

            // Operations are replayed in the order the cache returns them.
            final List<String> lOperations = mem_DocCache().getCacheDocOperations(sHandle);
            int nOp = 0;
            for (String sOperation : lOperations)
            {
                if (StringUtils.isEmpty(sOperation))
                {
                    LOG.error("... can not apply <empty> operation " +
                              "[" + "Doc-Handle" + "=" + sHandle + ", " + "op-nr" + "=" + nOp + "] ...");
                    aImpl.destroyDocument(sHandle);
                    return false;
                }

                LOG.debug("... apply operation " +
                          "[" + "Doc-Handle" + "=" + sHandle + ", " + "op-nr" + "=" + nOp + ", " + "Operation" + "=" + sOperation + "] ...");

                // The counter advances before execution. For example, an empty first operation is
                // logged as op-nr=0, but a failing first operation is logged as op-nr=1.
                ++nOp;

                // Calls the wrapper directly instead of this.executeOperation, so replayed
                // operations are not cached a second time.
                final String sResult = aImpl.executeOperation(sHandle, sOperation);
                if (StringUtils.isEmpty(sResult))
                {
                    LOG.error("... apply operation failed " +
                              "[" + "Doc-Handle" + "=" + sHandle + ", " + "op-nr" + "=" + nOp + ", " + "Operation" + "=" + sOperation + "] ...");

                    // destroy the partially restored document again
                    LOG.info("... destroy document [" + "Doc-Handle" + "=" + sHandle + "] ...");
                    aImpl.destroyDocument(sHandle);
                    return false;
                }
            }

            LOG.info("... restore document OK [" + "Doc-Handle" + "=" + sHandle + "]");
            return true;
        }
        catch (Throwable ex)
        {
            LOG.error(ex);
            // destroy the partially restored document again
            mem_Engine().destroyDocument(sHandle);
        }
        return false; // tell outside the doc is gone.
    }

    private void impl_cleanCacheForDoc(final String sHandle) throws Exception
    {
        // Returning early here also keeps mem_DocCache from failing its path check when no restore
        // path is set.
        if (!m_bIsAutoRestoreEnabled)
            return;

        LOG.info("clean cache for document [" + "Doc-Handle" + "=" + sHandle + "] ...");
        mem_DocCache().removeDocFromCache(sHandle);
    }

    /**
     * Logs the message and throws it as a plain Exception, which ends the calling public method.
     */
    private void impl_logAndThrowError(String sMessage) throws Exception
    {
        LOG.error(sMessage);

        throw new Exception(sMessage);
    }

    private CalcEngineNativeWrapper mem_Engine() throws Exception
    {
        // Not synchronized itself; it is reached only from the synchronized public methods.
        if (m_aEngine == null)
            m_aEngine = new CalcEngineNativeWrapper();

        return m_aEngine;
    }

    private DocumentCache mem_DocCache() throws Exception
    {
        if (m_aDocCache == null)
        {
            // Fails with IllegalArgumentException if no restore path is set, because the cache has
            // nowhere to store data.
            Validate.isTrue(!StringUtils.isEmpty(m_sAutoRestorePath), "Auto restore not enabled - who calls this function ?");

            final DocumentCache aCache = new DocumentCache();

            // Key/value pairs for the persistence layer: the scope is the worker id, which stays
            // null if setWorkerId was never called, and the data path is the restore path.
            final String[] lConfig = new String[] { "persistence.scope", m_sWorkerId, "data.path", m_sAutoRestorePath };
            // The disc persistence implementation is selected by its class name.
            final ISimplePersistenceTransacted iPersistence = SimplePersistenceFactory.get(DiscPersistence.class.getName(), lConfig);

            aCache.setPersistenceLayer(iPersistence);

            m_aDocCache = aCache;
        }
        return m_aDocCache;
    }
    
    private synchronized ContextAwareLogHelp mem_Log() throws Exception
    {
        if (m_aContextLog == null)
        {
            m_aContextLog = new ContextAwareLogHelp(LOG);
        }
        return m_aContextLog;
    }

    /**
     * One engine wrapper serves every document handle of this client.
     */
    private CalcEngineNativeWrapper m_aEngine = null;

    private String m_sWorkerId = null;

    /**
     * Set only by enableAutoRestore. It gates caching, restoring and cache cleanup together.
     */
    private boolean m_bIsAutoRestoreEnabled = false;
    private String m_sAutoRestorePath = null;
    /**
     * Built once. Later changes to the worker id or restore path do not reach it.
     */
    private DocumentCache m_aDocCache = null;
    
    /**
     * Created on first use by mem_Log to attach the doc-handle context to log messages.
     */
    private ContextAwareLogHelp m_aContextLog = null; 
}
