// Stand-in for the hosting server's service registry (not part of this project).
package com.calralia.server;

public interface ServiceLookup {

    public <S> S getService(Class<S> aClass);
}
