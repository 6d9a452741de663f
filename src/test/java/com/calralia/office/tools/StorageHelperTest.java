/*
 * Checks that StorageHelper reports the four storage capabilities of the file service behind a
 * folder ID, and that a user's JSlob setting can override file versions. The service lookup holds
 * an in-memory JSlob service and a file-access factory with two services and fixed capabilities.
 * Each test builds StorageHelper from a lookup, a session and a folder ID, and compares the four
 * answers as one array.
 */
package com.calralia.office.tools;

import static org.junit.Assert.assertArrayEquals;

import com.calralia.file.storage.FileStorageCapability;
import com.calralia.file.storage.composition.FolderID;
import com.calralia.file.storage.composition.IDBasedFileAccessFactory;
import com.calralia.file.storage.composition.SimpleFileAccessFactory;
import com.calralia.jslob.DefaultJSlob;
import com.calralia.jslob.JSlobService;
import com.calralia.jslob.SimpleJSlobService;
import com.calralia.server.SimpleServiceLookup;
import com.calralia.session.Session;

import org.json.JSONObject;
import org.junit.Test;

/**
 * Tests StorageHelper's capabilities for the storage behind a folder.
 */
public class StorageHelperTest {

    private final Session m_aSession = new Session() {};
    private final SimpleJSlobService m_aJSlobs = new SimpleJSlobService();
    /**
     * The default service offers efficient retrieval and file versions; the service "other" offers
     * persistent IDs and ignorable version.
     */
    private final SimpleServiceLookup m_aServices = new SimpleServiceLookup()
        .add(JSlobService.class, m_aJSlobs)
        .add(IDBasedFileAccessFactory.class, new SimpleFileAccessFactory()
            .add(FolderID.DEFAULT_SERVICE, FileStorageCapability.EFFICIENT_RETRIEVAL, FileStorageCapability.FILE_VERSIONS)
            .add("other", FileStorageCapability.PERSISTENT_IDS, FileStorageCapability.IGNORABLE_VERSION));

    @Test
    public void testCapabilitiesOfFolderStorage() {
        impl_assertCaps(new boolean[] { true, true, false, false }, new StorageHelper(m_aServices, m_aSession, "123"));
        impl_assertCaps(new boolean[] { false, false, true, true }, new StorageHelper(m_aServices, m_aSession, "other://acc/7"));
    }

    @Test
    public void testUserSettingOverridesFileVersions() throws Exception {
        // storageFileVersions false turns file versions off on the default service and leaves
        // efficient retrieval on. true turns them on for "other", which does not offer them
        // itself.
        m_aJSlobs.set("io.ox/office", new DefaultJSlob(new JSONObject("{\"module\":{\"storageFileVersions\":false}}")), m_aSession);
        impl_assertCaps(new boolean[] { true, false, false, false }, new StorageHelper(m_aServices, m_aSession, "123"));

        m_aJSlobs.set("io.ox/office", new DefaultJSlob(new JSONObject("{\"module\":{\"storageFileVersions\":true}}")), m_aSession);
        impl_assertCaps(new boolean[] { false, true, true, true }, new StorageHelper(m_aServices, m_aSession, "other://acc/7"));
    }

    @Test
    public void testNoFileAccess() {
        // All four false.
        final boolean[] aNone = new boolean[4];
        // Without a session, or without a file-access factory in the lookup, no capability is
        // reported.
        impl_assertCaps(aNone, new StorageHelper(m_aServices, null, "123"));
        impl_assertCaps(aNone, new StorageHelper(new SimpleServiceLookup().add(JSlobService.class, m_aJSlobs), m_aSession, "123"));
    }

    /**
     * Array order: efficient retrieval, file versions, persistent IDs, ignorable version.
     */
    private static void impl_assertCaps(final boolean[] aExpected, final StorageHelper aHelper) {
        assertArrayEquals(aExpected, new boolean[] {
            aHelper.supportsEfficientRetrieval(), aHelper.supportsFileVersions(),
            aHelper.supportsPersistentIDs(), aHelper.supportsIgnorableVersion() });
    }
}
