// Stand-in: the smallest working ConfigurationService, over java.util.Properties, for the example
// and the tests that play the hosting server.
package com.calralia.config;

import java.util.Properties;

public class PropertiesConfigurationService implements ConfigurationService {

    public PropertiesConfigurationService(final Properties lProperties) {
        m_lProperties = lProperties;
    }

    @Override
    public String getProperty(final String sKey) {
        return m_lProperties.getProperty(sKey);
    }

    @Override
    public String getProperty(final String sKey, final String sDefault) {
        return m_lProperties.getProperty(sKey, sDefault);
    }

    private final Properties m_lProperties;
}
