// Stand-in for the hosting server's file access over all storages (not part of this project).
package com.calralia.file.storage.composition;

import com.calralia.exception.OXException;
import com.calralia.file.storage.FileStorageCapability;

/**
 * One session's access to the files of every storage service.
 */
public interface IDBasedFileAccess {

    public boolean supports(String sService, String sAccountId, FileStorageCapability... aCapabilities) throws OXException;
}
