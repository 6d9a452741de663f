// Stand-in for the hosting app suite server's service registry (not part of this project).
package com.calralia.server;

public interface ServiceLookup {

    public <S> S getService(Class<S> aClass);
}
