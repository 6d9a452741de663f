// Stand-in for the office_communication library's disc persistence (written from its callers here).
package com.openxchange.office_communication.tools.persistence.impl;

import com.openxchange.office_communication.tools.common.SerializationUtils;
import com.openxchange.office_communication.tools.persistence.ISimplePersistenceTransacted;

import java.io.File;
import java.io.Serializable;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.Validate;

/**
 * One file a key under data.path/persistence.scope; a value is written to a temporary file first
 * and then moved into place.
 */
public class DiscPersistence implements ISimplePersistenceTransacted {

    public static final String CFG_DATA_PATH = "data.path";
    public static final String CFG_SCOPE = "persistence.scope";

    @Override
    public synchronized void configure(final String... lConfig) throws Exception {
        String sPath = null;
        String sScope = null;
        for (int i = 0; i + 1 < lConfig.length; i += 2) {
            if (CFG_DATA_PATH.equals(lConfig[i]))
                sPath = lConfig[i + 1];
            else if (CFG_SCOPE.equals(lConfig[i]))
                sScope = lConfig[i + 1];
        }
        Validate.notEmpty(sPath, "Miss configuration '" + CFG_DATA_PATH + "'.");
        Validate.notEmpty(sScope, "Miss configuration '" + CFG_SCOPE + "'.");
        m_aFolder = new File(sPath, sScope);
        FileUtils.forceMkdir(m_aFolder);
    }

    @Override
    public synchronized void set(final String sKey, final Serializable aValue) throws Exception {
        final File aTemp = File.createTempFile("set-", ".tmp", m_aFolder);
        FileUtils.writeStringToFile(aTemp, SerializationUtils.mapObject2String(aValue), StandardCharsets.UTF_8);
        Files.move(aTemp.toPath(), impl_file(sKey).toPath(), StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING);
    }

    @Override
    public synchronized Object get(final String sKey) throws Exception {
        final File aFile = impl_file(sKey);
        if (!aFile.isFile())
            return null;
        return SerializationUtils.mapString2Object(FileUtils.readFileToString(aFile, StandardCharsets.UTF_8));
    }

    @Override
    public synchronized void remove(final String sKey) throws Exception {
        Files.deleteIfExists(impl_file(sKey).toPath());
    }

    private File impl_file(final String sKey) throws Exception {
        return new File(m_aFolder, URLEncoder.encode(sKey, StandardCharsets.UTF_8) + ".data");
    }

    private File m_aFolder = null;
}
