// Stand-in for the office_communication library's key/value persistence (written from its
// callers here).
package com.openxchange.office_communication.tools.persistence;

import java.io.Serializable;

/**
 * Keeps values under keys; each set or remove is complete or not done at all.
 */
public interface ISimplePersistenceTransacted {

    /**
     * Key/value pairs, e.g. "data.path", "/var/cache".
     */
    public void configure(String... lConfig) throws Exception;

    public void set(String sKey, Serializable aValue) throws Exception;

    /**
     * Null for an unknown key.
     */
    public Object get(String sKey) throws Exception;

    public void remove(String sKey) throws Exception;
}
