/*
 * Reads and writes typed values in a per-user JSON configuration tree kept by a JSlobService under
 * the id given at construction, addressing each value by a slash-separated path. Every getter goes
 * through getGenericValue and returns null, or the supplied default, when the value is missing or
 * of another type; every setValue overload goes through setGenericValue. Both first call
 * initOnDemand, which looks up the service once and, in WRITE_BACK mode only, loads the tree into
 * m_cache. With a cache, reads and writes touch only the in-memory tree until flushCache stores
 * it; without one, each read fetches the tree and each write stores it at once.
 */
package com.calralia.office.tools;

import com.calralia.exception.OXException;
import com.calralia.jslob.DefaultJSlob;
import com.calralia.jslob.JSlobService;
import com.calralia.log.Log;
import com.calralia.server.ServiceLookup;
import com.calralia.session.Session;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UserConfigurationHelper {

	/**
	 * WRITE_THROUGH stores each setValue immediately; WRITE_BACK keeps changes in m_cache until
	 * flushCache().
	 */
	public static enum Mode {
		WRITE_THROUGH,
		WRITE_BACK
	}

    // ------------------------------------------------------------------------
    public UserConfigurationHelper(ServiceLookup services, Session session, String id, Mode mode) {
        // Nothing is fetched here; the service lookup waits for the first get or set.
        m_services = services;
        m_session = session;
        m_id = id;
        m_mode = mode;
    }

    // ------------------------------------------------------------------------
    public JSONObject getJSONObject(String path) {
        Object value = getGenericValue(path);
        // Returns the object held in the tree itself, so in WRITE_BACK mode changing it changes
        // the cache.
        return value instanceof JSONObject ? (JSONObject)value : null;
    }

    // ------------------------------------------------------------------------
    public JSONArray getJSONArray(String path) {
        Object value = getGenericValue(path);
        return value instanceof JSONArray ? (JSONArray)value : null;
    }

    // ------------------------------------------------------------------------
    public String getString(String path) {
        Object value = getGenericValue(path);
        return value instanceof String ? (String)value : null;
    }

    // ------------------------------------------------------------------------
    public String getString(String path, String defaultValue) {
        String value = getString(path);
        // Only a missing or non-string value yields the default; an empty string is returned as
        // is.
        return null == value ? defaultValue : value;
    }

    // ------------------------------------------------------------------------
    public Double getDouble(String path) {
        Object value = getGenericValue(path);
        // Only a real Double matches; a number stored as Integer or Long yields null, e.g. a
        // stored 3 is not returned as 3.0.
        return value instanceof Double ? (Double)value : null;
    }

    // ------------------------------------------------------------------------
    public Double getDouble(String path, Double defaultValue) {
        Double value = getDouble(path);
        return null == value ? defaultValue : value;
    }

    // ------------------------------------------------------------------------
    public Long getLong(String path) {
        Object value = getGenericValue(path);
        // Integers are widened, e.g. a stored Integer 5 returns Long 5; every other type,
        // including Double, yields null.
        if (value instanceof Integer)
            return Long.valueOf(((Integer)value).longValue());
        return value instanceof Long ? (Long)value : null;
    }

    // ------------------------------------------------------------------------
    public Long getLong(String path, Long defaultValue) {
        Long value = getLong(path);
        return null == value ? defaultValue : value;
    }

    // ------------------------------------------------------------------------
    public Integer getInteger(String path) {
        Object value = getGenericValue(path);
        // A stored Long is not narrowed and yields null, even when it would fit into an int.
        return value instanceof Integer ? (Integer)value : null;
    }

    // ------------------------------------------------------------------------
    public Integer getInteger(String path, Integer defaultValue) {
        Integer value = getInteger(path);
        return null == value ? defaultValue : value;
    }

    // ------------------------------------------------------------------------
    public Boolean getBoolean(String path) {
        Object value = getGenericValue(path);
        return value instanceof Boolean ? (Boolean)value : null;
    }

    // ------------------------------------------------------------------------
    public Boolean getBoolean(String path, Boolean defaultValue) {
        Boolean value = getBoolean(path);
        return null == value ? defaultValue : value;
    }

    // ------------------------------------------------------------------------
    public boolean setValue(String path, Boolean value) {
        // Returns true only when the parent object of the path exists; missing intermediate
        // objects are not created.
        return setGenericValue(path, value);
    }

    // ------------------------------------------------------------------------
    public boolean setValue(String path, String value) {
        return setGenericValue(path, value);
    }

    // ------------------------------------------------------------------------
    public boolean setValue(String path, Integer value) {
        return setGenericValue(path, value);
    }

    // ------------------------------------------------------------------------
    public boolean setValue(String path, Long value) {
        return setGenericValue(path, value);
    }

    // ------------------------------------------------------------------------
    public boolean setValue(String path, Double value) {
        return setGenericValue(path, value);
    }

    // ------------------------------------------------------------------------
    public boolean setValue(String path, JSONObject value) {
        return setGenericValue(path, value);
    }

    // ------------------------------------------------------------------------
    public boolean setValue(String path, JSONArray value) {
        return setGenericValue(path, value);
    }

	/**
	 * In WRITE_BACK mode, replaces the cache with a fresh read from the service, discarding
	 * unflushed changes, and returns false if the read fails. Without a cache, including before
	 * the first get or set, it reads nothing and returns true.
	 */
	public boolean refreshCache() {
		boolean result = false;

		if ((null != m_cache) && (null != m_jslobService)) {

			try {
				m_cache = m_jslobService.get(m_id, m_session).getJsonObject();
	    		result = true;

			} catch (OXException e) {
	    		LOG.error("RT connection: JSONException caught while reading data from JSlobService", e);
			}

		} else if (null == m_cache) {
			// not in write back mode
			result = true;
		}

		return result;
	}

	public boolean flushCache() {
		boolean result = false;

		// Stores the cached tree and reads it back so the cache matches the service; without a
		// cache nothing is written and false is returned.
		if ((null != m_cache) && (null != m_jslobService)) {

			try {
				m_jslobService.set(m_id, new DefaultJSlob(m_cache), m_session);
				m_cache = m_jslobService.get(m_id, m_session).getJsonObject();
	    		result = true;

			} catch (OXException e) {
	    		LOG.error("RT connection: JSONException caught while writing data to JSlobService", e);
			}
		}

		return result;
	}

    // ------------------------------------------------------------------------
    private Object getGenericValue(String path) {
        Object value = null;
        initOnDemand();
        // A null path yields null without touching the tree.
        if(null!=m_jslobService && null!=path) {
            JSONObject configTree = readJSlobConfigTree();
            // Example: "module/storageFileVersions" resolves the parent object "module" and the
            // attribute name "storageFileVersions".
            JSONObject jsonObject = getParentObject(path, configTree);
            String attrName = getAttributeNameFromPath(path);
            if(null!=attrName && null!=jsonObject)
                value = jsonObject.opt(attrName);
        }
        return value;
    }

    // ------------------------------------------------------------------------
    private boolean setGenericValue(String path, Object value) {
        initOnDemand();
        if(null!=m_jslobService) {
            try {
                // Changes are made to the fetched or cached tree, which is then written back
                // whole.
                JSONObject configTree = readJSlobConfigTree();
                JSONObject parent = getParentObject(path, configTree);
                String attrName = getAttributeNameFromPath(path);
                if(null!=attrName && null!=parent) {
                    // With org.json, putting a null value removes the key.
                    parent.put(attrName, value);
                    // In WRITE_BACK mode this only replaces m_cache; otherwise the whole tree is
                    // stored in the service at once.
                    writeJSlobConfigTree(configTree);
                    return true;
                }
            } catch (JSONException e) {
                LOG.error("RT connection: JSONException caught while accessing JSlobService", e);
            }
        }
        return false;
    }

    // ------------------------------------------------------------------------
    /**
     * Returns the JSon object that holds the last element of the given path. Returns null if
     * that object can't be found.
     * @param path - the path e.g. like this: "/object1/object2".
     * @param configTree - the json tree root.
     * @return the JSon object holding the last element of the given path...
     */
    private JSONObject getParentObject(String path, JSONObject configTree) {
        JSONObject value = null;
        if(null!=configTree) {
            int i = 0;
            String[] entries = path.split("/");
            Object parent = configTree;
            // Walks every segment except the last, skipping empty ones from leading or doubled
            // slashes, e.g. "/a/b/c" splits into "", "a", "b", "c" and returns object b; a path
            // without a slash returns the root itself.
            while(i<entries.length-1) {
                String entry = entries[i++];
                if(entry.length()>0) {
                    Object obj = configTree.opt(entry);
                    if(obj instanceof JSONObject)
                        parent = configTree = (JSONObject)obj;
                    else parent = obj;
                }
            }
            if(null!=parent && parent instanceof JSONObject)
                value = (JSONObject)parent;
        }
        return value;
    }

    // ------------------------------------------------------------------------
    private String getAttributeNameFromPath(String path) {
        String attributeName = null;
        if(null!=path && path.length()>0) {
            int lastIndex = path.lastIndexOf('/');
            // A path without a slash is itself the name; with a trailing slash nothing follows, so
            // the whole path is used, e.g. "a/b/" gives "a/b/".
            if(lastIndex>=0 && lastIndex+1<path.length())
                attributeName = path.substring(lastIndex+1);
            else attributeName = path;
        }
        return attributeName;
    }

    // ------------------------------------------------------------------------
    private boolean initOnDemand() {
        boolean result = false;
        if(!m_bInit) {
            // Without services, session or id, the service stays null, and every later get yields
            // null and every set returns false.
            if(null!=m_services && null!=m_session && null!=m_id) {
                m_jslobService = m_services.getService(JSlobService.class);
                if(null!=m_jslobService) {
                    try {
                        JSONObject cache = m_jslobService.get(m_id, m_session).getJsonObject();
                        // The tree is read in both modes but kept only in WRITE_BACK; if this read
                        // fails, m_cache stays null and WRITE_BACK behaves like write-through from
                        // then on.
                        if(m_mode==Mode.WRITE_BACK)
                            m_cache = cache;
                        result = true;
                    } catch (OXException e) {
                        LOG.error("RT connection: Exception caught while accesing JSlobService", e);
                    }
                }
            }
            // Set even after a failed lookup or read, so initialization is attempted only once per
            // instance.
            m_bInit = true;
        }
        return result;
    }

    // ------------------------------------------------------------------------
    private JSONObject readJSlobConfigTree() {
        try {
            // A present cache is served without contacting the service.
            if(null!=m_cache)
                return m_cache;

            if(null==m_jslobService)
            	return null;

            return m_jslobService.get(m_id, m_session).getJsonObject();
            
        } catch (OXException e) {
            LOG.error("RT connection: Exception caught while reading JSON config tree from JSlobService", e);
            return null;

        }
    }

    // ------------------------------------------------------------------------
    private void writeJSlobConfigTree(JSONObject configTree) {
        try {
            if(null!=m_cache)
                m_cache = configTree;
            else if(null!=m_jslobService)
                m_jslobService.set(m_id, new DefaultJSlob(configTree), m_session);
        } catch (OXException e) {
            LOG.error("RT connection: Exception caught while write JSON config tree to JSlobService", e);
        }
    }

    // - Members ---------------------------------------------------------------

    private ServiceLookup m_services = null;
    private Session m_session = null;
    private String m_id = null;
    /**
     * Guards initOnDemand so the service lookup runs only once.
     */
    private boolean m_bInit = false;
    private JSlobService m_jslobService = null;
    /**
     * Non-null only in WRITE_BACK mode after a successful initial read; then every read and write
     * uses this tree.
     */
    private JSONObject m_cache = null;
    private Mode m_mode = Mode.WRITE_THROUGH;

    /** The log. */
    private static final org.apache.commons.logging.Log LOG = Log.loggerFor(UserConfigurationHelper.class);

}
