// Stand-in for the office_communication library's load balancer mode (not part of this project).
package com.openxchange.office_communication.configuration.configitems;

/**
 * How the load balancer picks a server.
 */
public enum ELoadBalancerMode {
    E_ROUND_ROBIN("round-robin");

    private ELoadBalancerMode(final String sText) {
        m_sText = sText;
    }

    /**
     * Matches the configured text ignoring case; unknown text gives null (the caller supplies the
     * default for a missing setting).
     */
    public static ELoadBalancerMode fromString(final String sText) {
        for (final ELoadBalancerMode eMode : values()) {
            if (eMode.m_sText.equalsIgnoreCase(sText))
                return eMode;
        }
        return null;
    }

    private final String m_sText;
}
