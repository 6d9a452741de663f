// Stand-in for the hosting server's configuration service (not part of this project).
package com.calralia.config;

public interface ConfigurationService {

    public String getProperty(String sKey);

    public String getProperty(String sKey, String sDefault);
}
