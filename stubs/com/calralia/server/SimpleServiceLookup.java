// Stand-in: the smallest working ServiceLookup, a map from service type to service, for the
// example and the tests that play the hosting server.
package com.calralia.server;

import java.util.HashMap;
import java.util.Map;

public class SimpleServiceLookup implements ServiceLookup {

    public synchronized <S> SimpleServiceLookup add(final Class<S> aClass, final S aService) {
        m_lServices.put(aClass, aService);
        return this;
    }

    @Override
    public synchronized <S> S getService(final Class<S> aClass) {
        @SuppressWarnings("unchecked")
        final S aService = (S) m_lServices.get(aClass);
        return aService;
    }

    private final Map<Class<?>, Object> m_lServices = new HashMap<Class<?>, Object>();
}
