// Stand-in for the office_communication library's document cache (written from its callers here).
package com.openxchange.office_communication.office.jms.core.doc;

import com.openxchange.office_communication.tools.persistence.ISimplePersistenceTransacted;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps the operations applied to each document, in order, in a persistence layer, so that a
 * document can be rebuilt after its engine was restarted.
 */
public class DocumentCache {

    public synchronized void setPersistenceLayer(final ISimplePersistenceTransacted iPersistence) {
        m_iPersistence = iPersistence;
    }

    public synchronized void cacheDocOperation(final String sHandle, final String sOperation) throws Exception {
        final ArrayList<String> lOperations = getCacheDocOperations(sHandle);
        lOperations.add(sOperation);
        m_iPersistence.set(sHandle, lOperations);
    }

    @SuppressWarnings("unchecked")
    public synchronized ArrayList<String> getCacheDocOperations(final String sHandle) throws Exception {
        final List<String> lOperations = (List<String>) m_iPersistence.get(sHandle);
        return (lOperations == null) ? new ArrayList<String>() : new ArrayList<String>(lOperations);
    }

    public synchronized void removeDocFromCache(final String sHandle) throws Exception {
        m_iPersistence.remove(sHandle);
    }

    private ISimplePersistenceTransacted m_iPersistence = null;
}
