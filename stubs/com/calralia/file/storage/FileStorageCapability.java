// Stand-in for the hosting server's file storage capabilities (not part of this project).
package com.calralia.file.storage;

/**
 * Features a file storage may support.
 */
public enum FileStorageCapability {
    EFFICIENT_RETRIEVAL,
    FILE_VERSIONS,
    PERSISTENT_IDS,
    IGNORABLE_VERSION
}
