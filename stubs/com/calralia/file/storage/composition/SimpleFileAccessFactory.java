// Stand-in: the smallest working IDBasedFileAccessFactory, for the tests that play the hosting
// server; each storage service reports the capabilities it was given.
package com.calralia.file.storage.composition;

import com.calralia.file.storage.FileStorageCapability;
import com.calralia.session.Session;

import java.util.Arrays;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * Maps storage service names to their capabilities; unknown services support nothing.
 */
public class SimpleFileAccessFactory implements IDBasedFileAccessFactory {

    public synchronized SimpleFileAccessFactory add(final String sService, final FileStorageCapability... aCapabilities) {
        final Set<FileStorageCapability> lCaps = EnumSet.noneOf(FileStorageCapability.class);
        lCaps.addAll(Arrays.asList(aCapabilities));
        m_lServices.put(sService, lCaps);
        return this;
    }

    @Override
    public IDBasedFileAccess createAccess(final Session aSession) {
        return (sService, sAccountId, aCapabilities) -> mem_Caps(sService).containsAll(Arrays.asList(aCapabilities));
    }

    private synchronized Set<FileStorageCapability> mem_Caps(final String sService) {
        final Set<FileStorageCapability> lCaps = m_lServices.get(sService);
        return (lCaps == null) ? EnumSet.noneOf(FileStorageCapability.class) : lCaps;
    }

    private final Map<String, Set<FileStorageCapability>> m_lServices = new HashMap<String, Set<FileStorageCapability>>();
}
