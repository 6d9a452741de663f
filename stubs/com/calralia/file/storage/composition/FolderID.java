// Stand-in for the hosting server's composite folder id (not part of this project).
package com.calralia.file.storage.composition;

/**
 * Parses a folder id "service://account/folder"; a bare id (e.g. "123") lies in the default
 * storage service and account.
 */
public class FolderID {

    public static final String DEFAULT_SERVICE = "com.calralia.infostore";
    public static final String DEFAULT_ACCOUNT = "infostore";

    public FolderID(final String sFolderId) {
        final int nSep = sFolderId.indexOf("://");
        if (nSep < 0) {
            m_sService = DEFAULT_SERVICE;
            m_sAccountId = DEFAULT_ACCOUNT;
            return;
        }
        m_sService = sFolderId.substring(0, nSep);
        final String sRest = sFolderId.substring(nSep + 3);
        final int nSlash = sRest.indexOf('/');
        m_sAccountId = (nSlash < 0) ? sRest : sRest.substring(0, nSlash);
    }

    public String getService() {
        return m_sService;
    }

    public String getAccountId() {
        return m_sAccountId;
    }

    private final String m_sService;
    private final String m_sAccountId;
}
