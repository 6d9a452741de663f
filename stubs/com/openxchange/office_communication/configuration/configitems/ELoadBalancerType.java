// Stand-in for the office_communication library's load balancer type (not part of this project).
package com.openxchange.office_communication.configuration.configitems;

/**
 * Which load balancer routes the requests.
 */
public enum ELoadBalancerType {
    E_SERVER_DYNAMIC_ROUTER("server-dynamic-router");

    private ELoadBalancerType(final String sText) {
        m_sText = sText;
    }

    /**
     * Matches the configured text ignoring case; unknown text gives null (the caller supplies the
     * default for a missing setting).
     */
    public static ELoadBalancerType fromString(final String sText) {
        for (final ELoadBalancerType eType : values()) {
            if (eType.m_sText.equalsIgnoreCase(sText))
                return eType;
        }
        return null;
    }

    private final String m_sText;
}
