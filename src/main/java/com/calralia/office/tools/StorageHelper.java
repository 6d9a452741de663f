/*
 * Determines once, at construction, which capabilities the file storage behind a folder offers and
 * caches the answers in boolean fields that the supports getters return. The constructor obtains
 * an IDBasedFileAccess for the session, builds a write-through UserConfigurationHelper for the
 * "io.ox/office" configuration and passes both to impl_setCapabilities. When present, the
 * "module/storageFileVersions" setting from that configuration replaces the file-versions answer
 * reported by the storage.
 */
package com.calralia.office.tools;

import com.calralia.exception.OXException;
import com.calralia.file.storage.FileStorageCapability;
import com.calralia.file.storage.composition.FolderID;
import com.calralia.file.storage.composition.IDBasedFileAccess;
import com.calralia.file.storage.composition.IDBasedFileAccessFactory;
import com.calralia.server.ServiceLookup;
import com.calralia.session.Session;

public class StorageHelper {
	
	/**
	 * Every capability flag starts false and keeps that value when no file access exists or the
	 * lookup fails before reaching it.
	 */
	boolean efficientRetrieval = false;
	boolean fileVersions = false;
	boolean setCapabilitiesCalled = false;
	boolean supportsPersistenIDs = false;
	boolean ignorableVersion = false;

	final String folderId;
	
	public StorageHelper(ServiceLookup services, Session session, String folderId) {
		this.folderId = folderId;
		IDBasedFileAccessFactory fileFactory = services.getService(IDBasedFileAccessFactory.class);
		// Without a factory or a session no file access is created, and every capability stays
		// false.
		IDBasedFileAccess fileAccess = (null!=fileFactory && null!=session) ? fileFactory.createAccess(session) : null;
	    // In write-through mode nothing is cached, so the one read below goes straight to the
	    // JSlobService.
	    UserConfigurationHelper confHelper = new UserConfigurationHelper(services, session, "io.ox/office", UserConfigurationHelper.Mode.WRITE_THROUGH);
		impl_setCapabilities(fileAccess, folderId, confHelper);
	}
	
	public String getFolderId() {
		return folderId;
	}

	public boolean supportsEfficientRetrieval() {
		return efficientRetrieval;
	}

	public boolean supportsFileVersions() {
		return fileVersions;
	}
	
	public boolean supportsPersistentIDs() {
		return supportsPersistenIDs;
	}
	
	public boolean supportsIgnorableVersion() {
		return ignorableVersion;
	}
	
    private boolean impl_setCapabilities(IDBasedFileAccess fileAccess, String folderId, UserConfigurationHelper conf) {
        boolean result = false;
        // no file access available: keep the defaults
        if (null == fileAccess)
            return result;
        try {
            // The folder id is split into service and account id, which each capability query
            // needs; if parsing or a query throws, flags set before the failure keep their values
            // and later ones stay false.
            FolderID folderIdentifier = new FolderID(folderId);
            efficientRetrieval = fileAccess.supports(folderIdentifier.getService(), folderIdentifier.getAccountId(), FileStorageCapability.EFFICIENT_RETRIEVAL);
            fileVersions = fileAccess.supports(folderIdentifier.getService(), folderIdentifier.getAccountId(), FileStorageCapability.FILE_VERSIONS);
            supportsPersistenIDs = fileAccess.supports(folderIdentifier.getService(), folderIdentifier.getAccountId(), FileStorageCapability.PERSISTENT_IDS);
            ignorableVersion = fileAccess.supports(folderIdentifier.getService(), folderIdentifier.getAccountId(), FileStorageCapability.IGNORABLE_VERSION);
            // The setting wins over the storage: a stored false turns file versions off even if
            // the storage supports them, while null (no setting) keeps the storage's answer.
            Boolean storageVersion = conf.getBoolean("module/storageFileVersions", null);
            if(null!=storageVersion)
                fileVersions = storageVersion;
        } catch (NumberFormatException e) {
        } catch (OXException e) {
        }
        return result;
    }
}
