// Stand-in for the office_communication library's persistence factory (written from its callers
// here).
package com.openxchange.office_communication.tools.persistence;

public class SimplePersistenceFactory {

    private SimplePersistenceFactory() {
    }

    /**
     * A new persistence of the named class, configured with the key/value pairs.
     */
    public static ISimplePersistenceTransacted get(final String sClassName, final String... lConfig) throws Exception {
        final ISimplePersistenceTransacted iPersistence = (ISimplePersistenceTransacted) Class.forName(sClassName)
            .getDeclaredConstructor().newInstance();
        iPersistence.configure(lConfig);
        return iPersistence;
    }
}
