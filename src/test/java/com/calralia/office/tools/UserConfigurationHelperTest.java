/*
 * Exercises UserConfigurationHelper on a JSlob tree stored under io.ox/office. It covers typed
 * reads by slash-separated path, defaults for wrong types or missing paths, and writes in two
 * modes. In WRITE_THROUGH each setValue reaches the JSlob service at once. In WRITE_BACK changes
 * stay in the helper until flushCache, and refreshCache drops them by reading the stored tree
 * again. setUp stores a fresh tree before each test, and impl_stored reads what the service holds
 * for comparison with the helper.
 */
package com.calralia.office.tools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.calralia.jslob.DefaultJSlob;
import com.calralia.jslob.JSlobService;
import com.calralia.jslob.SimpleJSlobService;
import com.calralia.server.SimpleServiceLookup;
import com.calralia.session.Session;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;

/**
 * Tests UserConfigurationHelper on a user's JSlob tree.
 */
public class UserConfigurationHelperTest {

    private static final String ID = "io.ox/office";

    private final Session m_aSession = new Session() {};
    private final SimpleJSlobService m_aJSlobs = new SimpleJSlobService();
    private final SimpleServiceLookup m_aServices = new SimpleServiceLookup().add(JSlobService.class, m_aJSlobs);

    @Before
    public void setUp() throws Exception {
        // The tree every test starts from: top is "t", and module holds flag true, count 42, ratio
        // 1.5 and a nested a/b of "deep".
        final JSONObject aTree = new JSONObject()
            .put("top", "t")
            .put("module", new JSONObject()
                .put("flag", true)
                .put("count", 42)
                .put("ratio", 1.5)
                .put("a", new JSONObject().put("b", "deep")));
        m_aJSlobs.set(ID, new DefaultJSlob(aTree), m_aSession);
    }

    @Test
    public void testTypedGet() {
        final UserConfigurationHelper aConf = impl_helper(UserConfigurationHelper.Mode.WRITE_THROUGH);
        assertEquals("t", aConf.getString("top"));
        // Paths walk nested objects by name, so module/a/b reaches "deep".
        assertEquals("deep", aConf.getString("module/a/b"));
        assertEquals(Boolean.TRUE, aConf.getBoolean("module/flag"));
        assertEquals(Integer.valueOf(42), aConf.getInteger("module/count"));
        // The same stored number 42 reads both as Integer and as Long.
        assertEquals(Long.valueOf(42), aConf.getLong("module/count"));
        assertEquals(Double.valueOf(1.5), aConf.getDouble("module/ratio"));
        assertEquals("b", aConf.getJSONObject("module/a").keys().next());

        // wrong type or missing path give the default
        assertEquals("dflt", aConf.getString("module/count", "dflt"));
        assertEquals(Boolean.FALSE, aConf.getBoolean("module/missing", false));
        assertEquals(Long.valueOf(7), aConf.getLong("nothing/here", 7L));
        // Without a default value, a wrong type gives null.
        assertNull(aConf.getInteger("module/flag"));

        // without a session nothing is read
        assertNull(new UserConfigurationHelper(m_aServices, null, ID, UserConfigurationHelper.Mode.WRITE_THROUGH).getString("top"));
    }

    @Test
    public void testWriteThrough() throws Exception {
        final UserConfigurationHelper aConf = impl_helper(UserConfigurationHelper.Mode.WRITE_THROUGH);
        // WRITE_THROUGH: the stored tree changes at once.
        assertTrue(aConf.setValue("module/a/b", "changed"));
        assertEquals("changed", impl_stored().getJSONObject("module").getJSONObject("a").getString("b"));
        assertTrue(aConf.setValue("module/count", 43));
        assertEquals(43, impl_stored().getJSONObject("module").getInt("count"));
        // missing levels are not created
        assertFalse(aConf.setValue("nothing/here", "x"));
        // The refused write left the stored tree without a "nothing" key.
        assertFalse(impl_stored().has("nothing"));
    }

    @Test
    public void testWriteBack() throws Exception {
        final UserConfigurationHelper aConf = impl_helper(UserConfigurationHelper.Mode.WRITE_BACK);
        // WRITE_BACK: the helper's own read sees false while the stored value stays true.
        assertTrue(aConf.setValue("module/flag", false));
        assertEquals(Boolean.FALSE, aConf.getBoolean("module/flag"));
        assertTrue(impl_stored().getJSONObject("module").getBoolean("flag"));

        // The flush writes the cached change to the service.
        assertTrue(aConf.flushCache());
        assertFalse(impl_stored().getJSONObject("module").getBoolean("flag"));

        // refreshCache throws away the unflushed change, so both the helper and the store show "t"
        // again.
        assertTrue(aConf.setValue("top", "unflushed"));
        assertTrue(aConf.refreshCache());
        assertEquals("t", aConf.getString("top"));
        assertEquals("t", impl_stored().getString("top"));
    }

    /**
     * Each call builds a new helper, so write-back caches are never shared between checks.
     */
    private UserConfigurationHelper impl_helper(final UserConfigurationHelper.Mode eMode) {
        return new UserConfigurationHelper(m_aServices, m_aSession, ID, eMode);
    }

    /**
     * Reads the tree the JSlob service holds, apart from any helper's cache.
     */
    private JSONObject impl_stored() throws Exception {
        return m_aJSlobs.get(ID, m_aSession).getJsonObject();
    }
}
